// Stand-in for the JSR 48 WBEM API class javax.cim.UnsignedInteger64 (no registry serves that API here).
package javax.cim;

import java.math.BigInteger;

/**
 * A CIM uint64 value.
 */
public class UnsignedInteger64 extends UnsignedInteger {

	private static final long serialVersionUID = 1L;

	public UnsignedInteger64(String value) {
		super(new BigInteger(value), 64);
	}
}
