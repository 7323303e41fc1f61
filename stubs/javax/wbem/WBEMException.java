// Stand-in for the JSR 48 WBEM API class javax.wbem.WBEMException (no registry serves that API here).
package javax.wbem;

/**
 * A CIM error with its DSP0200 status code.
 */
public class WBEMException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final int CIM_ERR_FAILED = 1, CIM_ERR_ACCESS_DENIED = 2,
			CIM_ERR_INVALID_NAMESPACE = 3, CIM_ERR_INVALID_PARAMETER = 4,
			CIM_ERR_INVALID_CLASS = 5, CIM_ERR_NOT_FOUND = 6, CIM_ERR_NOT_SUPPORTED = 7,
			CIM_ERR_ALREADY_EXISTS = 11, CIM_ERR_NO_SUCH_PROPERTY = 12,
			CIM_ERR_METHOD_NOT_AVAILABLE = 16, CIM_ERR_METHOD_NOT_FOUND = 17,
			CIM_ERR_INVALID_ENUMERATION_CONTEXT = 21;

	private final int id;

	public WBEMException(int id) {
		this(id, null);
	}

	public WBEMException(int id, String message) {
		super(message);
		this.id = id;
	}

	public int getID() {
		return id;
	}
}
