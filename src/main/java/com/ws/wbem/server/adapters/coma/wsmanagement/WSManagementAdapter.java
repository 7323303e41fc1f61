package com.ws.wbem.server.adapters.coma.wsmanagement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.WBEMServerAuthentication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The WS-Management adapter that the server core registers at /wsman: hands each SOAP request to
 * XmlResponder and writes its response back.
 */
public class WSManagementAdapter implements HttpHandler {

	private final XmlResponder responder;

	/**
	 * Creates the adapter
	 * 
	 * @param comp
	 *            WBEMServer object
	 */
	public WSManagementAdapter(WBEMServer comp) {
		responder = new XmlResponder(comp);
	}

	/**
	 * Answers one HTTP request: the response envelope, or HTTP 400 for a body that is not XML
	 * 
	 * @param exchange
	 *            the HTTP exchange
	 * @throws IOException
	 */
	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(exchange.getRequestBody());
			String host = exchange.getRequestHeaders().getFirst("Host");
			host = null != host ? host.replaceFirst(":\\d+$", "")
					: exchange.getLocalAddress().getHostString();
			WBEMServerAuthentication auth = new WBEMServerAuthentication("http", host,
					String.valueOf(exchange.getLocalAddress().getPort()));
			TransformerFactory.newInstance().newTransformer().transform(
					new DOMSource(responder.getResponse(doc, auth)), new StreamResult(out));
			exchange.getResponseHeaders().set("Content-Type", "application/soap+xml;charset=UTF-8");
		} catch (SAXException e) {
			status = 400;
			out.write(String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IOException(e);
		}
		exchange.sendResponseHeaders(status, out.size());
		try (OutputStream body = exchange.getResponseBody()) {
			out.writeTo(body);
		}
	}
}
