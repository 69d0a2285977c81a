/*
 * Keeps one stock's price and order-book subscription on a market-data connection. It sends start
 * and stop packets when the stock or handlers change, and sends them again after each reconnect.
 * handleResponse parses incoming packets, keeps them only when their code matches the requested
 * one, and signals the Android handlers with empty messages. The handlers then read the data
 * through the static getters on the registered instance. stockChannelLock guards the handlers and
 * the requested code, while static fields track the last requested codes so that switching stock
 * clears the cached data first.
 */
package semaphore.stocktrade.sise;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.Main;

import com.jaldevex.net.PacketDecoder;
import com.jaldevex.net.PacketEncoder;

import java.io.IOException;

import semaphore.stocktrade.core.StockCodeMng;

/**
 * 시세 서버 Session
 *
 * @see SiseInfo
 */
public class SiseAgent extends SiseConnection {
    private static final boolean DISABLE = true;
    public static final int MSG_HOGA_DATA = 0, MSG_SISE_DATA = 1;
    public static final int MSG_ADDFAVORLIST_RES = 501;
    private static SiseAgent instance;
    private static HogaInfoList emptyHogaList = new HogaInfoList();
    private static SiseInfo emptySiseInfo = new SiseInfo();
    /**
     * checkSiseHogaInfo updates these on every start request, including code 0. A change to a
     * positive code resets the cached data.
     */
    private static int iLastReqSiseStockCode = 0, iLastReqHogaStockCode = 0; // 조회 요청된 종목 (없으면 0)
    private static HogaInfoList resetedHogaList = new HogaInfoList();
    private static SiseInfo resetedSiseInfo = new SiseInfo();
    private Handler searchResultFormHandler = null;
    private PacketEncoder out = new PacketEncoder();
    private HogaInfoList lastHogaList = emptyHogaList;
    private SiseInfo lastSiseInfo = emptySiseInfo;
    private Handler siseHandler, hogaHandler;
    private Object stockChannelLock = new Object();
    /**
     * Used until startSiseHogaReceive sets a code. initChannel subscribes only while this is
     * positive.
     */
    private int iStockCode = 660;
    private String companyName = "하이닉스";

    private boolean enableTrace = false;
    /**
     * Marks the end of the window after stopSiseHogaReceive in which late price packets are
     * dropped without logging.
     */
    private long expire_t;
    private int oldTabID;
    public boolean bExtraHoga;

    /**
     * Only an instance built with true becomes the instance read by the static getters. A second
     * such instance trips the debug assertion.
     */
    public SiseAgent(boolean isInstance) {
        super("Sise");
        if (isInstance == true) {
            synchronized (getClass()) {
                Main.debugAssert(instance == null);
                instance = this;
            }
        }
    }

    public static SiseAgent getInstance() {
        Main.debugAssert(instance != null);
        return instance;
    }

    public void enableDebugTracing(boolean enable) {
        enableTrace = enable;
    }


    /**
     * Stores the new code and handlers and subscribes to that code. The old subscription is
     * stopped later, in handleResponse, when a packet for the old code arrives.
     */
    public void startSiseHogaReceive(String stockCode, Handler siseHandler, Handler hogaHandler) {
        synchronized (stockChannelLock) {
            this.iStockCode = StockCodeMng.convertIntStockCode(stockCode);
            this.hogaHandler = hogaHandler;
            this.siseHandler = siseHandler;
            initChannel();
        }
    }

    /**
     * Packets are sent only when the mode or tab changed and a book handler is set, but both
     * fields are updated either way. The stop and start carry the same code, so checkSiseHogaInfo
     * sees no change and keeps the cached book.
     */
    public void enableExtraHoga(boolean enable, int tabId) {
        if ((bExtraHoga != enable || oldTabID != tabId) && hogaHandler != null) { // 호가 관련 전문에 대해서만
            if (enable) {//시간외단일가용전문으로 변경해야할 경우
                Log.d("lcw", "SiseAgent: StartHogaExtra");
                sendSimplePacket(SisePacket.StopHoga, iStockCode); //0x15
                sendSimplePacket(SisePacket.StartHogaExtra, iStockCode); //0x17 호가 시간외 단일가 서비스시작
            } else { //재전환
                Log.d("lcw", "SiseAgent: StopHogaExtra");
                sendSimplePacket(SisePacket.StopHogaExtra, iStockCode); //0x18 호가 시간외 단일가 서비스종료
                sendSimplePacket(SisePacket.StartHoga, iStockCode);//0x14 호가 서비스 시작
            }
        }
        bExtraHoga = enable;
        oldTabID = tabId;
    }

    /**
     * The stop packets use the codes of the last accepted packets, not iStockCode, and these are 0
     * if nothing has arrived yet. expire_t gives packets already in flight one second before they
     * are logged as closed.
     */
    public void stopSiseHogaReceive() {
        synchronized (stockChannelLock) {
            siseHandler = null;
            hogaHandler = null;
            searchResultFormHandler = null;
            sendSimplePacket(SisePacket.StopHoga, lastHogaList.nCode);
            sendSimplePacket(SisePacket.StopSingleSise, lastSiseInfo.nCode);
            expire_t = System.currentTimeMillis() + 1000;
        }
    }

    /**
     * handleGeneralResponse forwards a reply with id AddFavListByHold to h.
     */
    public void sendFavorList(SisePacket.FavorListInfo f, Handler h) {
        this.searchResultFormHandler = h;
        synchronized (stockChannelLock) {
            SisePacket pkt = new SisePacket(f);
            postPacket(pkt);
        }
    }

    /**
     * After posting, the command and code go to checkSiseHogaInfo, which may replace the cached
     * data with a reset placeholder before any reply arrives.
     */
    private void sendSimplePacket(int cmd, int stockCode) {
        SisePacket pkt = new SisePacket(cmd, stockCode);
        postPacket(pkt);

        checkSiseHogaInfo(cmd, stockCode);
    }

    /**
     * Reads an int id, an int argument and a 128-byte UTF-8 text, then trims the text. Only
     * AddFavListByHold replies are forwarded, and only while a favorites handler is set.
     */
    protected void handleGeneralResponse(int packetType, PacketDecoder dx) throws IOException {
        int nPacketID = dx.readInt_LE();
        int arg = dx.readInt_LE();
        String str = dx.readUtf8(128).trim();
        if (enableTrace) {
            Log.e("GEN", nPacketID + ":" + arg + ":" + str);
        }
        if (nPacketID == SisePacket.AddFavListByHold && searchResultFormHandler != null) {
            Message msg = new Message();
            msg.what = MSG_ADDFAVORLIST_RES;
            msg.arg1 = arg;
            msg.obj = str;
            searchResultFormHandler.sendMessage(msg);
        }
    }

    /**
     * Subscribes only for the handlers that are set. The book is marked as normal mode because
     * StartHoga, not the extra variant, is the packet sent.
     */
    private void initChannel() {
        synchronized (stockChannelLock) {
            if (iStockCode > 0) {
                if (siseHandler != null) {
                    sendSimplePacket(SisePacket.StartSingleSise, iStockCode);
                }
                if (hogaHandler != null) {
                    sendSimplePacket(SisePacket.StartHoga, iStockCode);
                    bExtraHoga = false; // default
                }
            }
        }
    }

    @Override
    public void onConnected() throws IOException {
        super.onConnected();
        initChannel();
    }

    @Override
    protected void handleResponse(int packetType, PacketDecoder dx) throws IOException {
        if (enableTrace) {
            Log.i("sise", "recv " + packetType + ":" + dx.maxAvailable());
        }
        switch (packetType) {
            case SisePacket.HogaMsg: {
                // Parsing happens before the lock is taken, so the whole packet is read from the
                // stream even when it is then ignored.
                HogaInfoList pkt = new HogaInfoList(dx);
                synchronized (stockChannelLock) {
                    if (hogaHandler == null) {
                        // 수신 중단 후 도착한 호가는 무시
                    } else {
                        // A mismatched book, such as code 5930 after a switch to 660, triggers a
                        // stop for the last accepted code and a start for iStockCode in the
                        // current mode. A zero code triggers nothing. In both cases the packet is
                        // dropped.
                        if (pkt.nCode != iStockCode) { // 실제 전송시간과 결과수신처리의 시간지연이 발생하는 경우 고려.
                            if (pkt.nCode != 0) {
                                if (bExtraHoga) {
                                    sendSimplePacket(SisePacket.StopHogaExtra, lastHogaList.nCode); //0x18 호가서비스종료(시간외단일가)
                                    sendSimplePacket(SisePacket.StartHogaExtra, iStockCode);
                                } else {
                                    sendSimplePacket(SisePacket.StopHoga, lastHogaList.nCode);
                                    sendSimplePacket(SisePacket.StartHoga, iStockCode);
                                }
                            }
                        } else {
                            lastHogaList = pkt;
                            hogaHandler.sendEmptyMessage(MSG_HOGA_DATA);
                        }
                    }
                }
                break;
            }
            case SisePacket.SiseMsg: {
                SiseInfo pkt = new SiseInfo(dx);
                synchronized (stockChannelLock) {
                    if (siseHandler == null) {
                        // Packets within one second of stopSiseHogaReceive are dropped silently,
                        // and later ones are logged.
                        long now = System.currentTimeMillis();
                        if (now > expire_t) {
                            Log.w("sise", "" + pkt.nCode + " closed");
                        }
                    } else {
                        // Unlike the book path, this path also resubscribes when the code is 0.
                        if (pkt.nCode != iStockCode) {
                            sendSimplePacket(SisePacket.StopSingleSise, lastSiseInfo.nCode);
                            sendSimplePacket(SisePacket.StartSingleSise, iStockCode);
                            Log.w("sise", pkt.nCode + " != " + iStockCode);
                        } else {
                            lastSiseInfo = pkt;
                            siseHandler.sendEmptyMessage(MSG_SISE_DATA);
                            Log.w("sise", pkt.nCode + " receieved ");
                        }
                    }
                }
                break;
            }
            case SisePacket.GeneralResponse:
                handleGeneralResponse(packetType, dx);
                break;
        }
    }

    /**
     * Returns a fresh empty object when there is no registered instance. Otherwise it returns the
     * cached object, which may be the shared reset placeholder.
     */
    public static SiseInfo getLastSisePacket() {
        if (instance == null) return new SiseInfo();
        return instance.lastSiseInfo;
    }

    public static HogaInfoList getLastHogaPacket() {
        if (instance == null) return new HogaInfoList();
        return instance.lastHogaList;
    }

    public static int getCurrentPrice() {
        if (instance == null) return 0;
        return instance.lastSiseInfo.nowValue;
    }

    public static int getCurrentIntStockCode() {
        if (instance == null) return 0;
        return instance.lastSiseInfo.nCode;
    }

    public static int getSanghangPrice() {
        if (instance == null) return 0;
        if (instance.lastHogaList == null || instance.lastHogaList.sangHanGa == null) return 0;
        return instance.lastHogaList.sangHanGa.getPrice();
    }

    public static int getHahanPrice() {
        if (instance == null) return 0;
        if (instance.lastHogaList == null || instance.lastHogaList.haHanGa == null) return 0;
        return instance.lastHogaList.haHanGa.getPrice();
    }

    public static int getCapitalStockCount() {
        // 시가총액 기준 주식수 //
        if (instance == null) return 0;
        if (instance.lastSiseInfo == null) return 0;
        return instance.lastSiseInfo.capitalstock;
    }

    /**
     * Example: with 5930 last requested, StartHoga for 660 resets the cached book to code 660, and
     * a second StartHoga for 660 does nothing. Stop commands change nothing, and code 0 is
     * recorded without a reset.
     */
    public static void checkSiseHogaInfo(int mode, int code) {
        switch (mode) {
            case SisePacket.StartSingleSise:
                // 조회 종목이 바뀐 경우 이전 시세를 초기화
                if (code > 0 && iLastReqSiseStockCode != code) {
                    resetLastSiseInfo(code);
                }
                iLastReqSiseStockCode = code;
                break;
            case SisePacket.StartHoga:
            case SisePacket.StartHogaExtra:
                // 조회 종목이 바뀐 경우 이전 호가를 초기화
                if (code > 0 && iLastReqHogaStockCode != code) {
                    resetLastHogaInfo(code);
                }
                iLastReqHogaStockCode = code;
                break;
        }
    }

    // 시세 데이타를 종목코드만 남기고 초기화한 뒤 핸들러에 알림.
    public static void resetLastSiseInfo(int nCode) {
        if (instance == null) {
            Log.e("lcw", "[chkSHBuf] resetLastSiseInfo : instance is null");
            return;
        }
        Log.w("lcw", "[chkSHBuf] resetLastSiseInfo : iStockCode=" + nCode);
        resetedSiseInfo.setStockCodeOnlyResetData(nCode);
        instance.lastSiseInfo = resetedSiseInfo;
        if (instance.hogaHandler != null) instance.hogaHandler.sendEmptyMessage(MSG_SISE_DATA);
    }

    // 호가 데이타를 종목코드만 남기고 초기화한 뒤 핸들러에 알림.
    public static void resetLastHogaInfo(int nCode) {
        if (instance == null) {
            Log.e("lcw", "[chkSHBuf] resetLastHogaInfo : instance is null");
            return;
        }
        Log.d("lcw", "[chkSHBuf] resetLastHogaInfo : iStockCode=" + nCode);
        // Only nCode changes on the shared placeholder. Its levels stay the static zeroed array,
        // and every reset hands out this same object.
        resetedHogaList.setStockCodeOnlyResetData(nCode);
        instance.lastHogaList = resetedHogaList;
        if (instance.hogaHandler != null) instance.hogaHandler.sendEmptyMessage(MSG_HOGA_DATA);
    }
}
