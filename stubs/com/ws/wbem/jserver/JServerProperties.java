// Stand-in for the WBEM server core that hosts the adapter: its settings file.
package com.ws.wbem.jserver;

/**
 * Server properties the adapter reads.
 */
public class JServerProperties {

	/**
	 * @return the namespace of the server's own and indication classes
	 */
	public static String getInteropNamespace() {
		return "root/interop";
	}
}
