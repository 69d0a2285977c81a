/*
 * Writes fixed-width packet fields: little-endian ints, runs of a fill byte, strings padded or cut
 * to a width, and zero-padded digit fields.
 */
package com.jaldevex.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class PacketOutputStream extends FilterOutputStream {

	public PacketOutputStream(OutputStream out) {
		super(out);
	}

	/**
	 * Passes the whole range straight to the wrapped stream; FilterOutputStream's own version
	 * would write it byte by byte.
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	public void writeInt_LE(int v) throws IOException {
		write(new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) });
	}

	public void fill(int value, int count) throws IOException {
		if (count <= 0)
			return;
		byte[] b = new byte[count];
		Arrays.fill(b, (byte) value);
		write(b);
	}

	public void writeBytes(String s) throws IOException {
		write(s.getBytes());
	}

	public void writeBytes(String s, char pad, int width) throws IOException {
		if (width <= 0)
			return;
		// Uses the platform default charset. The bytes are cut at width, or padded with pad up to
		// width; null writes only padding.
		byte[] b = s == null ? new byte[0] : s.getBytes();
		int n = Math.min(b.length, width);
		write(b, 0, n);
		fill(pad, width - n);
	}

	public void writeDigits(long v, int width, boolean signed) throws IOException {
		if (width <= 0)
			return;
		// Pads with zeros to width, then keeps the last width characters: 42 at width 5 gives
		// 00042, and 123456 at width 4 gives 3456.
		String s = String.format("%0" + width + "d", v);
		writeBytes(s.substring(s.length() - width));
	}
}
