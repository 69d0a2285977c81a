/*
 * Collects one packet's bytes in memory for the sender, which resets it, lets the packet write
 * into it, then reads getData.
 */
package com.jaldevex.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PacketEncoder extends PacketOutputStream {

	private final ByteArrayOutputStream buf;

	public PacketEncoder() {
		this(new ByteArrayOutputStream());
	}

	private PacketEncoder(ByteArrayOutputStream buf) {
		super(buf);
		this.buf = buf;
	}

	public byte[] getData() {
		return buf.toByteArray();
	}

	public void reset() {
		buf.reset();
	}

	/**
	 * Copies the collected bytes to another stream and flushes it, keeping the buffer intact.
	 */
	public void writeInto(PacketOutputStream out) throws IOException {
		buf.writeTo(out);
		out.flush();
	}
}
