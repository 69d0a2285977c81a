/*
 * Checks StockPrice.getStepValue against price and tick-step pairs placed on each side of every
 * band edge.
 */
package semaphore.stocklib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StockPriceTest {
	@Test
	public void tickStepsFollowTheKrxTable() {
		// Each pair is {price, expected step}. Zero and negative prices give 0, and neighbouring
		// prices straddle each edge: 1999 gives 1 and 2000 gives 5, and 499500 gives 500 and
		// 500000 gives 1000.
		int[][] cases = { {0, 0}, {-5, 0}, {1, 1}, {1999, 1}, {2000, 5}, {4995, 5}, {5000, 10}, {19990, 10},
				{20000, 50}, {49950, 50}, {50000, 100}, {199900, 100}, {200000, 500}, {499500, 500}, {500000, 1000}, {1500000, 1000} };
		for (int[] c : cases)
			assertEquals("price " + c[0], c[1], StockPrice.getStepValue(c[0]));
	}
}
