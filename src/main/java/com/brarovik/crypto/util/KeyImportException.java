package com.brarovik.crypto.util;

/**
 * Checked exception carrying only a message; no cause is attached, so the original stack trace is
 * not kept.
 */
class KeyImportException extends Exception {
	public KeyImportException(String msg) {
		super(msg);
	}
}
