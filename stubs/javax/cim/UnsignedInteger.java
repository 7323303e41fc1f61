// Stand-in for the JSR 48 WBEM API (javax.cim): the shared part of its unsigned integer classes.
package javax.cim;

import java.math.BigInteger;

/**
 * An unsigned integer of a fixed number of bits; a value out of range throws
 * NumberFormatException.
 */
abstract class UnsignedInteger extends Number {

	private static final long serialVersionUID = 1L;
	private final BigInteger value;

	UnsignedInteger(BigInteger value, int bits) {
		if (value.signum() < 0 || value.bitLength() > bits) {
			throw new NumberFormatException(value + " is out of range for uint" + bits);
		}
		this.value = value;
	}

	@Override
	public int intValue() {
		return value.intValue();
	}

	@Override
	public long longValue() {
		return value.longValue();
	}

	@Override
	public float floatValue() {
		return value.floatValue();
	}

	@Override
	public double doubleValue() {
		return value.doubleValue();
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && value.equals(((UnsignedInteger) o).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value.toString();
	}
}
