/*
 * Tests WSCIMGetCIM on parsed request XML: paths from selectors and from an association filter,
 * instance bodies with repeated and nil properties, and xs:dateTime and xs:duration text.
 */
package com.ws.wbem.client.adapter.wsman;

import static org.junit.Assert.*;

import java.io.StringReader;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class WSCIMGetCIMTest {

	/**
	 * HEAD names class A with namespace root/x through the __cimnamespace selector; EPR addresses
	 * class B with key Id 7.
	 */
	static final String NS = " xmlns:s='urn:s' xmlns:a='urn:a' xmlns:w='urn:w'",
			EPR = "<a:Address>x</a:Address><a:ReferenceParameters><w:ResourceURI>http://r/B</w:ResourceURI>"
					+ "<w:SelectorSet><w:Selector Name='Id'>7</w:Selector></w:SelectorSet></a:ReferenceParameters>",
			HEAD = "<s:Envelope" + NS + "><s:Header><w:ResourceURI>http://r/A</w:ResourceURI><w:SelectorSet>"
					+ "<w:Selector Name='__cimnamespace'>root/x</w:Selector>";

	static Document doc(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	@Test
	public void selectorsAndAssociationFilter() throws Exception {
		String h = HEAD + "<w:Selector Name='Ref'><a:EndpointReference>" + EPR
				+ "</a:EndpointReference></w:Selector></w:SelectorSet></s:Header><s:Body>";
		CIMObjectPath p = WSCIMGetCIM.getCIMObjectPath(null, doc(h + "</s:Body></s:Envelope>"));
		assertEquals("root/x:A.Ref=\"null:B.Id=\"7\"\"", p.toString());
		assertEquals("http://r/", p.getXmlSchemaName());
		assertEquals(new CIMDataType("B"), p.getKey("Ref").getDataType());
		// An AssociatedInstances filter in the body takes precedence over the header ResourceURI,
		// so the path is its Object EPR.
		p = WSCIMGetCIM.getCIMObjectPath(null, doc(h + "<e:Enumerate xmlns:e='urn:e'><e:Filter>"
				+ "<b:AssociatedInstances xmlns:b='urn:b'><b:Object>" + EPR
				+ "</b:Object></b:AssociatedInstances></e:Filter></e:Enumerate></s:Body></s:Envelope>"));
		assertEquals("null:B.Id=\"7\"", p.toString());
	}

	@Test
	public void instanceWithArrayAndNil() throws Exception {
		CIMInstance i = WSCIMGetCIM.getCIMInstance(doc(HEAD + "</w:SelectorSet></s:Header><s:Body>"
				+ "<p:A xmlns:p='http://r/A' xmlns:i='http://www.w3.org/2001/XMLSchema-instance'>"
				+ "<p:T>a</p:T><p:N i:nil='true'/><p:T>b</p:T></p:A></s:Body></s:Envelope>"), null);
		assertEquals("root/x:A", i.getObjectPath().toString());
		// The two T elements merge into one String[] in document order, so N and T make only two
		// properties.
		assertArrayEquals(new String[] { "a", "b" }, (String[]) i.getPropertyValue("T"));
		assertTrue(i.getProperty("T").getDataType().isArray());
		assertNull(i.getPropertyValue("N"));
		assertEquals(2, i.getProperties().length);
	}

	@Test
	public void xsdDateTime() {
		// The offset -01:30 is 90 minutes, written -090; the fraction .5 is padded to 500000.
		assertEquals("20240102030405.500000-090",
				WSCIMGetCIM.getXSDDateTimeValue("2024-01-02T03:04:05.5-01:30").toString());
		// 36 hours is 1 day 12 hours.
		assertEquals("00000001120000.000000:000", WSCIMGetCIM.getXSDDateTimeValue("PT36H").toString());
		// The lookahead after T rejects a duration that has no fields.
		assertThrows(IllegalArgumentException.class, () -> WSCIMGetCIM.getXSDDateTimeValue("PT"));
	}
}
