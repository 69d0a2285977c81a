/*
 * Runs a brokerage trading session over a framed socket protocol. It turns login, search, order
 * and max-amount calls into fixed-width request bodies and dispatches the server's replies back to
 * the UI. Outgoing bodies are built in the shared XEncoder, optionally encrypted with the
 * KSClient, given a text TR header, added to a pending list and written inside a "SEMA…data"
 * frame. Incoming frames reach receivePacket, which hands data frames to handleResponse for
 * dispatch by TR code. Login is a chain in which each reply triggers the next request: 9000 key
 * exchange, then 0108 certificate status, then 0111 account list. State shared across calls
 * includes the encoder, which every builder locks, the pending list matched to replies by TR code,
 * a one-slot copy of the last order, and the Handlers that receive results.
 */
package semaphore.stocktrade.shinhan;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.selvetra.ks.KSClient;
import com.selvetra.ks.KSException;
import com.evmerex.smartsecurity.keyboard.activity.SecureInput;
import com.jaldevex.net.AbstractPacket;
import com.jaldevex.net.PacketDecoder;
import com.jaldevex.net.PacketEncoder;
import com.jaldevex.net.PacketOutputStream;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import semaphore.stocktrade.SecureActivity;
import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.core.OrderArgs;
import semaphore.stocktrade.core.OrderOption;
import semaphore.stocktrade.core.OrderType;
import semaphore.stocktrade.core.StockData;
import semaphore.stocktrade.core.TradeAccount;
import semaphore.stocktrade.core.TradePassport;
import semaphore.stocktrade.core.TradeSession;
import semaphore.stocktrade.sise.SiseAgent;
import semaphore.stocktrade.ui.BaseTradeForm;
import semaphore.stocktrade.ui.SearchResultForm;
import semaphore.stocktrade.ui.TradeMain;
import semaphore.stocktrade.ui.YesookumForm;
import semaphore.stocktrade.util.Base64;
import semaphore.stocktrade.util.Util;

/**
 * Encrypted requests rely on the key agreed in the 9000 exchange that doLogin starts. If KSClient
 * encryption fails, the five-argument sendPacket logs the TR code and queues nothing.
 */
public class XSession extends TradeSession {

    /**
     * Holds the base64 certificate signature made by setDigitalSignature after a login that
     * returns accounts. writeDigitalSignature appends it, padded to 1024 characters, to every
     * order body, so orders built before login carry only padding.
     */
    public String DigitalSignature = "";
    /**
     * Rows requested per page in each paged search. It is written as a two-digit field, so 20 goes
     * out as "20".
     */
    public int MaxRequestCount = 20;
    /**
     * Toggles between the two passes of the 1131 query. It is false for the first pass and set
     * true when that pass ends, which makes sendSearchQuery write a blank time field instead of
     * "99999999". The end of the second pass resets it.
     */
    public boolean firstReserveSearchFlag = false;
    public boolean sndReserveSearchMsg = false;
    int reserveCnt = 0;
    /**
     * Static, so it is shared by every session instance. calcMaxOrderAmount sets it from the order
     * type's credit flag before each max-amount request.
     */
    public static boolean sessionIsCredit = false;

    /**
     * Session crypto client. keyInit and keyFinal agree the key in the 9000 exchange, and encrypt
     * protects every body sent with doEncrypt true.
     */
    public final KSClient ksc;

    /**
     * One encoder shared by all request builders. Each builder runs reset, write and getData
     * inside synchronized (enc), because two threads writing into it at once would mix two bodies
     * into one.
     */
    private final XEncoder enc;

    /**
     * Chooses the handshake in onConnected: null sends "open", otherwise "reop" with this id.
     * receivePacket clears it whenever the server answers with a non-zero status.
     */
    private String sessionId;
    /**
     * UI handler for search pages and refresh-button messages. It is registered by the public
     * sendSearchQuery and kept until the next search replaces it.
     */
    private Handler searchResultHandler;
    /**
     * UI handler registered by calcMaxOrderAmount. The 5023 reply is posted here only when it is
     * non-null.
     */
    private Handler maxBuyAmountHandler;
    /**
     * One confirm listener shared by the join prompt and the resend prompt. Users synchronize on
     * it and block in waitResult, so only one such dialog waits at a time.
     */
    private TradeApp.ConfirmListener retryListener = new TradeApp.ConfirmListener();
    /**
     * Sentinel head of a singly linked list of requests awaiting replies. Only its next field is
     * used; the first real request is reqQueue.next.
     */
    private final TradeRequest reqQueue = new TradeRequest();
    /**
     * One-slot holder for a second encoding of the latest order, resent when the user confirms the
     * error dialog in handleResponse. It must be non-null before any order, because the code locks
     * on it; the constructor sets it through initDelayedBuffer.
     */
    TradeRequest delayedReq = null;

    /**
     * The whichItem argument is not used; the query comes from the current search intent. Returns
     * null, without storing caller, when no valid XSearchIntent is current. Otherwise it gives the
     * intent a new session id, so replies to an older run can be told apart, and sends the first
     * page with session 0.
     */
    @Override
    public XSearchIntent sendSearchQuery(String whichItem, Handler caller) {
        XSearchIntent intent = getCurrentQuery();
        if (intent == null)
            return null;
        intent.makeNewSessionId();
        searchResultHandler = caller;
        sendSearchQuery(intent, 0);
        return intent;
    }

    /**
     * Encodes the order twice. The first body is sent at once; the second, identical encoding is
     * kept in delayedReq as raw data so a later confirm can resend it through the encrypting
     * sendPacket. StrangeHogaYN is cleared before each encoding and again afterwards so no value
     * carries into the next request built in enc. An IOException goes to handleException as a
     * network failure.
     */
    @Override
    public void sendOrderRequest(OrderArgs order, Object orderType) {
        XOrderType xOrderType = (XOrderType) orderType;
        XOrderOption option = (XOrderOption) order.getOption();
        synchronized (enc) {
            try {
                enc.reset();
                enc.setStrangeHogaYN("");
                String trType = xOrderType.encodeOrderData(enc, order);
                writeDigitalSignature(enc);
                byte[] data = enc.getData();
                // The second encoding must start from an empty buffer, or it would be appended
                // after the first body.
                enc.reset();
                sendPacket(trType, true, data, 0, 0);
                enc.setStrangeHogaYN("");
                String delayedTrType = xOrderType.encodeOrderData(enc, order);
                writeDigitalSignature(enc);
                saveDelayedBuffer(delayedTrType, true, enc.getData(), 0, 0);
                enc.setStrangeHogaYN("");

            } catch (IOException e) {
                handleException(-1, e);
            }
        }
    }

    /**
     * Writes the signature and then 'A' characters up to 1024 in total. A 700-character signature
     * gets 324 pad characters; the field is always 1024 wide when the signature fits. A write
     * failure is only logged, leaving the body short.
     */
    void writeDigitalSignature(XEncoder enc) {
        try {
            enc.writeBytes(DigitalSignature);
            enc.writeBytes("", 'A', 1024 - DigitalSignature.length());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the single slot, so only the most recent order can be resent.
     */
    void saveDelayedBuffer(String trCode, boolean doEncrypt, byte[] data, int arg1, int arg2) {
        synchronized (delayedReq) {
            delayedReq.trCode = trCode;
            delayedReq.doEncrypt = doEncrypt;
            delayedReq.dataSource = data;
            delayedReq.arg1 = arg1;
            delayedReq.arg2 = arg2;
        }
    }

    /**
     * Sends the stored order through the five-argument sendPacket, which encrypts it and adds the
     * TR header at send time. It then clears the slot so a second confirm cannot send the same
     * order again.
     */
    private void sendDelayedPacket() throws IOException {
        synchronized (delayedReq) {
            // "NNNNNNNN" marks an empty delayed buffer
            if (delayedReq.trCode == "NNNNNNNN") {
                resetDelayedBuffer();
                return;
            }
            sendPacket(delayedReq.trCode, delayedReq.doEncrypt, delayedReq.dataSource, delayedReq.arg1,
                    delayedReq.arg2);
            resetDelayedBuffer();
        }
    }

    /**
     * Restores the "NNNNNNNN" marker and drops the body reference. trCode, doEncrypt and the args
     * stay as they were.
     */
    private void resetDelayedBuffer() {
        synchronized (delayedReq) {
            delayedReq.trCode = "NNNNNNNN";
            delayedReq.dataSource = null;
        }
    }

    /**
     * Runs once in the constructor. It must come before any order, because saveDelayedBuffer and
     * sendDelayedPacket lock on this object.
     */
    private void initDelayedBuffer() {
        delayedReq = new TradeRequest("NNNNNNNN", true, null, 0, 0);
    }

    /**
     * Accumulates the two parts of the deposit query. A 3340 reply creates it with the first part,
     * and the 3341 reply appends the second, parses both together and replaces it with an empty
     * one.
     */
    ResData resData;

    /**
     * Returns null, after logging, when no search intent is current or it is not an XSearchIntent,
     * so callers must check before use.
     */
    private XSearchIntent getCurrentQuery() {
        Intent query = getCurrentSearchIntent();
        if (query == null || !(query instanceof XSearchIntent)) {
            Log.e("", "current search intent invalid!");
            return null;
        }
        XSearchIntent searchIntent = (XSearchIntent) query;
        Log.i("", "getCurrentSearchIntent=" + searchIntent.toString());
        return searchIntent;
    }

    @Override
    public ArrayList getTradeHandlers(int tabIndex) {
        return XOrderType.getTradeHandlers(tabIndex);
    }

    /**
     * Returns "" rather than null when no stock is selected or the field is missing or empty, so
     * callers can concatenate the result directly.
     */
    public static String getStockDataValue(String field) {
        StockData data = TradeMain.getSelectedStockData();
        String ret;
        if (data != null && (ret = data.getValue(field)) != null && ret.length() > 0) {
            return ret;
        }
        return "";
    }


    /**
     * The superclass receives the search items built for the two result forms. A SiseAgent is
     * created and discarded here; onConnected later reaches an instance through
     * SiseAgent.getInstance. The encoder and KSClient exist before the delayed buffer is set up,
     * and no request is sent until doLogin.
     */
    public XSession() {
        super(XSearchIntent.getSearchItems(TradeApp.getInstance(), SearchResultForm.class,
                YesookumForm.class), false);
        new SiseAgent(true);

        ksc = new KSClient();
        enc = new XEncoder();

        agentCode = 3;
        agentProtocol = 1;
        TradeApp.setPossLoanCheck(true, "http://mstock.example/pr_infoMain.aspx?Seq=20");
        initDelayedBuffer();
    }

    /**
     * Returns null instead of throwing when the KSClient reports a KSException, so callers must
     * check for null.
     */
    final byte[] decrypt(byte[] encData) throws IOException {
        try {
            return ksc.decrypt(encData);
        } catch (KSException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Same contract as decrypt: a KSException is logged and null is returned.
     */
    final byte[] encrypt(byte[] cipherData) throws IOException {
        try {
            return ksc.encrypt(cipherData);
        } catch (KSException e) {
            e.printStackTrace();
        }

        return null;
    }


    @Override
    public int getOrderPrice(StockData data) {
        // Reads a single named field, with 0 when it is absent or not numeric.
        return data.getIntValue("\uc8fc\ubb38\ub2e8\uac00", 0);

    }

    /**
     * Picks the order-number field by the record's TR code. 1131 records use a different field
     * from 3433 records, and any other TR yields 0.
     */
    @Override
    public int getOrderNo(StockData data) {
        String trCode = data.getTrCode();
        if (trCode.equals("3433") || trCode.equals("3433")) {
            return data.getIntValue("\uc8fc\ubb38\ubc88\ud638", 0);
        } else if (trCode.equals("1131")) {
            return data.getIntValue("\uc608\uc57d\ubc88\ud638", 0);
        } else {
            return 0;
        }
    }

    /**
     * Starts the login chain. The key-init bytes go out as TR 9000 with doEncrypt false, because
     * no session key exists yet to encrypt with. The 9000 reply handled in handleResponse
     * continues the chain.
     */
    private void sendSessionKeyReq() {
        try {
            synchronized (enc) {
                sendPacket("9000", false, ksc.keyInit(), 0, 0);
            }
        } catch (Exception e) {
            handleException(-1, e);
        }
    }

    @Override
    public void doLogin(TradePassport param) {
        // The superclass stores the passport first, so passport is set before the key exchange
        // reply needs it.
        super.doLogin(param);
        try {
            sendSessionKeyReq();
        } catch (Exception e) {
            handleException(-1, e);
        }
    }

    @Override
    public void doLogout(boolean reconnect) {
        // A reconnecting logout keeps the queue and the socket. A full logout drops pending
        // requests and disconnects, and any exception while doing so is ignored.
        super.doLogout(reconnect);
        if (!reconnect) {
            try {
                removePendingRequests();
                disconnect();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Sends TR 0111 once the 0108 check has passed. The body is a 12-byte id, a 128-byte password,
     * the base64 signature and 'A' padding to 4000. With an 1,800-character signature the padding
     * is 2,200, so the body is 12+128+4000 = 4140 bytes. If signing returns null, an alert is
     * shown and the session logs out without reconnecting.
     */
    private void sendLoginReq() throws IOException {
        synchronized (enc) {
            byte[] signData = passport.performCertSign(passport.getUserId().getBytes(), false);
            if (signData == null) {
                TradeApp.showAlert("\uc778\uc99d\uc11c \uc554\ud638 \uc624\ub958",
                        "\uacf5\uc778 \uc778\uc99d\uc11c \uc554\ud638\uac00 \uc798\ubabb\ub418\uc5c8\uc2b5\ub2c8\ub2e4");
                super.doLogout(false);
                return;
            }

            // signed data is sent as a base64 string
            String signData_base64 = Base64.encodeBytes(signData, 0, signData.length);
            if (TextUtils.isEmpty(signData_base64)) {
                signData_base64 = "";
            }
            int signData_base64_length = signData_base64.length();
            enc.reset();
            enc.writeBytes(passport.getUserId(), ' ', 12);
            enc.writeBytes(passport.getUserPassword(), ' ', 128);
            enc.writeBytes(signData_base64);
            enc.writeBytes("", 'A', 4000 - signData_base64_length);

            sendPacket("0111", true, enc.getData(), 0, 0);
        }
    }

    /**
     * Replies arrive as TR 5023 and go to caller. The static credit flag is set before sending so
     * other code can tell which kind of amount is pending.
     */
    @Override
    public void calcMaxOrderAmount(int orderPrice, OrderOption option, OrderType type, Handler caller) {
        synchronized (enc) {
            enc.reset();
            TradeAccount acc = getSelectedAccount();
            String nowStockNo = TradeMain.getSelectedStockNo();
            maxBuyAmountHandler = caller;
            try {
                if (type.isCredit()) {
                    sessionIsCredit = true;
                } else {
                    sessionIsCredit = false;
                }
                // Java evaluates arguments left to right, so encodeMaxAmountCalcRequest fills enc
                // and returns the TR code before enc.getData() collects what it wrote.
                sendPacket(enc.encodeMaxAmountCalcRequest(nowStockNo, orderPrice, (XOrderType) type, acc,
                        (XOrderOption) option), true, enc.getData(), 0, 0);
            } catch (IOException e) {
                handleException(-1, e);
            }
        }
    }

    /**
     * Unlike the login signing, this passes true to performCertSign and keeps the result for
     * orders instead of sending it. On failure it alerts and logs out, leaving DigitalSignature
     * unchanged.
     */
    void setDigitalSignature() {
        byte[] signData = passport.performCertSign(passport.getUserId().getBytes(), true);
        if (signData == null) {
            TradeApp.showAlert("\uc778\uc99d\uc11c \uc554\ud638 \uc624\ub958",
                    "\uacf5\uc778 \uc778\uc99d\uc11c \uc554\ud638\uac00 \uc798\ubabb\ub418\uc5c8\uc2b5\ub2c8\ub2e4");
            super.doLogout(false);
            return;
        }

        // signed data is kept as a base64 string
        String signData_base64 = Base64.encodeBytes(signData, 0, signData.length);
        if (TextUtils.isEmpty(signData_base64)) {
            signData_base64 = "";
        }
        DigitalSignature = signData_base64;

    }

    /**
     * Does nothing when no search handler has been registered.
     */
    private void sendEnableRefreshBtnMessage() {
        if (searchResultHandler == null)
            return;

        Message msg = new Message();
        msg.what = MSG_ENABLE_REFRESH_BUTTON;
        searchResultHandler.sendMessage(msg);
    }

    /**
     * Formats both amounts with the trade form's price format into a three-slot String array whose
     * last slot is null. maxBuyAmountHandler must be non-null; the only caller checks it first.
     */
    private void postMaxOrderAmountMessage(long maxBuyAmount, long margin, int session) {
        Message msg = new Message();
        msg.what = MSG_MAX_AVAILABLE;
        msg.arg1 = session;
        msg.obj = new String[]{"" + BaseTradeForm.dfPrice.format(maxBuyAmount),
                "" + BaseTradeForm.dfPrice.format(margin), null};
        maxBuyAmountHandler.sendMessage(msg);

    }

    /**
     * A null list means no rows: a notice is shown and the refresh button is re-enabled, leaving
     * the progress indicator as it is. Otherwise the page goes to the UI marked as last data. If
     * the query still holds a continuation key, the next page is requested with the same session.
     * searchResultHandler must already be set.
     */
    private void postProcessSearchResult(int trcode, StockData[] list, XSearchIntent query,
                                         int session) {

        if (list == null) {
            TradeApp.showNotify("\uc870\ud68c \uc790\ub8cc\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.");
            Message msg = new Message();
            msg.what = MSG_ENABLE_REFRESH_BUTTON;
            msg.arg1 = trcode;
            msg.arg2 = ARGS_LAST_DATA;
            msg.obj = list;
            searchResultHandler.sendMessage(msg);
            return;

        }


        Message msg = new Message();
        msg.what = MSG_SEARCH_RESULT;
        msg.arg1 = trcode;
        msg.arg2 = ARGS_LAST_DATA;
        msg.obj = list;
        searchResultHandler.sendMessage(msg);

        // request the next page while a continuation key is present
        if (query.getSeqCode() != null)
            sendSearchQuery(query, session);

        TradeApp.hideProgress();
    }

    /**
     * Masks each byte with 0xFF so negative bytes print as two hex digits, appends a space after
     * each byte and a newline after every 20th. For example, {0x0A, -1} gives "0a ff ". Returns
     * null, not "", for null or empty input.
     */
    public static String byteArrayToHex(byte[] a) {
        if (a == null || a.length == 0) {
            return null;
        }
        StringBuffer sb = new StringBuffer(a.length * 2);
        int i = 1;
        for (int idx = 0; idx < a.length; idx++) {
            byte b = a[idx];
            String hex = "0" + Integer.toHexString(b & 0x00FF);
            sb.append(hex.substring(hex.length() - 2));
            sb.append(" ");
            if (i % 20 == 0) {
                sb.append("\n");
            }
            i++;
        }
        return sb.toString();
    }

    /**
     * Logs a bracketed dump. From the second byte on, each value takes the last two characters of
     * Integer.toHexString, so -1 ("ffffffff") prints as "ff" and 10 ("0a" after prefixing) as
     * "0a". Null and empty input both give "[]".
     */
    private static String toHexaString(byte[] bytes) {
        if (bytes == null)
            return "[]";
        if (bytes.length == 0) {
            return "[]";
        }
        StringBuilder builder = new StringBuilder(bytes.length * 3 + 2);
        builder.append('[');
        builder.append(bytes[0]);
        for (int ii = 1; ii < bytes.length; ii++) {
            builder.append(" ");
            String hex = "0" + Integer.toHexString(bytes[ii]);
            builder.append(hex.substring(hex.length() - 2));
        }
        return builder.append(']').toString();
    }

    /**
     * Encodes in EUC-KR and returns null if the platform lacks that charset.
     */
    byte[] getBytes(String s) {
        try {
            return s.getBytes("EUC-KR");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * True for the paged search TR codes handled in handleResponse; repeated entries do not change
     * the result.
     */
    boolean isSearchTR(String trApi) {
        return (trApi.equals("3433") || trApi.equals("3351") || trApi.equals("3340")
                || trApi.equals("3341") || trApi.equals("1131")
                || trApi.equals("3352") || trApi.equals("3351"));
    }

    /**
     * Drops the reply, hiding progress, if the session is no longer active. It then wraps the body
     * in an XPacket and takes one of three paths: a server message (error or notice), a reply with
     * no data, or a data reply. A data reply first pops its pending request and is then dispatched
     * by TR code. It runs on the receiving thread, so the confirm dialogs below block that thread
     * until the user answers.
     */
    @Override
    public void handleResponse(int packetType, PacketDecoder reader) throws IOException {
        Log.d("", "handleResponse, packetType=" + packetType);
        if (!isActive()) {
            Log.e("", "Login canceled by user");
            TradeApp.hideProgress();
            return;
        }

        XPacket packet = new XPacket(this, reader);
        String trCode = packet.trCode;

        if (XApp.isStageServerMode) {
            try {
                String txt = "" + XPacket.getPacketType(trCode) + "(" + trCode + ")"
                        + new String(packet.data, "EUC-KR");
                Log.e("", "" + txt);
            } catch (Exception err) {
            }
        }


        // A message reply ends every outstanding request, so the whole pending queue is cleared.
        // The flag is reset on the packet object after being read.
        if (packet.IsMsgData) {
            // Packet message(data)
            PacketDecoder msgReader = new PacketDecoder(packet.MessageData);

            clearPendingRequest();
            packet.IsMsgData = false;
            // Code 98 on the login reply prompts the user to register for the mobile service. The
            // 14-byte header is split off and the rest is the message. This thread waits for the
            // answer; OK sends the registration request as TR 0109, and either way the login chain
            // stops here.
            if (trCode.equals("0111") && packet.ret_cd.equals("98")) {
                // user has not joined the mobile service yet
                String hdr = msgReader.readMBCS(14);
                String msg = msgReader.readMBCS(packet.MessageData.length - 14);
                synchronized (retryListener) {
                    Log.d("", packet.ret_cd + " \ubaa8\ubc14\uc77c \uc11c\ube44\uc2a4\uac00\uc785 \ub85c\uc9c1");
                    Log.d("", "Packet msg 14byte : " + hdr + ", msg length -14byte : " + msg);
                    TradeApp.showConfirm("[\uc54c\ub9bc]\ubaa8\ubc14\uc77c\uc11c\ube44\uc2a4\uac00\uc785",
                            "S-lite \ubaa8\ubc14\uc77c\uc11c\ube44\uc2a4 \ubbf8\uac00\uc785 \uace0\uac1d\uc785\ub2c8\ub2e4. \uc11c\ube44\uc2a4\uc5d0 \uac00\uc785\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?",
                            retryListener);
                    try {
                        retryListener.waitResult();
                    } catch (InterruptedException e) {
                    }
                    if (retryListener.isSelectedOK()) {
                        sendRegistService();
                    }
                }
                return;
            }
            // The message layout is a 14-byte header, a 5-byte code and the text. An 80-byte
            // message gives 80-14-5 = 61 bytes of text.
            String hdr = msgReader.readMBCS(14);
            String code = msgReader.readMBCS(5);
            Log.e("", "!packet.bSucces TR=" + trCode + ": " + packet.MessageData);

            String msg = msgReader.readMBCS(packet.MessageData.length - 14 - 5);
            String ErrTitle = packet.getPacketType();


            Log.e("", "!packet.bSucces TR=" + trCode + ": " + hdr + " , " + code + " ," + msg);
            // Certificate-step errors end the session with a reconnecting logout after the alert.
            if (XPacket.isCertRequest(trCode)) {
                TradeApp.showAlert(XPacket.getPacketType(trCode), msg);
                doLogout(true);
                return;
            }

            Log.e("", "!packet.ret_cd CODE =" + packet.ret_cd);
            // Search errors are shown as a short notice and the refresh button is re-enabled, so
            // the user can retry.
            if (XPacket.isSearchRequest(trCode)) {
                TradeApp.showNotify("" + hdr + "(" + ErrTitle + "): " + code + msg);
                sendEnableRefreshBtnMessage();
            } else {
                // For the listed codes a confirm dialog is shown whose OK resends the saved second
                // copy of the last order through sendDelayedPacket. Any other code only gets an
                // alert.
                if (code.equalsIgnoreCase("") ||
                        code.equalsIgnoreCase("") ||
                        code.equalsIgnoreCase("") ||
                        code.equalsIgnoreCase("")) {
                    TradeApp.showConfirm("" + hdr + "(" + ErrTitle + ")", code + msg, new TradeApp.ConfirmListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                sendDelayedPacket();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    return;
                } else {
                    TradeApp.showAlert("" + hdr + "(" + ErrTitle + ")", code + msg);
                }
            }
            return;
        } else if (packet.data == null) {
            Log.e("", "XSession packet.data=null");

            if (trCode.equals("0109")) {
                Log.d("", "TRCODE : 0109 \ubaa8\ubc14\uc77c \uc11c\ube44\uc2a4\uac00\uc785 \uc644\ub8cc.");
                TradeApp.showAlert("",
                        "\uc11c\ube44\uc2a4\uac00\uc785\uc774 \uc644\ub8cc\ub418\uc5c8\uc2b5\ub2c8\ub2e4. \ub85c\uadf8\uc778 \ud558\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4.");
            } else {
                TradeApp.showNotify("\uc790\ub8cc \uc218\uc2e0\uc5d0 \uc2e4\ud328 \ud558\uc600\uc2b5\ub2c8\ub2e4. \ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc2ed\uc2dc\uc624.");
            }
            return;
        }

        PacketDecoder remainReader = new PacketDecoder(packet.data);
        /*
         * Remove the request matching this response from the pending queue.
         */
        synchronized (reqQueue) {
            TradeRequest q = reqQueue.next;
            if (q != null) {
                while (q != null && !q.trCode.equals(trCode)) {
                    q = q.next;
                    if (q == null)
                        break;
                }
                if (q != null) {
                    if (q == reqQueue.next) {
                        reqQueue.next = q.next;
                        Log.i("", "q == reqQueue.next");
                    } else {
                        Log.i("", "q != reqQueue.next");
                        Log.e("", "Request/Response \uc9dd\uc774 \ub9de\uc9c0 \uc54a\ub294\ub2e4.");
                        clearPendingRequest();
                    }
                }
            }
        }

        // keyFinal completes the exchange. A result of -100 restarts it with a fresh keyInit and a
        // new 9000 request. Any other negative result becomes an IOException for the caller. On
        // success the password is encrypted into XEncoder's static field and TR 0108 is sent.
        if (trCode.equals("9000")) {/* session key exchange */
            int ret = -1;

            try {
                ret = ksc.keyFinal(packet.data);
            } catch (KSException e) {
                e.printStackTrace();
            }
            if (ret < 0) {
                if (ret == -100) {
                    try {
                        ksc.keyInit();
                    } catch (KSException e) {
                        e.printStackTrace();
                    }
                    sendSessionKeyReq();
                } else
                    throw new IOException("" + ret);
            } else {
                try {
                    XEncoder.tradePassword_enc = ksc.encrypt(passport.getUserPassword().getBytes());
                } catch (KSException e) {
                    e.printStackTrace();
                }
                // %-12s%-128s left-justifies the id in 12 characters and the password in 128, so
                // id "abc" is followed by 9 spaces. Longer values are not cut.
                sendPacket("0108", true, String.format("%-12s%-128s", passport.getUserId(),
                        passport.getUserPassword()).getBytes(), 0, 0);

            }
        } else if (trCode.equals("0108")) {/* certificate status */
            // The body is a 1-digit status, then a 200-byte DN. The DN is trimmed and compared
            // case-insensitively with the subject DN of the certificate chosen on the device. A
            // mismatch stops the chain with a notice. Only a matching DN with status 0 goes on to
            // sendLoginReq; other statuses are reported through getDnResultMsg.
            int status = remainReader.readDigits(1, false);
            Log.d("", "status = " + status + "\uc778\uc99d\uc11c \uc870\ud68c\uacb0\uacfc : " + getDnResultMsg(status));
            String dn = remainReader.readMBCS(200);
            if (TextUtils.isEmpty(dn)
                    || !dn.trim().toLowerCase().equals(
                    ((XPassport) passport).getUserCert().getSubjectDn().toLowerCase())) {
                Log.d("", "diff dn");
                TradeApp.showNotify("\uc778\uc99d\uc11c \uc870\ud68c\uacb0\uacfc : \uc120\ud0dd\ub41c \uc778\uc99d\uc11c\uc640 \uc870\ud68c\uacb0\uacfc\uac00 \uc77c\uce58\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
            } else {
                if (status == 0) {
                    sendLoginReq();
                } else
                    TradeApp.showNotify("\uc778\uc99d\uc11c \uc870\ud68c\uacb0\uacfc : " + getDnResultMsg(status));
            }
        } else if (trCode.equals("0111")) {/* login result with account list */

            // The body is a 60-byte user id and a 3-digit count, then one 24-byte record per
            // account: 1 skipped byte, an 11-byte number, a 2-byte type and a 10-byte name. A
            // count of 2 reads 48 record bytes. Each alias is the number, a dash and the name.
            String userId = remainReader.readMBCS(60);
            int cntAccount = remainReader.readDigits(3, false);

            Log.d("", "cntAccount = " + cntAccount);
            ArrayList<TradeAccount> accounts = new ArrayList<TradeAccount>();
            for (int i = 0; i < cntAccount; i++) {
                remainReader.readByteString(1);
                String accountNo = remainReader.readByteString(11);
                String accountType = remainReader.readByteString(2);
                String accountAlias = accountNo + "-" + remainReader.readMBCS(10);


                accounts.add(new TradeAccount(accountNo, "", accountAlias, accountType));
            }
            // The account list and login state are saved even when the count is zero. Trading
            // starts only when at least one account arrived, after the order signature has been
            // made.
            super.setTradeAccounts(accounts);

            passport.saveLoginState();

            Log.i("", "" + userId + ",cntAccount=" + cntAccount);
            if (cntAccount > 0) {
                setDigitalSignature();
                TradeApp.startTrading();
            } else {
                TradeApp.showNotify("\uacc4\uc88c\uc815\ubcf4\ub97c \ubc1b\uc9c0 \ubabb\ud558\uc600\uc2b5\ub2c8\ub2e4.");
            }
        } else if (trCode.equals("3340")) {
            // The deposit query arrives in two parts. The first is buffered, and the same intent
            // is sent again with session 3341, which makes sendSearchQuery switch the TR code to
            // 3341.
            resData = new ResData();
            resData.allResData(packet.data);
            // the first part is followed by a 3341 request
            sendSearchQuery((XSearchIntent) getCurrentSearchIntent(), Integer.parseInt("3341"));

        } else if (trCode.equals("3341")) {

            // Without a buffered first part the query fails with a notice. Otherwise the two parts
            // are parsed together into a column map for the deposit form, the refresh button is
            // re-enabled, and the buffer is replaced for the next run.
            if (resData == null) {
                TradeApp.showNotify("\uc608\uc218\uae08 \uc870\ud68c \uc2e4\ud328");
                return;
            }
            resData.allResData(packet.data);

            PacketDecoder depositReader = new PacketDecoder(resData.getData());

            if (searchResultHandler != null) {

                HashMap<String, String> deposit = XSearchIntent.예수금_page.readColumns(depositReader);
                Message msg = new Message();
                msg.what = MSG_YESUKUM_DATA;
                msg.obj = deposit;
                msg.arg2 = ARGS_LAST_DATA;
                searchResultHandler.sendMessage(msg);
                TradeApp.showNotify("\uc608\uc218\uae08 \uc870\ud68c\uc644\ub8cc");

            }

            if (searchResultHandler != null) {
                Log.i("", "packet.IsMsgData this.searchResultHandler != null");
                Message msg = new Message();
                msg.what = MSG_ENABLE_REFRESH_BUTTON;
                msg.arg2 = ARGS_LAST_DATA;
                msg.obj = null;
                searchResultHandler.sendMessage(msg);
            }
            resData = new ResData();

        } else if (trCode.equals("3012")) {

            // The order reply echoes fixed fields, 11+2+1+12+14+14+2+1 = 57 bytes, before the
            // 10-byte order number and three 35-byte message lines. Non-empty lines are trimmed
            // and joined with CRLF after the number.
            String accountNum = remainReader.readMBCS(11);
            String productCode = remainReader.readMBCS(2);
            String CreditType = remainReader.readMBCS(1);
            String StockNum = remainReader.readMBCS(12);
            String Qty = remainReader.readMBCS(14);
            String Price = remainReader.readMBCS(14);
            String TradeType = remainReader.readMBCS(2);
            String DivisionType = remainReader.readMBCS(1);
            String OrderNum = remainReader.readMBCS(10);
            String msg = "";
            String msgLine1 = remainReader.readMBCS(35);
            String msgLine2 = remainReader.readMBCS(35);
            String msgLine3 = remainReader.readMBCS(35);
            if (!TextUtils.isEmpty(msgLine1)) msg = msg + "\r\n" + msgLine1.trim();
            if (!TextUtils.isEmpty(msgLine2)) msg = msg + "\r\n" + msgLine2.trim();
            if (!TextUtils.isEmpty(msgLine3)) msg = msg + "\r\n" + msgLine3.trim();

            if (!TextUtils.isEmpty(OrderNum)) {
                TradeApp.showNotify("" + OrderNum.trim() + "" + msg);
            } else {
                TradeApp.showNotify("\uc8fc\ubb38\ubc88\ud638\uac00 \uc5c6\uc2b5\ub2c8\ub2e4. \uccb4\uacb0/\ubbf8\uccb4\uacb0 \ubaa9\ub85d\uc744 \ud655\uc778\ud574\uc8fc\uc138\uc694.");
            }

        } else if (trCode.equals("3016")) {

            // Same layout as 3012 with an 8-byte date and a 1-byte market field before the 10-byte
            // order number.
            String accountNum = remainReader.readMBCS(11);
            String productCode = remainReader.readMBCS(2);
            String CreditType = remainReader.readMBCS(1);
            String StockNum = remainReader.readMBCS(12);
            String Qty = remainReader.readMBCS(14);
            String Price = remainReader.readMBCS(14);
            String TradeType = remainReader.readMBCS(2);
            String DivisionType = remainReader.readMBCS(1);
            String CancelDate = remainReader.readMBCS(8);    //CancelDate
            String MarketType = remainReader.readMBCS(1);
            String OrderNum = remainReader.readMBCS(10);
            String msg = "";
            String msgLine1 = remainReader.readMBCS(35);
            String msgLine2 = remainReader.readMBCS(35);
            String msgLine3 = remainReader.readMBCS(35);
            if (!TextUtils.isEmpty(msgLine1)) msg = msg + "\r\n" + msgLine1.trim();
            if (!TextUtils.isEmpty(msgLine2)) msg = msg + "\r\n" + msgLine2.trim();
            if (!TextUtils.isEmpty(msgLine3)) msg = msg + "\r\n" + msgLine3.trim();

            if (!TextUtils.isEmpty(OrderNum)) {
                TradeApp.showNotify("" + OrderNum.trim() + "" + msg);
            } else {
                TradeApp.showNotify("\uc8fc\ubb38\ubc88\ud638\uac00 \uc5c6\uc2b5\ub2c8\ub2e4. \uccb4\uacb0/\ubbf8\uccb4\uacb0 \ubaa9\ub85d\uc744 \ud655\uc778\ud574\uc8fc\uc138\uc694.");
            }

        } else if (trCode.equals("3046")) {

            // This layout adds a 1-byte order type and a 1-byte result, then an 18-byte order
            // number and a single 120-byte message. The type, result and message are each trimmed
            // onto their own CRLF line.
            String accountNum = remainReader.readMBCS(11);
            String productCode = remainReader.readMBCS(2);
            String CreditType = remainReader.readMBCS(1);
            String StockNum = remainReader.readMBCS(12);
            String Qty = remainReader.readMBCS(14);
            String Price = remainReader.readMBCS(14);
            String TradeType = remainReader.readMBCS(2);
            String DivisionType = remainReader.readMBCS(1);
            String CancelDate = remainReader.readMBCS(8);        //CancelDate
            String MarketType = remainReader.readMBCS(1);
            String OrderType = remainReader.readMBCS(1);          //OrderType
            String OrderResult = remainReader.readMBCS(1);

            String OrderNum = remainReader.readMBCS(18);
            String msg = remainReader.readMBCS(120);

            String smsg = "";
            if (!TextUtils.isEmpty(OrderType)) smsg = smsg + "\r\n" + OrderType.trim();
            if (!TextUtils.isEmpty(OrderResult)) smsg = smsg + "\r\n" + OrderResult.trim();
            if (!TextUtils.isEmpty(msg)) smsg = smsg + "\r\n" + msg.trim();

            if (!TextUtils.isEmpty(OrderNum)) {
                TradeApp.showNotify("" + OrderNum.trim() + ")" + smsg);
            } else {
                TradeApp.showNotify("\uc8fc\ubb38\ubc88\ud638\uac00 \uc5c6\uc2b5\ub2c8\ub2e4. \uc870\ud68c\ud398\uc774\uc9c0\uc5d0\uc11c \ud655\uc778\ud574\uc8fc\uc138\uc694.");
            }

        } else if (trCode.equals("3042")) {

            // The credit field is read as a digit here. The order number is 18 bytes and the
            // message 120. An empty message shows the number alone.
            String accountNum = remainReader.readMBCS(11);
            String productCode = remainReader.readMBCS(2);
            int CreditType = remainReader.readDigits(1, false);
            String StockNum = remainReader.readMBCS(12);
            String Qty = remainReader.readMBCS(14);
            String Price = remainReader.readMBCS(14);
            String TradeType = remainReader.readMBCS(2);
            String DivisionType = remainReader.readMBCS(1);
            String CancelDate = remainReader.readMBCS(1);         //CancelDate
            String MarketType = remainReader.readMBCS(1);
            String OrderNum = remainReader.readMBCS(18);
            String msg = remainReader.readMBCS(120);

            if (!TextUtils.isEmpty(OrderNum)) {
                if (!TextUtils.isEmpty(msg)) {
                    TradeApp.showNotify("" + OrderNum.trim() + " )" + msg.trim());
                } else {
                    TradeApp.showNotify("" + OrderNum.trim() + ")");
                }
            } else {
                TradeApp.showNotify("\uc8fc\ubb38\ubc88\ud638\uac00 \uc5c6\uc2b5\ub2c8\ub2e4. \uc870\ud68c\ud398\uc774\uc9c0\uc5d0\uc11c \ud655\uc778\ud574\uc8fc\uc138\uc694.");
            }

        } else if (trCode.equals("3014")) {

            // The credit digit is read first, and a notice is shown only when it is 3 or 4. Any
            // other value shows nothing for a reply that carries an order number.
            String accountNum = remainReader.readMBCS(11);
            String productCode = remainReader.readMBCS(2);
            int CreditType = remainReader.readDigits(1, false);
            String StockNum = remainReader.readMBCS(12);
            String Qty = remainReader.readMBCS(14);
            String Price = remainReader.readMBCS(14);
            String TradeType = remainReader.readMBCS(2);
            String DivisionType = remainReader.readMBCS(1);
            String CancelDate = remainReader.readMBCS(10);        //CancelDate

            String OrderNum = remainReader.readMBCS(10);
            String msg = "";
            String msgLine1 = remainReader.readMBCS(35);
            String msgLine2 = remainReader.readMBCS(35);
            String msgLine3 = remainReader.readMBCS(35);
            if (!TextUtils.isEmpty(msgLine1)) msg = msg + "\r\n" + msgLine1.trim();
            if (!TextUtils.isEmpty(msgLine2)) msg = msg + "\r\n" + msgLine2.trim();
            if (!TextUtils.isEmpty(msgLine3)) msg = msg + "\r\n" + msgLine3.trim();

            if (!TextUtils.isEmpty(OrderNum)) {
                if (CreditType == 3) {
                    TradeApp.showNotify("" + OrderNum.trim() + " )" + msg);
                } else if (CreditType == 4) {
                    TradeApp.showNotify("" + OrderNum.trim() + " )" + msg);
                }
            } else {
                TradeApp.showNotify("\uc8fc\ubb38\ubc88\ud638\uac00 \uc5c6\uc2b5\ub2c8\ub2e4. \uc870\ud68c\ud398\uc774\uc9c0\uc5d0\uc11c \ud655\uc778\ud574\uc8fc\uc138\uc694.");
            }

        } else if (trCode.equals("3044")) {

            // Unlike the other order replies, the order number is not checked for emptiness. A
            // notice appears only when the credit digit is 3 or 4.
            String accountNum = remainReader.readMBCS(11);
            String productCode = remainReader.readMBCS(2);
            int CreditType = remainReader.readDigits(1, false);
            String StockNum = remainReader.readMBCS(12);
            String Qty = remainReader.readMBCS(14);
            String Price = remainReader.readMBCS(14);
            String TradeType = remainReader.readMBCS(2);
            String DivisionType = remainReader.readMBCS(1);
            String CancelDate = remainReader.readMBCS(1);         //CancelDate
            String MarketType = remainReader.readMBCS(1);
            String OrderType2 = remainReader.readMBCS(18);

            String OrderNum = remainReader.readMBCS(18);
            String msg = remainReader.readMBCS(120);

            if (TextUtils.isEmpty(msg)) {
                msg = "";
            }
            if (CreditType == 3) {
                TradeApp.showNotify("" + OrderNum.trim() + " )" + "\r\n" + msg);
            } else if (CreditType == 4) {
                TradeApp.showNotify("" + OrderNum.trim() + " )" + "\r\n" + msg);
            }

        } else if (trCode.equals("3433")) {
            // The header is account, item, inquiry, sort and market fields, an 8-byte date, a
            // 1-byte continuation flag and a 50-byte continuation key, followed by a 3-digit row
            // count.
            String accountNum = remainReader.readMBCS(11);
            String ItemType = remainReader.readMBCS(2);
            String InquiryType = remainReader.readMBCS(1);
            String SortedType = remainReader.readMBCS(1);
            String MarketType = remainReader.readMBCS(1);
            String oSerialDate = remainReader.readMBCS(8);
            String oSerialGubun = remainReader.readMBCS(1);     //SerialGubun
            String SerialKey = remainReader.readMBCS(50);       //SerialKey

            int cnt = remainReader.readDigits(3, false);
            Log.d("", "" + trCode + " & itemCode = " + ItemType + " & cnt = " + cnt);
            // stop refreshing when there is no further data
            if (cnt == 0 || (oSerialGubun != null && !TextUtils.isEmpty(oSerialGubun) && oSerialGubun.trim().toUpperCase().equals(""))) {
                if (InquiryType.equals("1")) {
                    TradeApp.showNotify("");
                    Log.d("", "" + SortedType + " & serialGubun : " + oSerialGubun);
                } else {
                    TradeApp.showNotify("");
                    Log.d("", "" + SortedType + " & serialGubun : " + oSerialGubun);
                }
                sendEnableRefreshBtnMsg();
            }

            // The old continuation key is cleared before parsing so it cannot be reused. A new key
            // is stored only when the flag is blank and SerialKey is non-empty, and
            // postProcessSearchResult then asks for that page.
            XSearchIntent query = (XSearchIntent) getCurrentSearchIntent();
            query.setSeqCode(null);
            StockData[] list = query.parseResult(remainReader, cnt, 0);
            if (oSerialGubun != null && !TextUtils.isEmpty(oSerialGubun)
                    && oSerialGubun.trim().toUpperCase().equals("")
                    && SerialKey != null && !TextUtils.isEmpty(SerialKey))
                query.setSeqCode(SerialKey.trim().getBytes());

            postProcessSearchResult(Integer.parseInt(trCode), list, query, 0);

        } else if (trCode.equals("3351")) {
            // Same paging scheme as 3433, with a shorter header: account, product, division, style
            // and order fields, then the flag and the 50-byte key.
            String accountNum = remainReader.readMBCS(11);
            String productCode = remainReader.readMBCS(2);

            String DivisionType = remainReader.readMBCS(1);        //DivisionType
            String StyleType = remainReader.readMBCS(1);                //StyleType

            String Order2Type = remainReader.readMBCS(1);                    //OrderType
            String oSerialGubun = remainReader.readMBCS(1);
            String SerialKey = remainReader.readMBCS(50);

            int cnt = remainReader.readDigits(3, false);

            // stop refreshing when there is no further data
            if (cnt == 0 || (oSerialGubun != null && !TextUtils.isEmpty(oSerialGubun) && oSerialGubun.trim().toUpperCase().equals(""))) {
                TradeApp.showNotify("\ubcf4\uc720\uc794\uace0 \uc870\ud68c\uc644\ub8cc");
                sendEnableRefreshBtnMsg();
            }

            XSearchIntent query = (XSearchIntent) getCurrentSearchIntent();
            query.setSeqCode(null);
            StockData[] list = query.parseResult(remainReader, cnt, 0);
            if (oSerialGubun != null && !TextUtils.isEmpty(oSerialGubun)
                    && oSerialGubun.trim().toUpperCase().equals("")
                    && SerialKey != null && !TextUtils.isEmpty(SerialKey))
                query.setSeqCode(SerialKey.trim().getBytes());
            postProcessSearchResult(Integer.parseInt(trCode), list, query, 0);

        } else if (trCode.equals("3352")) {
            // Same paging scheme, with only account, product and division fields before the flag
            // and key.
            String accountNum = remainReader.readMBCS(11);
            String productCode = remainReader.readMBCS(2);
            String DivisionType = remainReader.readMBCS(1);        //DivisionType

            String oSerialGubun = remainReader.readMBCS(1);
            String SerialKey = remainReader.readMBCS(50);

            int cnt = remainReader.readDigits(3, false);

            // stop refreshing when there is no further data
            if (cnt == 0 || (oSerialGubun != null && !TextUtils.isEmpty(oSerialGubun) && oSerialGubun.trim().toUpperCase().equals(""))) {
                TradeApp.showNotify("\uc2e0\uc6a9 \uc794\uace0 \uc870\ud68c\uc644\ub8cc");
                sendEnableRefreshBtnMsg();
            }

            XSearchIntent query = (XSearchIntent) getCurrentSearchIntent();
            query.setSeqCode(null);
            StockData[] list = query.parseResult(remainReader, cnt, 0);
            if (oSerialGubun != null && !TextUtils.isEmpty(oSerialGubun)
                    && oSerialGubun.trim().toUpperCase().equals("")
                    && SerialKey != null && !TextUtils.isEmpty(SerialKey))
                query.setSeqCode(SerialKey.trim().getBytes());
            postProcessSearchResult(Integer.parseInt(trCode), list, query, 0);

        } else if (trCode.equals("1131")) {
            // Two-pass query. When the first pass reaches its end condition, the flag is set and
            // the query is sent again with session 1131 before the current page is parsed. The
            // second pass's end resets the flag.
            Log.d("", "" + firstReserveSearchFlag);
            String accountNum = remainReader.readMBCS(11);

            String PrintTimeType = remainReader.readMBCS(8);
            String CustomerName = remainReader.readMBCS(1);
            String StockCode = remainReader.readMBCS(1);

            String oSerialGubun = remainReader.readMBCS(1);
            String SerialKey = remainReader.readMBCS(50);

            int cnt = remainReader.readDigits(3, false);

            Log.d("", "cnt = " + cnt);
            Log.d("", "serialGubun = " + oSerialGubun);

            XSearchIntent query = (XSearchIntent) getCurrentSearchIntent();

            // after the first pass is complete, query once more with the second setting
            if (cnt == 0 || (oSerialGubun != null && !TextUtils.isEmpty(oSerialGubun) && oSerialGubun.trim().toUpperCase().equals(""))) {

                if (!firstReserveSearchFlag) {
                    firstReserveSearchFlag = true;
                    sendSearchQuery(query, Integer.parseInt("1131"));
                } else {
                    firstReserveSearchFlag = false;
                }
            }

            query.setSeqCode(null);
            StockData[] list = query.parseResult(remainReader, cnt, 0);
            if (oSerialGubun != null && !TextUtils.isEmpty(oSerialGubun)
                    && oSerialGubun.trim().toUpperCase().equals("")
                    && SerialKey != null && !TextUtils.isEmpty(SerialKey))
                query.setSeqCode(SerialKey.trim().getBytes());
            postProcessSearchResult(Integer.parseInt(trCode), list, query, 0);

        } else if (trCode.equals("5023")) {

            // The body is an 11-byte account and a 2-byte flag, then two signed 11-digit amounts.
            // The first is passed as the margin and the second as the max buy amount. They are
            // read only when a handler is waiting.
            String accountNum = remainReader.readMBCS(11);
            String edp_flag = remainReader.readMBCS(2);
            if (maxBuyAmountHandler != null) {
                long MaxOrderAvailable = remainReader.readLongDigits(11, true);
                long MaxBuyAvailable = remainReader.readLongDigits(11, true);
                postMaxOrderAmountMessage(MaxBuyAvailable, MaxOrderAvailable, 0);
            }

            TradeApp.showNotify("");
        } else {
            Log.e("", "unknownpacket:" + packet.trCode);
        }

    }

    /**
     * Returns "" when no valid intent is current. sendSearchQuery compares the result with a label
     * constant to choose the 3433 variant.
     */
    private String getCurrentSearchIntentLabel() {
        Intent currentIntent = getCurrentSearchIntent();
        if (currentIntent == null || !(currentIntent instanceof XSearchIntent)) {
            Log.e("", "current search intent invalid!");
            return "";
        } else {
            return ((XSearchIntent) currentIntent).toString();
        }
    }

    /**
     * Maps statuses 0, 5, 8 and 9 to fixed messages that embed the code. Any other status is
     * returned as the number followed by ")".
     */
    String getDnResultMsg(int status) {
        if (status == 5) {
            return "\ubbf8\ub4f1\ub85d \uc0c1\ud0dc\uc785\ub2c8\ub2e4.(\uc0c1\ud0dc\ucf54\ub4dc : " + status + ")";
        } else if (status == 8) {
            return "\ubbf8\uc0ac\uc6a9\uc790 \uc0c1\ud0dc\uc785\ub2c8\ub2e4.(\uc0c1\ud0dc\ucf54\ub4dc : " + status + ")";
        } else if (status == 9) {
            return "\uc7a5\uc560 \uc0c1\ud0dc\uc785\ub2c8\ub2e4.(\uc0c1\ud0dc\ucf54\ub4dc : " + status + ")";
        } else if (status == 0) {
            return "\uc720\ud6a8(\uc815\uc0c1) \uc0c1\ud0dc\uc785\ub2c8\ub2e4.(\uc0c1\ud0dc\ucf54\ub4dc : " + status + ")";
        } else {
            return "" + status + ")";
        }
    }


    /**
     * The registration body matches the login body plus a one-byte "0" before the signature, so it
     * is 12+128+1+4000 = 4141 bytes, sent as TR 0109. It holds the encoder lock for the whole
     * build.
     */
    protected void sendRegistService() {
        synchronized (enc) {
            byte[] signData = passport.performCertSign(passport.getUserId().getBytes(), false);
            if (signData == null) {
                TradeApp.showAlert("\uc778\uc99d\uc11c \uc554\ud638 \uc624\ub958",
                        "\uacf5\uc778 \uc778\uc99d\uc11c \uc554\ud638\uac00 \uc798\ubabb\ub418\uc5c8\uc2b5\ub2c8\ub2e4");
                super.doLogout(false);
                return;
            }

            Log.d("", "signed_data length=" + signData.length);

            // signed data is sent as a base64 string
            String signData_base64 = Base64.encodeBytes(signData, 0, signData.length);

            if (TextUtils.isEmpty(signData_base64)) {
                signData_base64 = "";
            }

            int signData_base64_length = signData_base64.length();
            try {
                enc.reset();
                enc.writeBytes(passport.getUserId(), ' ', 12);
                enc.writeBytes(passport.getUserPassword(), ' ', 128);
                enc.writeBytes("0", ' ', 1);
                enc.writeBytes(signData_base64);
                enc.writeBytes("", 'A', 4000 - signData_base64_length);
                byte[] enc_msg = enc.getData();

                Log.d("", "dat.length = " + enc_msg.length);

                sendPacket("0109", true, enc_msg, 0, 0);
            } catch (IOException e) {
                handleException(-1, e);
            }

        }
    }


    /**
     * Same body as sendRegistService with the flag byte "1" instead of "0", also sent as TR 0109.
     */
    protected void sendDeleteService() {
        synchronized (enc) {
            byte[] signData = passport.performCertSign(passport.getUserId().getBytes(), false);
            if (signData == null) {
                TradeApp.showAlert("\uc778\uc99d\uc11c \uc554\ud638 \uc624\ub958",
                        "\uacf5\uc778 \uc778\uc99d\uc11c \uc554\ud638\uac00 \uc798\ubabb\ub418\uc5c8\uc2b5\ub2c8\ub2e4");
                super.doLogout(false);
                return;
            }

            Log.d("", "signed_data length=" + signData.length);

            // signed data is sent as a base64 string
            String signData_base64 = Base64.encodeBytes(signData, 0, signData.length);

            if (TextUtils.isEmpty(signData_base64)) {
                signData_base64 = "";
            }

            int signData_base64_length = signData_base64.length();
            try {
                enc.reset();
                enc.writeBytes(passport.getUserId(), ' ', 12);
                enc.writeBytes(passport.getUserPassword(), ' ', 128);
                enc.writeBytes("1", ' ', 1);
                enc.writeBytes(signData_base64);
                enc.writeBytes("", 'A', 4000 - signData_base64_length);
                byte[] enc_msg = enc.getData();

                Log.d("", "dat.length = " + enc_msg.length);

                sendPacket("0109", true, enc_msg, 0, 0);
            } catch (IOException e) {
                handleException(-1, e);
            }

        }
    }


    /**
     * Builds a search body for the query's TR code. The session goes out as arg1 and the query's
     * session id as arg2. Every variant starts with the 11-byte account and the 128-byte password;
     * all except 1131 also write the 2-byte type. A TR code not listed here sends nothing.
     */
    private void sendSearchQuery(XSearchIntent query, int session) {
        synchronized (enc) {
            try {
                enc.reset();

                TradeAccount acc = getSelectedAccount();
                String trType = query.getTrCode();

                int sessionId = query.getSessionId();
                String today = Util.getKSTNowDateYYYYMMDD();
                Log.d("", "" + today);

                if (trType.equals("3340")) {
                    // Session 3341 means the second half of the deposit query. The body is the
                    // same as 3340, only the TR code changes.
                    if (session == Integer.parseInt("3341")) trType = "3341";

                    enc.writeBytes(acc.getAccountNo(), ' ', 11);
                    enc.writeBytes(acc.getRmsType(), ' ', 2);
                    enc.writeBytes(acc.getPlainPassword(), ' ', 128);

                    sendPacket(trType, true, enc.getData(), session, sessionId);
                } else if (trType.equals("3351")) {
                    enc.writeBytes(acc.getAccountNo(), ' ', 11);
                    enc.writeBytes(acc.getRmsType(), ' ', 2);
                    enc.writeBytes(acc.getPlainPassword(), ' ', 128);

                    enc.writeBytes("5", ' ', 1);                //ItemType
                    enc.writeBytes("1", ' ', 1);              //InquiryType
                    enc.writeBytes("1", ' ', 1);              //SortedType

                    enc.writeDigits(MaxRequestCount, 2, false);  //Request count


                    // The key is written raw and then padded with spaces to 50. A 12-byte key gets
                    // 38 pad bytes, keeping the rows field aligned.
                    if (query.getSeqCode() != null) {
                        enc.write(query.getSeqCode());
                        // pad the continuation key to 50 bytes
                        enc.writeBytes(" ", ' ', 50 - query.getSeqCode().length);
                    } else {
                        enc.writeBytes(" ", ' ', 50);
                    }

                    sendPacket(trType, true, enc.getData(), session, sessionId);
                } else if (trType.equals("3352")) {
                    enc.writeBytes(acc.getAccountNo(), ' ', 11);
                    enc.writeBytes(acc.getRmsType(), ' ', 2);
                    enc.writeBytes(acc.getPlainPassword(), ' ', 128);

                    enc.writeBytes("1", ' ', 1);              //InquiryType

                    enc.writeDigits(MaxRequestCount, 2, false);  //Request count

                    if (query.getSeqCode() != null) {
                        enc.write(query.getSeqCode());
                        // pad the continuation key to 50 bytes
                        enc.writeBytes(" ", ' ', 50 - query.getSeqCode().length);
                    } else {
                        enc.writeBytes(" ", ' ', 50);
                    }

                    sendPacket(trType, true, enc.getData(), session, sessionId);
                } else if (trType.equals("3433")) {
                    enc.writeBytes(acc.getAccountNo(), ' ', 11);
                    enc.writeBytes(acc.getRmsType(), ' ', 2);
                    enc.writeBytes(acc.getPlainPassword(), ' ', 128);

                    enc.writeDigits(MaxRequestCount, 2, false);  //Request count
                    // Writes the ASCII byte '1' when the current search is the label STR_체결내역,
                    // else '2'.
                    if (getCurrentSearchIntentLabel().equals(XSearchIntent.STR_체결내역)) {
                        enc.write(0x31);
                    } else {
                        enc.write(0x32);
                    }
                    enc.writeDigits(1, 1, false); // InquiryType
                    enc.writeDigits(0, 1, false); // SortedType
                    // The date is 8 characters (YYYYMMDD), taken fresh on each call.
                    enc.writeBytes(today, ' ', 8);

                    if (query.getSeqCode() != null) {
                        enc.write(query.getSeqCode());
                        // pad the continuation key to 50 bytes
                        enc.writeBytes(" ", ' ', 50 - query.getSeqCode().length);
                    } else {
                        enc.writeBytes(" ", ' ', 50);
                    }

                    sendPacket(trType, true, enc.getData(), session, sessionId);
                } else if (trType.equals("1131")) {
                    enc.writeBytes(acc.getAccountNo(), ' ', 11);
                    enc.writeBytes(acc.getPlainPassword(), ' ', 128);

                    // The first pass sends "99999999" in the 8-byte time field. The second pass,
                    // flagged by firstReserveSearchFlag, sends it blank.
                    if (firstReserveSearchFlag) {
                        sndReserveSearchMsg = true;
                        enc.writeBytes(" ", ' ', 8);   //PrintTimeType
                    } else {
                        enc.writeBytes("99999999", ' ', 8);   //PrintTimeType
                    }

                    enc.writeBytes("0", ' ', 1);
                    enc.writeBytes("0", ' ', 1);

                    enc.writeDigits(MaxRequestCount, 2, false);  //Request count

                    if (query.getSeqCode() != null) {
                        enc.write(query.getSeqCode());
                        // pad the continuation key to 50 bytes
                        enc.writeBytes(" ", ' ', 50 - query.getSeqCode().length);
                    } else {
                        enc.writeBytes(" ", ' ', 50);
                    }

                    sendPacket(trType, true, enc.getData(), session, sessionId);
                }
            } catch (IOException e) {
                handleException(-1, e);
            }
        }
    }


    /**
     * Multiply-and-add hash over the string's chars. long overflow simply wraps, and the hex form
     * treats the result as unsigned. "ab" gives 97*94049+98 = 9122851, which is "8b3423".
     * onConnected sends it as a 20-character field.
     */
    public static String BKDRHash(String str) {
        long seed = 94049; // 31 131 1313 13131 131313 etc..
        long hash = 0;
        for (int i = 0; i < str.length(); i++) {
            hash = (hash * seed) + str.charAt(i);
        }
        return Long.toHexString(hash);
    }

    /**
     * Sends the handshake and reads exactly one reply before returning, so the session is open
     * before queued requests flow. The length field counts the whole frame: 4+6+4+128+20 = 162 for
     * "open" and 4+6+4+20 = 34 for "reop". An interrupt while reading becomes a RuntimeException.
     */
    @Override
    public void onConnected() throws IOException {
        PacketOutputStream out = super.getOutputStream();
        if (out == null) {
            throw new IOException("connection closed");
        }
        synchronized (out) {
            if (sessionId == null) {
                Log.d("", "SEMA open");
                out.writeBytes("SEMA");
                out.writeDigits(162, 6, true);
                out.writeBytes("open");
                out.writeBytes(SiseAgent.getInstance().getPhoneId(), ' ', 128);
                out.writeBytes(BKDRHash(passport.getUserId()), ' ', 20);
            } else {
                out.writeBytes("SEMA");
                out.writeDigits(18 + 16, 6, true);
                out.writeBytes("reop");
                out.writeBytes(sessionId, ' ', 20);
            }
            out.flush();

            try {
                readSinglePacket();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        Log.i("", "XSession connected login=" + isLogedin());

        if (isLogedin()) {
            TradeApp.hideProgress();
        }
    }

    /**
     * Anything other than an IOException is rethrown as a RuntimeException. Otherwise the pending
     * queue is cleared and the returned request picks the reaction. Before login only an alert (or
     * nothing if inactive) is shown; with no request, a reconnect notice. An order asks the user
     * to check results; several pending requests get an alert; a single non-order request offers a
     * blocking resend.
     */
    @Override
    public void handleException(int msgType, Exception ex) {

        Log.e("Err", ex.getMessage(), ex);

        if (!(ex instanceof IOException)) {
            throw new RuntimeException(ex);
        }

        TradeRequest q;

        q = clearPendingRequest();

        if (!isLogedin()) {
            if (!isActive()) {
                Log.e("Login", "");
                TradeApp.hideProgress();
            } else {
                TradeApp.showAlert("", "\ub124\ud2b8\uc6cd \uc811\uc18d\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.\n\uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc2ed\uc2dc\uc624.");
            }
            return;
        }

        if (q == null) {
            TradeApp.showNotify("\ub124\ud2b8\uc6cd \uc0c1\ud0dc\uac00 \ubcc0\uacbd\ub418\uc5c8\uc2b5\ub2c8\ub2e4.\n\uc7ac\uc811\uc18d\uc744 \uc2dc\ub3c4\ud569\ub2c8\ub2e4.");
            return;
        }

        String title = XPacket.getPacketType(q.trCode);

        if (q.isOrderRequest()) {
            TradeApp.showAlert(title, "\ub124\ud2b8\uc6cd \uc624\ub958\ub85c \uc778\ud558\uc5ec \ucc98\ub9ac \uacb0\uacfc\ub97c\n"
                    + "\uc218\uc2e0\ud558\uc9c0 \ubabb\ud558\uc600\uc2b5\ub2c8\ub2e4.\n[\uc870\ud68c]\ud0ed\uc5d0\uc11c \ucc98\ub9ac \uacb0\uacfc\ub97c \ud655\uc778\ud558\uc2ed\uc2dc\uc624");
        } else if (q.next != null) {
            TradeApp.showAlert(title, "\ub124\ud2b8\uc6cd \uc624\ub958\ub85c \ub370\uc774\ud130\ub97c \uc815\uc0c1\uc801\uc73c\ub85c \uc218\uc2e0\ud558\uc9c0 \ubabb\ud558\uc600\uc2b5\ub2c8\ub2e4.");
        } else {
            synchronized (retryListener) {
                TradeApp.showConfirm(title, "\uc790\ub8cc\uc804\uc1a1\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.\n\uc7ac\uc804\uc1a1 \ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?", retryListener);
                try {
                    retryListener.waitResult();
                } catch (InterruptedException e) {
                }
                if (retryListener.isSelectedOK()) {
                    // The stored dataSource is already encrypted and headed, so it goes through
                    // the six-argument sendPacket, which frames it without encrypting again.
                    sendPacket(q.trCode, q.doEncrypt, q.dataSource, q.arg1, q.arg2, false);
                }
            }
        }
    }

    private TradeRequest clearPendingRequest() {
        /*
         *  Empties the pending queue and returns the first order request,
         *  or else the first pending request.
         */
        synchronized (reqQueue) {
            // The head is detached before the scan, so the returned request keeps its next link.
            // handleException uses that link to tell whether more requests were pending.
            TradeRequest head = reqQueue.next;
            reqQueue.next = null;
            TradeRequest q = head;
            while (q != null) {
                if (q.isOrderRequest()) {
                    return q;
                }
                q = q.next;
            }
            return head;
        }
    }

    /**
     * Node of the pending list and carrier of one request's framed body. The no-arg constructor
     * makes the list's sentinel head.
     */
    static class TradeRequest extends AbstractPacket {
        String cmd;
        String trCode;
        boolean bPKI = false;
        boolean doEncrypt;


        byte[] dataSource;
        int arg1;
        int arg2;
        short machineID = 0;
        boolean contData = false;

        public TradeRequest next;

        TradeRequest() {
        }

        /**
         * Used by sendPacket with an empty cmd. dataSource holds the fully built, possibly
         * encrypted packet.
         */
        TradeRequest(String cmd, String trCode, boolean doEncrypt, byte[] dataSource, int arg1,
                     int arg2) {
            this.cmd = cmd;
            this.trCode = trCode;
            this.doEncrypt = doEncrypt;
            this.dataSource = dataSource;
            this.arg1 = arg1;
            this.arg2 = arg2;
        }

        /**
         * Variant with cmd "DATA", used for the delayed-order slot. There dataSource holds the raw
         * body, not a finished packet.
         */
        TradeRequest(String trCode, boolean doEncrypt, byte[] dataSource, int arg1, int arg2) {
            this.cmd = "DATA";
            this.trCode = trCode;
            this.doEncrypt = doEncrypt;
            this.dataSource = dataSource;
            this.arg1 = arg1;
            this.arg2 = arg2;
        }

        public boolean isOrderRequest() {
            return (XPacket.isOrderRequest(trCode));
        }

        @Override
        public boolean writeInto(PacketEncoder stream) throws IOException {
            // Writes through the global session instance and returns false, writing nothing, when
            // that session is inactive.
            XSession ss = (XSession) TradeSession.getInstance();
            if (!ss.isActive()) {
                return false;
            }
            Log.e("", "req trcode=" + trCode);
            ss.writePacket(this, stream);
            return true;
        }

    }

    /**
     * Encrypts the body when doEncrypt is set, returning null if the KSClient throws or yields
     * null. The TR header is then built from the length after encryption and placed before the
     * body.
     */
    byte[] GetShinhanSendPacket(boolean doEncrypt, String trCode, byte[] data) {
        byte[] encData = data;
        if (doEncrypt) {
            try {
                encData = ksc.encrypt(data);
            } catch (KSException e) {
                e.printStackTrace();
                return null;
            }
            if (encData == null) {
                return null;
            }
        }
        byte[] header = toTRHeader(trCode, encData.length, doEncrypt);
        return MyHelper.combine(header, encData);
    }

    /**
     * Appends at the tail before posting, so the request is on the list when its reply reaches the
     * matching loop in handleResponse.
     */
    private void queueRequest(TradeRequest newPost) {
        TradeRequest q;
        synchronized (reqQueue) {
            q = reqQueue;
            while (q.next != null) {
                q = q.next;
            }
            q.next = newPost;
        }

        super.postPacket(newPost);
    }

    /**
     * data must already be a headed packet. If the socket is down, notifyConnecting runs first and
     * the request is still queued. The final flag is accepted but not stored.
     */
    private void sendPacket(String trCode, boolean doEncrypt, byte[] data, int arg1, int arg2,
                            boolean bConData) {
        if (XApp.isStageServerMode) {
            try {
                String testLogData = toHexaString(data);
                ArrayList<String> dList = split1024byte(testLogData);
                myLog(trCode, dList);
                Log.e("", "dataSource length = " + data.length);
                String txt = "" + XPacket.getPacketType(trCode) + "(" + trCode + ")"
                        + new String(data, "EUC-KR");
                Log.e("", "" + txt);
            } catch (Exception err) {
            }
        }
        if (!super.isConnected()) {
            notifyConnecting();
        }
        queueRequest(new TradeRequest("", trCode, doEncrypt, data, arg1, arg2));
    }

    /**
     * Builds the headed, possibly encrypted packet. If that fails the request is logged and
     * dropped, so nothing waits for a reply.
     */
    private void sendPacket(String trCode, boolean doEncrypt, byte[] data, int arg1, int arg2) {
        byte[] packet = GetShinhanSendPacket(doEncrypt, trCode, data);
        if (packet == null) {
            Log.e("", "encryption failed, request not sent: " + trCode);
            return;
        }
        sendPacket(trCode, doEncrypt, packet, arg1, arg2, false);
    }

    private void myLog(String TrCode, ArrayList<String> list) {
        Iterator it = list.iterator();
        while (it.hasNext()) {
            String item = (String) it.next();
            Log.e("", "" + TrCode + ",data=[" + item + "]");
        }
    }

    /**
     * Cuts the hex dump into 3072-character chunks, about 1024 bytes at three characters each, for
     * logging. A 7000-character string gives 3072, 3072 and 856.
     */
    private ArrayList<String> split1024byte(String targetStr) {
        ArrayList<String> list = new ArrayList<String>();
        int stepSize = 1024 * 3;
        int startIdx = 0;
        int endIdx = 0;
        boolean flag = true;
        while (flag) {
            endIdx = startIdx + stepSize;
            if (endIdx > targetStr.length()) {
                endIdx = targetStr.length();
                flag = false;
            }
            String part = targetStr.substring(startIdx, endIdx);
            list.add(part);
            startIdx = endIdx;
        }
        return list;
    }

    @Override
    protected void receivePacket(PacketDecoder stream) throws IOException {

        // The incoming frame header is 18 bytes: a 4-byte type, a 6-digit length that includes
        // those 18, a 4-byte command and a 4-digit status. A length of 120 leaves a 102-byte body.
        stream.setPacketSize(18);
        String packetType = stream.readByteString(4);

        int pktSize = stream.readDigits(6, false);
        pktSize -= 18;
        String cmdType = stream.readByteString(4);
        int status = stream.readDigits(4, false);
        stream.setPacketSize(pktSize);

        // On error the session id is dropped. A failed "reop" is retried as "open" by calling
        // onConnected again. Any other failure alerts the user, drops pending requests,
        // disconnects and throws so the caller stops reading.
        if (status != 0) {/* a non-zero status carries an error message */
            String err = stream.readUTF(pktSize);
            sessionId = null;
            if (cmdType.equals("reop")) {// reopen failed, retry with 'open'
                Log.d("", "'reop'en error, try as using 'open'");
                onConnected();
                return;
            }
            Log.e("", "receivePacket: \uc11c\ubc84 \uc811\uc18d \uc624\ub958 " + cmdType + ": " + err);
            TradeApp.showAlert("\uc11c\ubc84 \uc811\uc18d \uc2e4\ud328",
                    "\uc11c\ubc84 \uc5f0\uacb0\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.\n\uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc2ed\uc2dc\uc624.");
            super.removePendingRequests();
            super.disconnect();
            throw new IOException();

        }

        if (cmdType.equals("open")) {
            stream.readByteString(pktSize);
        } else if (cmdType.equals("reop")) {
            // Wakes any thread waiting on this session's monitor once the reopen is confirmed.
            synchronized (this) {
                notifyAll();
            }
        } else if (cmdType.equals("clos")) {
            TradeApp.showNotify("\uc11c\ubc84\uc640\uc758 \uc5f0\uacb0\uc774 \ub04a\uc5b4\uc84c\uac70\ub098 \uc811\uc18d\uc5d0 \uc2e4\ud328 \ud558\uc600\uc2b5\ub2c8\ub2e4.\n\ub2e4\uc2dc \uc811\uc18d \ud574 \uc8fc\uc2ed\uc2dc\uc624.");
            doLogout(true);
        } else if (cmdType.equals("data")) {
            handleResponse(0, stream);
        }

    }

    @Override
    protected void writeTradeHeader(int port) throws IOException {
        PacketOutputStream out = super.getOutputStream();
        if (out == null) {
            throw new IOException("connection closed");
        }
        synchronized (out) {

        }
    }

    private void writeSemaClosePacket() throws IOException {
        PacketOutputStream out = super.getOutputStream();
        if (out == null) {
            throw new IOException("connection closed");
        }
        synchronized (out) {
            out.writeBytes("");
            out.flush();
        }
    }


    /**
     * Writes a request (SEMA header, length, TR code and data) to the stream.
     */
    private void writePacket(TradeRequest request, PacketOutputStream out) throws IOException {
        // Builds the outgoing frame: "SEMA", a 6-digit length counting the packet plus 26 bytes of
        // frame (4+6+4+12), "data", the TR code padded to 12, then the packet. A 200-byte packet
        // gets "000226". Passport must be set, as it is after doLogin.
        PacketOutputStream outTest = getOutputStream();
        if (outTest == null) {
            throw new IOException("out is null ,invalid connection");
        }

        if (passport == null) {
            throw new IOException("invalid connection");
        }

        byte[] trPacket = request.dataSource;

        String trType = request.trCode;
        out.write("SEMA".getBytes());
        String pktLen = String.format("%06d", trPacket.length + 26);
        out.write(pktLen.getBytes());
        out.write("data".getBytes());
        out.writeBytes(trType, ' ', 12);
        out.write(trPacket);

    }

    @Override
    public void showSecureKeyboard(SecureActivity secureActivity, int requestCode, boolean isSecurityKey, String title) {
        // Every branch passes the same extra and maps the request code through
        // Util.getSmallRequestCode, so the result comes back to dispatchSecureInputResult with
        // that code.
        Intent intent = new Intent(secureActivity, SecureInput.class);
        intent.putExtra("title", title);
        boolean isAccountPassword = title.equals(TradeApp.msgAccountPasswordKeypadTitle);

        if (isAccountPassword) {
            if (isSecurityKey) {
                intent.putExtra("keySets", "");
                secureActivity.startActivityForResult(intent, Util.getSmallRequestCode(requestCode));
            } else {
                intent.putExtra("keySets", "");
                secureActivity.startActivityForResult(intent, Util.getSmallRequestCode(requestCode));
            }
        } else {
            intent.putExtra("keySets", "");
            secureActivity.startActivityForResult(intent, Util.getSmallRequestCode(requestCode));
        }
    }

    @Override
    public void dispatchSecureInputResult(SecureActivity secureActivity, int requestCode,
                                          int resultCode, Intent data) {
        Log.d("", "dispatchSecureInputResult: requestCode=" + requestCode + ",resultCode="
                + resultCode);
        // Cancelled input is ignored. Otherwise the "planPassword" extra, or "" when no Intent
        // came back, is passed as both values to the activity.
        if (resultCode != Activity.RESULT_CANCELED) {
            String result = "";
            if (data != null)
                result = data.getStringExtra("planPassword");
            secureActivity.handleSecureDataInput(requestCode, result, result);
        }
    }

    @Override
    public ArrayList<OrderOption> getOptionList() {
        return XOrderOption.getOptionList();
    }

    @Override
    public String getPriceType(StockData stock) {
        return "";
    }

    @Override
    public void onConnectionRequest() {

    }

    @Override
    public void sendTR(int pktType, String data) {

    }

    byte[] getCertServerRegist() {
        String data = String.format("", passport.getUserId(),
                ((XPassport) passport).getPhoneFullNo(), "TT", "2");
        if (data.length() != 26) {
            Log.d("", "*********");
        }
        return data.getBytes();
    }

    byte[] getRegistContractAlert() {
        String data = String.format("", passport.getUserId());
        return data.getBytes();
    }

    /**
     * The length field is the body length plus XPacket.HEADER_SIZE, as 5 digits. The MAC address
     * is cut to 12 characters, or twelve zeros when missing. The format gives
     * 5+4+14+16+1+6+1+1+17+3+20+1+1+2+1+1 = 94 characters when each value fits its width. Longer
     * values are not cut and are only logged. The next-to-last digit is 1 for encrypted bodies.
     */
    public byte[] toTRHeader(String TrCode, int len, boolean doEncrypt) {

        int sendPacketLen = len + XPacket.HEADER_SIZE;

        String phoneNo = passport.getPhoneNo();
        String userId = passport.getUserId();

        // MAC address, at most 12 characters
        String macAddress = Util.getMACAddress(null, true);
        if (Util.isEmpty(macAddress)) {
            macAddress = "000000000000";
        } else if (macAddress.length() > 12) {
            macAddress = macAddress.substring(0, 12);
        }

        String headerText = String.format("%05d%-4s%-14s%-16s%-1s%-6s%d%d%-17s%-3s%-20s%d%d%-2s%d%d", sendPacketLen, TrCode, phoneNo, userId, "", " ", 3, 0, " ",
                "101", macAddress, 1, 1, " ", doEncrypt ? 1 : 0, 0);

        byte[] header = headerText.getBytes();
        if (header.length != XPacket.HEADER_SIZE) {
            Log.e("", "toTRHeader exp 94, but size=" + header.length + ", d.len = " + sendPacketLen);
        }
        return header;

    }

    /**
     * Same as sendEnableRefreshBtnMessage: it sends the refresh-enable message only when a search
     * handler is registered.
     */
    void sendEnableRefreshBtnMsg() {
        if (searchResultHandler != null) {
            Message msg = new Message();
            msg.what = MSG_ENABLE_REFRESH_BUTTON;
            searchResultHandler.sendMessage(msg);
        }
    }


}
