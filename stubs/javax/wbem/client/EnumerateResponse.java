// Stand-in for the JSR 48 WBEM API class javax.wbem.client.EnumerateResponse (no registry serves that API here).
package javax.wbem.client;

import javax.wbem.CloseableIterator;

/**
 * One page of an enumeration: its items, the context to pull the rest with, and whether it is
 * the last page.
 */
public class EnumerateResponse<T> {

	private final String context;
	private final CloseableIterator<T> responses;
	private final boolean end;

	public EnumerateResponse(String context, CloseableIterator<T> responses, boolean end) {
		this.context = context;
		this.responses = responses;
		this.end = end;
	}

	public String getContext() {
		return context;
	}

	public CloseableIterator<T> getResponses() {
		return responses;
	}

	public boolean isEnd() {
		return end;
	}
}
