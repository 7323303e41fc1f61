/*
 * Turns a WBEMException into a WS-Management fault envelope: a switch on its status code sets the
 * action, SOAP code, subcode, reason and detail, and WSManagementResponses.faultException builds
 * the document from them.
 */
package com.ws.wbem.client.adapter.wsman;

import javax.wbem.WBEMException;

import org.w3c.dom.Document;

/**
 * Maps CIM errors to WS-Management faults.
 */
public class WSManagementWBEMExceptionFaults {

	/**
	 * Builds the fault of a CIM error, chosen by its status code
	 * 
	 * @param e
	 *            the CIM error; its message is the detail unless a detail URI applies
	 * @return fault document
	 */
	public static Document getWBEMExceptionFault(WBEMException e, String replyTo,
			String relatesTo) {
		// The cases below override these defaults: the wsman fault action, the Sender code, and
		// the exception message as detail. That message may be null, and then no FaultDetail is
		// added.
		String wsa = "http://schemas.xmlsoap.org/ws/2004/08/addressing/fault",
				fd = "http://schemas.dmtf.org/wbem/wsman/1/wsman/faultDetail/",
				action = "http://schemas.dmtf.org/wbem/wsman/1/wsman/fault", code = "Sender",
				detail = e.getMessage(), subcode, reason;
		switch (e.getID()) {
		case WBEMException.CIM_ERR_INVALID_CLASS:
		case WBEMException.CIM_ERR_INVALID_NAMESPACE:
			detail = fd + "InvalidResourceURI";
		// Fall-through: the two invalid-resource codes replace the detail with a fault-detail URI,
		// then share the DestinationUnreachable fault of CIM_ERR_NOT_FOUND.
		case WBEMException.CIM_ERR_NOT_FOUND:
			// faultException takes the subcode prefix from the declared namespace that the action
			// starts with, so this gives wsa:DestinationUnreachable.
			action = wsa;
			subcode = "DestinationUnreachable";
			reason = "No route can be determined to reach the destination role defined by the WS-Addressing To.";
			break;
		case WBEMException.CIM_ERR_ALREADY_EXISTS:
			subcode = "AlreadyExists";
			reason = "The sender attempted to create a resource which already exists.";
			break;
		case WBEMException.CIM_ERR_NO_SUCH_PROPERTY:
			subcode = "InvalidSelectors";
			reason = "The Selectors for the resource are not valid.";
			detail = fd + "UnexpectedSelectors";
			break;
		case WBEMException.CIM_ERR_INVALID_ENUMERATION_CONTEXT:
			// This action starts with the wsen namespace, giving wsen:InvalidEnumerationContext.
			action = "http://schemas.xmlsoap.org/ws/2004/09/enumeration/fault";
			code = "Receiver";
			subcode = "InvalidEnumerationContext";
			reason = "The supplied enumeration context is invalid.";
			break;
		case WBEMException.CIM_ERR_NOT_SUPPORTED:
		case WBEMException.CIM_ERR_METHOD_NOT_FOUND:
		case WBEMException.CIM_ERR_METHOD_NOT_AVAILABLE:
			action = wsa;
			subcode = "ActionNotSupported";
			reason = "The action is not supported by the service.";
			break;
		case WBEMException.CIM_ERR_ACCESS_DENIED:
			subcode = "AccessDenied";
			reason = "The sender was not authorized to access the resource.";
			break;
		default:
			code = "Receiver";
			subcode = "InternalError";
			reason = "The service cannot comply with the request due to internal processing errors.";
		}
		// The default action starts with no declared namespace, so its subcodes keep the wsman
		// prefix; each fault gets a fresh message id.
		return WSManagementResponses.faultException(replyTo, action, code, subcode, reason,
				detail, WSManagementResponses.newId(), relatesTo, null);
	}
}
