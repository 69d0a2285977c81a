/*
 * Checks WarningChecker.check on buy orders with an amount of 10 at several prices. It looks at
 * whether an order is flagged, the logType and title left in static fields, and when
 * isForceSuspend holds. tearDown switches all three settings off because they are static and would
 * carry over into other tests.
 */
package semaphore.stocktrade.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WarningCheckerTest {
	private static final int T = WarningChecker.T_매수;

	@After
	public void tearDown() {
		WarningChecker.setWarningOrderNoti(false, false, false);
	}

	@Test
	public void warnsAboveWarningBaseAndHoldsAboveSuspendBase() {
		WarningChecker.setWarningOrderNoti(true, true, false);
		// With amount 10, a price of 100000000 is not flagged. 200000000 warns with logType 5, and
		// 400000000 reaches the hold level with logType 6.
		assertFalse(WarningChecker.check(10, 100000000, T, true));
		assertTrue(WarningChecker.check(10, 200000000, T, true));
		assertEquals(5, WarningChecker.logType);
		assertEquals("경고기준 주문확인", WarningChecker.title.toString());
		assertTrue(WarningChecker.check(10, 400000000, T, true));
		assertEquals(6, WarningChecker.logType);
		assertEquals("보류기준 주문확인", WarningChecker.title.toString());
		assertFalse(WarningChecker.isForceSuspend());
		// The third switch turns a hold into a refusal. The title changes, and isForceSuspend now
		// holds.
		WarningChecker.setWarningOrderNoti(true, true, true);
		assertTrue(WarningChecker.check(10, 400000000, T, true));
		assertEquals("보류기준 주문불가", WarningChecker.title.toString());
		assertTrue(WarningChecker.isForceSuspend());
	}

	@Test
	public void skipsWhenOffOrWithoutAmountOrPrice() {
		WarningChecker.setWarningOrderNoti(false, false, false);
		// With every switch off, nothing is flagged and title stays null.
		assertFalse(WarningChecker.check(10, 400000000, T, true));
		assertNull(WarningChecker.title);
		WarningChecker.setWarningOrderNoti(false, true, false);
		// With the first switch off, a price that warned above is not flagged.
		assertFalse(WarningChecker.check(10, 200000000, T, true));
		WarningChecker.setWarningOrderNoti();
		// Even with the no-argument settings, a zero amount or a zero price is never flagged.
		assertFalse(WarningChecker.check(0, 400000000, T, true));
		assertFalse(WarningChecker.check(10, 0, T, true));
	}
}
