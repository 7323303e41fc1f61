// Stand-in for the JSR 48 WBEM API class javax.cim.CIMProperty (no registry serves that API here).
package javax.cim;

/**
 * A property of a class or instance.
 */
public class CIMProperty<E> extends CIMElement {

	private final E value;
	private final boolean key;

	public CIMProperty(String name, CIMDataType type, E value, boolean key) {
		super(name, type);
		this.value = value;
		this.key = key;
	}

	public E getValue() {
		return value;
	}

	public boolean isKey() {
		return key;
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && key == ((CIMProperty<?>) o).key;
	}

	@Override
	Object value() {
		return value;
	}
}
