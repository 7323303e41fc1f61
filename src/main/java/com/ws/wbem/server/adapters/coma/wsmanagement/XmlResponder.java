package com.ws.wbem.server.adapters.coma.wsmanagement;

import com.ws.cim.ws.IteratorType;
import com.ws.utilities.wbem.ValueHelper;
import com.ws.wbem.client.adapter.wsman.WSCIMGetCIM;
import com.ws.wbem.client.adapter.wsman.WSManagementResponses;
import com.ws.wbem.client.adapter.wsman.WSManagementWBEMExceptionFaults;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.WBEMServerAuthentication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMArgument;
import javax.cim.CIMClass;
import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMInstance;
import javax.cim.CIMMethod;
import javax.cim.CIMObjectPath;
import javax.cim.CIMParameter;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.EnumerateResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.wbemservices.wbem.cimxml.NodeTreeWalker;
import org.xml.sax.SAXException;

class XmlResponder {

	private WBEMServer comp;

	// XML identifiers
	private static final String NODE_FAULTTO = "FaultTo";
	private static final String NODE_OPTIONSET = "OptionSet";
	private static final String NODE_LOCALE = "Locale";
	private static final String NODE_LANG = "lang";
	private static final String NODE_MUST_UNDERSTAND = "mustUnderstand";
	private static final String NODE_OPERATION_TIMEOUT = "OperationTimeout";
	private static final String NODE_MAX_ENVELOPE_SIZE = "MaxEnvelopeSize";
	private static final String NODE_PULL = "Pull";
	private final static String NODE_RELEASE = "Release";
	private final static String INVALID = "Invalid";
	private final static String REFERENCE_PARAMETERS = "ReferenceParameters";
	private final static String SELECT_FROM = "Select * from ";
	/**
	 * Smallest MaxEnvelopeSize, in octets, that a request may ask for.
	 */
	private final static int MIN_MAX_ENVELOPE_SIZE = 8192;
	private final static String NS_CQL = "http://schemas.dmtf.org/wbem/cql/1/dsp0202.pdf";
	private static final String NS_DELIVERY_PUSH = "http://schemas.xmlsoap.org/ws/2004/08/eventing/DeliveryModes/Push";
	private static final String CN_FILTERCOLLECTIONSUBSCRIPTION = "CIM_FilterCollectionSubscription";
	private static final String CN_LISTENERDESTINATION = "CIM_ListenerDestinationWSManagement";
	private static final String CN_INDICATIONFILTER = "CIM_IndicationFilter";
	private static final String CN_INDICATIONSUBSCRIPTION = "CIM_IndicationSubscription";
	private static final String CN_FILTERCOLLECTION = "CIM_FilterCollection";
	public static final String NS_INDICATIONFILTER = "http://schemas.dmtf.org/wbem/wscim/1/" + CN_INDICATIONFILTER;
	public static final String NS_FILTERCOLLECTION = "http://schemas.dmtf.org/wbem/wscim/1/" + CN_FILTERCOLLECTION;
	private static final String CPN_DESTINATION = "Destination";
	private static final String CPN_DESTINATIONENDTO = "DestinationEndTo";
	private static final String CPN_QUERY = "Query";
	private static final String CPN_QUERYLANG = "QueryLanguage";
	private static final String CPN_FILTER = "Filter";
	private static final String CPN_HANDLER = "Handler";
	private static final String CPN_SUBSCRIPTIONDURATION = "SubscriptionDuration";
	private static final String CPN_SUBSCRIPTIONINFO = "SubscriptionInfo";

	/**
	 * Shared by all responders: maps an open enumeration context string to the mode it was started
	 * with. Hashtable gives per-call synchronization for concurrent requests.
	 */
	private static final Hashtable<String,IteratorType> iteratorTypeHash=new Hashtable<String,IteratorType>();

	/**
	 * Enumeration type: possibilities are Enumeration, Associator and Reference
	 */
	private enum EnumerationType {
		ENUMERATION, ASSOCIATORS, REFERENCES
	}

	/**
	 * Possible Delivery Modes
	 */
	private enum DeliveryMode {
		/**
		 * Only Push is accepted by doSubscribe; the other modes are parsed so they can be rejected
		 * with a specific fault.
		 */
		Push, PushWithAck, Events, Pull
	}
	
	protected static final Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");

	/**
	 * Creates a new XmlResponder object
	 * 
	 * @param comp
	 *            WBEMServer object
	 */
	XmlResponder(WBEMServer comp) {
		this.comp = comp;
	}

	/**
	 * Checks to see if there is a fault and generates the appropriate doc
	 * 
	 * @param replyTo
	 *            ReplyTo
	 * @param doc
	 *            Returned doc
	 * @param e
	 *            Exception (if any)
	 * @param messageID
	 *            Message ID (if any)
	 * @return Response Document or Response Fault Document
	 */
	private Document checkFault(String replyTo, Document doc, Exception e,
			String messageID) {
		Document ret_doc;
		// Fault precedence: a null document with no exception becomes InternalError; a
		// WBEMException is mapped by WSManagementWBEMExceptionFaults; transformer errors and other
		// exceptions become InternalError. A non-null document with no exception is returned
		// unchanged.
		if (doc == null || e != null) {
			if (doc == null && e == null) {
				ret_doc = WSManagementResponses
						.faultException(
								replyTo,
								"http://schemas.dmtf.org/wbem/wsman/1/wsman/fault",
								"Receiver",
								"InternalError",
								"The service cannot comply with the request due to internal processing errors",
								"Parsed return document is null", getUUID(),
								messageID, null);
			} else if (e instanceof WBEMException) {
				// Check if there is a fault
				ret_doc = WSManagementWBEMExceptionFaults
						.getWBEMExceptionFault((WBEMException) e, replyTo,
								messageID);
			} else if (e instanceof TransformerConfigurationException
					|| e instanceof TransformerException) {
				ret_doc = WSManagementResponses
						.faultException(
								replyTo,
								"http://schemas.dmtf.org/wbem/wsman/1/wsman/fault",
								"Receiver",
								"InternalError",
								"The service cannot comply with the request due to internal processing errors",
								"There was an error transforming return document", getUUID(),
								messageID, null);
			} else {
				ret_doc = WSManagementResponses
						.faultException(
								replyTo,
								"http://schemas.dmtf.org/wbem/wsman/1/wsman/fault",
								"Receiver",
								"InternalError",
								"The service cannot comply with the request due to internal processing errors",
								"Unknown error: " + e.getMessage(), getUUID(),
								messageID, null);
			}

		} else {
			ret_doc = doc;
		}
		return ret_doc;
	}

	/**
	 * Compares an objectpath and an instance. The only the keys are compared.
	 * 
	 * @param objectPath
	 *            CIMObjectPath to be compared
	 * @param instance
	 *            CIMInstance to be compared
	 * @return true if the obhectpath and the instence have the same keys.
	 * 
	 */
	private boolean compareKeys(CIMObjectPath objectPath, CIMInstance instance) {
		// Two paths match when they have the same number of keys and every key of objectPath
		// equals some key of the instance path, in any order. A null path, instance or key array
		// gives false.
		boolean ret = true;
		if (objectPath == null || objectPath.getKeys() == null
				|| instance == null || instance.getObjectPath() == null
				|| instance.getObjectPath().getKeys() == null
				|| objectPath.getKeys().length != instance.getObjectPath()
						.getKeys().length) {
			ret = false;
		} else {
			CIMProperty[] pathKeys = objectPath.getKeys();
			CIMProperty[] insKeys = instance.getObjectPath().getKeys();
			for (int j = 0; j < pathKeys.length; j++) {
				boolean isAKey = false;
				for (int i = 0; i < insKeys.length; i++) {
					if (pathKeys[j].equals(insKeys[i])) {
						isAKey = true;
						break;
					}
				}
				if (!isAKey) {
					ret = false;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Create a new Instance
	 * 
	 * @param doc
	 *            XML Document for the CreateInstance WSManagement Request
	 * @param resourceUri
	 *            ResourceURI
	 * @param wbemConnection
	 *            WBEMServerAuthentication information
	 * @param messageId
	 *            MessageID
	 * @param replyTo
	 *            ReplyTo
	 * @return response document
	 * @throws SAXException
	 */
	private Document doCreateInstance(Document doc, String resourceUri,
			WBEMServerAuthentication wbemConnection, String messageId,
			String replyTo) throws SAXException {
		Document ret_doc = null;
		Exception exception = null;

		try {
			// The instance from the request is rebuilt with values converted to the class property
			// types before it reaches the server.
			CIMInstance instance = WSCIMGetCIM.getCIMInstance(doc, null);
			instance = fixCIMInstance(instance, wbemConnection);

			// If we have a null instance send a fault
			if (instance == null) {
				ret_doc = WSManagementResponses
						.faultException(
								replyTo,
								"http://schemas.dmtf.org/wbem/wsman/1/wsman/fault",
								"Sender",
								"InvalidSelectors",
								"The Selectors for the resource are not valid",
								"Invalid instance", getUUID(), messageId, null);
			} else {

				// Create the instance and generate the responses
				CIMObjectPath op = comp.createInstance(instance, wbemConnection);
				ret_doc = WSManagementResponses.createInstanceResponse(replyTo,
						messageId, getUUID(), resourceUri, op);
			}

		} catch (Exception e) {
			exception = e;
		}
		// Check if the instance was not created or if there is an exception
		return checkFault(replyTo, ret_doc, exception, messageId);
	}

	/**
	 * Delete an instance from a node
	 * 
	 * @param selectorSetNode
	 *            XML Node of the DeleteInstance Request
	 * @param resourceUri
	 *            ResourceURI
	 * @param wbemConnection
	 *            WBEMServerAuthentication information
	 * @param messageId
	 *            MessageID
	 * @param replyTo
	 *            ReplyTo
	 * @return response document
	 * @throws SAXException
	 */
	private Document doDeleteInstance(Node selectorSetNode, String resourceUri,
			WBEMServerAuthentication wbemConnection, String messageId,
			String replyTo) throws SAXException {
		Document ret_doc = null;
		Exception exception = null;

		try {
			// Selectors are resolved against the cim-schema base URI; fixObjectPath then types the
			// keys and fills in scheme, host and port.
			CIMObjectPath op = WSCIMGetCIM.getCIMObjectPathFromSelectorSet(
					new CIMObjectPath("", "", "", "", "", null,
							"http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/"), selectorSetNode,
					resourceUri);
			op = fixObjectPath(op, wbemConnection);

			if (op == null) {
				// Bad op send a fault
				ret_doc = WSManagementResponses
						.faultException(
								replyTo,
								"http://schemas.dmtf.org/wbem/wsman/1/wsman/fault",
								"Sender",
								"InvalidSelectors",
								"The Selectors for the resource are not valid",
								"Invalid object path", getUUID(), messageId,
								null);
			} else {

				// Delete the instance and generate the response
				comp.deleteInstance(op, wbemConnection);
				ret_doc = WSManagementResponses.deleteInstanceResponse(replyTo,
						messageId, getUUID(), resourceUri);
			}

		} catch (Exception e) {
			exception = e;
		}
		// Check if we have an exception or a null ret_doc
		return checkFault(replyTo, ret_doc, exception, messageId);
	}

	/**
	 * Enumerate instances, associators or references
	 * 
	 * @param doc
	 *            XML Document for the Enumeration WSManagement Request
	 * @param body
	 *            SOAP Body node
	 * @param resourceUri
	 *            ResourceURI
	 * @param propKeys
	 *            Property names
	 * @param wbemConnection
	 *            WBEMServerAuthentication information
	 * @param messageId
	 *            MessageID
	 * @param replyTo
	 *            ReplyTo
	 * @return response document
	 * @throws SAXException
	 */
	private Document doEnumerate(Document doc, Node body,
			String resourceUri, String[] propKeys,
			WBEMServerAuthentication wbemConnection, String messageId, String replyTo)
			throws SAXException {
		Document ret_doc = null;
		Exception exception = null;

		IteratorType iteratorType = null;
		// A maxElements of 0 means the Enumerate response carries only the context and no items;
		// the client has to Pull them. Only OptimizeEnumeration raises it.
		UnsignedInteger32 maxElements = new UnsignedInteger32(0l);
		String filter = null;
		String filterLanguage = null;
		UnsignedInteger32 operationTimeout = new UnsignedInteger32(60);
		EnumerateResponse er = null;
		EnumerationType enumerationType = EnumerationType.ENUMERATION;
		try {
			CIMObjectPath op = WSCIMGetCIM.getCIMObjectPath(new CIMObjectPath(
					"", "", "", "", "", null, "http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/"),
					doc);
			op = fixObjectPath(op, wbemConnection);

			if (op == null) {

				// If not dealing with legitimate op then send a fault
				mLogger.finest("XMLResponder.doEnumerate(): null op, send fault");
				ret_doc = WSManagementResponses
						.faultException(
								replyTo,
								"http://schemas.dmtf.org/wbem/wsman/1/wsman/fault",
								"Sender",
								"InvalidSelectors",
								"The Selectors for the resource are not valid",
								"Invalid object path", getUUID(), messageId,
								null);
			} else {
				// The header ResourceURI is kept; the body is searched only when the header had none
				if (null == resourceUri) {
					resourceUri = getNodeValue(body, "ResourceURI");
				}

				Node enumerateNode = getSubNode(body, "Enumerate");
				Node filterNode = null;

				iteratorType = IteratorType.Object;
				// No enumerate node no need to check for anything else
				if (enumerateNode != null) {
					if (getSubNode(enumerateNode, "OptimizeEnumeration") != null) {

						// If count is not gt 0, we do not care. Indication from
						// enumeration sender that that is fastest way
						maxElements = new UnsignedInteger32(1);
						// With OptimizeEnumeration the first batch defaults to one element; a
						// MaxElements value that cannot be parsed as an unsigned 32-bit number
						// leaves that default in place.
						String tmpString = getSubNodeTextContent(enumerateNode,
								"MaxElements");
						if (tmpString != null) {
							try {
								maxElements = new UnsignedInteger32(tmpString);
							} catch (Exception e) {
							}
						}
					}

					// Get the enumerationMode
					Node enumerationMode = getSubNode(enumerateNode,
							"EnumerationMode");
					if (enumerationMode != null) {
						// An EnumerationMode element clears the default Object mode, so text other
						// than EnumerateEPR or EnumerateObjectAndEPR leaves the mode null.
						iteratorType = null;
						if (enumerationMode.getTextContent() != null) {
							if (enumerationMode.getTextContent().equalsIgnoreCase(
									"EnumerateEPR")) {
								iteratorType = IteratorType.EPR;
							} else if (enumerationMode.getTextContent().equalsIgnoreCase(
									"EnumerateObjectAndEPR")) {
								iteratorType = IteratorType.ObjectAndEPR;
							} else {
								mLogger.finest("XMLResponder.doEnumerate(): invalid "
										+ "enumeration mode: "
										+ enumerationMode.getTextContent());
							}
						}
					}

					// Get the filter node
					Node filterElement = getSubNode(enumerateNode, "Filter");
					if (filterElement != null) {

						// Get Type of enumeration 
						filterNode = getSubNode(filterElement,
								"AssociatedInstances");
						// AssociatedInstances is checked first, so a filter holding both kinds is
						// treated as an associators request.
						if (filterNode != null) {
							enumerationType = EnumerationType.ASSOCIATORS;
						} else {
							filterNode = getSubNode(filterElement,
									"AssociationInstances");
							if (filterNode != null) {
								enumerationType = EnumerationType.REFERENCES;
							}
						}
					}
				}

				// Two cases: If dealing with a basic enumeration (EnumerationType.ENUMERATION)
				// and with associators and references (EnumerationType.ASSOCIATORS or
				// EnumerationType.REFERENCES)
				if (enumerationType == EnumerationType.ENUMERATION) {

					// If iteratorType is trivial set keys to null since the
					// wstransfer client needs it null to return references
					// otherwise propKeys would have the keys of the instance
					if (iteratorType == IteratorType.EPR) {
						er = comp.enumerateInstances(op, true, null, filter,
								filterLanguage, operationTimeout, false,
								maxElements, wbemConnection);
					} else {
						er = comp.enumerateInstances(op, true, propKeys,
								filter, filterLanguage, operationTimeout,
								false, maxElements, wbemConnection);
					}
				} else {
					// filterNode is non-null here, because enumerationType changes from
					// ENUMERATION only when one of the association filters was found.
					if (null != getSubNodeTextContent(filterNode,
							"IncludeResultProperty")) {

						// IncludeResultProperty is not supported, send back a
						// fault on unsupported operation
						mLogger.finest("XMLResponder.doEnumerate(): throw fault because we don't support: IncludeResultProperty");
						ret_doc = WSManagementResponses
								.faultException(
										replyTo,
										"http://schemas.dmtf.org/wbem/wsman/1/wsman/fault",
										"Sender",
										"UnsupportedFeature",
										"The specified feature is not supported",
										"http://schemas.dmtf.org/wbem/wsman/1/wsman/faultDetail/FragmentLevelAccess",
										getUUID(), messageId, null);
					} else {

						// Get the role
						String role = getSubNodeTextContent(filterNode, "Role");

						// Get the result class
						String resultClass = getSubNodeTextContent(filterNode,
								"ResultClassName");

						if (enumerationType == EnumerationType.ASSOCIATORS) {

							// Get association class
							String assocClass = getSubNodeTextContent(
									filterNode, "AssociationClassName");

							// Get result role
							String resultRole = getSubNodeTextContent(
									filterNode, "ResultRole");
							if (iteratorType == IteratorType.EPR) {
								er = comp.associators(op, assocClass,
										resultClass, role, resultRole, null,
										filter, filterLanguage,
										operationTimeout, false,
										maxElements, wbemConnection);
							} else {
								er = comp.associators(op, assocClass,
										resultClass, role, resultRole,
										propKeys, filter, filterLanguage,
										operationTimeout, false,
										maxElements, wbemConnection);
							}
						} else if (enumerationType == EnumerationType.REFERENCES) {
							if (iteratorType == IteratorType.EPR) {
								er = comp.references(op, resultClass, role,
										null, filter, filterLanguage,
										operationTimeout, false, maxElements,
										wbemConnection);
							} else {
								er = comp.references(op, resultClass, role,
										propKeys, filter, filterLanguage,
										operationTimeout, false, maxElements,
										wbemConnection);
							}
						}
					}
				}
			}

			// A null response with no fault prepared above is turned into an InternalError fault.
			if (null == er && null == ret_doc) {
				mLogger.finest("XMLResponder.doEnumerate(): enumResponse is null, throw fault");
				ret_doc = WSManagementResponses
						.faultException(
								replyTo,
								"http://schemas.dmtf.org/wbem/wsman/1/wsman/fault",
								"Receiver",
								"InternalError",
								"The service cannot comply with the request due to internal processing errors",
								"Parsed return document is null",
								getUUID(), messageId,
								null);
			} else if (ret_doc == null) {

				// Get the context of the Enumerations
				String context = er.getContext();
				String uuid = getUUID();

				// Check Enumeration type and create document accordingly
				if (maxElements.longValue() > 0) {
					// Items are written into the Enumerate response only when a positive
					// maxElements was requested; otherwise just the context is returned.
					ret_doc = WSManagementResponses
							.enumerateResponse(replyTo, messageId, uuid,
									context, resourceUri, er.getResponses(),
									propKeys, er.isEnd(), iteratorType);
				} else {
					ret_doc = WSManagementResponses.enumerateResponse(replyTo,
							messageId, uuid, context);
				}
				// Remember the enumeration mode per open context so that Pull renders later items
				// the same way; finished enumerations and a null (unrecognised) mode are not
				// recorded.
				if(!er.isEnd() && null != iteratorType) {
					iteratorTypeHash.put(context, iteratorType);
				}
				// Generate return document and return
				return ret_doc;
			}

		} catch (Exception e) {
			mLogger.finest("XMLResponder.doEnumerate(): caught exception: " + e.getMessage());
			exception = e;
		}

		// Check if there are any errors that should be transformed into faults
		return checkFault(replyTo, ret_doc, exception, messageId);
	}

	/**
	 * Obtain an Instance for the GetInstance Request
	 * 
	 * @param selectorSetNode
	 *            XML Node of the GetInstance Request
	 * @param resourceUri
	 *            ResourceURI
	 * @param propKeys
	 *            Property names
	 * @param wbemConnection
	 *            WBEMServerAuthentication information
	 * @param messageId
	 *            MessageID
	 * @param replyTo
	 *            ReplyTo
	 * @return response document
	 * @throws SAXException
	 */
	private Document doGetInstance(Node selectorSetNode, String resourceUri,
			String[] propKeys, WBEMServerAuthentication wbemConnection,
			String messageId, String replyTo) throws SAXException {
		Document ret_doc = null;
		Exception exception = null;
		UnsignedInteger32 maxElements = new UnsignedInteger32(10);
		String filter = null;
		String filterLanguage = null;
		UnsignedInteger32 operationTimeout = new UnsignedInteger32(60);
		CIMInstance instance = null;
		
		try {
			CIMObjectPath op = WSCIMGetCIM.getCIMObjectPathFromSelectorSet(
					new CIMObjectPath("", "", "", "", "", null,
							"http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/"), selectorSetNode,
					resourceUri);
			op = fixObjectPath(op, wbemConnection);

			if (op == null) {

				// Send fault if the selected op is invalid
				ret_doc = WSManagementResponses
						.faultException(
								replyTo,
								"http://schemas.dmtf.org/wbem/wsman/1/wsman/fault",
								"Sender",
								"InvalidSelectors",
								"The Selectors for the resource are not valid",
								"Invalid object path", getUUID(), messageId,
								null);

			} else {
				try
				{
					instance = comp.getInstance(op, propKeys, wbemConnection);
				}
				catch(WBEMException e)
				{
					// Only a not-found error starts the fallback search; any other error is
					// rethrown and becomes a fault.
					if(e.getID()==WBEMException.CIM_ERR_NOT_FOUND)
					{
						// Fall back to searching the enumeration for an
						// instance with the same keys
						EnumerateResponse er = comp.enumerateInstances(op, true, propKeys, filter, filterLanguage,
								operationTimeout, false, new UnsignedInteger32(0l), wbemConnection);
						// The first call asks for zero elements, so the iterator may start empty
						// and the loop fetches pages of maxElements (10) through the context
						// until a match or the last item of the last page.
						if(null!=er)
						{
							CloseableIterator itinstances = er.getResponses();
							while(null!=itinstances && null==instance)
							{
								if(itinstances.hasNext())
								{
									CIMInstance checkinstance=(CIMInstance)itinstances.next();
									if(compareKeys(op, checkinstance))
									{
										instance=checkinstance;
									}
								}
								else
								{
									// Current page exhausted without a match: fetch the next page
									// by context, unless this page was the last.
									er = er.isEnd() ? null : comp.getInstancesWithPath(op, er.getContext(), maxElements, wbemConnection);
									itinstances = null!=er ? er.getResponses() : null;
								}
							}
							// A match before the last page closes the context still open on the server
							if(null!=er && !er.isEnd()) {
								comp.closeEnumeration(op, er.getContext(), wbemConnection);
							}
						}
					}
					else
					{
						throw e;
					}
				}
				// If neither getInstance nor the fallback search found a match, instance is still
				// null when the response is built.
				ret_doc = WSManagementResponses.getInstanceResponse(replyTo,
						messageId, getUUID(), resourceUri, instance, propKeys);
			}
		} catch (Exception e) {
			exception = e;
		}
		// Check if there are any errors that should be transformed into faults
		return checkFault(replyTo, ret_doc, exception, messageId);
	}

	/**
	 * Invoke a Method from an InvokeInstance or InvokeEmbeddedInstance
	 * 
	 * @param doc
	 *            XML Document for the InvokeMethod WSManagement Request
	 * @param body
	 *            SOAP Body node
	 * @param resourceUri
	 *            ResourceURI
	 * @param action
	 *            Action element of the request
	 * @param wbemConnection
	 *            WBEMServerAuthentication information
	 * @param messageId
	 *            MessageID
	 * @param replyTo
	 *            ReplyTo
	 * @return response document
	 * @throws SAXException
	 */
	private Document doInvokeMethod(Document doc, Node body,
			String resourceUri, String action,
			WBEMServerAuthentication wbemConnection, String messageId, String replyTo)
			throws SAXException {
		Document ret_doc = null;
		Exception exception = null;
		try {
			CIMObjectPath op = WSCIMGetCIM.getCIMObjectPath(new CIMObjectPath(
					"", "", "", "", "", null, "http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/"),
					doc);
			op = fixObjectPath(op, wbemConnection);
			// Extract the method name from the action
			int idx = action.lastIndexOf('/');
			String methodName = null;
			if (idx < 0 || idx + 2 > action.length()) {
				ret_doc = WSManagementResponses
						.faultException(
								replyTo,
								"http://schemas.dmtf.org/wbem/wsman/1/wsman/fault",
								"Sender",
								"InvalidSelectors",
								"The Selectors for the resource are not valid",
								"Invalid method name in action tag", getUUID(),
								messageId, null);
			} else {
				methodName = action.substring(idx + 1);
			}
			if (op == null) {
				// If not dealing with legitimate op then send a fault
				ret_doc = WSManagementResponses
						.faultException(
								replyTo,
								"http://schemas.dmtf.org/wbem/wsman/1/wsman/fault",
								"Sender",
								"InvalidSelectors",
								"The Selectors for the resource are not valid",
								"Invalid object path", getUUID(), messageId,
								null);
			} else if (null == ret_doc) {
				// Runs only when the action check above found a method name.
				CIMClass objClass = comp.getClass(op, false, false,
						wbemConnection);
				CIMMethod<?> method = objClass.getMethod(methodName);
				if (null == method) {
					throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, methodName);
				}
				CIMArgument[] inputArgs = getMethodInputArgs(body,
						method);
				// Filled by invokeMethod with the method's output arguments for the response.
				ArrayList<CIMArgument<?>> retOutArgs = new ArrayList<CIMArgument<?>>();
				Object retObj = comp.invokeMethod(op, methodName, inputArgs,
						retOutArgs, wbemConnection);
				ret_doc = WSManagementResponses.invokeMethodResponse(replyTo,
						messageId, getUUID(), resourceUri, retObj, retOutArgs,
						methodName, op.getObjectName());
			}
		} catch (Exception e) {
			exception = e;
		}
		// Check if there are any errors that should be transformed into faults
		return checkFault(replyTo, ret_doc, exception, messageId);
	}

	/**
	 * Pull put of the enumeration context
	 * 
	 * @param doc
	 *            Pull Document
	 * @param body
	 *            SOAP Body node
	 * @param resourceUri
	 *            ResourceURI
	 * @param wbemConnection
	 *            WBEMServerAuthentication information
	 * @param messageId
	 *            MessageID
	 * @param replyTo
	 *            ReplyTo
	 * @return response document
	 * @throws SAXException
	 */
	private Document doPull(Document doc, Node body, String resourceUri,
			WBEMServerAuthentication wbemConnection, String messageId, String replyTo)
			throws SAXException {
		Document ret_doc = null;
		Exception exception = null;

		// Check if there is anything to Pull
		String context = getSubNodeTextContent(getSubNode(body,
				NODE_PULL), "EnumerationContext");
		try {
			if (context != null) {

				// Get maxElements from document, if not set as 1
				UnsignedInteger32 maxElements = new UnsignedInteger32(1);
				String tmpString = getSubNodeTextContent(getSubNode(
						body, NODE_PULL), "MaxElements");
				if (tmpString != null) {
					try {
						maxElements = new UnsignedInteger32(tmpString);
					} catch (Exception e) {
					}
				}
				// The mode is looked up by the context the client sends back; a context that was
				// never recorded yields null.
				IteratorType itType=iteratorTypeHash.get(context);
				// Get the enumerationContext
				EnumerateResponse er = comp.getInstancesWithPath(null, context,
						maxElements, wbemConnection);
				// The pulled context is forgotten once the server answered for it
				iteratorTypeHash.remove(context);

				ret_doc = WSManagementResponses.pullResponse(replyTo, messageId,
						getUUID(), er.getContext(), resourceUri,
						er.getResponses(), null, er.isEnd(), itType);
				// A continuing enumeration keeps its mode under the context returned by this Pull,
				// which is the one the client uses next; a null mode is not recorded.
				if(!er.isEnd() && null != itType) {
					iteratorTypeHash.put(er.getContext(), itType);
				}
			}

		} catch (Exception e) {
			mLogger.finest("XMLResponder.doPull(): caught exception: "
					+ e.getMessage());
			exception = e;
		}
		// Check if there are any errors that should be transformed into faults
		return checkFault(replyTo, ret_doc, exception, messageId);
	}

	/**
	 * Put an instance on to the server
	 * 
	 * @param doc
	 *            XML Document for the PutInstance WSManagement Request
	 * @param resourceUri
	 *            ResourceUri
	 * @param propKeys
	 *            Property names
	 * @param wbemConnection
	 *            WBEMServerAuthentication information
	 * @param messageId
	 *            MessageID
	 * @param replyTo
	 *            ReplyTo
	 * @return response document
	 * @throws SAXException
	 */
	private Document doPutInstance(Document doc, String resourceUri,
			String[] propKeys, WBEMServerAuthentication wbemConnection,
			String messageId, String replyTo) throws SAXException {
		Document ret_doc = null;
		Exception exception = null;
		try {
			CIMInstance instance = WSCIMGetCIM.getCIMInstance(doc, null);
			instance = fixCIMInstance(instance, wbemConnection);

			// Create the instance and generate the responses if there is no
			// exception previously
			if (instance == null) {

				// Send a fault if the instance is invalid
				ret_doc = WSManagementResponses
						.faultException(
								replyTo,
								"http://schemas.dmtf.org/wbem/wsman/1/wsman/fault",
								"Sender",
								"InvalidSelectors",
								"The Selectors for the resource are not valid",
								"Invalid instance", getUUID(), messageId, null);
			} else {
				comp.modifyInstance(instance, propKeys, wbemConnection);

				// Check create return document
				ret_doc = WSManagementResponses.putInstanceResponse(replyTo,
						messageId, getUUID(), resourceUri);
			}
		} catch (Exception e) {
			exception = e;
		}

		// Check if an exception has been thrown in which case generate a fault
		return checkFault(replyTo, ret_doc, exception, messageId);
	}

	/**
	 * Release from a document
	 * 
	 * @param doc
	 *            Enumeration Document
	 * @param body
	 *            SOAP Body node
	 * @param resourceUri
	 *            ResourceURI
	 * @param wbemConnection
	 *            WBEMServerAuthentication information
	 * @param messageId
	 *            MessageID
	 * @param replyTo
	 *            ReplyTo
	 * @return response document
	 * @throws SAXException
	 */
	private Document doRelease(Document doc, Node body,
			String resourceUri, WBEMServerAuthentication wbemConnection,
			String messageId, String replyTo) throws SAXException {
		Document ret_doc = null;
		Exception exception = null;

		String context = getSubNodeTextContent(getSubNode(body,
				NODE_RELEASE), "EnumerationContext");
		try {
			if (context != null) {

				// Get the enumerationContext
				CIMObjectPath op = WSCIMGetCIM.getCIMObjectPath(
						new CIMObjectPath("", "", "", "", "", null,
								"http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/"), doc);
				comp.closeEnumeration(op, context, wbemConnection);

				// Check create return document
				ret_doc = WSManagementResponses.releaseResponse(replyTo,
						messageId);
				// Forget the stored mode only after closeEnumeration succeeded; if it throws, the
				// entry stays.
				iteratorTypeHash.remove(context);
			}

		} catch (Exception e) {
			mLogger.finest("XMLResponder.doRelease(): caught exception: "
					+ e.getMessage());
			exception = e;
		}
		// Check if there are any errors that should be transformed into faults
		return checkFault(replyTo, ret_doc, exception, messageId);
	}

	/**
	 * Subscribe a new document (create new filter, subscription and
	 * ListenerDestination
	 * 
	 * @param doc
	 *            Subscribe Document
	 * @param body
	 *            SOAP Body node
	 * @param resourceUri
	 *            ResourceURI
	 * @param wbemConnection
	 *            WBEMServerAuthentication information
	 * @param messageId
	 *            MessageID
	 * @param replyTo
	 *            ReplyTo
	 * @return response document
	 * @throws SAXException
	 */
	private Document doSubscribe(Document doc, Node body,
			String resourceUri, WBEMServerAuthentication wbemConnection,
			String messageId, String replyTo) throws SAXException {
		Document ret_doc = null;
		Exception exception = null;

		try {
			CIMObjectPath opFilter = null;
			CIMObjectPath opListenerDestination = null;
			// A Subscribe body is required; without one no listener destination is looked up and
			// the null response becomes an InternalError fault.
			SubscribeInfo subscribeInfo = getSubscribeInfo(getSubNode(
					body, "Subscribe"));
			if (null != subscribeInfo) {

				// Currently only support Push
				if (null != subscribeInfo.getNotifyTo()) {

					// Check for a QueryFilter
					if (null != subscribeInfo.getFilterDialect()
							&& !subscribeInfo.getFilterDialect().equals(
									NS_CQL)) {
						ret_doc = WSManagementResponses
								.faultException(
										replyTo,
										"http://schemas.xmlsoap.org/ws/2004/08/eventing/fault",
										"Sender",
										"FilteringRequestedUnavailable",
										NS_CQL, null, getUUID(), messageId,
										null);
					} else if (subscribeInfo.getDeliveryMode() != DeliveryMode.Push) {
						ret_doc = WSManagementResponses
								.faultException(
										replyTo,
										"http://schemas.xmlsoap.org/ws/2004/08/eventing/fault",
										"Sender",
										"DeliveryModeRequestedUnavailable",
										"The requested delivery mode is not supported.",
										NS_DELIVERY_PUSH, getUUID(),
										messageId, null);
					} else {
						// Attempt to find a ListenerDestinationWSManagement
						// that matches the destination
						String listenerDestination = subscribeInfo.getNotifyTo();
						// The NotifyTo address must equal the Destination property of an existing
						// listener destination in the interop namespace; if none matches, nothing
						// is created and the request ends in an InternalError fault.
						opListenerDestination = findObjectPath(
								new CIMObjectPath(null, null, null, JServerProperties.getInteropNamespace(),
										CN_LISTENERDESTINATION, null),
								CPN_DESTINATION, listenerDestination,
								wbemConnection);
					}
				}
			}

			// Everything below runs only after the dialect and delivery mode checks passed,
			// because opListenerDestination is set only in that branch.
			if (null != opListenerDestination) {

				// Subscriptions targeting the filter or the filter collection
				// resource must select an existing filter and carry no query
				if (NS_INDICATIONFILTER.equals(resourceUri)
						|| NS_FILTERCOLLECTION.equals(resourceUri)) {
					// Subscribing to the filter or filter collection resource selects an existing
					// filter through the header SelectorSet and may not carry its own query.
					if (null == subscribeInfo.getFilter()) {
						// Look up the filter named by the header selector set
						Node envelope = getSubNode(doc, "Envelope");
						Node header = null != envelope ? getSubNode(envelope, "Header") : null;
						Node filterSelectorSet = null != header ? getSubNode(header, "SelectorSet") : null;
						if (null != filterSelectorSet) {
							opFilter = WSCIMGetCIM.getCIMObjectPathFromSelectorSet(null,
									filterSelectorSet, resourceUri);
							try {
								// Called only to confirm the filter exists; the result is not
								// used.
								comp.getInstance(opFilter, null, wbemConnection);
							} catch (WBEMException e) {
								// Only a not-found filter becomes an InvalidSelectors fault; other
								// errors propagate to checkFault.
								if (e.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
									throw e;
								}
								ret_doc = WSManagementResponses
										.faultException(
												replyTo,
												"http://schemas.xmlsoap.org/ws/2004/08/eventing/fault",
												"Sender",
												"InvalidSelectors",
												null,
												"http://schemas.dmtf.org/wbem/wsman/1/wsman/faultDetail/UnexpectedSelectors",
												getUUID(), messageId, null);
							}
						}
					} else {
						ret_doc = WSManagementResponses
								.faultException(
										replyTo,
										"http://schemas.xmlsoap.org/ws/2004/08/eventing/fault",
										"Receiver",
										"EventSourceUnableToProcess",
										"The event source cannot process the subscription.",
										null, getUUID(), messageId, null);
					}
				} else if (!"http://schemas.dmtf.org/wbem/wscim/1/*".equals(resourceUri)) {
					// For any other resource URI except the wildcard, the indication class is the
					// last path segment, e.g. ".../cim-schema/2/CIM_AlertIndication" gives
					// "CIM_AlertIndication", and the filter query is derived from it.
					if (null != resourceUri
							&& resourceUri.lastIndexOf('/') >= 0
							&& resourceUri.lastIndexOf('/') <= resourceUri
									.length()) {
						String className = resourceUri.substring(resourceUri.lastIndexOf('/') + 1);
						CIMObjectPath classPath = new CIMObjectPath(null, null, null, JServerProperties.getInteropNamespace(), className, null);
						// Throws if the class is unknown in the interop namespace, which ends the
						// subscription with a fault.
						comp.getClass(classPath, false, false, wbemConnection);
						if (null == subscribeInfo.getFilter()) {
							subscribeInfo.setFilter(SELECT_FROM + className);
						} else {
							ret_doc = WSManagementResponses
								.faultException(
										replyTo,
										"http://schemas.xmlsoap.org/ws/2004/08/eventing/fault",
										"Sender",
										"InvalidMessage",
										"The request message has unknown or invalid content and cannot be processed.",
										null, getUUID(), messageId, null);
						}
					}
				}

				// A filter is created only when no fault was prepared and no existing filter was
				// selected; with the wildcard URI and no query, no filter exists and nothing below
				// runs.
				if (null == ret_doc && null == opFilter
						&& null != subscribeInfo.getFilter()) {
					// Create a filter
					CIMProperty[] filterProperties = {
							new CIMProperty(CPN_QUERY, CIMDataType.STRING_T, subscribeInfo.getFilter(), false),
							new CIMProperty(CPN_QUERYLANG, CIMDataType.STRING_T, NS_CQL, false)};
					CIMInstance filterInstance = new CIMInstance(
							new CIMObjectPath(null, null, null, JServerProperties.getInteropNamespace(),
									CN_INDICATIONFILTER, null),
							filterProperties);
					opFilter = comp.createInstance(filterInstance, wbemConnection);
				}

				if (null == ret_doc && null != opFilter) {
					//  Create a subscription
					//  First, need to update the destination with the EndTo info
					ArrayList<CIMProperty> destinationProperties = new ArrayList<CIMProperty>();
					if (subscribeInfo.getEndTo() != null) {
						// for EndTo we need an update the destination
						destinationProperties.add(new CIMProperty(
								CPN_DESTINATIONENDTO, CIMDataType.STRING_T,
								subscribeInfo.getEndTo(),
								false));
					}
					// updateProperties names only the EndTo property, so modifyInstance changes
					// just that; the key properties are appended afterwards so the instance can be
					// located.
					if (!destinationProperties.isEmpty()) {
						String[] updateProperties = new String[destinationProperties.size()];
						int index = 0;
						for (CIMProperty property : destinationProperties) {
							updateProperties[index++] = property.getName();
						}
						for (CIMProperty keyProperty : opListenerDestination.getKeys()) {
							destinationProperties.add(keyProperty);
						}
						CIMInstance destinationInstance = new CIMInstance(
								opListenerDestination,
								destinationProperties.toArray(new CIMProperty[destinationProperties.size()]));
						// A failed EndTo update is logged and does not stop the subscription from
						// being created.
						try {
							comp.modifyInstance(destinationInstance, updateProperties, wbemConnection);
						} catch (WBEMException e) {
							mLogger.log(Level.SEVERE,
											"Could not update "
													+ CN_LISTENERDESTINATION
													+ "with new properties because an exception was thrown",
											e);
						}
					}
					CIMDateTime expires = null;
					String uuid = getUUID();
					// Subscriptions to the filter collection resource use the collection
					// subscription class and reference a filter collection instead of a single
					// filter.
					String className = CN_INDICATIONSUBSCRIPTION;
					String filterReference = CN_INDICATIONFILTER;
					
					if (NS_FILTERCOLLECTION.equals(resourceUri)) {
						className = CN_FILTERCOLLECTIONSUBSCRIPTION;
						filterReference = CN_FILTERCOLLECTION;
					}
					CIMProperty filterRef = new CIMProperty(
							CPN_FILTER,
							new CIMDataType(filterReference),
							opFilter, true);
					CIMProperty handlerRef = new CIMProperty(
							CPN_HANDLER,
							new CIMDataType(CN_LISTENERDESTINATION),
							opListenerDestination, true);
					ArrayList<CIMProperty> properties = new ArrayList<CIMProperty>();
					properties.add(filterRef);
					properties.add(handlerRef);
					properties.add(new CIMProperty(CPN_SUBSCRIPTIONINFO, CIMDataType.STRING_T, uuid, false));
					
					if (null != expires) {
						properties.add(new CIMProperty(CPN_SUBSCRIPTIONINFO, CIMDataType.UINT64_T, expires, false));
					}
					// Set the key properties
					CIMProperty[] selectors = new CIMProperty[2];
					// The subscription is keyed by the Filter and Handler references, so one
					// filter and destination pair names a single subscription.
					selectors[0] = filterRef;
					selectors[1] = handlerRef;
					CIMInstance subscriptionInstance = new CIMInstance(
							new CIMObjectPath(
									null,
									null,
									null,
									JServerProperties.getInteropNamespace(),
									className,
									selectors),
							properties.toArray(new CIMProperty[properties.size()]));
					comp.createInstance(subscriptionInstance, wbemConnection);
					// The uuid stored in SubscriptionInfo is the identifier returned to the
					// subscriber.
					ret_doc = WSManagementResponses.subscribeResponse(messageId,
							replyTo, uuid, null);
				}
			}
		} catch (Exception e) {
			mLogger.finest("XMLResponder.doSubscribe(): caught exception: "
					+ e.getMessage());
			exception = e;
		}
		return checkFault(replyTo, ret_doc, exception, messageId);
	}

	private CIMObjectPath findObjectPath(CIMObjectPath path,
			String compareProperty, Object compareValue,
			WBEMServerAuthentication authentication) throws WBEMException {
		CIMObjectPath op = null;
		// A null compare value never matches, so no enumeration is done.
		if (null == compareValue) {
			return op;
		}
		CloseableIterator<?> it = comp.enumerateInstances(path, true, null, authentication);
		while (it.hasNext()) {
			CIMInstance instance = (CIMInstance) it.next();
			// The first instance whose property equals the value wins; enumeration errors are
			// thrown to the caller.
			if (compareValue.equals(instance.getPropertyValue(compareProperty))) {
				op = instance.getObjectPath();
				break;
			}
		}
		it.close();
		return op;
	}

	/**
	 * Fix the CIMInstance to be used for server operations
	 * 
	 * @param instance
	 *            CIMInstance
	 * @param wbemConnection
	 *            WBEMServerAuthentication information
	 * @return instance with a URI that is accepted by the server
	 * @throws WBEMException
	 */
	private CIMInstance fixCIMInstance(CIMInstance instance,
			WBEMServerAuthentication wbemConnection) throws WBEMException {
		if (instance != null) {

			CIMObjectPath op = instance.getObjectPath();

			ArrayList<CIMProperty> properties = new ArrayList<CIMProperty>();
			ArrayList<CIMProperty> keyProperties = new ArrayList<CIMProperty>();
			CIMClass objClass;
			try {
				objClass = comp.getClass(op, false, false, wbemConnection);
			} catch (WBEMException e) {
				// A missing class is reported as an invalid class, so the client gets that fault
				// rather than not-found.
				if (e.getID() == WBEMException.CIM_ERR_NOT_FOUND) {
					e = new WBEMException(
							WBEMException.CIM_ERR_INVALID_CLASS);
				}
				throw e;
			}

			// Determine the type of each target property in order to parse
			// values back into their object representations
			for (CIMProperty property : instance.getProperties()) {
				String propName = property.getName();
				// Every property in the request must be declared by the class; prop is used
				// without a null check.
				CIMProperty prop = objClass.getProperty(propName);
				CIMDataType propType = prop.getDataType();
				Object value = property.getValue();
				// A single string sent for an array-typed property is wrapped into a one-element
				// array before type conversion.
				if (propType.isArray()) {
					if (!(value instanceof String[])) {
						value = new String[] { (String) value };
					}
				}
				Object typeObject = ValueHelper.typeConvert(propType, value);
				CIMProperty newPro = new CIMProperty(propName,
						propType, typeObject, prop.isKey());
				properties.add(newPro);
				// Key properties go both into the instance and into its object path, so the path
				// carries the converted keys.
				if (prop.isKey()) {
					CIMProperty newKey = new CIMProperty(propName,
							propType, typeObject, true);
					keyProperties.add(newKey);
				}
			}
			CIMObjectPath path = new CIMObjectPath(op.getScheme(),
					op.getHost(), op.getPort(), op.getNamespace(), op
							.getObjectName(), keyProperties
							.toArray(new CIMProperty[keyProperties.size()]));
			instance = new CIMInstance(path, properties
					.toArray(new CIMProperty[properties.size()]));
		}

		return instance;
	}

	/**
	 * Fix the CIMObjectPath to be used for server operations
	 * 
	 * @param op
	 *            CIMObjectPath
	 * @param wbemConnection
	 *            WBEMServerAuthentication information
	 * @return instance with a URI that is accepted by the server
	 * @throws WBEMException
	 */
	private CIMObjectPath fixObjectPath(CIMObjectPath op,
			WBEMServerAuthentication wbemConnection) throws WBEMException {
		CIMObjectPath retPath = null;

		if (op != null) {

			ArrayList<CIMProperty> keyProperties = new ArrayList<CIMProperty>();
			// Get the class so that each key value can be converted to the
			// type declared by the class
			CIMClass objClass = null;
			try {
				objClass = comp.getClass(op, false, false, wbemConnection);
			} catch (WBEMException e) {
				// A missing class is reported as an invalid class, keeping the original message.
				if (e.getID() == WBEMException.CIM_ERR_NOT_FOUND) {
					e = new WBEMException(
							WBEMException.CIM_ERR_INVALID_CLASS,
							e.getMessage());
				}
				throw e;
			}

			for (CIMProperty key : op.getKeys()) {
				String keyName = key.getName();
				CIMProperty prop = objClass.getProperty(keyName);
				if (prop != null) {
					CIMDataType propType = prop.getDataType();
					Object typeObject = ValueHelper.typeConvert(propType, key
							.getValue());
					CIMProperty newKey = new CIMProperty(keyName, propType,
							typeObject, true);
					keyProperties.add(newKey);
				} else {
					// A selector that is not a property of the class is rejected rather than
					// silently dropped.
					throw new WBEMException(
							WBEMException.CIM_ERR_NO_SUCH_PROPERTY,
							"The property " + keyName
									+ " does not exists in the class "
									+ op.getObjectName());
				}
			}
			// Need to fix the CIMObjectPath object to insure it contains needed
			// elements of a full wbem URI (host, scheme, port, etc.)
			String scheme = op.getScheme();
			String host = op.getHost();
			String port = op.getPort();
			// Empty scheme, host or port are taken from the connection, so a path parsed with
			// empty parts becomes a full WBEM URI for the server.
			if (null == scheme || 0 == scheme.length()) {
				scheme = wbemConnection.getScheme();
			}
			if (null == host || 0 == host.length()) {
				host = wbemConnection.getServerHost();
			}
			if (null == port || 0 == port.length()) {
				port = wbemConnection.getPort();
			}
			// The XML schema name of the incoming path is kept, unlike the path rebuilt in
			// fixCIMInstance.
			retPath = new CIMObjectPath(scheme, 
					host, port, op.getNamespace(),
					op.getObjectName(), keyProperties
							.toArray(new CIMProperty[keyProperties.size()]),op.getXmlSchemaName());
		}

		return retPath;
	}

	/**
	 * Utility to obtain the document size in octets
	 * 
	 * @param doc
	 *            Document used to get the size
	 * @return Document size
	 */
	private long getDocumentSizeInOctets(Document doc) {
		// Returns 0 when the document cannot be serialized.
		long ret = 0;

		// Get the document node
		try {
			DOMSource source = new DOMSource(doc);

			// Create a Transformer to serialize it
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			StreamResult result = new StreamResult(baos);

			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.transform(source, result);
			ret = baos.size();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Utility to obtain the Identify document
	 * 
	 * @param wbemConnection
	 *            WBEMServerAuthentication information
	 * @return Identify doc
	 */
	private Document getIdentifyDoc(WBEMServerAuthentication wbemConnection) {
		Properties p = new Properties();
		String filename = System.getProperty("com.ws.jserver.propdir") + File.separatorChar
				+ "identify.properties";
		try (FileInputStream in = new FileInputStream(filename)) {
			// A missing or unreadable properties file is only logged; the values are then taken
			// from the server instance below.
			p.load(in);
		} catch (java.io.IOException e) {
			mLogger.warning("Cannot load property file for WSManagement \"Identify\" Information: "
							+ filename);
		}

		String verNum = p.getProperty("ProductVersion");
		String vendor = p.getProperty("ProductVendor");
		// Values from the file take precedence; the server instance only fills in the version or
		// vendor that is missing or empty.
		if (null == verNum || 0 == verNum.length() || null == vendor
				|| 0 == vendor.length()) {
			// Try to get values from core server
			try {
				final String className = JServerSettings.replaceSchemaClassName("WS_WBEMServer");

				final String NS = JServerProperties.getInteropNamespace();
				// Only the first WBEM server instance is read, with a 30 second timeout.
				EnumerateResponse er = comp.enumerateInstances(new CIMObjectPath(null, null, null, NS, className, null), true, null, null, null, new UnsignedInteger32(30),
						false, new UnsignedInteger32(1), wbemConnection);
				if (null != er) {
					CloseableIterator<?> it = er.getResponses();
					if (it.hasNext()) {
						CIMInstance instance = (CIMInstance) it.next();
						if (instance != null) {
							if (null != instance.getPropertyValue("Version")
									&& (null == verNum || verNum.length() == 0)) {
								p.setProperty("ProductVersion",
										(String) instance.getPropertyValue("Version"));
							}
							if (null != instance.getPropertyValue("PrimaryOwnerName")
									&& (null == vendor || vendor.length() == 0)) {
								p.setProperty("ProductVendor",
										(String) instance.getPropertyValue("PrimaryOwnerName"));
							}
						}
					}
				}
			} catch (Throwable t) {
				// No problem, we allow null values for this query
			}
		}
		// Any failure in the lookup above is ignored, so Identify always gets a response, possibly
		// without version or vendor.
		return WSManagementResponses.identifyResponse(p);
	}

	/**
	 * Retrieves a list of input arguments for a method to be executed from the
	 * provided doc
	 * 
	 * @param applyTo
	 *            the method document
	 * @param method
	 *            the CIMMethod instance selcted to apply input parameters and
	 *            check that parameters are the right type
	 * @return An array of CIMArgument objects
	 * @throws WBEMException
	 */
	public CIMArgument<?>[] getMethodInputArgs(Node applyTo, CIMMethod<?> method)
			throws WBEMException {

		ArrayList<CIMArgument<?>> methodParamList = new ArrayList<CIMArgument<?>>();
		try {
			// The input arguments are wrapped in an element named after the method plus "_INPUT";
			// for a method "Reset" that is "Reset_INPUT", matched case-insensitively.
			String method_struct_tag = method.getName() + "_INPUT";
			// check each tag for the input tag
			NodeList paramsTags = applyTo.getChildNodes();
			for (int i = 0; i < paramsTags.getLength(); i++) {
				Node currNode = paramsTags.item(i);
				String name = null != currNode ? localName(currNode
						.getNodeName()) : null;
				if (name != null
						&& name.equalsIgnoreCase(method_struct_tag)) {
					NodeList paramsNodes = currNode.getChildNodes();
					// iterate through and get each method param
					for (int j = 0; j < paramsNodes.getLength(); j++) {
						Node paramNode = paramsNodes.item(j);
						String paramNodeName = null != paramNode ? localName(paramNode
								.getNodeName())
								: null;
						// Whitespace text between parameter elements is skipped.
						if (null != paramNodeName
								&& !paramNodeName.equalsIgnoreCase("#text")) {
							CIMParameter retParam = method
									.getParameter(paramNodeName);
							Node refParameters = getSubNode(paramNode,
									REFERENCE_PARAMETERS);
							// A parameter with ReferenceParameters is passed as an object path
							// typed by its class name, without consulting the declared parameter
							// type.
							if (null != refParameters) {
								CIMObjectPath op = WSCIMGetCIM
										.getCIMObjectPath(
												null,
												refParameters);
								methodParamList.add(new CIMArgument(
										paramNodeName, new CIMDataType(op
												.getObjectName()), op));
							} else {
								// An embedded instance is passed as an object argument; otherwise
								// the text is converted to the declared parameter type.
								CIMInstance ei = WSCIMGetCIM.getEmbeddedInstance(paramNode);
								if (null != ei) {
									methodParamList.add(new CIMArgument(
											paramNodeName, CIMDataType.OBJECT_T, ei));
								} else {
									Object paramObject = null;
									String textContent = paramNode.getTextContent();
									if (retParam.getDataType().isArray()) {
										ArrayList<String> paramList = new ArrayList<String>();

										// Add the first array element to the
										// object string array
										paramList.add(textContent);

										// Check that the following elements of
										// the document are param names to add
										int count = 1;
										boolean value_ok = true;
										// An array argument is sent as repeated sibling elements
										// with the same local name. Gather consecutive ones until
										// a differently named node appears; whitespace text in
										// between is passed over.
										while (value_ok
												&& j + count < paramsNodes
														.getLength()) {

											Node currTreeNode = paramsNodes
													.item(j + count);
											if (currTreeNode != null
													&& currTreeNode.getNodeType() == Node.TEXT_NODE
													&& currTreeNode.getTextContent().trim().length() == 0) {
												count++;
											} else if (currTreeNode != null
													&& localName(currTreeNode
															.getNodeName()) != null
													&& localName(
															currTreeNode.getNodeName())
															.equalsIgnoreCase(
																	paramNodeName)) {
												paramList.add(currTreeNode
														.getTextContent());
												count++;
											} else {
												value_ok = false;
											}
										}
										String[] paramValues = paramList
												.toArray(new String[paramList
														.size()]);
										paramObject = ValueHelper.typeConvert(
												retParam.getDataType(),
												paramValues);
										// Skip the sibling elements already folded into this array
										// value. For three consecutive <Values> elements count
										// ends at 3, so j moves on by 2 here and by 1 more from
										// the loop, landing past the last of them.
										j += count - 1;
									} else {
										paramObject = ValueHelper.typeConvert(
												retParam.getDataType(),
												textContent);
									}
									methodParamList.add(new CIMArgument(
											paramNodeName, retParam
													.getDataType(), paramObject)
											);
								}
							}
						}
					}
					// Only the first matching input wrapper element is read.
					break;
				}
			}
		} catch (Exception e) {
			// Any parsing or conversion error, including an unknown parameter name, is reported as
			// CIM_ERR_FAILED with the original message.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					e.getLocalizedMessage());
		}
		return methodParamList.toArray(new CIMArgument<?>[methodParamList.size()]);
	}

	/**
	 * Determine if there is an element that points to this one and get its
	 * value
	 * 
	 * @param element
	 *            Element to be searched for
	 * @param nodeName
	 *            Element Name
	 * @return Element value
	 */
	private String getNodeValue(Node element, String nodeName) {
		// If a tag name of reference points here, get its value and
		// return a cimInstance
		NodeTreeWalker walk = new NodeTreeWalker(element);
		// Searches the whole subtree in document order, starting with element itself, and returns
		// the text of the first node with the given local name.
		Node currNode = walk.getCurrentNode();

		while (currNode != null) {

			String name = localName(currNode.getNodeName());
			if (nodeName.equalsIgnoreCase(name)) {
				return currNode.getTextContent();
			}
			currNode = walk.nextNode();
		}
		return null;
	}

	/**
	 * Obtain the response of an input document
	 * 
	 * @param xmlDoc
	 *            XML Document
	 * @param wbemConnection
	 *            WBEMServerAuthentication information
	 * @return Response document
	 * @throws IOException
	 * @throws SAXException
	 */
	Document getResponse(Document xmlDoc,
			WBEMServerAuthentication wbemConnection) throws IOException, SAXException {
		String messageId = null;
		String replyTo = null;
		String action = null;
		Document returnDoc = null;
		Node body = null;

		// Used for propagation of property names
		ArrayList<String> propKeysList = new ArrayList<String>();
		String resourceUri = null;
		Node selectorSet = null;
		int maxEnvelopeSize = 0;

		// Walk through the nodeTree to get messages
		try {
			NodeTreeWalker walk = new NodeTreeWalker(xmlDoc);
			// The walk visits nodes in document order, so a header element that occurs twice takes
			// the value of the last occurrence before Body.
			Node currentNode = walk.getCurrentNode();

			// Loop through the tree to obtain all values
			while (currentNode != null) {

				String localName = localName(currentNode.getNodeName());
				if (localName == null) {
					currentNode = walk.nextNode();
					continue;
				}
				// Envelope and Header are containers; their children are reached by continuing the
				// walk.
				if (localName.equalsIgnoreCase("Envelope")
						|| localName
								.equalsIgnoreCase("Header")) {
					// Do nothing
				} else if (localName
						.equalsIgnoreCase("Action")) {
					action = currentNode.getTextContent();
					if (action != null) {
						action = action.trim();
					}
				} else if (localName
						.equalsIgnoreCase("ResourceURI")
						&& "Header".equalsIgnoreCase(localName(currentNode.getParentNode().getNodeName()))) {
					resourceUri = currentNode.getTextContent();
					if (resourceUri != null) {
						resourceUri = resourceUri.trim();
					}
				} else if (localName
						.equalsIgnoreCase("MessageID")) {
					messageId = currentNode.getTextContent();
					if (messageId != null) {
						messageId = messageId.trim();
					}
				} else if (localName
						.equalsIgnoreCase("TotalItemsCountEstimate")) {

					// This tag is not supported so do nothing - we will not use
					// it
				} else if (localName
						.equalsIgnoreCase("ReplyTo")) {

					// Check for Anonymous address
					Node addressTag = getSubNode(currentNode,
							"Address");
					// ReplyTo must contain an Address element. The whole text of ReplyTo, trimmed,
					// must be the anonymous addressing role or the request is faulted.
					if (addressTag != null) {
						replyTo = currentNode.getTextContent();
						if (replyTo != null) {
							replyTo = replyTo.trim();
							if (!replyTo
									.equalsIgnoreCase("http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous")) {
								returnDoc = WSManagementResponses
										.faultException(
												replyTo,
												"http://schemas.dmtf.org/wbem/wsman/1/wsman/fault",
												"Sender",
												"UnsupportedFeature",
												"The specified feature is not supported",
												"http://schemas.dmtf.org/wbem/wsman/1/wsman/faultDetail/AddressingMode",
												getUUID(), messageId, null);
								// This fault is kept as the response: the outer catch replaces
								// returnDoc only for exceptions that are not WBEMException, so
								// throwing one here stops the header walk without losing the
								// prepared fault.
								throw new WBEMException(
										WBEMException.CIM_ERR_FAILED);
							}
						}
					}
				} else if (localName.equalsIgnoreCase(NODE_FAULTTO)) {

					// Check for Anonymous address
					String faultTo = currentNode.getTextContent().trim();
					if (!faultTo
							.equalsIgnoreCase("http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous")) {
						returnDoc = WSManagementResponses
								.faultException(
										replyTo,
										"http://schemas.dmtf.org/wbem/wsman/1/wsman/fault",
										"Sender",
										"UnsupportedFeature",
										"The specified feature is not supported",
										"http://schemas.dmtf.org/wbem/wsman/1/wsman/faultDetail/AddressingMode",
										getUUID(), messageId, null);
						throw new WBEMException(
								WBEMException.CIM_ERR_FAILED);
					}
				} else if (localName
						.equalsIgnoreCase(NODE_OPERATION_TIMEOUT)) {
					if (mustUnderstand(currentNode)) {
						// Send fault
						returnDoc = WSManagementResponses
								.faultException(
										replyTo,
										"http://schemas.dmtf.org/wbem/wsman/1/wsman/fault",
										"Sender",
										"UnsupportedFeature",
										"The specified feature is not supported",
										"http://schemas.dmtf.org/wbem/wsman/1/wsman/faultDetail/OperationTimeout",
										getUUID(), messageId, null);
						throw new WBEMException(
								WBEMException.CIM_ERR_FAILED);
					}
				} else if (localName
						.equalsIgnoreCase(NODE_MAX_ENVELOPE_SIZE)) {
					String number_str = currentNode.getTextContent();
					try {
						maxEnvelopeSize = Integer.parseInt(number_str);
						// The requested envelope size must be at least 8192 octets. A non-numeric
						// value gets the same EncodingLimit fault through the catch below.
						if (maxEnvelopeSize < MIN_MAX_ENVELOPE_SIZE) {
							returnDoc = WSManagementResponses
									.faultException(
											replyTo,
											"http://schemas.dmtf.org/wbem/wsman/1/wsman/fault",
											"Sender",
											"EncodingLimit",
											"The WS-Management service cannot process the request because the maximum envelope size requested is too small. The size must be 8192 or larger, the requested size was "
													+ number_str,
											"http://schemas.dmtf.org/wbem/wsman/1/wsman/faultDetail/MinimumEnvelopeLimit",
											getUUID(), messageId, null);
							throw new WBEMException(
									WBEMException.CIM_ERR_FAILED);
						}
					} catch (NumberFormatException e) {
						returnDoc = WSManagementResponses
								.faultException(
										replyTo,
										"http://schemas.dmtf.org/wbem/wsman/1/wsman/fault",
										"Sender",
										"EncodingLimit",
										"The WS-Management service cannot process the request because the maximum envelope size requested is too small. The size must be 8192 or larger, the requested size was "
												+ number_str,
										"http://schemas.dmtf.org/wbem/wsman/1/wsman/faultDetail/MinimumEnvelopeLimit",
										getUUID(), messageId, null);
						throw new WBEMException(
								WBEMException.CIM_ERR_FAILED);
					}
				} else if (localName
						.equalsIgnoreCase("SelectorSet")
						&& "Header".equalsIgnoreCase(localName(currentNode.getParentNode().getNodeName()))) {
					// Store the header's own selector set for later use; those of EPRs nested in
					// its selectors are not the request's
					selectorSet = currentNode;
					
				} else if (localName.equalsIgnoreCase(NODE_LOCALE)) {
					// The Locale language is read but has no effect on the response.
					Node node = currentNode.getAttributes().getNamedItem(
							NODE_LANG);
					if (null != node) {
						node.getNodeValue(); // Currently ignore this value
					}
				} else if (localName.equalsIgnoreCase(NODE_OPTIONSET)) {
					if (mustUnderstand(currentNode)) {
						// Currently do not support OptionSet's
						returnDoc = WSManagementResponses
								.faultException(
										replyTo,
										"http://schemas.dmtf.org/wbem/wsman/1/wsman/fault",
										"Sender",
										"InvalidOptions",
										"The specified feature is not supported",
										"http://schemas.dmtf.org/wbem/wsman/1/wsman/faultDetail/OptionSet",
										getUUID(), messageId, null);
						throw new WBEMException(
								WBEMException.CIM_ERR_FAILED);
					}
				} else if (localName
						.equalsIgnoreCase("FragmentTransfer")) {
					returnDoc = WSManagementResponses
							.faultException(
									replyTo,
									"http://schemas.dmtf.org/wbem/wsman/1/wsman/fault",
									"Sender",
									"UnsupportedFeature",
									"The specified feature is not supported",
									"http://schemas.dmtf.org/wbem/wsman/1/wsman/faultDetail/FragmentLevelAccess",
									getUUID(), messageId, null);
				} else if (localName
						.equalsIgnoreCase("Body")) {
					// Header processing stops at Body, so header elements placed after Body are
					// never examined.
					body = currentNode;

					// The body ends the header processing
					break;
				}

				// Check the next node to be parsed
				currentNode = walk.nextNode();
			}

			// Check the mandatory headers
			if (messageId == null) {
				// Without a MessageID only an Identify request is accepted
				if (body != null && getSubNode(body, "Identify") != null) {
					// It is an identify request
					return getIdentifyDoc(wbemConnection);
				} else {
					returnDoc = WSManagementResponses
							.faultException(
									replyTo,
									"http://schemas.xmlsoap.org/ws/2004/08/addressing/fault",
									"Sender",
									"InvalidMessageInformationHeader",
									"A message information header is not valid and the message cannot be processed",
									"MessageID", getUUID(),
									INVALID,
									null);
					throw new WBEMException(
							WBEMException.CIM_ERR_FAILED);
				}
			} else if (replyTo == null) {
				returnDoc = WSManagementResponses
						.faultException(
								replyTo,
								"http://schemas.xmlsoap.org/ws/2004/08/addressing/fault",
								"Sender",
								"InvalidMessageInformationHeader",
								"A message information header is not valid and the message cannot be processed",
								"ReplyTo", getUUID(),
								INVALID,
								null);
				throw new WBEMException(
						WBEMException.CIM_ERR_FAILED);
			} else {
				// Create a proplist array and do actions based on the Request
				// action
				String propKeys[] = null;
				// propKeys is passed on as null when no property names were collected.
				if (propKeysList.size() > 0) {
					propKeys = new String[propKeysList.size()];
					propKeys = propKeysList.toArray(propKeys);
				}
				if (null != action) {
					if (action
							.equalsIgnoreCase("http://schemas.xmlsoap.org/ws/2004/09/transfer/Get")) {
						returnDoc = doGetInstance(selectorSet, resourceUri,
								propKeys, wbemConnection, messageId, replyTo);
					} else if (action
							.equalsIgnoreCase("http://schemas.xmlsoap.org/ws/2004/09/transfer/Delete")) {
						returnDoc = doDeleteInstance(selectorSet, resourceUri,
								wbemConnection, messageId, replyTo);
					} else if (action
							.equalsIgnoreCase("http://schemas.xmlsoap.org/ws/2004/09/transfer/Create")) {
						returnDoc = doCreateInstance(xmlDoc, resourceUri,
								wbemConnection, messageId, replyTo);
					} else if (action
							.equalsIgnoreCase("http://schemas.xmlsoap.org/ws/2004/09/transfer/Put")) {
						returnDoc = doPutInstance(xmlDoc, resourceUri,
								propKeys, wbemConnection, messageId, replyTo);
					} else if (action
							.equalsIgnoreCase("http://schemas.xmlsoap.org/ws/2004/09/enumeration/Enumerate")) {
						returnDoc = doEnumerate(xmlDoc, body, resourceUri,
								propKeys, wbemConnection, messageId, replyTo);
					} else if (action
							.equalsIgnoreCase("http://schemas.xmlsoap.org/ws/2004/09/enumeration/Pull")) {
						returnDoc = doPull(xmlDoc, body, resourceUri,
								wbemConnection, messageId, replyTo);
					} else if (action
							.equalsIgnoreCase("http://schemas.xmlsoap.org/ws/2004/09/enumeration/Release")) {
						returnDoc = doRelease(xmlDoc, body, resourceUri,
								wbemConnection, messageId, replyTo);
					} else if (action
							.equalsIgnoreCase("http://schemas.xmlsoap.org/ws/2004/08/eventing/Subscribe")) {
						returnDoc = doSubscribe(xmlDoc, body, resourceUri,
								wbemConnection, messageId, replyTo);
					} else {
						// Any action not listed above is treated as a method invocation; the
						// method name is taken from the action URI.
						returnDoc = doInvokeMethod(xmlDoc, body, resourceUri,
								action, wbemConnection, messageId, replyTo);
					}
				}
			}
		} catch (Exception e) {
			// WBEMExceptions thrown during header checks already carry their fault in returnDoc,
			// so only other exceptions get a generic InternalError here; a WBEMException with no
			// prepared fault falls through to the null check below.
			if (!(e instanceof WBEMException)) {
				returnDoc = WSManagementResponses
						.faultException(
								replyTo,
								"http://schemas.dmtf.org/wbem/wsman/1/wsman/fault",
								"Receiver",
								"InternalError",
								"The service cannot comply with the request due to internal processing errors",
								"Unknown error: " + e.getMessage(), getUUID(),
								messageId, null);
			}
		}

		// Check if the envelope size is still larger than the maxEnvelopeSize
		if (maxEnvelopeSize >= MIN_MAX_ENVELOPE_SIZE) {
			// Every requested size (8192 or more) is checked against the serialized response. If
			// serialization fails the size counts as 0, so the response is never replaced on that
			// account.
			if (getDocumentSizeInOctets(returnDoc) > maxEnvelopeSize) {
				returnDoc = WSManagementResponses
						.faultException(
								replyTo,
								"http://schemas.dmtf.org/wbem/wsman/1/wsman/fault",
								"Receiver",
								"EncodingLimit",
								"The service cannot comply with the request due to internal processing errors",
								"Invalid returned envelope size",
								getUUID(), messageId, null);
			}
		}

		// Last fallback, so the caller never receives a null document.
		if (returnDoc == null) {
			returnDoc = WSManagementResponses
					.faultException(
							replyTo,
							"http://schemas.dmtf.org/wbem/wsman/1/wsman/fault",
							"Receiver",
							"InternalError",
							"The service cannot comply with the request due to internal processing errors",
							"Parsed return document is null", getUUID(), messageId,
							null);
		}
		// Generate return document and return
		return returnDoc;
	}

	/**
	 * Retrieves a sub element from the provided node
	 * 
	 * @param element
	 *            Element to be searched for
	 * @param nodeName
	 *            Element name
	 * @return Element value
	 */
	private Node getSubNode(Node element, String nodeName) {
		// Only direct children are searched, case-insensitively by local name; the first match
		// wins and a null element or name gives null.
		if (element != null && nodeName != null) {
			NodeList childrenNodes = element.getChildNodes();
			for (int i = 0; i < childrenNodes.getLength(); i++) {
				Node currChild = childrenNodes.item(i);
				String localName = localName(currChild.getNodeName());
				if (localName != null && localName.equalsIgnoreCase(nodeName)) {
					return currChild;
				}
			}
		}
		return null;
	}

	/**
	 * Retrieves a specific sub element from the 'element' element
	 * 
	 * @param element
	 *            Element to be searched for
	 * @param nodeName
	 *            Element name
	 * @return NodeText Value
	 */
	private String getSubNodeTextContent(Node element, String nodeName) {
		String ret = null;
		Node tmpNode = getSubNode(element, nodeName);
		if (tmpNode != null) {
			ret = tmpNode.getTextContent();
		}
		return ret;
	}

	/**
	 * Retrieves information from the subscribe tag.
	 * 
	 * @param subscribeBody
	 *            Document
	 * @return Subscribe information
	 */
	private SubscribeInfo getSubscribeInfo(Node subscribeBody) {
		SubscribeInfo ret = null;

		if (null != subscribeBody) {
			ret = new SubscribeInfo();
			NodeList childNodes = subscribeBody.getChildNodes();
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node node = childNodes.item(i);
				String name = localName(node.getNodeName());
				String temp = node.getTextContent().trim();
				// Unlike getSubNode, these names are compared exactly and case-sensitively.
				if ("EndTo".equals(name)) {
					ret.setEndTo(temp);
				} else if ("Delivery".equals(name)) {
					Node mode = node.getAttributes().getNamedItem(
							"Mode");
					if (null != mode) {
						ret.setDeliveryMode(mode.getTextContent());
					}
					Node notifyTo = getSubNode(node,
							"NotifyTo");
					if (null != notifyTo) {
						ret.setNotifyTo(getSubNodeTextContent(notifyTo,
								"Address"));
					}
				} else if ("Expires".equals(name)) {
					ret.setExpires(WSCIMGetCIM.getXSDDateTimeValue(temp));
				} else if ("Filter".equals(name)) {
					Node dialect = node.getAttributes().getNamedItem(
							"Dialect");
					if (null != dialect) {
						ret.setFilterDialect(dialect.getTextContent());
					}
					// The query is the text of the first child node of Filter.
					Node query = node.getFirstChild();
					if (null != query) {
						ret.setFilter(query.getTextContent());
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Retrieve a uuid string
	 * 
	 * @return UUID string
	 */
	private String getUUID() {
		// Message identifiers take the form "uuid:" followed by a random UUID in its standard
		// string form.
		return "uuid:" + UUID.randomUUID();
	}

	/**
	 * Creates a local name from the full node name
	 * 
	 * @param name
	 *            name
	 * @return local name
	 */
	private String localName(String name) {
		if (name == null) {
			return null;
		}
		name = name.trim();

		// Check position of the colon
		int loc = name.indexOf(':') + 1;
		// Everything after the first colon is the local name, e.g. "wsa:Action" gives "Action" and
		// "a:b:c" gives "b:c"; names without a colon are returned trimmed.
		if (loc > 0) {
			return name.substring(loc);
		}
		return name;
	}

	/**
	 * Check mustUnderstand attribute
	 * 
	 * @param currNode
	 *            Node
	 * @return true/false depending on value obtained
	 */
	private boolean mustUnderstand(Node currNode) {
		boolean ret = false;
		Node mustUnderstandAtr = null;
		// The attribute is found by its local name, whatever its prefix (s:mustUnderstand)
		for (int i = 0; i < currNode.getAttributes().getLength(); i++) {
			if (NODE_MUST_UNDERSTAND.equals(localName(currNode.getAttributes().item(i).getNodeName()))) {
				mustUnderstandAtr = currNode.getAttributes().item(i);
			}
		}
		// Only the text "true", in any case, counts; an absent attribute or any other value means
		// false.
		if (mustUnderstandAtr != null
				&& mustUnderstandAtr.getNodeValue().equalsIgnoreCase("true")) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Values read from a Subscribe body; every field starts null and is only set when the matching
	 * element is present.
	 */
	private class SubscribeInfo {
		private String mEndTo;
		private DeliveryMode mDeliveryMode;
		private String mNotifyTo;
		private CIMDateTime mExpires;
		private String mFilter;
		private String mFilterDialect;
		private String mIndicationClass;

		public SubscribeInfo() {
			this(null, null, null, null, null, null);
		}

		public SubscribeInfo(String endTo, DeliveryMode deliveryMode, String notifyTo,
				CIMDateTime expires, String filter, String filterDialect) {
			mEndTo = endTo;
			mDeliveryMode = deliveryMode;
			mNotifyTo = notifyTo;
			mExpires = expires;
			mFilter = filter;
			mFilterDialect = filterDialect;
		}

		/**
		 * @return the deliveryMode
		 */
		public DeliveryMode getDeliveryMode() {
			return mDeliveryMode;
		}

		/**
		 * @return the endTo
		 */
		public String getEndTo() {
			return mEndTo;
		}

		/**
		 * @return the expires
		 */
		public CIMDateTime getExpires() {
			return mExpires;
		}

		/**
		 * @return the filter
		 */
		public String getFilter() {
			return mFilter;
		}

		/**
		 * @return the filterDialect
		 */
		public String getFilterDialect() {
			return mFilterDialect;
		}

		/**
		 * @return the indicationClass
		 */
		public String getIndicationClass() {
			return mIndicationClass;
		}

		/**
		 * @return the notifyTo
		 */
		public String getNotifyTo() {
			return mNotifyTo;
		}

		/**
		 * @param deliveryMode
		 *            the deliveryMode to set
		 */
		public void setDeliveryMode(DeliveryMode deliveryMode) {
			mDeliveryMode = deliveryMode;
		}

		/**
		 * @param deliveryMode
		 *            the deliveryMode to set
		 */
		public void setDeliveryMode(String deliveryMode) {
			if (null != deliveryMode && deliveryMode.length() > 0) {
				// Modes are matched by the end of the mode URI. "PushWithAck" ends in "Ack", so
				// testing "Push" first does not capture it. An unknown suffix leaves the mode
				// unchanged, null by default.
				if (deliveryMode.trim().endsWith("Push")) {
					mDeliveryMode = DeliveryMode.Push;
				} else if (deliveryMode.trim().endsWith("PushWithAck")) {
					mDeliveryMode = DeliveryMode.PushWithAck;
				} else if (deliveryMode.trim().endsWith("Events")) {
					mDeliveryMode = DeliveryMode.Events;
				} else if (deliveryMode.trim().endsWith("Pull")) {
					mDeliveryMode = DeliveryMode.Pull;
				}
			}
		}

		/**
		 * @param endTo
		 *            the endTo to set
		 */
		public void setEndTo(String endTo) {
			mEndTo = endTo;
		}

		/**
		 * @param expires
		 *            the expires to set
		 */
		public void setExpires(CIMDateTime expires) {
			mExpires = expires;
		}

		/**
		 * @param filter
		 *            the filter to set
		 */
		public void setFilter(String filter) {
			mFilter = filter;
		}

		/**
		 * @param filterDialect
		 *            the filterDialect to set
		 */
		public void setFilterDialect(String filterDialect) {
			mFilterDialect = filterDialect;
		}

		/**
		 * @param indicationClass
		 *            the indicationClass to set
		 */
		public void setIndicationClass(String indicationClass) {
			mIndicationClass = indicationClass;
		}

		/**
		 * @param notifyTo
		 *            the notifyTo to set
		 */
		public void setNotifyTo(String notifyTo) {
			mNotifyTo = notifyTo;
		}
	}
}
