/*
 * Immutable; price and quantity are fixed at construction and read through the getters.
 */
package semaphore.stocktrade.core;

/**
 * 호가 한 칸 (가격, 잔량)
 */
public class HogaInfo {
	private final int price;
	private final int amount;

	public HogaInfo(int price, int amount, boolean isSell) {
		this.price = price;
		this.amount = amount;
	}

	public int getPrice() {
		return price;
	}

	public int getAmount() {
		return amount;
	}
}
