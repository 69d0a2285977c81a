package semaphore.stocktrade.core;

/**
 * An order option such as a price type; toString() gives its label.
 */
public interface OrderOption {
    public boolean isPriceEditable();
    public String getPriceTypeLabel();
}
