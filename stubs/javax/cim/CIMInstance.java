// Stand-in for the JSR 48 WBEM API class javax.cim.CIMInstance (no registry serves that API here).
package javax.cim;

/**
 * An instance: its object path and property values.
 */
public class CIMInstance {

	private final CIMObjectPath path;
	private final CIMProperty<?>[] properties;

	public CIMInstance(CIMObjectPath path, CIMProperty<?>[] properties) {
		this.path = path;
		this.properties = properties;
	}

	public CIMObjectPath getObjectPath() {
		return path;
	}

	public String getClassName() {
		return path.getObjectName();
	}

	public CIMProperty<?>[] getProperties() {
		return properties;
	}

	public CIMProperty<?> getProperty(String name) {
		return CIMElement.find(properties, name);
	}

	public Object getPropertyValue(String name) {
		CIMProperty<?> p = getProperty(name);
		return p == null ? null : p.getValue();
	}
}
