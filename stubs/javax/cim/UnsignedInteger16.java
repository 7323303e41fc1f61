// Stand-in for the JSR 48 WBEM API class javax.cim.UnsignedInteger16 (no registry serves that API here).
package javax.cim;

import java.math.BigInteger;

/**
 * A CIM uint16 value.
 */
public class UnsignedInteger16 extends UnsignedInteger {

	private static final long serialVersionUID = 1L;

	public UnsignedInteger16(String value) {
		super(new BigInteger(value), 16);
	}
}
