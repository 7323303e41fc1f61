// Stand-in for the WBEM server core that hosts the adapter: the caller's connection data.
package com.ws.wbem.jserver;

/**
 * Scheme, host and port of the connection a request came in on.
 */
public class WBEMServerAuthentication {

	private final String scheme, serverHost, port;

	public WBEMServerAuthentication(String scheme, String serverHost, String port) {
		this.scheme = scheme;
		this.serverHost = serverHost;
		this.port = port;
	}

	public String getScheme() {
		return scheme;
	}

	public String getServerHost() {
		return serverHost;
	}

	public String getPort() {
		return port;
	}
}
