/*
 * When the "semaphore.stockclient.finish" broadcast arrives, it sets XApp.finishedStockClient and
 * then ends the whole process through System.exit.
 */
package semaphore.stocktrade.shinhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StockClientReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("semaphore.stockclient.finish")) {
            Log.d("lcw", "shinhan GOT THE Broadcast intent of stockclient finished");
            XApp.finishedStockClient = true;
            System.runFinalization();
            System.exit(0);
        }
    }
}
