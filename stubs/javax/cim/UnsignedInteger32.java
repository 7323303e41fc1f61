// Stand-in for the JSR 48 WBEM API class javax.cim.UnsignedInteger32 (no registry serves that API here).
package javax.cim;

import java.math.BigInteger;

/**
 * A CIM uint32 value.
 */
public class UnsignedInteger32 extends UnsignedInteger {

	private static final long serialVersionUID = 1L;

	public UnsignedInteger32(long value) {
		super(BigInteger.valueOf(value), 32);
	}

	public UnsignedInteger32(String value) {
		super(new BigInteger(value), 32);
	}
}
