package com.signkorea.securedata;

import java.util.Arrays;

/** Holds secret bytes (a password) until clear() wipes them. */
public class ProtectedData {
	private byte[] data;

	public ProtectedData(byte[] data) {
		this.data = data.clone();
	}

	public byte[] getData() {
		return data;
	}

	public void clear() {
		Arrays.fill(data, (byte) 0);
	}
}
