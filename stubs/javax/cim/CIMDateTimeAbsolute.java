// Stand-in for the JSR 48 WBEM API class javax.cim.CIMDateTimeAbsolute (no registry serves that API here).
package javax.cim;

/**
 * A point in time: yyyymmddhhmmss.mmmmmmsutc, s the sign of the UTC offset in minutes.
 */
public class CIMDateTimeAbsolute extends CIMDateTime {

	public CIMDateTimeAbsolute(String dateTimeString) {
		super(dateTimeString, "dddddddddddddd.dddddd?ddd");
	}
}
