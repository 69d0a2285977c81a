/*
 * Checks that PacketDecoder keeps reads inside the frame length given by setPacketSize, even when
 * the underlying stream returns at most three bytes per call. It also checks that
 * MyHelper.recvXPacketDecoder returns exactly the requested number of bytes.
 */
package com.jaldevex.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.EOFException;

import org.junit.Test;

import semaphore.stocktrade.shinhan.MyHelper;

public class PacketDecoderTest {

	@Test
	public void readsStayInsideTheFrameAndSkipCrossesBufferEdges() throws Exception {
		byte[] wire = { 1, 0, 0, 0, 2, 0, 0, 0, 7, 7, 7, 7 };
		PacketDecoder d = new PacketDecoder(new ByteArrayInputStream(wire) {
			public synchronized int read(byte[] b, int off, int len) {
				// Capping every read at 3 bytes makes the 4-byte ints and the skip span more than
				// one refill.
				return super.read(b, off, Math.min(len, 3));
			}
		}, 64);
		d.setPacketSize(4);
		assertEquals(1, d.readInt_LE());
		// The 4-byte frame is used up, so reading fails with EOFException even though the stream
		// still holds 8 bytes.
		assertThrows(EOFException.class, d::read);
		d.setPacketSize(8);
		assertEquals(2, d.readInt_LE());
		long left = 4;
		// skip may return less than asked for, so it is called up to four times until the 4
		// trailing bytes of the 8-byte frame are gone. A 2-byte read past the frame must then
		// fail.
		for (int i = 0; i < 4 && left > 0; i++)
			left -= d.skip(left);
		assertEquals(0, left);
		assertThrows(EOFException.class, () -> d.read(new byte[2], 0, 2));
	}

	@Test
	public void recvXPacketDecoderReturnsTheBytesRead() throws Exception {
		assertArrayEquals(new byte[] { 5, 6 }, MyHelper.recvXPacketDecoder(2, new PacketDecoder(new byte[] { 5, 6, 7 })));
	}
}
