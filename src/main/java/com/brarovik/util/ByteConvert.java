package com.brarovik.util;

public class ByteConvert {

	public static final String lineSeperate = System.lineSeparator();

	/**
	 * The title, then the bytes as upper-case hex, sixteen to a row, each row begun with
	 * lineSeperate.
	 */
	public static String buf2String(String title, byte[] buf){
		StringBuffer sb = new StringBuffer(title);
		for(int i=0; i<buf.length; i++){
			sb.append(i%16 == 0 ? lineSeperate : " ");
			sb.append(String.format("%02X", buf[i]));
		}
		return sb.toString();
	}
}
