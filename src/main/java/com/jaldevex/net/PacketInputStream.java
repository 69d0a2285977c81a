/*
 * Reads fixed-width packet fields and turns an early end of data into EOFException. It reads
 * integers little-endian and doubles big-endian. Strings are fixed byte counts in Latin-1, EUC-KR
 * or UTF-8, and numbers can also come as padded ASCII digit fields.
 */
package com.jaldevex.net;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class PacketInputStream extends FilterInputStream {

	private static final Charset MBCS = Charset.forName("EUC-KR");

	public PacketInputStream(InputStream in) {
		super(in);
	}

	public int read() throws IOException {
		int b = in.read();
		// Unlike InputStream.read, end of stream throws, so readers built on read fail instead of
		// mixing -1 into their value.
		if (b < 0)
			throw new EOFException();
		return b;
	}

	public byte readByte() throws IOException {
		return (byte) read();
	}

	public int readInt_LE() throws IOException {
		// Least significant byte first: bytes 01 02 00 00 give 0x0201 = 513.
		return read() | (read() << 8) | (read() << 16) | (read() << 24);
	}

	public double readDouble() throws IOException {
		long v = 0;
		for (int i = 0; i < 8; i++)
			v = (v << 8) | read();
		return Double.longBitsToDouble(v);
	}

	public byte[] readBytes(int n) throws IOException {
		byte[] b = new byte[n];
		for (int off = 0; off < n;) {
			int r = in.read(b, off, n - off);
			// A read of 0 or less counts as end of data, so the loop cannot spin.
			if (r <= 0)
				throw new EOFException();
			off += r;
		}
		return b;
	}

	public void skipEnforce(int n) throws IOException {
		readBytes(n);
	}

	public int skipBytes(int n) throws IOException {
		skipEnforce(n);
		return n;
	}

	public String readByteString(int n) throws IOException {
		return new String(readBytes(n), StandardCharsets.ISO_8859_1);
	}

	public String readMBCS(int n) throws IOException {
		return new String(readBytes(n), MBCS);
	}

	public String readUTF(int n) throws IOException {
		return new String(readBytes(n), StandardCharsets.UTF_8);
	}

	public String readUtf8(int n) throws IOException {
		String s = readUTF(n);
		// Cuts the text at the first NUL, for fields padded with zero bytes.
		int end = s.indexOf('\0');
		return end < 0 ? s : s.substring(0, end);
	}

	public int readDigits(int n, boolean signed) throws IOException {
		// The long is cast to int, so values outside the int range are truncated.
		return (int) readLongDigits(n, signed);
	}

	public long readLongDigits(int n, boolean signed) throws IOException {
		// Trimming removes padding spaces, and an all-blank field reads as 0. " 0042" gives 42,
		// "-7" with signed gives -7, and "12a" throws IOException.
		String s = readByteString(n).trim();
		if (s.isEmpty())
			return 0;
		if (!s.matches(signed ? "[-+]?\\d+" : "\\d+"))
			throw new IOException("not digits: " + s);
		return Long.parseLong(s);
	}
}
