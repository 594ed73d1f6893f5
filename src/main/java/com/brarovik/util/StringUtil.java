/*
 * Static helpers that convert between strings, hex text and byte arrays, and that format, trim and
 * build buffers. Some methods call each other: intelligentString2Bytes chooses hexString2Bytes or
 * string2Bytes based on a prefix, string2BytesWithoutNull wraps string2Bytes, and generateBuffer
 * falls back to generateRandomBuffer, which draws from one shared static Random. A bad hex token
 * is reported through log, which prints to standard output, and the method returns null instead of
 * throwing.
 */
package com.brarovik.util;

import java.util.Calendar;
import java.util.Random;
import java.util.StringTokenizer;

public class StringUtil{
	public static String replaceFirst(String str, String sOld, String sNew){
		// A null or empty pattern returns str unchanged, even when str is null; the match is a
		// literal indexOf, not a regular expression.
		if(sOld==null || sOld.length()==0)return str;
		if(str==null)return null;
		
		StringBuffer sb = new StringBuffer();
		
		int iStart = str.indexOf(sOld);
		if(iStart>=0){
			sb.append(str.substring(0, iStart));
			sb.append(sNew);
			sb.append(str.substring(iStart+sOld.length()));
			return sb.toString();
		} else {
			return str;
		}
	}
	/**
	 * Separators are counted first to size the array, but a trailing separator is not counted, so
	 * "a,b," gives ["a","b"], while "a,,b" gives ["a","","b"] and ",a" gives ["","a"].
	 */
	public static String[] split(char splitSym, String str){

		int count = 0;
		boolean lastMatch = false;
		for(int i=0; i<str.length(); i++){
			char ch = str.charAt(i);
			if(ch==splitSym) {
				if(i==str.length()-1) lastMatch = true;
				count++;
			}
		}
		if(lastMatch) count--;
		String[] subString = new String[count+1];
		
		int j=0;
		int pre=0;
		for(int i=0; i<str.length(); i++){
			char ch = str.charAt(i);
			if(ch==splitSym){
				subString[j++]=str.substring(pre, i);
				pre = i + 1;
			}
		}
		// With a trailing separator the last slot was already filled inside the loop, so nothing
		// is left to append.
		if(!lastMatch)
		subString[j]=str.substring(pre, str.length());
		return subString;
	}

	public static byte[] hexString2Bytes(String s){
		return hexString2Bytes(s, " \n\t");
	}
	
	/**
	 * Each token between delimiter characters is parsed as hex and masked to its low 8 bits, so
	 * "1ff" becomes 0xff; null, empty, delimiter-only input or any token that is not hex yields
	 * null.
	 */
	public static byte[] hexString2Bytes(String s, String delim) {
		if (s==null) return null;
		if (s.equals("")) return null;
		StringTokenizer st = new StringTokenizer(s, delim);
		int ilen=st.countTokens();
		if (ilen<=0) return null;
		byte[] buf = new byte[ilen];
		int i = 0;
		try {
			String sValue;
			while (st.hasMoreElements()) {
				sValue = st.nextToken();
				buf[i++]=(byte)(Integer.parseInt(sValue,16)&0x00ff);
			}
			return buf;
		} catch (NumberFormatException ex) {
			log("Exception in hexString2Bytes : "+ex.getMessage());
			return null;
		}
	}
	/**
	 * Produces year-month-day hour:minute:second with two-digit fields except the year; MONTH is
	 * zero-based, hence the +1.
	 */
	public static String dateFormat(Calendar c){
		StringBuffer sb = new StringBuffer();
		sb.append(c.get(Calendar.YEAR));
		sb.append("-");
		timeStr(sb, c.get(Calendar.MONTH)+1);
		sb.append("-");
		timeStr(sb, c.get(Calendar.DATE));
		sb.append(" ");
		timeStr(sb, c.get(Calendar.HOUR_OF_DAY));
		sb.append(":");
		timeStr(sb, c.get(Calendar.MINUTE));
		sb.append(":");
		timeStr(sb, c.get(Calendar.SECOND));
		return sb.toString();
	}
	/**
	 * Pads values below ten with a leading zero, e.g. 7 becomes "07".
	 */
	private static void timeStr(StringBuffer sb, int i){
		if(i<10)sb.append("0");
		sb.append(i);
	}
	public static byte[] string2BytesWithoutNull(String str){
		byte[] buf = string2Bytes(str);
		if(buf==null) buf = new byte[0];

		return buf;
	}
	public static byte[] string2Bytes(String str){
		byte[] buf=null;
		if(str==null){
			buf = null;
		} else {
			try{
			buf = str.getBytes("ISO-8859-1");
			} catch(Exception e){
				buf = null;
			}
		}

		return buf;
	}
	public static byte[] intelligentString2Bytes(String str){
		byte[] buf=null;
		// The prefix selects hex parsing only when at least one character follows it, so "byte:0a
		// 1b" gives {0x0a,0x1b} while "BYTE:" alone is encoded as text.
		if(str.length()>5&&(str.substring(0,5).equals("BYTE:")||
				str.substring(0,5).equals("byte:"))){
				buf = hexString2Bytes(str.substring(5));
		}else{
			buf = string2Bytes(str);
		}
		return buf;
	}
	public static String leftTrim(String s){
		if(s==null)return null;
		int i=0;
		// Only spaces are stripped, not tabs or newlines; an all-space string gives "".
		for(i=0; i<s.length(); i++){
			if(s.charAt(i)!=' '){
				break;
			}
		}
		return s.substring(i);
	}
	public static String rightTrim(String s){
		if(s==null)return null;
		int i=0;
		for(i=s.length()-1; i>=0; i--){
			if(s.charAt(i)!=' '){
				break;
			}
		}
		return s.substring(0, i+1);
	}
	/**
	 * Repeats the template to fill length; template {1,2,3} with length 7 gives two full copies
	 * plus one byte: 1,2,3,1,2,3,1.
	 */
	public static byte[] generateBuffer(byte[] bufTemplate, int length){
		if(bufTemplate ==null || bufTemplate.length ==0)return generateRandomBuffer(length);
		byte[] buf = new byte[length];
		int copyTimes = length/bufTemplate.length;
		int copyRest = length%bufTemplate.length;
		int pos = 0;
		for(int i=0; i<copyTimes; i++){
			System.arraycopy(bufTemplate, 0, buf, pos, bufTemplate.length);
			pos += bufTemplate.length;
		}
		if(copyRest>0){
			System.arraycopy(bufTemplate, 0, buf, pos, copyRest);
		}
		return buf;
	}
	static Random random = new Random();
	private static byte[] generateRandomBuffer(int length){
		byte[] buf = new byte[length];
		for(int i=0; i<length; i++){
			buf[i] = (byte)random.nextInt();
		}
		return buf;
	}
	
	public static boolean compareByteArray(byte[] src, int srcOffset, byte[] tag, int tagOffset, int length){
		int compareLength = length;
		int srcRealLen = src.length - srcOffset;
		int tagRealLen = tag.length - tagOffset;
		// if either side is shorter than requested, both remaining lengths must match
		if(srcRealLen<compareLength || tagRealLen<compareLength){
			if(srcRealLen!=tagRealLen){
				return false;
			}
			compareLength = srcRealLen;
		}
		for(int i=0; i<compareLength; i++){
			if(src[srcOffset+i]!=tag[tagOffset+i]){
				return false;
			}
		}
		return true;
	}
	public static byte[] int2TidyByteArray(int i){
		// smallest big-endian two's complement encoding of i
		byte lenOfBuffer;
		
		if(i>=0){
			// Thresholds keep the first byte's top bit equal to the sign: 0x80 needs {0x00,0x80},
			// -0x80 fits in {0x80}, and -0x81 needs {0xff,0x7f}.
			if(i>=0x800000)lenOfBuffer = 4;
			else if(i>=0x8000)lenOfBuffer = 3;
			else if(i>=0x80)lenOfBuffer = 2;
			else lenOfBuffer = 1;
		}else{
			if(i<-0x800000)lenOfBuffer = 4;
			else if(i<-0x8000)lenOfBuffer = 3;
			else if(i<-0x80)lenOfBuffer = 2;
			else lenOfBuffer = 1;
		}
		byte[] buf= new byte[lenOfBuffer];
		int pos = 0;
		// Shifts from the most significant needed byte down to the lowest.
		for(int j=(lenOfBuffer-1)*8; j>=0; j-=8){
			buf[pos++]=(byte)(i>>j);
		}
		return buf;
	}

    public static void log(String str){
        System.out.println(str);
    }
    /**
     * get the count of ch except trims
     */
    public static int lenOfTrim(String str){
	   if(str==null)return 0;
	   int pos = 0;
	   int len = str.length();
	   char c;
	   for(; pos<len; pos++){
		   c = str.charAt(pos);
		   if(c!=' '&&c!='\r'&&c!='\n'&&c!='\t'){
			   break;
		   }
	   }
	   // Whitespace here means space, CR, LF and tab; e.g. " ab \n" gives 2, and an all-whitespace
	   // string gives 0.
	   if(pos==len) return 0;
	   int posLast = len-1;
	   char c1;
	   for(; posLast>pos; posLast--){
		   c1 = str.charAt(posLast);
		   if(c1!=' '&&c1!='\r'&&c1!='\n'&&c1!='\t'){
			   break;
		   }
	   }
	   return posLast-pos+1;
    }
    
    /**
     * Puts leadingSpaces spaces after every line separator in the ByteConvert output, then removes
     * a separator at the very start.
     */
    public static String buf2String(int leadingSpaces, byte[] buffer){
    	String str = ByteConvert.buf2String("", buffer);
    	StringBuffer sbSpace = new StringBuffer();
    	sbSpace.append(ByteConvert.lineSeperate);
    	for(int i=0; i<leadingSpaces; i++){
    		sbSpace.append(' ');
    	}
    	str = str.replaceAll(ByteConvert.lineSeperate, sbSpace.toString());
    	if(str.startsWith(ByteConvert.lineSeperate))str = str.substring(ByteConvert.lineSeperate.length());
    	return str;
    }
    /**
     * Left-pads with spaces to len; longer numbers are not truncated, e.g. (42,5) gives "   42".
     */
    public static String int2String(int num, int len){
    	StringBuffer sb = new StringBuffer();
    	String strNum = String.valueOf(num);
    	int size = strNum.length();
    	for(int i=size; i<len; i++){
    		sb.append(' ');
    	}
    	sb.append(strNum);
    	return sb.toString();
    }
    /**
     * Writes four bytes per int; 0x01020304 becomes 01 02 03 04 when bigEndian is true and 04 03
     * 02 01 when it is false.
     */
    public static byte[] intArray2ByteArray(int[] bufIn, boolean bigEndian){
    	if(bufIn==null)return null;
		byte[] bufOut = new byte[bufIn.length*4];
		for(int i=0; i<bufIn.length;i++){
			if(bigEndian){
				bufOut[i*4+0] = (byte)((bufIn[i]>>24)&0xff);
				bufOut[i*4+1] = (byte)((bufIn[i]>>16)&0xff);
				bufOut[i*4+2] = (byte)((bufIn[i]>>8)&0xff);
				bufOut[i*4+3] = (byte)(bufIn[i]&0xff);
			}else{
				bufOut[i*4+3] = (byte)((bufIn[i]>>24)&0xff);
				bufOut[i*4+2] = (byte)((bufIn[i]>>16)&0xff);
				bufOut[i*4+1] = (byte)((bufIn[i]>>8)&0xff);
				bufOut[i*4+0] = (byte)(bufIn[i]&0xff);
			}
		}
		return bufOut;
    }
}
