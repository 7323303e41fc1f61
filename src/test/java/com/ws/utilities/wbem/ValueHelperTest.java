/*
 * Tests ValueHelper.typeConvert on array input and on an out-of-range scalar.
 */
package com.ws.utilities.wbem;

import static org.junit.Assert.*;

import javax.cim.CIMDataType;
import javax.cim.UnsignedInteger16;

import org.junit.Test;

public class ValueHelperTest {

	@Test
	public void convertsArraysAndRejectsOutOfRange() {
		// " 1 " is trimmed before parsing; the null entry stays null.
		assertArrayEquals(new UnsignedInteger16[] { new UnsignedInteger16("1"), null },
				(Object[]) ValueHelper.typeConvert(new CIMDataType(CIMDataType.UINT16, true),
						new String[] { " 1 ", null }));
		// 256 exceeds the uint8 range of 0 to 255.
		assertThrows(NumberFormatException.class,
				() -> ValueHelper.typeConvert(new CIMDataType(CIMDataType.UINT8, false), "256"));
	}
}
