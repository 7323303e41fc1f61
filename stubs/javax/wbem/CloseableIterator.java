// Stand-in for the JSR 48 WBEM API interface javax.wbem.CloseableIterator (no registry serves that API here).
package javax.wbem;

import java.util.Iterator;

/**
 * An iterator over results that holds resources until closed.
 */
public interface CloseableIterator<E> extends Iterator<E> {

	void close();
}
