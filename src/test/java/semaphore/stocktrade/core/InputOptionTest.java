/*
 * Walks one SearchIntent.InputOption through the checks in isSelectCompleted. Each message appears
 * only once the earlier checks pass, and an empty string means the selection is complete.
 */
package semaphore.stocktrade.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputOptionTest {
	@Test
	public void selectionChecksRunInOrder() {
		SearchIntent.InputOption o = new SearchIntent.InputOption();
		// 30 is the longest allowed range in days. While the option is not enabled, the check
		// returns the empty string.
		o.setDisplayDate("", "", 30);
		assertEquals("", o.isSelectCompleted());
		o.setEnable(true);
		assertEquals("조회할 내용을 선택하세요", o.isSelectCompleted());
		o.setStartDate("20240101");
		assertEquals("조회할 날짜를 선택하세요", o.isSelectCompleted());
		// An end before the start gives the wrong-date message. From 20240101, 20240301 exceeds 30
		// days and 20240131 passes.
		o.setEndDate("20231231");
		assertEquals("날짜 선택이 잘못되었습니다.", o.isSelectCompleted());
		o.setEndDate("20240301");
		assertEquals("최대조회기간은 30일입니다.", o.isSelectCompleted());
		o.setEndDate("20240131");
		assertEquals("", o.isSelectCompleted());
		// resetDefault clears the dates but leaves the option enabled, so the first message comes
		// back rather than the empty string.
		o.resetDefault();
		assertEquals("조회할 내용을 선택하세요", o.isSelectCompleted());
	}
}
