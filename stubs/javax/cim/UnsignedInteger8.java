// Stand-in for the JSR 48 WBEM API class javax.cim.UnsignedInteger8 (no registry serves that API here).
package javax.cim;

import java.math.BigInteger;

/**
 * A CIM uint8 value.
 */
public class UnsignedInteger8 extends UnsignedInteger {

	private static final long serialVersionUID = 1L;

	public UnsignedInteger8(String value) {
		super(new BigInteger(value), 8);
	}
}
