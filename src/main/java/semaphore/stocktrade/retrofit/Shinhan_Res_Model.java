package semaphore.stocktrade.retrofit;

/** The deposit service's answer, as Api_Interface.senddeposit declares it: its two parts, named as in Shinhan_Req_Model. */
public class Shinhan_Res_Model {

    Object dataHeader;
    Object dataBody;
}
