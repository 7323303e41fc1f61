package com.ws.wbem.client.adapter.wsman;

import com.ws.cim.ws.IteratorType;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.cim.CIMArgument;
import javax.cim.CIMDateTime;
import javax.cim.CIMDateTimeInterval;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds the SOAP envelopes of the WS-Management responses and faults.
 */
public class WSManagementResponses {

	private static final String ANONYMOUS = "http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous",
			DMTF = "http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/",
			XF = "http://schemas.xmlsoap.org/ws/2004/09/transfer/",
			EN = "http://schemas.xmlsoap.org/ws/2004/09/enumeration/",
			XMLNS = "http://www.w3.org/2000/xmlns/";

	/** Prefixes declared on every envelope, each followed by its namespace. */
	private static final String[] NS = ("s http://www.w3.org/2003/05/soap-envelope"
			+ " wsa http://schemas.xmlsoap.org/ws/2004/08/addressing"
			+ " wsman http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd"
			+ " wsen http://schemas.xmlsoap.org/ws/2004/09/enumeration"
			+ " wxf http://schemas.xmlsoap.org/ws/2004/09/transfer"
			+ " wse http://schemas.xmlsoap.org/ws/2004/08/eventing"
			+ " wsmid http://schemas.dmtf.org/wbem/wsman/identity/1/wsmanidentity.xsd"
			+ " cim http://schemas.dmtf.org/wbem/wscim/1/common"
			+ " xsi http://www.w3.org/2001/XMLSchema-instance").split(" ");

	/**
	 * Builds a fault envelope; the subcode's prefix is that of the action's namespace
	 * (wsman when none matches), extraDetail (if not null) is copied into s:Detail
	 */
	public static Document faultException(String replyTo, String action, String code,
			String subcode, String reason, String detail, String uuid, String relatesTo,
			Node extraDetail) {
		String prefix = "wsman";
		for (int i = 0; i < NS.length; i += 2) {
			if (action.startsWith(NS[i + 1])) {
				prefix = NS[i];
			}
		}
		Element f = add(envelope(replyTo, action, uuid, relatesTo), "s:Fault", null);
		Element c = add(f, "s:Code", null);
		add(c, "s:Value", "s:" + code);
		add(add(c, "s:Subcode", null), "s:Value", prefix + ":" + subcode);
		add(add(f, "s:Reason", null), "s:Text", reason).setAttributeNS(
				"http://www.w3.org/XML/1998/namespace", "xml:lang", "en-US");
		if (detail != null || extraDetail != null) {
			Element d = add(f, "s:Detail", null);
			if (detail != null) {
				add(d, "wsman:FaultDetail", detail);
			}
			if (extraDetail != null) {
				d.appendChild(d.getOwnerDocument().importNode(extraDetail, true));
			}
		}
		return f.getOwnerDocument();
	}

	/**
	 * Create response: the EPR of the created instance in wxf:ResourceCreated
	 */
	public static Document createInstanceResponse(String replyTo, String relatesTo,
			String uuid, String resourceUri, CIMObjectPath created) {
		return epr(add(envelope(replyTo, XF + "CreateResponse", uuid, relatesTo),
				"wxf:ResourceCreated", null), created).getOwnerDocument();
	}

	/**
	 * Delete response, empty body
	 */
	public static Document deleteInstanceResponse(String replyTo, String relatesTo,
			String uuid, String resourceUri) {
		return envelope(replyTo, XF + "DeleteResponse", uuid, relatesTo).getOwnerDocument();
	}

	/**
	 * Put response, empty body
	 */
	public static Document putInstanceResponse(String replyTo, String relatesTo, String uuid,
			String resourceUri) {
		return envelope(replyTo, XF + "PutResponse", uuid, relatesTo).getOwnerDocument();
	}

	/**
	 * Get response: the instance element with the properties of propertyList (all when null)
	 * 
	 * @throws WBEMException
	 *             CIM_ERR_NOT_FOUND when instance is null
	 */
	public static Document getInstanceResponse(String replyTo, String relatesTo, String uuid,
			String resourceUri, CIMInstance instance, String[] propertyList)
			throws WBEMException {
		if (instance == null) {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
					"No instance found for " + resourceUri);
		}
		Element b = envelope(replyTo, XF + "GetResponse", uuid, relatesTo);
		instance(b, instance, propertyList);
		return b.getOwnerDocument();
	}

	/**
	 * Enumerate response holding only the enumeration context
	 */
	public static Document enumerateResponse(String replyTo, String relatesTo, String uuid,
			String context) {
		return enumeration("Enumerate", "wsman", replyTo, relatesTo, uuid, context, null, null,
				false, null);
	}

	/**
	 * Optimized Enumerate response: the context while not at the end, wsman:Items and
	 * wsman:EndOfSequence when end
	 */
	public static Document enumerateResponse(String replyTo, String relatesTo, String uuid,
			String context, String resourceUri, CloseableIterator<?> items,
			String[] propertyList, boolean end, IteratorType mode) {
		return enumeration("Enumerate", "wsman", replyTo, relatesTo, uuid, context, items,
				propertyList, end, mode);
	}

	/**
	 * Pull response: the context while not at the end, wsen:Items and wsen:EndOfSequence when
	 * end
	 */
	public static Document pullResponse(String replyTo, String relatesTo, String uuid,
			String context, String resourceUri, CloseableIterator<?> items,
			String[] propertyList, boolean end, IteratorType mode) {
		return enumeration("Pull", "wsen", replyTo, relatesTo, uuid, context, items,
				propertyList, end, mode);
	}

	/**
	 * Release response, empty body
	 */
	public static Document releaseResponse(String replyTo, String relatesTo) {
		return envelope(replyTo, EN + "ReleaseResponse", newId(), relatesTo).getOwnerDocument();
	}

	/**
	 * Subscribe response: the subscription manager with identifier, and the expiry when given
	 */
	public static Document subscribeResponse(String relatesTo, String replyTo,
			String identifier, CIMDateTime expires) {
		Element r = add(envelope(replyTo,
				"http://schemas.xmlsoap.org/ws/2004/08/eventing/SubscribeResponse", newId(),
				relatesTo), "wse:SubscribeResponse", null);
		Element m = add(r, "wse:SubscriptionManager", null);
		add(m, "wsa:Address", ANONYMOUS);
		add(add(m, "wsa:ReferenceParameters", null), "wse:Identifier", identifier);
		if (expires != null) {
			add(r, "wse:Expires", xsd(expires));
		}
		return r.getOwnerDocument();
	}

	/**
	 * Identify response, without addressing headers; vendor and version from p when present
	 */
	public static Document identifyResponse(Properties p) {
		Element r = add(envelope(null, null, null, null), "wsmid:IdentifyResponse", null);
		add(r, "wsmid:ProtocolVersion", NS[5]);
		for (String k : new String[] { "ProductVendor", "ProductVersion" }) {
			if (p.getProperty(k) != null) {
				add(r, "wsmid:" + k, p.getProperty(k));
			}
		}
		return r.getOwnerDocument();
	}

	/**
	 * Invoke response: p:&lt;methodName&gt;_OUTPUT with the output arguments and ReturnValue;
	 * the class resource URI is resourceUri, else the DMTF default + className
	 */
	public static Document invokeMethodResponse(String replyTo, String relatesTo, String uuid,
			String resourceUri, Object returnValue, List<CIMArgument<?>> outArgs,
			String methodName, String className) {
		String u = resourceUri != null ? resourceUri : DMTF + className;
		Element o = element(envelope(replyTo, u + "/" + methodName + "Response", uuid,
				relatesTo), u, methodName + "_OUTPUT");
		for (CIMArgument<?> a : outArgs) {
			value(o, "p:" + a.getName(), a.getValue());
		}
		value(o, "p:ReturnValue", returnValue);
		return o.getOwnerDocument();
	}

	/**
	 * @return a new message id
	 */
	static String newId() {
		return "uuid:" + UUID.randomUUID();
	}

	/**
	 * Builds a new envelope, with addressing headers when action is not null; returns s:Body
	 */
	private static Element envelope(String to, String action, String uuid, String relatesTo) {
		Document d;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			d = f.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		Element root = (Element) d.appendChild(d.createElementNS(NS[1], "s:Envelope"));
		for (int i = 0; i < NS.length; i += 2) {
			root.setAttributeNS(XMLNS, "xmlns:" + NS[i], NS[i + 1]);
		}
		Element h = add(root, "s:Header", null);
		if (action != null) {
			add(h, "wsa:To", to == null ? ANONYMOUS : to);
			add(h, "wsa:Action", action);
			add(h, "wsa:MessageID", uuid);
			if (relatesTo != null) {
				add(h, "wsa:RelatesTo", relatesTo);
			}
		}
		return add(root, "s:Body", null);
	}

	/**
	 * Appends an element, with text when not null; its prefix must be in scope of parent
	 */
	private static Element add(Element parent, String qname, String text) {
		Element e = parent.getOwnerDocument().createElementNS(
				parent.lookupNamespaceURI(qname.substring(0, qname.indexOf(':'))), qname);
		if (text != null) {
			e.setTextContent(text);
		}
		return (Element) parent.appendChild(e);
	}

	/**
	 * Appends an element p:name declaring xmlns:p = uri
	 */
	private static Element element(Element parent, String uri, String name) {
		Element e = (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(
				uri, "p:" + name));
		e.setAttributeNS(XMLNS, "xmlns:p", uri);
		return e;
	}

	/**
	 * @return the resource URI of a path's class
	 */
	private static String uri(CIMObjectPath p) {
		String s = p.getXmlSchemaName();
		return (s == null || s.isEmpty() ? DMTF : s) + p.getObjectName();
	}

	/**
	 * Appends the EPR children of path to e: Address, ResourceURI and the selectors
	 * 
	 * @return e
	 */
	private static Element epr(Element e, CIMObjectPath path) {
		add(e, "wsa:Address", ANONYMOUS);
		Element r = add(e, "wsa:ReferenceParameters", null);
		add(r, "wsman:ResourceURI", uri(path));
		Element set = add(r, "wsman:SelectorSet", null);
		for (CIMProperty<?> k : path.getKeys()) {
			Object v = k.getValue();
			Element s = add(set, "wsman:Selector", v == null || v instanceof CIMObjectPath ? null
					: v.toString());
			s.setAttribute("Name", k.getName());
			if (v instanceof CIMObjectPath) {
				epr(add(s, "wsa:EndpointReference", null), (CIMObjectPath) v);
			}
		}
		String ns = path.getNamespace();
		if (ns != null && !ns.isEmpty()) {
			add(set, "wsman:Selector", ns).setAttribute("Name", "__cimnamespace");
		}
		return e;
	}

	/**
	 * Appends the element of an instance, with the properties of propertyList (all when null)
	 */
	private static void instance(Element parent, CIMInstance inst, String[] propertyList) {
		Element e = element(parent, uri(inst.getObjectPath()), inst.getClassName());
		for (CIMProperty<?> p : inst.getProperties()) {
			if (propertyList == null
					|| Arrays.stream(propertyList).anyMatch(p.getName()::equalsIgnoreCase)) {
				value(e, "p:" + p.getName(), p.getValue());
			}
		}
	}

	/**
	 * Appends the elements qname that hold value v: one per entry of an array
	 */
	private static void value(Element parent, String qname, Object v) {
		if (v instanceof Object[]) {
			for (Object o : (Object[]) v) {
				value(parent, qname, o);
			}
			return;
		}
		Element e = add(parent, qname, null);
		if (v == null) {
			e.setAttributeNS(NS[17], "xsi:nil", "true");
		} else if (v instanceof CIMObjectPath) {
			epr(e, (CIMObjectPath) v);
		} else if (v instanceof CIMInstance) {
			instance(e, (CIMInstance) v, null);
		} else if (v instanceof CIMDateTime) {
			add(e, v instanceof CIMDateTimeInterval ? "cim:Interval" : "cim:Datetime",
					xsd((CIMDateTime) v));
		} else {
			e.setTextContent(v.toString());
		}
	}

	/**
	 * @return the xs:duration text of an interval, the xs:dateTime text of a point in time
	 */
	private static String xsd(CIMDateTime d) {
		String s = d.getDateTimeString();
		if (d instanceof CIMDateTimeInterval) {
			return String.format("P%dDT%dH%dM%d%sS", Integer.valueOf(s.substring(0, 8)),
					Integer.valueOf(s.substring(8, 10)), Integer.valueOf(s.substring(10, 12)),
					Integer.valueOf(s.substring(12, 14)), s.substring(14, 21));
		}
		int m = Integer.parseInt(s.substring(22));
		return String.format("%s-%s-%sT%s:%s:%s", s.substring(0, 4), s.substring(4, 6),
				s.substring(6, 8), s.substring(8, 10), s.substring(10, 12), s.substring(12, 21))
				+ (m == 0 ? "Z" : String.format("%c%02d:%02d", s.charAt(21), m / 60, m % 60));
	}

	/**
	 * Builds an Enumerate (p = wsman) or Pull (p = wsen) response; no Items when items is null
	 */
	private static Document enumeration(String op, String p, String replyTo, String relatesTo,
			String uuid, String context, CloseableIterator<?> items, String[] propertyList,
			boolean end, IteratorType mode) {
		Element r = add(envelope(replyTo, EN + op + "Response", uuid, relatesTo), "wsen:" + op
				+ "Response", null);
		if (!end) {
			add(r, "wsen:EnumerationContext", context);
		}
		if (items != null) {
			Element list = add(r, p + ":Items", null);
			while (items.hasNext()) {
				CIMInstance i = (CIMInstance) items.next();
				Element e = mode == IteratorType.ObjectAndEPR ? add(list, "wsman:Item", null) : list;
				if (mode != IteratorType.EPR) {
					instance(e, i, propertyList);
				}
				if (mode == IteratorType.EPR || mode == IteratorType.ObjectAndEPR) {
					epr(add(e, "wsa:EndpointReference", null), i.getObjectPath());
				}
			}
		}
		if (end) {
			add(r, p + ":EndOfSequence", null);
		}
		return r.getOwnerDocument();
	}
}
