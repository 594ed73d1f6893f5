package com.brarovik.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class StringUtilTest {

	@Test
	public void buf2StringIndentsEachRowOfSixteen(){
		byte[] buf = new byte[18];
		for(int i=0; i<buf.length; i++){
			buf[i] = (byte)(i+1);
		}
		assertEquals("    01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F 10" + System.lineSeparator() + "    11 12",
				StringUtil.buf2String(4, buf));
	}

	@Test
	public void hexAndByteConversions(){
		assertArrayEquals(new byte[]{0x0A, (byte)0xFF, (byte)0xFF}, StringUtil.hexString2Bytes("0A ff\n1FF"));
		assertNull(StringUtil.hexString2Bytes("0A zz"));

		assertArrayEquals(new byte[]{1, 2}, StringUtil.intelligentString2Bytes("byte:01 02"));
		assertArrayEquals("BYTE:".getBytes(), StringUtil.intelligentString2Bytes("BYTE:"));

		assertArrayEquals(new byte[]{0x7F}, StringUtil.int2TidyByteArray(0x7F));
		assertArrayEquals(new byte[]{0x00, (byte)0x80}, StringUtil.int2TidyByteArray(0x80));
		assertArrayEquals(new byte[]{0x00, (byte)0x80, 0x00}, StringUtil.int2TidyByteArray(0x8000));
		assertArrayEquals(new byte[]{0x00, (byte)0x80, 0x00, 0x00}, StringUtil.int2TidyByteArray(0x800000));
		assertArrayEquals(new byte[]{(byte)0x80}, StringUtil.int2TidyByteArray(-0x80));
		assertArrayEquals(new byte[]{(byte)0xFF, 0x7F}, StringUtil.int2TidyByteArray(-0x81));
		assertArrayEquals(new byte[]{(byte)0xFF, 0x7F, (byte)0xFF}, StringUtil.int2TidyByteArray(-0x8001));
		assertArrayEquals(new byte[]{(byte)0xFF, 0x7F, (byte)0xFF, (byte)0xFF}, StringUtil.int2TidyByteArray(-0x800001));

		int[] ints = {0x01020304};
		assertArrayEquals(new byte[]{1, 2, 3, 4}, StringUtil.intArray2ByteArray(ints, true));
		assertArrayEquals(new byte[]{4, 3, 2, 1}, StringUtil.intArray2ByteArray(ints, false));
	}

	@Test
	public void splitAndReplaceFirst(){
		assertArrayEquals(new String[]{"a", "b"}, StringUtil.split(',', "a,b,"));
		assertArrayEquals(new String[]{"a", "", "b"}, StringUtil.split(',', "a,,b"));

		assertEquals("a-b.c", StringUtil.replaceFirst("a.b.c", ".", "-"));
		assertEquals("abc", StringUtil.replaceFirst("abc", "x", "-"));
	}

	@Test
	public void trims(){
		assertEquals("a b  ", StringUtil.leftTrim("  a b  "));
		assertEquals("  a b", StringUtil.rightTrim("  a b  "));
		assertEquals(3, StringUtil.lenOfTrim(" \t a b \r\n"));
		assertEquals(0, StringUtil.lenOfTrim(" \r\n\t"));
	}

	@Test
	public void buffers(){
		assertArrayEquals(new byte[]{1, 2, 3, 1, 2, 3, 1, 2}, StringUtil.generateBuffer(new byte[]{1, 2, 3}, 8));
		assertEquals(5, StringUtil.generateBuffer(null, 5).length);

		byte[] src = {9, 9, 1, 2, 3};
		assertTrue(StringUtil.compareByteArray(src, 2, new byte[]{1, 2, 3, 4}, 0, 3));
		assertFalse(StringUtil.compareByteArray(src, 2, new byte[]{1, 2, 4}, 0, 3));
		assertTrue(StringUtil.compareByteArray(src, 2, new byte[]{1, 2, 3}, 0, 4));
		assertFalse(StringUtil.compareByteArray(src, 2, new byte[]{1, 2}, 0, 4));
	}

	@Test
	public void formats(){
		Calendar c = Calendar.getInstance();
		c.set(2024, Calendar.JANUARY, 5, 3, 4, 5);
		assertEquals("2024-01-05 03:04:05", StringUtil.dateFormat(c));

		assertEquals("   42", StringUtil.int2String(42, 5));
		assertEquals("12345", StringUtil.int2String(12345, 3));
	}
}
