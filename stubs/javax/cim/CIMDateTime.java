// Stand-in for the JSR 48 WBEM API class javax.cim.CIMDateTime (no registry serves that API here).
package javax.cim;

/**
 * A CIM datetime, held as its DMTF datetime string.
 */
public abstract class CIMDateTime {

	private final String dateTimeString;

	/**
	 * Checks the DMTF string against its form
	 * 
	 * @param value
	 *            DMTF datetime string
	 * @param form
	 *            'd' for a digit, any other character stands for itself; '?' is + or -
	 */
	CIMDateTime(String value, String form) {
		boolean ok = value != null && value.length() == form.length();
		for (int i = 0; ok && i < form.length(); i++) {
			char f = form.charAt(i), c = value.charAt(i);
			ok = f == 'd' ? Character.isDigit(c) : f == '?' ? c == '+' || c == '-' : f == c;
		}
		if (!ok) {
			throw new IllegalArgumentException("Not a DMTF datetime: " + value);
		}
		this.dateTimeString = value;
	}

	public String getDateTimeString() {
		return dateTimeString;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass()
				&& dateTimeString.equals(((CIMDateTime) o).dateTimeString);
	}

	@Override
	public int hashCode() {
		return dateTimeString.hashCode();
	}

	@Override
	public String toString() {
		return dateTimeString;
	}
}
