// Stand-in for the JSR 48 WBEM API class javax.cim.CIMMethod (no registry serves that API here).
package javax.cim;

/**
 * A method of a class, with its return type and parameters.
 */
public class CIMMethod<E> extends CIMElement {

	private final CIMParameter<?>[] parameters;

	public CIMMethod(String name, CIMDataType returnType, CIMParameter<?>[] parameters) {
		super(name, returnType);
		this.parameters = parameters;
	}

	public CIMParameter<?>[] getParameters() {
		return parameters;
	}

	public CIMParameter<?> getParameter(String name) {
		return find(parameters, name);
	}
}
