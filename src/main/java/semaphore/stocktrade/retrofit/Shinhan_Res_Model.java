package semaphore.stocktrade.retrofit;

/** The deposit service's answer, as Api_Interface.senddeposit declares it. */
public class Shinhan_Res_Model {
}
