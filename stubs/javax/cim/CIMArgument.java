// Stand-in for the JSR 48 WBEM API class javax.cim.CIMArgument (no registry serves that API here).
package javax.cim;

/**
 * A method argument with its value.
 */
public class CIMArgument<E> extends CIMElement {

	private final E value;

	public CIMArgument(String name, CIMDataType type, E value) {
		super(name, type);
		this.value = value;
	}

	public E getValue() {
		return value;
	}

	@Override
	Object value() {
		return value;
	}
}
