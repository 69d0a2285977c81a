/*
 * Extends the core trade account with one extra public string, which only the five-argument
 * constructor sets and getHdnPwd returns.
 */
package semaphore.stocktrade.shinhan;

import semaphore.stocktrade.core.TradeAccount;

public class XTradeAccount extends TradeAccount {
    public String accHiddenPassword;

    public XTradeAccount(String acc, String name, String branchCode, String accSubType) {
        super(acc, name, branchCode, accSubType);
    }

    public XTradeAccount(String acc, String name, String branchCode) {
        super(acc, name, branchCode);
    }

    /**
     * The first four arguments go to the superclass unchanged. The other constructors leave
     * accHiddenPassword null.
     */
    public XTradeAccount(String puresAccnt, String accountName, String userBranch, String accGubun, String hiddenPassword) {
        super(puresAccnt, accountName, userBranch, accGubun);
        this.accHiddenPassword = hiddenPassword;
    }

    public String getHdnPwd() {
        return accHiddenPassword;
    }
}
