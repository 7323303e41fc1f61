package com.ws.cim.ws;

/**
 * The mode of an enumeration: instances, their EPRs, or both.
 */
public enum IteratorType {
	Object, EPR, ObjectAndEPR
}
