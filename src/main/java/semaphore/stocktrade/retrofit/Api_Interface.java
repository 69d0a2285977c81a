/*
 * Declares a Retrofit POST endpoint that sends a deposit request as two form-encoded fields with
 * an apikey header and yields a Shinhan_Res_Model call.
 */
package semaphore.stocktrade.retrofit;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface Api_Interface {

    @FormUrlEncoded
    // apikey 방식의 인증방법
    @Headers("apikey: " + "YOUR_API_KEY")
    @POST("/stocktong/trading/v1.0/deposit")
    Call<Shinhan_Res_Model> senddeposit(@Field("dataHeader") Object dataHeader,@Field("dataBody") Object dataBody);
}
