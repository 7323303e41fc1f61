// Stand-in for the JSR 48 WBEM API class javax.cim.CIMParameter (no registry serves that API here).
package javax.cim;

/**
 * A method parameter; an output parameter's value is returned by the method.
 */
public class CIMParameter<E> extends CIMElement {

	private final boolean output;

	public CIMParameter(String name, CIMDataType type, boolean output) {
		super(name, type);
		this.output = output;
	}

	public boolean isOutput() {
		return output;
	}
}
