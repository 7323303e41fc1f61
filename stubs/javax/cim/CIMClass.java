// Stand-in for the JSR 48 WBEM API class javax.cim.CIMClass (no registry serves that API here).
package javax.cim;

/**
 * A CIM class: name, superclass, properties (with key flags) and methods.
 */
public class CIMClass {

	private final String name;
	private final String superClassName;
	private final CIMProperty<?>[] properties;
	private final CIMMethod<?>[] methods;

	public CIMClass(String name, String superClassName, CIMProperty<?>[] properties,
			CIMMethod<?>[] methods) {
		this.name = name;
		this.superClassName = superClassName;
		this.properties = properties;
		this.methods = methods;
	}

	public String getName() {
		return name;
	}

	public String getSuperClassName() {
		return superClassName;
	}

	public CIMProperty<?>[] getProperties() {
		return properties;
	}

	public CIMProperty<?> getProperty(String name) {
		return CIMElement.find(properties, name);
	}

	public CIMMethod<?>[] getMethods() {
		return methods;
	}

	public CIMMethod<?> getMethod(String name) {
		return CIMElement.find(methods, name);
	}
}
