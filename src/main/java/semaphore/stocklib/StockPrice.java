package semaphore.stocklib;

/** Exchange price rules. */
public class StockPrice {
	/** The KRX tick size for a price; 0 for no price. */
	public static int getStepValue(int price) {
		if(price <= 0) return 0;
		if(price < 2000) return 1;
		if(price < 5000) return 5;
		if(price < 20000) return 10;
		if(price < 50000) return 50;
		if(price < 200000) return 100;
		if(price < 500000) return 500;
		return 1000;
	}
}
