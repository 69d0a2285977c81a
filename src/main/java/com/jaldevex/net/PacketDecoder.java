/*
 * Reads packet data from either a fixed byte array or an InputStream through the nested Buffer
 * stream, which is handed to the superclass and also kept here. Buffer holds the bytes in one
 * array and limits reads to the current packet end (packetSize), pulling more from the underlying
 * stream only as far as that end allows. setPacketSize moves the unread bytes to the front and
 * starts a new packet window. The outer methods work on the same Buffer to report position, push
 * back one byte and give the bytes left in the packet.
 */
package com.jaldevex.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class PacketDecoder extends PacketInputStream {

	private PacketDecoder(Buffer buffer) {
		super(buffer);
		// Keeps its own reference to the same buffer so position, pushback and the packet limit
		// can be read and changed directly.
		this.buffer = buffer;
	}

	public PacketDecoder(byte data[]) {
		this(data, 0, data.length);
	}

	public PacketDecoder(byte data[], int offset, int length) {
		this(new Buffer(data, offset, length));
	}

	public PacketDecoder(InputStream in, int packetSize) {
		this(new Buffer(in, packetSize));
	}

	public void close() throws IOException {
		super.close();
	}

	public int getPosition() {
		return buffer.pos;
	}

	public void unread() throws IOException {
		synchronized (buffer) {
			if (buffer.pos > 0)
				buffer.pos--;
			else
				throw new IOException("unable to pushBack");
		}
	}

	public void setPacketSize(int packetSize) throws IOException {
		buffer.setLimit(packetSize);
	}

	/**
	 * Counts against the packet end, not the bytes actually buffered: with packetSize 100 and pos
	 * 30 this gives 70 even if fewer have arrived.
	 */
	public int maxAvailable() {
		return (buffer.packetSize - buffer.pos);
	}

	private StringBuilder sb = new StringBuilder();

	private Buffer buffer;

	static class Buffer extends InputStream {

		public Buffer(InputStream in, int packetSize) {
			buf = new byte[packetSize];
			pos = 0;
			count = 0;
			this.packetSize = packetSize;
			mark = 0;
			this.in = in;
		}

		public Buffer(byte data[], int offset, int length) {
			mark = 0;
			buf = data;
			pos = offset;
			// count and packetSize both become the end index, so the whole slice is already
			// buffered: offset 4, length 10 gives 14, and fill never reads from a stream.
			count = packetSize = length + offset;
			mark = pos;
		}

		public synchronized void setLimit(int limitLength) throws IOException {
			if (limitLength > buf.length) {
				throw new IOException(
						"packetSize must be equal or less than maxPacketSize :"
								+ buf.length);
			}

			// Moves the unread bytes to the front: with pos 6 and count 10, four bytes move to
			// index 0 and count becomes 4.
			System.arraycopy(buf, pos, buf, 0, count - pos);
			count -= pos;
			pos = 0;
			mark = 0;
			// A negative limit means the packet may use the whole array.
			if (limitLength < 0) {
				packetSize = buf.length;
			} else {
				packetSize = limitLength;
			}
		}

		public synchronized int read() throws IOException {
			fill(1);
			return buf[pos++] & 0xff;
		}

		public synchronized int read(byte b[], int offset, int length)
				throws IOException {
			if (offset < 0 || offset > b.length || length < 0
					|| offset + length > b.length || offset + length < 0) {
				throw new IndexOutOfBoundsException();
			}
			// fill reads at most once, so this may copy fewer bytes than requested, and it returns
			// 0 rather than -1 when nothing is readable.
			fill(length);
			int readableSize = getReadableBufferSize();
			if ((pos + length) > readableSize)
				length = readableSize - pos;
			if (length <= 0)
				return 0;
			System.arraycopy(buf, pos, b, offset, length);
			pos += length;
			return length;
		}

		public synchronized long skip(long n) throws IOException {
			if (n <= 0)
				return 0;
			int readableSize = getReadableBufferSize();
			// With nothing left to skip, one read is tried first; at the packet end fill throws
			// EOFException instead.
			if (pos >= readableSize) {
				fill(1);
				readableSize = getReadableBufferSize();
			}
			// never skip past the data already buffered
			int remaining = Math.max(readableSize - pos, 0);
			if (n > remaining)
				n = remaining;
			pos += n;
			return n;
		}

		public final synchronized int available() throws IOException {
			int readableSize = getReadableBufferSize() - pos;
			// Adds what the underlying stream reports, so this can exceed what the current packet
			// will still deliver.
			return readableSize + (in != null ? in.available() : 0);
		}

		/**
		 * The read-ahead limit is ignored; the mark stays valid until close sets it to -1, after
		 * which reset throws.
		 */
		public void mark(int readAheadLimit) {
			mark = pos;
		}

		public synchronized void reset() throws IOException {
			if (mark < 0)
				throw new IOException("Resetting to invalid mark");
			pos = mark;
		}

		public boolean markSupported() {
			return true;
		}

		public void close() throws IOException {
			if (in != null) {
				in.close();
				in = null;
			}
			mark = -1;
			count = 0;
		}

		private int getReadableBufferSize() {
			// A stream read can fill past packetSize, so readable bytes are capped at the packet
			// end.
			return count > packetSize ? packetSize : count;
		}

		private void fill(int extra) throws IOException {
			if (pos >= packetSize)
				throw new EOFException("pos >= packetSize:" + packetSize);
			if (pos + extra > count && count < packetSize) {
				if (in == null)
					throw new IOException("stream closed.");
				// Reads into all free space in the array, which may go beyond packetSize.
				int len = in.read(buf, count, buf.length - count);
				if (len <= 0)
					throw new EOFException("len : " + len);
				count += len;
			}
		}

		protected int mark;
		protected int pos;
		protected byte buf[];
		protected int count;
		protected int packetSize;
		private InputStream in;
	}
}
