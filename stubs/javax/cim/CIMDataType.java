// Stand-in for the JSR 48 WBEM API class javax.cim.CIMDataType (no registry serves that API here).
package javax.cim;

/**
 * A CIM data type: one of the type ids below, possibly an array, and for a reference the class
 * it refers to.
 */
public class CIMDataType {

	public static final int UINT8 = 1, SINT8 = 2, UINT16 = 3, SINT16 = 4, UINT32 = 5, SINT32 = 6,
			UINT64 = 7, SINT64 = 8, STRING = 9, BOOLEAN = 10, REAL32 = 11, REAL64 = 12,
			DATETIME = 13, CHAR16 = 14, REFERENCE = 15, OBJECT = 16;

	/** MOF names of the type ids, indexed by id. */
	private static final String[] NAMES = { null, "uint8", "sint8", "uint16", "sint16", "uint32",
			"sint32", "uint64", "sint64", "string", "boolean", "real32", "real64", "datetime",
			"char16", "ref", "object" };

	public static final CIMDataType STRING_T = new CIMDataType(STRING, false);
	public static final CIMDataType UINT64_T = new CIMDataType(UINT64, false);
	public static final CIMDataType OBJECT_T = new CIMDataType(OBJECT, false);

	private final int type;
	private final boolean array;
	private final String referenceClassName;

	/**
	 * Creates a type
	 * 
	 * @param type
	 *            type id
	 * @param array
	 *            true for an array of that type
	 */
	public CIMDataType(int type, boolean array) {
		this.type = type;
		this.array = array;
		this.referenceClassName = null;
	}

	/**
	 * Creates a reference type
	 * 
	 * @param referenceClassName
	 *            class referred to
	 */
	public CIMDataType(String referenceClassName) {
		this.type = REFERENCE;
		this.array = false;
		this.referenceClassName = referenceClassName;
	}

	/**
	 * Type by its MOF name
	 * 
	 * @param name
	 *            MOF type name, e.g. uint16
	 * @param array
	 *            true for an array
	 * @return the type, or null for an unknown name
	 */
	public static CIMDataType getDataType(String name, boolean array) {
		for (int i = 1; i < NAMES.length; i++) {
			if (NAMES[i].equalsIgnoreCase(name)) {
				return new CIMDataType(i, array);
			}
		}
		return null;
	}

	public int getType() {
		return type;
	}

	public boolean isArray() {
		return array;
	}

	public String getReferenceClassName() {
		return referenceClassName;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CIMDataType)) {
			return false;
		}
		CIMDataType t = (CIMDataType) o;
		return type == t.type && array == t.array
				&& (referenceClassName == null ? t.referenceClassName == null
						: referenceClassName.equalsIgnoreCase(t.referenceClassName));
	}

	@Override
	public int hashCode() {
		return type * 2 + (array ? 1 : 0);
	}

	@Override
	public String toString() {
		return (type == REFERENCE ? referenceClassName + " REF" : NAMES[type]) + (array ? "[]" : "");
	}
}
