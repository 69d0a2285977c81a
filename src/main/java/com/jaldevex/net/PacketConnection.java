/*
 * Runs a packet connection on two daemon threads that use the pending queue both as a work list
 * and as a signal. The reader waits until a packet is queued, connects through the subclass, wakes
 * the sender and then reads packets. On any failure the reader reports it, disconnects and retries
 * after a second. The sender takes queued packets while connected, encodes each into the shared
 * encoder and passes the bytes to writePacket while holding connectionChangeLock.
 */
package com.jaldevex.net;

import java.io.IOException;
import java.util.ArrayDeque;

/**
 * One reader thread (connects, then reads packets) and one sender thread (writes posted packets
 * in order) per connection.
 */
public abstract class PacketConnection {

	/**
	 * Pause in milliseconds after a reader failure before the loop tries again.
	 */
	private static final long RETRY_DELAY = 1000;

	/**
	 * The sender holds this lock while it encodes and writes one packet, so code that synchronizes
	 * on it waits until no write is in progress.
	 */
	protected final Object connectionChangeLock = new Object();

	private final String name;
	private final ArrayDeque<AbstractPacket> pending = new ArrayDeque<AbstractPacket>();
	/**
	 * Reused for every packet. Only the sender thread touches it, and reset clears it before each
	 * packet.
	 */
	private final PacketEncoder enc = new PacketEncoder();

	protected PacketConnection(String name) {
		this.name = name;
	}

	protected abstract void connect() throws InterruptedException, IOException;

	protected abstract void readSinglePacket() throws InterruptedException, IOException;

	protected abstract void writePacket(byte[] data, int offset, int len) throws IOException;

	public abstract boolean isConnected();

	public abstract void disconnect();

	protected abstract void handleException(int orderCode, Exception e);

	protected void startProcess() {
		startThread("-reader", new Runnable() {
			public void run() {
				readLoop();
			}
		});
		startThread("-sender", new Runnable() {
			public void run() {
				sendLoop();
			}
		});
	}

	private void startThread(String suffix, Runnable r) {
		Thread t = new Thread(r, name + suffix);
		t.setDaemon(true);
		t.start();
	}

	public void postPacket(AbstractPacket p) {
		synchronized (pending) {
			pending.add(p);
			// Wakes the reader, which may be waiting for work before it connects, and also the
			// sender.
			pending.notifyAll();
		}
	}

	public void removePendingRequests() {
		synchronized (pending) {
			// Drops packets the sender has not yet taken; a packet already taken is still written.
			pending.clear();
		}
	}

	private void readLoop() {
		for (;;) {
			try {
				// The connection is made lazily: the reader stays idle until something is queued
				// to send.
				if (!isConnected()) {
					synchronized (pending) {
						while (pending.isEmpty())
							pending.wait();
					}
					connect();
					synchronized (pending) {
						// Wakes the sender, which may be waiting with a non-empty queue because it
						// saw no connection.
						pending.notifyAll();
					}
				}
				readSinglePacket();
			}
			catch (Exception e) {
				// -1 marks a failure of the reader loop rather than of a particular request.
				handleException(-1, e);
				disconnect();
				try {
					Thread.sleep(RETRY_DELAY);
				}
				catch (InterruptedException ie) {
					return;
				}
			}
		}
	}

	private void sendLoop() {
		for (;;) {
			try {
				synchronized (pending) {
					while (pending.isEmpty() || !isConnected())
						pending.wait(pending.isEmpty() ? 0 : 100);
				}
				synchronized (connectionChangeLock) {
					AbstractPacket p;
					synchronized (pending) {
						// The connection is checked again under the lock, since it may have
						// dropped after the wait.
						p = isConnected() ? pending.poll() : null;
					}
					if (p == null)
						continue;
					enc.reset();
					// A packet can decline to be sent by returning false; its bytes are discarded
					// at the next reset.
					if (p.writeInto(enc)) {
						byte[] data = enc.getData();
						writePacket(data, 0, data.length);
					}
				}
			}
			catch (InterruptedException e) {
				return;
			}
			catch (Exception e) {
				// The packet being written is not queued again. The reader reconnects when it next
				// finds isConnected false with packets queued.
				disconnect();
			}
		}
	}
}
