package com.ws.utilities.wbem;

import static javax.cim.CIMDataType.*;

import com.ws.wbem.client.adapter.wsman.WSCIMGetCIM;

import java.lang.reflect.Array;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMDateTimeInterval;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;

/**
 * Converts the text of a request into the Java value of a CIM type.
 */
public class ValueHelper {

	/**
	 * Converts text (a String, or a String[] for an array type) to the value of type; any other
	 * value, and null, is returned unchanged
	 * 
	 * @throws NumberFormatException
	 *             or IllegalArgumentException when the text does not fit the type
	 */
	public static Object typeConvert(CIMDataType type, Object value) {
		int t = type.getType();
		if (type.isArray() && value instanceof String[]) {
			String[] s = (String[]) value;
			Object a = Array.newInstance(switch (t) {
			case UINT8 -> UnsignedInteger8.class;
			case UINT16 -> UnsignedInteger16.class;
			case UINT32 -> UnsignedInteger32.class;
			case UINT64 -> UnsignedInteger64.class;
			case SINT8 -> Byte.class;
			case SINT16 -> Short.class;
			case SINT32 -> Integer.class;
			case SINT64 -> Long.class;
			case REAL32 -> Float.class;
			case REAL64 -> Double.class;
			case BOOLEAN -> Boolean.class;
			case CHAR16 -> Character.class;
			case DATETIME -> CIMDateTime.class;
			default -> String.class;
			}, s.length);
			for (int i = 0; i < s.length; i++) {
				Array.set(a, i, convert(t, s[i]));
			}
			return a;
		}
		return value instanceof String ? convert(t, (String) value) : value;
	}

	/**
	 * Converts one text to the value of type id t; the text is trimmed unless t is string,
	 * reference or object, which keep it as it is. A datetime is a DMTF datetime string, or an
	 * xs:dateTime or xs:duration as responses write it.
	 */
	private static Object convert(int t, String s) {
		String v = s == null ? null : s.trim();
		return v == null ? null : switch (t) {
		case UINT8 -> new UnsignedInteger8(v);
		case UINT16 -> new UnsignedInteger16(v);
		case UINT32 -> new UnsignedInteger32(v);
		case UINT64 -> new UnsignedInteger64(v);
		case SINT8 -> Byte.valueOf(v);
		case SINT16 -> Short.valueOf(v);
		case SINT32 -> Integer.valueOf(v);
		case SINT64 -> Long.valueOf(v);
		case REAL32 -> Float.valueOf(v);
		case REAL64 -> Double.valueOf(v);
		case BOOLEAN -> Boolean.valueOf(check(v, "(?i)true|false"));
		case CHAR16 -> check(v, "(?s).").charAt(0);
		case DATETIME -> v.indexOf('.') != 14 ? WSCIMGetCIM.getXSDDateTimeValue(v)
				: v.endsWith(":000") ? new CIMDateTimeInterval(v) : new CIMDateTimeAbsolute(v);
		default -> s;
		};
	}

	/**
	 * @return v when it matches regex
	 * @throws IllegalArgumentException
	 *             otherwise
	 */
	private static String check(String v, String regex) {
		if (!v.matches(regex)) {
			throw new IllegalArgumentException("Invalid value: " + v);
		}
		return v;
	}
}
