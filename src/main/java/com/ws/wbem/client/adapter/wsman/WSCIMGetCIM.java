package com.ws.wbem.client.adapter.wsman;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMDateTimeInterval;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads CIM object paths, instances and datetimes from the XML of WS-Management requests.
 */
public class WSCIMGetCIM {

	private static final CIMObjectPath NONE = new CIMObjectPath(null, null, null, null, null, null);
	private static final Pattern DATETIME = Pattern.compile(
			"(\\d{4})-(\\d\\d)-(\\d\\d)T(\\d\\d):(\\d\\d):(\\d\\d)(?:\\.(\\d+))?(Z|([+-])(\\d\\d):(\\d\\d))?"),
			DURATION = Pattern.compile(
					"P(?!$)(?:(\\d+)D)?(?:T(?!$)(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)(?:\\.(\\d+))?S)?)?");

	/**
	 * Path of the class named by resourceUri with the keys of selectorSet (string values, or the
	 * path of a nested EndpointReference); namespace from the __cimnamespace selector, else base's
	 * 
	 * @param base
	 *            gives scheme, host, port and the default namespace; may be null
	 * @return the path, null when resourceUri is null
	 */
	public static CIMObjectPath getCIMObjectPathFromSelectorSet(CIMObjectPath base,
			Node selectorSet, String resourceUri) {
		if (resourceUri == null) {
			return null;
		}
		CIMObjectPath b = base == null ? NONE : base;
		String ns = b.getNamespace();
		List<CIMProperty<?>> keys = new ArrayList<>();
		for (Node s = selectorSet == null ? null : selectorSet.getFirstChild(); s != null; s = s
				.getNextSibling()) {
			if ("Selector".equalsIgnoreCase(localName(s))) {
				String name = ((Element) s).getAttribute("Name");
				CIMObjectPath p = getCIMObjectPath(b, child(s, "EndpointReference"));
				if (p != null) {
					keys.add(new CIMProperty<CIMObjectPath>(name, new CIMDataType(p.getObjectName()),
							p, true));
				} else if ("__cimnamespace".equalsIgnoreCase(name)) {
					ns = s.getTextContent().trim();
				} else {
					keys.add(new CIMProperty<String>(name, CIMDataType.STRING_T, s.getTextContent(),
							true));
				}
			}
		}
		int i = resourceUri.lastIndexOf('/') + 1;
		return new CIMObjectPath(b.getScheme(), b.getHost(), b.getPort(), ns, resourceUri
				.substring(i), keys.toArray(new CIMProperty<?>[0]), resourceUri.substring(0, i));
	}

	/**
	 * Path that node addresses: the Object EPR of an association filter (AssociatedInstances or
	 * AssociationInstances) in node, else the first ResourceURI in node with its sibling
	 * SelectorSet
	 * 
	 * @param node
	 *            a request document, or an element holding an EPR; may be null
	 * @return the path, null when node holds no ResourceURI
	 */
	public static CIMObjectPath getCIMObjectPath(CIMObjectPath base, Node node) {
		Node f = find(node, "AssociatedInstances");
		if (f == null) {
			f = find(node, "AssociationInstances");
		}
		if (f != null) {
			return getCIMObjectPath(base, child(f, "Object"));
		}
		Node uri = find(node, "ResourceURI");
		return uri == null ? null : getCIMObjectPathFromSelectorSet(base, child(uri
				.getParentNode(), "SelectorSet"), uri.getTextContent().trim());
	}

	/**
	 * Instance in the SOAP Body of doc (Create, Put); namespace from the header SelectorSet
	 * 
	 * @return the instance, null when the body holds no element
	 */
	public static CIMInstance getCIMInstance(Document doc, CIMObjectPath base) {
		Element e = element(find(doc, "Body"));
		return e == null ? null : instance(getCIMObjectPathFromSelectorSet(base, child(find(doc,
				"Header"), "SelectorSet"), ""), e);
	}

	/**
	 * Instance that a method parameter element holds
	 * 
	 * @return the instance, null when parameter holds no element or only a datetime
	 */
	public static CIMInstance getEmbeddedInstance(Node parameter) {
		Element e = element(parameter);
		return e == null || localName(e).matches("(?i)Datetime|Interval") ? null : instance(NONE,
				e);
	}

	/**
	 * Datetime of an xs:dateTime (CIMDateTimeAbsolute) or xs:duration (CIMDateTimeInterval)
	 * 
	 * @return the datetime, null for null
	 * @throws IllegalArgumentException
	 *             for other text
	 */
	public static CIMDateTime getXSDDateTimeValue(String value) {
		if (value == null) {
			return null;
		}
		Matcher m = DATETIME.matcher(value);
		if (m.matches()) {
			int offset = m.group(9) == null ? 0 : Integer.parseInt(m.group(10)) * 60
					+ Integer.parseInt(m.group(11));
			return new CIMDateTimeAbsolute(m.group(1) + m.group(2) + m.group(3) + m.group(4)
					+ m.group(5) + m.group(6) + "." + fraction(m.group(7))
					+ ("-".equals(m.group(9)) ? "-" : "+") + String.format("%03d", offset));
		}
		m = DURATION.matcher(value);
		if (!m.matches()) {
			throw new IllegalArgumentException("Not an xs:dateTime or xs:duration: " + value);
		}
		long s = 0;
		for (int i = 1; i < 5; i++) {
			s = s * (i == 2 ? 24 : 60) + (m.group(i) == null ? 0 : Long.parseLong(m.group(i)));
		}
		return new CIMDateTimeInterval(String.format("%08d%02d%02d%02d.%s:000", s / 86400,
				s / 3600 % 24, s / 60 % 60, s % 60, fraction(m.group(5))));
	}

	/**
	 * @return the fraction digits f padded or cut to 6
	 */
	private static String fraction(String f) {
		return ((f == null ? "" : f) + "000000").substring(0, 6);
	}

	/**
	 * Instance of element e: class its local name, schema from its namespace URI; scheme, host,
	 * port and namespace from b. Child elements are properties: text, repeated ones a String[],
	 * xsi:nil null, an EPR a path, a cim:Datetime or cim:Interval a datetime.
	 */
	private static CIMInstance instance(CIMObjectPath b, Element e) {
		String u = String.valueOf(e.getNamespaceURI());
		CIMObjectPath path = new CIMObjectPath(b.getScheme(), b.getHost(), b.getPort(), b
				.getNamespace(), localName(e), null, u.substring(0, u.lastIndexOf('/') + 1));
		Map<String, List<Element>> m = new LinkedHashMap<>();
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element) {
				m.computeIfAbsent(localName(c), k -> new ArrayList<>()).add((Element) c);
			}
		}
		List<CIMProperty<?>> props = new ArrayList<>();
		for (Map.Entry<String, List<Element>> en : m.entrySet()) {
			List<Element> l = en.getValue();
			Element c = l.get(0);
			Node dt = element(c);
			CIMDataType t = CIMDataType.STRING_T;
			Object v = text(c);
			if (l.size() > 1) {
				String[] a = new String[l.size()];
				for (int i = 0; i < a.length; i++) {
					a[i] = text(l.get(i));
				}
				t = new CIMDataType(CIMDataType.STRING, true);
				v = a;
			} else if (child(c, "ReferenceParameters") != null) {
				CIMObjectPath p = getCIMObjectPath(path, c);
				t = new CIMDataType(p.getObjectName());
				v = p;
			} else if (dt != null && localName(dt).matches("(?i)Datetime|Interval")) {
				t = CIMDataType.getDataType("datetime", false);
				v = getXSDDateTimeValue(dt.getTextContent().trim());
			}
			props.add(new CIMProperty<Object>(en.getKey(), t, v, false));
		}
		return new CIMInstance(path, props.toArray(new CIMProperty<?>[0]));
	}

	/**
	 * @return the text of e, null when e has xsi:nil="true"
	 */
	private static String text(Element e) {
		return "true".equals(e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"))
				? null : e.getTextContent();
	}

	/**
	 * @return the local name of n, prefix stripped
	 */
	private static String localName(Node n) {
		String s = n.getLocalName();
		return s != null ? s : n.getNodeName().substring(n.getNodeName().indexOf(':') + 1);
	}

	/**
	 * @return the first node of n's subtree (n included, document order) with local name name
	 *         (case-insensitive), null if none or n is null
	 */
	private static Node find(Node n, String name) {
		if (n == null || name.equalsIgnoreCase(localName(n))) {
			return n;
		}
		Node r = null;
		for (Node c = n.getFirstChild(); r == null && c != null; c = c.getNextSibling()) {
			r = find(c, name);
		}
		return r;
	}

	/**
	 * @return the first child of n with local name name (case-insensitive), null if none
	 */
	private static Node child(Node n, String name) {
		for (Node c = n == null ? null : n.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (name.equalsIgnoreCase(localName(c))) {
				return c;
			}
		}
		return null;
	}

	/**
	 * @return the first child element of n, null if none or n is null
	 */
	private static Element element(Node n) {
		for (Node c = n == null ? null : n.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element) {
				return (Element) c;
			}
		}
		return null;
	}
}
