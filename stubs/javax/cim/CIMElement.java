// Stand-in for the JSR 48 WBEM API class javax.cim.CIMElement (no registry serves that API here).
package javax.cim;

import java.util.Arrays;

/**
 * A named, typed CIM element; names compare case-insensitively, as in CIM.
 */
public abstract class CIMElement {

	private final String name;
	private final CIMDataType dataType;

	CIMElement(String name, CIMDataType dataType) {
		this.name = name;
		this.dataType = dataType;
	}

	public String getName() {
		return name;
	}

	public CIMDataType getDataType() {
		return dataType;
	}

	/**
	 * Finds an element by name, case-insensitively
	 * 
	 * @param elements
	 *            elements to search
	 * @param name
	 *            name
	 * @return the element, or null
	 */
	static <T extends CIMElement> T find(T[] elements, String name) {
		for (T e : elements) {
			if (e.getName().equalsIgnoreCase(name)) {
				return e;
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		CIMElement e = (CIMElement) o;
		return name.equalsIgnoreCase(e.name) && Arrays.deepEquals(new Object[] { dataType, value() },
				new Object[] { e.dataType, e.value() });
	}

	@Override
	public int hashCode() {
		return name.toLowerCase().hashCode();
	}

	/**
	 * @return the value compared by equals, null where the element has none
	 */
	Object value() {
		return null;
	}
}
