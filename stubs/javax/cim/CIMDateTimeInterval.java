// Stand-in for the JSR 48 WBEM API class javax.cim.CIMDateTimeInterval (no registry serves that API here).
package javax.cim;

/**
 * A time interval: ddddddddhhmmss.mmmmmm:000.
 */
public class CIMDateTimeInterval extends CIMDateTime {

	public CIMDateTimeInterval(String dateTimeString) {
		super(dateTimeString, "dddddddddddddd.dddddd:000");
	}
}
