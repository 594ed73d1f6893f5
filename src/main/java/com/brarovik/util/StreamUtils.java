package com.brarovik.util;

import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

	/**
	 * Reads every byte of the stream, then closes it.
	 */
	public static byte[] toByteArray(InputStream input) throws IOException{
		try(InputStream in = input){
			return in.readAllBytes();
		}
	}
}
