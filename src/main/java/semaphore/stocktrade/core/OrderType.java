/*
 * Describes one kind of stock order: which fields are editable, its action, confirmation text,
 * price type, label, transaction code and credit settings.
 */
package semaphore.stocktrade.core;

public interface OrderType {
    public boolean isPriceEditable();
    public boolean isAmountEditable();

    public int getAction();
    public String getOrderConfirmQuestion();
    public String getPriceType();
    public String getLabel();
    public int getTrCode();
    public int getCreditType();
    public boolean isCredit();
    public boolean is자기융자상환();
}
