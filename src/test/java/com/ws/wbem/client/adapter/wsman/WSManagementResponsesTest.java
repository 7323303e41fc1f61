/*
 * Checks that WBEM exceptions become SOAP faults, and that enumerate, pull and get results become
 * WS-Management response documents. Small helpers build the inputs, and the tests read the
 * returned DOM by namespace and local name. The inst helper gives each instance the schema name P,
 * so its resource URI and the namespace of its property elements are P plus the class name C. The
 * items helper wraps plain objects as the iterator the builders consume.
 */
package com.ws.wbem.client.adapter.wsman;

import static org.junit.Assert.*;

import com.ws.cim.ws.IteratorType;
import java.util.Arrays;
import java.util.Iterator;
import javax.cim.*;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class WSManagementResponsesTest {

	/**
	 * Namespaces for reading addressing and WS-Management elements; P is the schema name given to
	 * every test instance.
	 */
	static final String WSA = "http://schemas.xmlsoap.org/ws/2004/08/addressing",
			WSMAN = "http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd", P = "http://x/";

	/** Text of the first element ns:local, null when there is none */
	static String text(Document d, String ns, String local) {
		NodeList l = d.getElementsByTagNameNS(ns, local);
		return l.getLength() == 0 ? null : l.item(0).getTextContent();
	}

	/**
	 * Wraps the arguments as a CloseableIterator whose close does nothing; with no arguments it is
	 * empty, which pullResponse gets to produce an empty page.
	 */
	static CloseableIterator<Object> items(Object... o) {
		Iterator<Object> i = Arrays.asList(o).iterator();
		return new CloseableIterator<Object>() {
			public boolean hasNext() { return i.hasNext(); }
			public Object next() { return i.next(); }
			public void close() {}
		};
	}

	static CIMInstance inst(String prop, Object value) {
		// The single key Id with value a puts one selector in the path, beside the namespace
		// root/x.
		CIMProperty<?>[] k = { new CIMProperty<String>("Id", CIMDataType.STRING_T, "a", true) };
		return new CIMInstance(new CIMObjectPath(null, null, null, "root/x", "C", k, P),
				new CIMProperty<?>[] { k[0], new CIMProperty<Object>(prop, null, value, false) });
	}

	@Test
	public void faultTable() {
		// Each row holds the exception id, the Code value after s:, the Subcode, and the tail of
		// FaultDetail. The first two rows share a subcode but differ in detail.
		Object[][] rows = { { 6, "Sender", "wsa:DestinationUnreachable", "msg" },
				{ 5, "Sender", "wsa:DestinationUnreachable", "faultDetail/InvalidResourceURI" },
				{ 11, "Sender", "wsman:AlreadyExists", "msg" },
				{ 12, "Sender", "wsman:InvalidSelectors", "faultDetail/UnexpectedSelectors" },
				{ 21, "Receiver", "wsen:InvalidEnumerationContext", "msg" },
				{ 17, "Sender", "wsa:ActionNotSupported", "msg" },
				{ 2, "Sender", "wsman:AccessDenied", "msg" },
				{ 1, "Receiver", "wsman:InternalError", "msg" } };
		for (Object[] r : rows) {
			Document d = WSManagementWBEMExceptionFaults.getWBEMExceptionFault(
					new WBEMException((Integer) r[0], "msg"), null, "uuid:1");
			NodeList v = d.getElementsByTagNameNS("*", "Value");
			assertEquals("s:" + r[1], v.item(0).getTextContent());
			String sub = v.item(1).getTextContent();
			assertEquals(r[2], sub);
			// The subcode's prefix must be declared in scope at the Value element, or the QName in
			// its text could not be resolved.
			assertNotNull(v.item(1).lookupNamespaceURI(sub.split(":")[0]));
			assertTrue(text(d, WSMAN, "FaultDetail").endsWith((String) r[3]));
			assertEquals("uuid:1", text(d, WSA, "RelatesTo"));
		}
	}

	@Test
	public void eprAndObjectAndEprItems() {
		Document d = WSManagementResponses.enumerateResponse(null, "r", "u", "c", null,
				items(inst("Q", "v")), null, false, IteratorType.EPR);
		assertEquals(P + "C", text(d, WSMAN, "ResourceURI"));
		// SelectorSet text joins the selector values in document order: the key value a, then the
		// namespace root/x.
		assertEquals("aroot/x", text(d, WSMAN, "SelectorSet"));
		// In EPR mode no instance body is written, so no element named after the class appears.
		assertNull(text(d, P + "C", "C"));
		d = WSManagementResponses.enumerateResponse(null, "r", "u", "c", null,
				items(inst("Q", "v")), null, true, IteratorType.ObjectAndEPR);
		// In ObjectAndEPR mode each Item holds the instance element first and its
		// EndpointReference second.
		NodeList item = d.getElementsByTagNameNS(WSMAN, "Item").item(0).getChildNodes();
		assertEquals("v", text(d, P + "C", "Q"));
		assertEquals(P + "C", item.item(0).getNamespaceURI());
		assertEquals("EndpointReference", item.item(1).getLocalName());
		assertNotNull(text(d, WSMAN, "EndOfSequence"));
	}

	@Test
	public void pullEndDropsContext() {
		String en = "http://schemas.xmlsoap.org/ws/2004/09/enumeration";
		Document d = WSManagementResponses.pullResponse(null, "r", "u", "c", null, items(), null,
				false, null);
		// With the end flag false, the given context is echoed so the client can pull again.
		assertEquals("c", text(d, en, "EnumerationContext"));
		assertNull(text(d, en, "EndOfSequence"));
		d = WSManagementResponses.pullResponse(null, "r", "u", "c", null,
				items(inst("Q", "v")), null, true, null);
		// At the end the context is dropped and EndOfSequence marks it; that element is empty, but
		// its text is non-null.
		assertNull(text(d, en, "EnumerationContext"));
		assertNotNull(text(d, en, "EndOfSequence"));
		assertEquals("v", text(d, P + "C", "Q"));
	}

	@Test
	public void nullAndDatetimeValues() throws Exception {
		Document d = WSManagementResponses.getInstanceResponse(null, "r", "u", null,
				inst("Q", null), null);
		// A null property value is written as an element with xsi:nil set to true.
		assertEquals("true", ((org.w3c.dom.Element) d.getElementsByTagNameNS(P + "C", "Q").item(0))
				.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"));
		String cim = "http://schemas.dmtf.org/wbem/wscim/1/common";
		d = WSManagementResponses.getInstanceResponse(null, "r", "u", null,
				inst("Q", new CIMDateTimeAbsolute("20240102030405.123456-090")), null);
		// The CIM offset -090 is in minutes, so it becomes -01:30 in xs:dateTime form.
		assertEquals("2024-01-02T03:04:05.123456-01:30", text(d, cim, "Datetime"));
		d = WSManagementResponses.getInstanceResponse(null, "r", "u", null,
				inst("Q", new CIMDateTimeInterval("00000001020304.500000:000")), null);
		// The interval fields are days 00000001, hours 02, minutes 03, seconds 04 and microseconds
		// 500000, which gives the duration P1DT2H3M4.500000S.
		assertEquals("P1DT2H3M4.500000S", text(d, cim, "Interval"));
	}
}
