/*
 * Tests SiseAgent against a SiseServer on a free loopback port, and against a raw socket server
 * that writes hand-built frames. The agent posts messages to a main-looper Handler that copies
 * them into msgs. await idles the Robolectric main looper while it polls, so those posts are
 * delivered while the agent's socket threads run. Each test builds its own server and agent, and
 * tearDown disconnects the agent before closing the server. The framing tests check three things:
 * a frame split over several reads is joined, two frames in one read are separated, and extra body
 * bytes do not shift the next frame.
 */
package semaphore.stocktrade.sise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.sise.SiseServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SiseAgentTest {
	/**
	 * Message.obtain(m) stores a copy, because the looper recycles the original once handleMessage
	 * returns.
	 */
	private final List<Message> msgs = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message m) {
			msgs.add(Message.obtain(m));
		}
	};
	private SiseServer server;
	private SiseAgent agent;

	@After
	public void tearDown() {
		if (agent != null)
			agent.disconnect();
		if (server != null)
			server.close();
	}

	/**
	 * Checks the condition first, then idles the main looper and sleeps 20 ms between checks, so
	 * posted messages run before each recheck. It fails with "timed out: what" once 5000 ms have
	 * passed.
	 */
	private static void await(String what, BooleanSupplier ok) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; !ok.getAsBoolean(); Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
		}
	}

	private boolean got(int what) {
		for (Message m : msgs)
			if (m.what == what)
				return true;
		return false;
	}

	private void startWithServer() throws Exception {
		// Port 0 lets the server pick a free port, which getPort then reports to the agent.
		server = SiseServer.start(0, new File("stubs/data"));
		agent = new SiseAgent(true);
		agent.setServerAddress("127.0.0.1", server.getPort(), "user01");
	}

	@Test
	public void connectsAndRegisters() throws Exception {
		startWithServer();
		// setServerAddress alone does not connect; the connection only exists after
		// startSiseHogaReceive.
		assertFalse(agent.isConnected());
		agent.startSiseHogaReceive("005930", handler, handler);
		await("registration", () -> server.getPhoneIds().contains("user01"));
		// The first command the server records is 1, the registration that carries the phone id.
		assertEquals(1, (int) server.getCommands().get(0));
		assertTrue(agent.isConnected());
	}

	@Test
	public void quoteAndBookReachHandlersAndGetters() throws Exception {
		startWithServer();
		agent.startSiseHogaReceive("005930", handler, handler);
		await("quote and book", () -> SiseAgent.getCurrentPrice() > 0 && SiseAgent.getSanghangPrice() > 0);
		// Clearing after prices arrive means the handler checks need fresh messages, so the server
		// must keep sending updates after the first quote and book.
		msgs.clear();
		await("handlers", () -> got(SiseAgent.MSG_SISE_DATA) && got(SiseAgent.MSG_HOGA_DATA));
		SiseInfo s = SiseAgent.getLastSisePacket();
		assertEquals(5930, s.nCode);
		assertEquals(71500, s.lastDayPrice);
		assertEquals(SiseInfo.MARKET_GUBUN_KOSPI, s.marketGubun);
		assertEquals(92900, SiseAgent.getSanghangPrice());
		assertEquals(50100, SiseAgent.getHahanPrice());
		HogaInfoList h = SiseAgent.getLastHogaPacket();
		// Levels 9 and 10 of the book differ by exactly one 100-won step, and level 10 must carry
		// a volume.
		assertEquals(h.getHogaList()[9].getPrice() - 100, h.getHogaList()[10].getPrice());
		assertTrue(h.getHogaList()[10].getAmount() > 0);
	}

	@Test
	public void quoteReachesItsHandlerWithoutABookHandler() throws Exception {
		startWithServer();
		// A null book handler must not stop quote messages from reaching the quote handler.
		agent.startSiseHogaReceive("005930", handler, null);
		await("quote", () -> got(SiseAgent.MSG_SISE_DATA));
	}

	@Test
	public void stopUnsubscribes() throws Exception {
		startWithServer();
		agent.startSiseHogaReceive("247540", handler, handler);
		await("quote", () -> SiseAgent.getCurrentPrice() > 0);
		agent.stopSiseHogaReceive();
		// Stopping must send both command 21 and command 15 to the server.
		await("stop commands", () -> server.getCommands().contains(21) && server.getCommands().contains(15));
		// Idling here delivers messages posted before the stop, so that clearing msgs leaves only
		// what arrives afterwards.
		shadowOf(Looper.getMainLooper()).idle();
		msgs.clear();
		// During 700 ms after the stop, no further quote or book message may reach the handler.
		Thread.sleep(700);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(msgs.isEmpty());
	}

	@Test
	public void switchesToAfterHoursBookAndBack() throws Exception {
		startWithServer();
		agent.startSiseHogaReceive("035720", handler, handler);
		await("book", () -> SiseAgent.getSanghangPrice() > 0);
		agent.enableExtraHoga(true, 0);
		await("after-hours book", () -> SiseAgent.getLastHogaPacket().GB_JangGubun == HogaInfoList.JangGubun_시간외단일가);
		agent.enableExtraHoga(false, 0);
		await("regular book", () -> SiseAgent.getLastHogaPacket().GB_JangGubun == 0);
		List<Integer> c = server.getCommands();
		// Takes the command just before the first 23, plus the two after it. The expected sequence
		// is 21, 23, 24, 20: switching to the after-hours book and back is seen by the server in
		// exactly that order.
		assertEquals(List.of(21, 23, 24, 20), c.subList(c.indexOf(23) - 1, c.indexOf(23) + 3));
	}

	@Test
	public void favouritesAnswered() throws Exception {
		startWithServer();
		SisePacket.FavorListInfo f = new SisePacket.FavorListInfo();
		f.favorPage = 2;
		f.add("005930", 10, 1);
		f.add("069500", 3, 1);
		agent.sendFavorList(f, handler);
		await("favourites answer", () -> got(SiseAgent.MSG_ADDFAVORLIST_RES));
		// The favourites answer reports result 0 in arg1, and its text names the page that was
		// sent.
		assertEquals(0, msgs.get(0).arg1);
		assertTrue(((String) msgs.get(0).obj).contains("page 2"));
	}

	// --- framing, against a raw loopback server that writes the bytes given

	private static byte[] frame(int cmd, int bodyLen, int price) {
		// Builds a little-endian buffer of 12 + bodyLen bytes, whose third int repeats that total.
		// Command 51 then gets 3, 0 and the price. Other commands get the price at byte 20 and
		// price × 13 / 10 at byte 196, so bodyLen must be at least 188. For example, price 70100
		// gives 91130, which the tests expect from getSanghangPrice.
		ByteBuffer b = ByteBuffer.allocate(12 + bodyLen).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(2).putInt(cmd).putInt(12 + bodyLen).putInt(0).putInt(5930);
		if (cmd == 51)
			b.putInt(3).putInt(0).putInt(price);
		else
			b.putInt(price).putInt(12 + 184, price * 13 / 10);
		return b.array();
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * Starts with no permits; each permit lets rawServer write one more chunk.
	 */
	private final Semaphore next = new Semaphore(0);

	/** Serves one connection: reads the registration, then writes the chunks, each after a permit of next. */
	private void rawServer(byte[]... chunks) throws Exception {
		// Backlog 1 on the loopback address, since only the agent connects.
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try (ServerSocket s = ss; Socket c = s.accept()) {
				// Reads exactly 396 bytes of registration before writing, so the chunks only flow
				// after the agent has registered.
				c.getInputStream().readNBytes(396);
				OutputStream out = c.getOutputStream();
				for (byte[] chunk : chunks) {
					// If no permit comes within 5 s, the thread stops writing and closes the
					// connection.
					if (!next.tryAcquire(5, TimeUnit.SECONDS))
						return;
					out.write(chunk);
					out.flush();
					// The 100 ms pause makes it likely that each chunk arrives in its own read on
					// the agent side.
					Thread.sleep(100);
				}
				// Holds the connection open, so the agent parses the last chunk before it sees end
				// of stream.
				Thread.sleep(3000);
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		// Unlike startWithServer, the subscription is made before the address is set, so the
		// connection starts only once the port is known.
		agent = new SiseAgent(true);
		agent.startSiseHogaReceive("005930", handler, handler);
		agent.setServerAddress("127.0.0.1", ss.getLocalPort(), "user01");
	}

	@Test
	public void frameSplitAcrossReads() throws Exception {
		byte[] f = frame(51, 140, 70000);
		// All three permits are granted up front. Cutting at bytes 5 and 30 splits the 12-byte
		// header itself, and the body as well.
		next.release(3);
		rawServer(Arrays.copyOfRange(f, 0, 5), Arrays.copyOfRange(f, 5, 30), Arrays.copyOfRange(f, 30, f.length));
		await("quote", () -> SiseAgent.getCurrentPrice() == 70000);
	}

	@Test
	public void twoFramesInOneReadAndUnreadTails() throws Exception {
		// The first chunk holds a quote with 24 surplus body bytes followed by a book frame. The
		// second chunk holds a normal quote followed by a book frame with 8 surplus bytes.
		rawServer(concat(frame(51, 140 + 24, 70000), frame(61, 200, 70100)),
				concat(frame(51, 140, 70200), frame(61, 200 + 8, 70300)), frame(51, 140, 70400));
		// One permit lets only the first chunk through.
		next.release();
		// 70100 × 13 / 10 = 91130 can only appear if the second frame was found after the first
		// one's 24 surplus bytes.
		await("both frames", () -> SiseAgent.getCurrentPrice() == 70000 && SiseAgent.getSanghangPrice() == 70100 * 13 / 10);
		next.release(2);
		// 70400 comes from the third chunk, and 70300 × 13 / 10 = 91390 from the second chunk's
		// book frame. Both are only read correctly if the tail bytes were skipped.
		await("frames after tails", () -> SiseAgent.getCurrentPrice() == 70400 && SiseAgent.getSanghangPrice() == 70300 * 13 / 10);
		// The price written at byte 20 of the book frame is the one read as book level 9.
		assertEquals(70300, SiseAgent.getLastHogaPacket().getHogaList()[9].getPrice());
	}

	@Test
	public void refusedConnectionReportedOffUiThreadAndRetried() throws Exception {
		int port;
		// Binds a free port and closes it at once, leaving a port that nothing listens on, so the
		// connect is refused.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		List<Thread> threads = new ArrayList<Thread>();
		List<Boolean> connected = new ArrayList<Boolean>();
		// The override records the calling thread and the connection state at the moment each
		// exception is reported.
		agent = new SiseAgent(true) {
			protected void handleException(int orderCode, Exception e) {
				synchronized (threads) {
					threads.add(Thread.currentThread());
					connected.add(isConnected());
				}
			}
		};
		agent.setServerAddress("127.0.0.1", port, "user01");
		agent.startSiseHogaReceive("005930", handler, handler);
		await("refusal reported", () -> { synchronized (threads) { return threads.size() == 1; } });
		// The refusal must be reported from a background thread, not the main looper's thread.
		assertNotEquals(Looper.getMainLooper().getThread(), threads.get(0));
		assertFalse(connected.get(0));
		assertFalse(agent.isConnected());
		// A second report proves the agent retries the connection while the subscription is still
		// pending.
		await("retry while pending", () -> { synchronized (threads) { return threads.size() == 2; } });
	}
}
