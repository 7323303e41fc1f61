// Stand-in for the JSR 48 WBEM API class javax.cim.CIMObjectPath (no registry serves that API here).
package javax.cim;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The path of a class or instance: scheme, host, port, namespace, class name, keys and the XML
 * schema name of the class.
 */
public class CIMObjectPath {

	private final String scheme, host, port, namespace, objectName, xmlSchemaName;
	private final CIMProperty<?>[] keys;

	public CIMObjectPath(String scheme, String host, String port, String namespace,
			String objectName, CIMProperty<?>[] keys) {
		this(scheme, host, port, namespace, objectName, keys, null);
	}

	public CIMObjectPath(String scheme, String host, String port, String namespace,
			String objectName, CIMProperty<?>[] keys, String xmlSchemaName) {
		this.scheme = scheme;
		this.host = host;
		this.port = port;
		this.namespace = namespace;
		this.objectName = objectName;
		this.keys = keys == null ? new CIMProperty<?>[0] : keys;
		this.xmlSchemaName = xmlSchemaName;
	}

	public String getScheme() {
		return scheme;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getObjectName() {
		return objectName;
	}

	public String getXmlSchemaName() {
		return xmlSchemaName;
	}

	public CIMProperty<?>[] getKeys() {
		return keys;
	}

	public CIMProperty<?> getKey(String name) {
		return CIMElement.find(keys, name);
	}

	/**
	 * Paths are equal when namespace and class name (case-insensitive) and the set of keys are;
	 * scheme, host and port are not compared.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CIMObjectPath)) {
			return false;
		}
		CIMObjectPath p = (CIMObjectPath) o;
		return String.valueOf(namespace).equalsIgnoreCase(String.valueOf(p.namespace))
				&& String.valueOf(objectName).equalsIgnoreCase(String.valueOf(p.objectName))
				&& new HashSet<Object>(Arrays.asList(keys)).equals(new HashSet<Object>(Arrays.asList(p.keys)));
	}

	@Override
	public int hashCode() {
		return String.valueOf(objectName).toLowerCase().hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(namespace + ":" + objectName);
		for (int i = 0; i < keys.length; i++) {
			sb.append(i == 0 ? '.' : ',').append(keys[i].getName()).append("=\"")
					.append(keys[i].getValue()).append('"');
		}
		return sb.toString();
	}
}
