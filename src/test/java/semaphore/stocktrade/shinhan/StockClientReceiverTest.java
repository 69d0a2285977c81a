/*
 * Sends the stock client's finish broadcast, idles the main looper so the receiver runs, and
 * expects XApp.finishedStockClient to be set and exit.status to read 0.
 */
package semaphore.stocktrade.shinhan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(ExitRecordingRunner.class)
public class StockClientReceiverTest {
	@Test
	public void finishBroadcastEndsTheProcess() {
		// The property is cleared first, so a value left over from another test cannot make this
		// one pass.
		System.clearProperty("exit.status");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("semaphore.stockclient.finish"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(XApp.finishedStockClient);
		assertEquals("0", System.getProperty("exit.status"));
	}
}
