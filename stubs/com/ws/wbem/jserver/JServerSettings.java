// Stand-in for the WBEM server core that hosts the adapter: its schema settings.
package com.ws.wbem.jserver;

/**
 * Schema settings the adapter reads.
 */
public class JServerSettings {

	/**
	 * The stand-in renames no schema classes
	 * 
	 * @param name
	 *            class name
	 * @return the name itself
	 */
	public static String replaceSchemaClassName(String name) {
		return name;
	}
}
