// Stand-in for org.wbemservices.wbem.cimxml.NodeTreeWalker (no registry serves it here).
package org.wbemservices.wbem.cimxml;

import org.w3c.dom.Node;

/**
 * Walks the subtree of a DOM node in document order, depth first, text nodes included and
 * attributes not.
 */
public class NodeTreeWalker {

	private final Node root;
	private Node current;

	public NodeTreeWalker(Node root) {
		this.root = root;
		this.current = root;
	}

	public Node getCurrentNode() {
		return current;
	}

	/**
	 * @return the next node of the subtree, or null past its end
	 */
	public Node nextNode() {
		if (current == null) {
			return null;
		}
		Node next = current.getFirstChild();
		for (Node n = current; next == null && n != null && n != root; n = n.getParentNode()) {
			next = n.getNextSibling();
		}
		current = next;
		return next;
	}
}
