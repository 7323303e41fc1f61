/*
 * Drives XmlResponder end to end. Each test formats a SOAP envelope from strings, parses it
 * namespace-aware, passes it with a fixed authentication to getResponse, and reads the reply DOM
 * by local name in any namespace. The call helper adds the addressing headers that transfer and
 * enumeration requests carry; id, epr and depend build selector sets, references and associations
 * on top of it. JUnit makes a new test object for each test, and with it a new server loaded with
 * the sample schema, so creates, puts and deletes in one test do not reach another. The last test
 * serves the same kind of server through WSManagementAdapter over HTTP.
 */
package com.ws.wbem.server.adapters.coma.wsmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.WBEMServerAuthentication;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.CloseableIterator;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Tests of the operations of XmlResponder, run on the stand-in server with its sample schema.
 */
public class XmlResponderTest {

	/**
	 * Anonymous reply address; a ReplyTo with another address gets a fault, as
	 * headerChecksGiveFaults shows.
	 */
	private static final String ANON = "http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous";
	/**
	 * CIM is the resource URI base of the sample classes, and ME is the managed element class used
	 * by most tests. T and E prefix the transfer and enumeration actions; replies add Response to
	 * them.
	 */
	private static final String CIM = "http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/";
	private static final String ME = CIM + "WS_ManagedElement";
	private static final String T = "http://schemas.xmlsoap.org/ws/2004/09/transfer/";
	private static final String E = "http://schemas.xmlsoap.org/ws/2004/09/enumeration/";
	private static final String WSMAN_FAULT = "http://schemas.dmtf.org/wbem/wsman/1/wsman/fault";
	/**
	 * Template with %s for header and body. The p and d prefixes bind the namespaces of
	 * WS_ManagedElement and WS_Dependency, so bodies can write their properties without
	 * declarations.
	 */
	private static final String ENVELOPE = "<s:Envelope xmlns:s='http://www.w3.org/2003/05/soap-envelope'"
			+ " xmlns:wsa='http://schemas.xmlsoap.org/ws/2004/08/addressing'"
			+ " xmlns:wsman='http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd'"
			+ " xmlns:wsen='http://schemas.xmlsoap.org/ws/2004/09/enumeration'"
			+ " xmlns:wse='http://schemas.xmlsoap.org/ws/2004/08/eventing'"
			+ " xmlns:wsmb='http://schemas.dmtf.org/wbem/wsman/1/cimbinding.xsd'"
			+ " xmlns:wsmid='http://schemas.dmtf.org/wbem/wsman/identity/1/wsmanidentity.xsd'"
			+ " xmlns:p='" + ME + "' xmlns:d='" + CIM + "WS_Dependency'><s:Header>%s</s:Header><s:Body>%s</s:Body></s:Envelope>";

	/**
	 * The responder works on this server object, so tests can also create and enumerate on it
	 * directly to set up or check state.
	 */
	private final WBEMServer server = new WBEMServer();
	private final WBEMServerAuthentication auth = new WBEMServerAuthentication("http", "localhost", "5985");
	private final XmlResponder responder = new XmlResponder(server);

	private Document send(String header, String body) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness the parsed elements carry no namespace URIs or local names,
		// and lookups by namespace and local name would not match them.
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(
				String.format(ENVELOPE, header, body).getBytes(StandardCharsets.UTF_8)));
		return responder.getResponse(doc, auth);
	}

	private Document call(String action, String uri, String header, String body) throws Exception {
		// Every call sends MessageID uuid:1 and an anonymous ReplyTo; header, when given, is
		// appended after ResourceURI and carries selectors and options.
		return send("<wsa:Action>" + action + "</wsa:Action><wsa:ReplyTo><wsa:Address>" + ANON
				+ "</wsa:Address></wsa:ReplyTo><wsa:MessageID>uuid:1</wsa:MessageID><wsman:ResourceURI>"
				+ uri + "</wsman:ResourceURI>" + (header == null ? "" : header), body);
	}

	private static String id(String instanceId) {
		return "<wsman:SelectorSet><wsman:Selector Name='InstanceID'>" + instanceId + "</wsman:Selector></wsman:SelectorSet>";
	}

	/**
	 * The inner part of an endpoint reference, without its wrapper, so callers can place it inside
	 * Antecedent, Dependent or Object.
	 */
	private static String epr(String instanceId) {
		return "<wsa:Address>" + ANON + "</wsa:Address><wsa:ReferenceParameters><wsman:ResourceURI>" + ME
				+ "</wsman:ResourceURI>" + id(instanceId) + "</wsa:ReferenceParameters>";
	}

	private Document get(String instanceId) throws Exception {
		return call(T + "Get", ME, id(instanceId), "");
	}

	private Document depend(String antecedent, String dependent) throws Exception {
		// Creates a WS_Dependency association whose two references point at ME instances by
		// InstanceID.
		return call(T + "Create", CIM + "WS_Dependency", null, "<d:WS_Dependency><d:Antecedent>"
				+ epr(antecedent) + "</d:Antecedent><d:Dependent>" + epr(dependent)
				+ "</d:Dependent></d:WS_Dependency>");
	}

	private static List<String> all(Document doc, String localName) {
		List<String> texts = new ArrayList<String>();
		// The * namespace matches any namespace, so the prefixes the responder uses do not matter;
		// results come in document order.
		NodeList nodes = doc.getElementsByTagNameNS("*", localName);
		for (int i = 0; i < nodes.getLength(); i++) {
			texts.add(nodes.item(i).getTextContent());
		}
		return texts;
	}

	private static String text(Document doc, String localName) {
		List<String> texts = all(doc, localName);
		return texts.isEmpty() ? null : texts.get(0);
	}

	@Test
	public void identifyAnswersWithoutMessageId() throws Exception {
		// No Action, MessageID or ResourceURI header is sent, and Identify is answered anyway.
		Document r = send("", "<wsmid:Identify/>");
		assertEquals("http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd", text(r, "ProtocolVersion"));
		assertEquals("1.0", text(r, "ProductVersion"));
	}

	@Test
	public void createMakesInstancesAndAssociations() throws Exception {
		// Repeated Tags elements form one array property, which Get reads back in the same order,
		// a then b.
		Document r = call(T + "Create", ME, null, "<p:WS_ManagedElement><p:InstanceID>ws:9</p:InstanceID>"
				+ "<p:Tags>a</p:Tags><p:Tags>b</p:Tags></p:WS_ManagedElement>");
		assertEquals(T + "CreateResponse", text(r, "Action"));
		// The reply's selector carries the InstanceID given in the body, ws:9.
		assertEquals("ws:9", text(r, "Selector"));
		assertEquals(Arrays.asList("a", "b"), all(get("ws:9"), "Tags"));
		r = depend("ws:1", "ws:9");
		assertEquals(T + "CreateResponse", text(r, "Action"));
		// Both references of the association come back as EndpointReference elements, two in all.
		assertEquals(2, r.getElementsByTagNameNS("*", "EndpointReference").getLength());
		// a Get by the returned reference keys gives the association, not an instance they name
		StringWriter selectors = new StringWriter();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// The selector set is spliced into a header, where an XML declaration would make the
		// envelope invalid.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.transform(new DOMSource(r.getElementsByTagNameNS("*", "SelectorSet").item(0)),
				new StreamResult(selectors));
		// The serialized SelectorSet keeps its nested references as XML, so Get can match them
		// against the stored association.
		r = call(T + "Get", CIM + "WS_Dependency", selectors.toString(), "");
		assertEquals(1, r.getElementsByTagNameNS(CIM + "WS_Dependency", "WS_Dependency").getLength());
	}

	@Test
	public void getReturnsTheInstance() throws Exception {
		Document r = get("ws:1");
		assertEquals(T + "GetResponse", text(r, "Action"));
		assertEquals("ws:1", text(r, "InstanceID"));
		assertEquals(ME, r.getElementsByTagNameNS("*", "WS_ManagedElement").item(0).getNamespaceURI());
		// not found under the base class: the enumeration fallback finds the subclass instance
		assertEquals("disk", text(get("ws:dev1"), "DeviceKind"));
	}

	@Test
	public void putChangesTheInstance() throws Exception {
		Document r = call(T + "Put", ME, id("ws:1"), "<p:WS_ManagedElement><p:InstanceID>ws:1</p:InstanceID>"
				+ "<p:ElementName>changed</p:ElementName></p:WS_ManagedElement>");
		assertEquals(T + "PutResponse", text(r, "Action"));
		assertEquals("changed", text(get("ws:1"), "ElementName"));
	}

	@Test
	public void deleteRemovesTheInstance() throws Exception {
		assertEquals(T + "DeleteResponse", text(call(T + "Delete", ME, id("ws:2"), ""), "Action"));
		// After Delete, Get of the same InstanceID faults with the subcode the fault mapping gives
		// a missing instance.
		assertEquals("wsa:DestinationUnreachable", text(get("ws:2"), "Subcode"));
	}

	@Test
	public void enumerateThenPullEprsToTheEnd() throws Exception {
		// Without OptimizeEnumeration the Enumerate reply carries the context, and the items come
		// from Pull; EnumerateEPR makes them references instead of instances.
		Document r = call(E + "Enumerate", ME, null,
				"<wsen:Enumerate><wsman:EnumerationMode>EnumerateEPR</wsman:EnumerationMode></wsen:Enumerate>");
		int eprs = 0;
		// At most five pulls are made, so a context that is never dropped fails the test instead
		// of looping. With three instances and MaxElements 2, the first pull returns two and keeps
		// the context. The second returns one, adds EndOfSequence and drops the context, which
		// ends the loop.
		for (int i = 0; i < 5 && text(r, "EnumerationContext") != null; i++) {
			r = call(E + "Pull", ME, null, "<wsen:Pull><wsen:EnumerationContext>" + text(r, "EnumerationContext")
					+ "</wsen:EnumerationContext><wsen:MaxElements>2</wsen:MaxElements></wsen:Pull>");
			eprs += r.getElementsByTagNameNS("*", "EndpointReference").getLength();
		}
		assertNotNull(text(r, "EndOfSequence"));
		assertEquals(3, eprs);
	}

	@Test
	public void optimizedEnumerateReturnsItemsAtOnce() throws Exception {
		String optimized = "<wsen:Enumerate><wsman:OptimizeEnumeration/><wsman:MaxElements>%d</wsman:MaxElements></wsen:Enumerate>";
		Document r = call(E + "Enumerate", ME, null, String.format(optimized, 10));
		// MaxElements 10 covers all three sample instances, the subclass one included, so they
		// come at once, the enumeration ends and no context is returned.
		assertEquals(Arrays.asList("ws:1", "ws:2", "ws:dev1"), all(r, "InstanceID"));
		assertNotNull(text(r, "EndOfSequence"));
		assertNull(text(r, "EnumerationContext"));
		// not at the end: the context stays and Pull goes on from it
		r = call(E + "Enumerate", ME, null, String.format(optimized, 2));
		r = call(E + "Pull", ME, null, "<wsen:Pull><wsen:EnumerationContext>" + text(r, "EnumerationContext")
				+ "</wsen:EnumerationContext></wsen:Pull>");
		assertEquals(Arrays.asList("ws:dev1"), all(r, "InstanceID"));
	}

	@Test
	public void releaseEndsTheEnumeration() throws Exception {
		String context = text(call(E + "Enumerate", ME, null, "<wsen:Enumerate/>"), "EnumerationContext");
		String release = "<wsen:Release><wsen:EnumerationContext>" + context + "</wsen:EnumerationContext></wsen:Release>";
		// Release drops the context, so a later Pull with it faults instead of returning items.
		assertEquals(E + "ReleaseResponse", text(call(E + "Release", ME, null, release), "Action"));
		assertEquals("wsen:InvalidEnumerationContext", text(call(E + "Pull", ME, null,
				"<wsen:Pull><wsen:EnumerationContext>" + context + "</wsen:EnumerationContext></wsen:Pull>"), "Subcode"));
	}

	@Test
	public void associationFiltersGiveAssociatorsAndReferences() throws Exception {
		// The association from ws:1 to ws:2 is the one both filters traverse.
		depend("ws:1", "ws:2");
		// %1$s puts the filter name into both the opening and the closing tag.
		String filter = "<wsen:Enumerate><wsman:OptimizeEnumeration/><wsman:MaxElements>10</wsman:MaxElements>"
				+ "<wsman:Filter Dialect='http://schemas.dmtf.org/wbem/wsman/1/cimbinding/associationFilter'>"
				+ "<wsmb:%1$s><wsmb:Object>" + epr("ws:1") + "</wsmb:Object></wsmb:%1$s></wsman:Filter></wsen:Enumerate>";
		// With a wildcard resource URI, the filter decides the results, not the class.
		String any = "http://schemas.dmtf.org/wbem/wscim/1/*";
		// AssociatedInstances gives what the other end of each association points to, here ws:2.
		Document r = call(E + "Enumerate", any, null, String.format(filter, "AssociatedInstances"));
		assertEquals(Arrays.asList("ws:2"), all(r, "InstanceID"));
		// AssociationInstances gives the association objects themselves, here one WS_Dependency.
		r = call(E + "Enumerate", any, null, String.format(filter, "AssociationInstances"));
		assertEquals(1, r.getElementsByTagNameNS(CIM + "WS_Dependency", "WS_Dependency").getLength());
	}

	@Test
	public void invokeSetsArrayInput() throws Exception {
		// The method action is the resource URI, a slash and the method name. The indented input
		// checks that whitespace between elements is ignored, and the repeated Levels elements
		// form one array.
		Document r = call(ME + "/Configure", ME, id("ws:1"), "<p:Configure_INPUT>\n  <p:Levels>3</p:Levels>\n"
				+ "  <p:Levels>4</p:Levels>\n  <p:Levels>5</p:Levels>\n  <p:ElementName>cfg</p:ElementName>\n</p:Configure_INPUT>");
		assertEquals(ME + "/ConfigureResponse", text(r, "Action"));
		// The server stores inputs named like properties on the instance and returns outputs from
		// them. So ElementName comes back, and Get then shows Levels 3, 4 and 5.
		assertEquals("0", text(r, "ReturnValue"));
		assertEquals("cfg", text(r, "ElementName"));
		assertEquals(Arrays.asList("3", "4", "5"), all(get("ws:1"), "Levels"));
	}

	@Test
	public void subscribeCreatesSubscriptionAndSetsEndTo() throws Exception {
		// The listener destination is created first in root/interop, with its Destination equal to
		// the NotifyTo address of the Subscribe.
		CIMObjectPath destination = new CIMObjectPath(null, null, null, "root/interop",
				"CIM_ListenerDestinationWSManagement", null);
		server.createInstance(new CIMInstance(destination, new CIMProperty<?>[] {
				new CIMProperty<String>("Name", CIMDataType.STRING_T, "listener", true),
				new CIMProperty<String>("Destination", CIMDataType.STRING_T, "http://localhost/sink", false) }), auth);
		Document r = call("http://schemas.xmlsoap.org/ws/2004/08/eventing/Subscribe", CIM + "CIM_AlertIndication", null,
				"<wse:Subscribe>\n <wse:EndTo><wsa:Address>http://localhost/end</wsa:Address></wse:EndTo>\n"
				+ " <wse:Delivery Mode='http://schemas.xmlsoap.org/ws/2004/08/eventing/DeliveryModes/Push'>"
				+ "<wse:NotifyTo><wsa:Address>http://localhost/sink</wsa:Address></wse:NotifyTo></wse:Delivery>\n</wse:Subscribe>");
		// The Identifier in the reply must equal SubscriptionInfo on the created
		// CIM_IndicationSubscription, and the EndTo address lands on the destination as
		// DestinationEndTo.
		String identifier = text(r, "Identifier");
		CloseableIterator<CIMInstance> it = server.enumerateInstances(new CIMObjectPath(null, null, null,
				"root/interop", "CIM_IndicationSubscription", null), true, null, auth);
		assertEquals(identifier, it.next().getPropertyValue("SubscriptionInfo"));
		it = server.enumerateInstances(destination, true, null, auth);
		assertEquals("http://localhost/end", it.next().getPropertyValue("DestinationEndTo"));
	}

	@Test
	public void headerChecksGiveFaults() throws Exception {
		// A ReplyTo that is not anonymous is refused as unsupported; this request also has no
		// ResourceURI.
		Document r = send("<wsa:Action>" + T + "Get</wsa:Action><wsa:ReplyTo><wsa:Address>http://localhost/other"
				+ "</wsa:Address></wsa:ReplyTo><wsa:MessageID>uuid:1</wsa:MessageID>", "");
		assertEquals("wsman:UnsupportedFeature", text(r, "Subcode"));
		// mustUnderstand makes OperationTimeout a required feature, and FaultDetail names it.
		r = call(T + "Get", ME, id("ws:1") + "<wsman:OperationTimeout s:mustUnderstand='true'>PT60S</wsman:OperationTimeout>", "");
		assertEquals("wsman:UnsupportedFeature", text(r, "Subcode"));
		assertTrue(text(r, "FaultDetail").endsWith("/OperationTimeout"));
		// an anonymous FaultTo is accepted, also in indented XML
		r = call(T + "Get", ME, id("ws:1") + "<wsa:FaultTo>\n  <wsa:Address>" + ANON + "</wsa:Address>\n</wsa:FaultTo>", "");
		assertEquals(T + "GetResponse", text(r, "Action"));
		// A MaxEnvelopeSize of 100 is too small for the reply, so the answer is the WS-Management
		// fault action with EncodingLimit.
		r = call(T + "Get", ME, id("ws:1") + "<wsman:MaxEnvelopeSize>100</wsman:MaxEnvelopeSize>", "");
		assertEquals(WSMAN_FAULT, text(r, "Action"));
		assertEquals("wsman:EncodingLimit", text(r, "Subcode"));
		// A 9000-character ElementName makes the later Get reply larger than the 8192 limit it
		// asks for.
		char[] big = new char[9000];
		Arrays.fill(big, 'x');
		call(T + "Put", ME, id("ws:1"), "<p:WS_ManagedElement><p:InstanceID>ws:1</p:InstanceID><p:ElementName>"
				+ new String(big) + "</p:ElementName></p:WS_ManagedElement>");
		r = call(T + "Get", ME, id("ws:1") + "<wsman:MaxEnvelopeSize>8192</wsman:MaxEnvelopeSize>", "");
		assertEquals("wsman:EncodingLimit", text(r, "Subcode"));
	}

	@Test
	public void preparedFaultsAreTheAnswer() throws Exception {
		// IncludeResultProperty in an association filter is answered with UnsupportedFeature.
		Document r = call(E + "Enumerate", "http://schemas.dmtf.org/wbem/wscim/1/*", null, "<wsen:Enumerate><wsman:Filter>"
				+ "<wsmb:AssociatedInstances><wsmb:Object>" + epr("ws:1") + "</wsmb:Object><wsmb:IncludeResultProperty>"
				+ "ElementName</wsmb:IncludeResultProperty></wsmb:AssociatedInstances></wsman:Filter></wsen:Enumerate>");
		assertEquals("wsman:UnsupportedFeature", text(r, "Subcode"));
		// An action of the resource URI plus a slash, with no method name, gives InvalidSelectors.
		r = call(ME + "/", ME, id("ws:1"), "");
		assertEquals("wsman:InvalidSelectors", text(r, "Subcode"));
	}

	@Test
	public void adapterServesOverHttp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from getAddress.
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/wsman", new WSManagementAdapter(server));
		http.start();
		try {
			URL url = new URL("http://localhost:" + http.getAddress().getPort() + "/wsman");
			for (String body : new String[] { String.format(ENVELOPE, "", "<wsmid:Identify/>"), "not xml" }) {
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				// Writing a request body makes HttpURLConnection send a POST.
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
				// The body starting with < is the valid Identify envelope; the other one cannot be
				// parsed and must get 400.
				if (body.startsWith("<")) {
					assertEquals(200, connection.getResponseCode());
					assertEquals("application/soap+xml;charset=UTF-8", connection.getContentType());
					assertTrue(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
							.contains("IdentifyResponse"));
				} else {
					assertEquals(400, connection.getResponseCode());
				}
			}
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			http.stop(0);
		}
	}
}
