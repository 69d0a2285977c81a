/*
 * Carries a negative result code, with the translator's text for that code as its message.
 */
package com.selvetra.ks;

public class KSException extends Exception {
	private final int code;

	public KSException(int code) {
		super(KSUtil.getTranslator().message(code));
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
