/*
 * Builds byte packets for a trading server. Each packet is a 5-byte header (type, a two-byte body
 * length high byte first, two command bytes), then the body, a byte 3 and a final XOR checksum
 * byte. ToPacket wraps a fixed-layout file record from ToPacketData, and the two toEncPacket
 * overloads wrap raw bytes prefixed with either a file name or a one-byte id. All three go through
 * toPacketHead and toPacket. The remaining static methods only build left-justified fixed-width
 * text fields for packet bodies.
 */
package semaphore.stocktrade.shinhan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class XProtocol {
    /**
     * Uses type byte 2 with command bytes 132 and 64. The header length counts only the body, not
     * the header or the two trailer bytes.
     */
    public static byte[] ToPacket(String fileName, String fileText) {
        byte[] bodyPacket = ToPacketData(fileName, fileText);
        byte[] header = toPacketHead((byte)2, bodyPacket.length, (byte)132, (byte)64);
        return toPacket(header, bodyPacket);
    }

    static void log(String message) {
        System.out.println(message);
    }

    /**
     * Returns a new array holding a followed by b. If a write throws, the error is logged and null
     * is returned.
     */
    static byte[] combineArray(byte[] a, byte[] b) {
        byte[] result = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(a);
            out.write(b);
            result = out.toByteArray();
        } catch (IOException e) {
            log(e.toString());
        }
        return result;
    }

    /**
     * The file name's bytes, in the platform default charset, go directly before data with no
     * padding or separator. Type 1 and commands 134 and 64 mark this form.
     */
    public static byte[] toEncPacket(String fileName, byte[] data) {
        byte[] bodyPacket = combineArray(fileName.getBytes(), data);
        byte[] header = toPacketHead((byte)1, bodyPacket.length, (byte)134, (byte)64);
        return toPacket(header, bodyPacket);
    }

    /**
     * The layout is header, body, byte 3, then a zero placeholder that fillCheckSumInEnd
     * overwrites. The placeholder must be last because the checksum covers every byte before it. A
     * 10-byte body gives a 17-byte packet, and any IOException yields null.
     */
    static byte[] toPacket(byte[] header, byte[] body) {
        byte[] out = null;
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            byteOut.write(header);
            byteOut.write(body);
            byteOut.write(3);
            byteOut.write(0);
            out = byteOut.toByteArray();
            fillCheckSumInEnd(out);
        } catch (IOException e) {
            return null;
        }
        return out;
    }

    /**
     * The body starts with byte 64 and four zero bytes, then the file name as given, then 6 + 82 +
     * 2 + 3 spaces, the text "000" and the file text. Only the padding has a fixed width, so a
     * longer or shorter fileName shifts every later field.
     */
    public static byte[] ToPacketData(String fileName, String fileText) {
        byte[] data = null;
        String fileHeader = String.format("%6s", " ");
        String reserve = String.format("%82s", " ");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(64);
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(fileName.getBytes());
            out.write(fileHeader.getBytes());
            out.write(reserve.getBytes());
            out.write("  ".getBytes());
            out.write("   ".getBytes());
            out.write("000".getBytes());
            out.write(fileText.getBytes());
            data = out.toByteArray();
        } catch (IOException e) {
            return null;
        }
        return data;
    }

    /**
     * The header length is data.length + 1 because the body is packetId followed by data. For 4
     * data bytes the header says 5.
     */
    static byte[] toEncPacket(byte packetId, byte[] data) {
        byte[] header = toPacketHead((byte)1, data.length + 1, (byte)132, (byte)32);
        byte[] packetBody = new byte[0];
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(packetId);
            out.write(data);
            packetBody = out.toByteArray();
        } catch (IOException e) {
        }
        return toPacket(header, packetBody);
    }

    /**
     * Splits datalength by division: 300 gives high 1 and low 300 - 256 = 44. A byte of 128 or
     * more is stored as a negative Java byte with the same bits, so a length of 200 gives low byte
     * 0xC8.
     */
    static byte[] toPacketHead(byte packetId, int datalength, byte cmd1, byte cmd2) {
        byte[] ret = new byte[5];
        byte high = (byte)(datalength / 256);
        byte low = (byte)(datalength - high * 256);
        ret[0] = packetId;
        ret[1] = high;
        ret[2] = low;
        ret[3] = cmd1;
        ret[4] = cmd2;
        return ret;
    }

    /**
     * XORs every byte except the last and stores the result in the last slot, so the caller must
     * leave that slot free. For 0x02, 0x00, 0x01 and a placeholder, the checksum is 0x03.
     */
    static void fillCheckSumInEnd(byte[] pkt) {
        byte checksum = 0;
        for (int i = 0; i < pkt.length - 1; ++i) {
            checksum = (byte)(checksum ^ pkt[i]);
        }
        pkt[pkt.length - 1] = checksum;
    }

    /**
     * Gives 34 characters: id and password each padded to 8, the letters F and I, a fixed address
     * padded to 15, and the code 0. The widths are minimums, so a longer id or password is not cut
     * and pushes the later fields right.
     */
    public static String GetLoginText(String userId, String userPw) {
        String ip = "203.0.113.42";
        String cpmCd = "0";
        return String.format("%-8s%-8s%s%s%-15s%s", userId, userPw, "F", "I", ip, cpmCd);
    }

    public static String GetIDPwdIP(String userId, String userPw, String macAddress) {
        return String.format("%-8s%-8s%-15s", userId, userPw, macAddress);
    }

    public static String GetIDisPwd(String userId, String userPw) {
        return String.format("%-8s%-1s", userId, userPw);
    }

    public static String GetCRLWeb(String machineID, String certPwd, String reqCode, String reqDate, String csrData) {
        return String.format("%4d%-256s%-8s%-1s%-128s%-1s", 0, "00050000", certPwd, reqCode, reqDate, csrData);
    }

    public static String CashInputStr(String acctNo, String acctPwd, String stockCode, String stockName, String price, String amount, String price_amount, String tranType, String jongGubun, String tranTime) {
        return String.format("%-1s%-11s%-8s%-1s%-12s%-2s%-1s%-10s%-9s%-10s", acctNo, acctPwd, stockCode, stockName, price, amount, price_amount, tranType, jongGubun, tranTime);
    }

    public static String CreditInputStr(String acctNo, String acctPwd, String stockCode, String stockName, String price, String amount, String price_amount, String tranType, String trancode, String userid, String jongGubun, String tranTime) {
        return String.format("%-1s%-11s%-8s%-1s%-12s%-2s%-1s%-10s%-9s%-8s%-2s%-10s", acctNo, acctPwd, stockCode, stockName, price, amount, price_amount, tranType, trancode, userid, jongGubun, tranTime);
    }

    public static String ReserveInputStr(String acctNo, String acctPwd, String stockCode, String stockName, String price, String amount, String price_amount, String tranType, String userid, String jongGubun, String tranTime) {
        return String.format("%-1s%-11s%-8s%-1s%-12s%-2s%-10s%-9s%-10s%-8s%-2s", acctNo, acctPwd, stockCode, stockName, price, amount, price_amount, tranType, userid, jongGubun, tranTime);
    }

    public static String JoinListupInputStr(String acctNo, String acctPwd, String stockCode, String bnsGubun, String evalGubun) {
        return String.format("%-11s%-8s%-12s%-1s%-41s", acctNo, acctPwd, stockCode, bnsGubun, evalGubun);
    }

    public static String RealJoinListupInputStr(String acctNo, String acctPwd, String stockCode, String bnsGubun) {
        return String.format("%-11s%-8s%-12s%-1s", acctNo, acctPwd, stockCode, bnsGubun, stockCode);
    }

    public static String ReserveJoinListupInputStr(String acctNo, String acctPwd, String jongGubun, String reserveNum, String evalGubun) {
        return String.format("%-11s%-8s%-8s%-10s%-41s", acctNo, acctPwd, jongGubun, reserveNum, evalGubun);
    }

    public static String StandardJoinListupInputStr(String acctNo, String acctPwd, String evalGubun) {
        return String.format("%-11s%-8s%-41s", acctNo, acctPwd, evalGubun);
    }

    public static String CreditJoinListupInputStr(String acctNo, String acctPwd, String nextGubun, String evalGubun) {
        return String.format("%-11s%-8s%-1s%-41s", acctNo, acctPwd, nextGubun, evalGubun);
    }

    public static String AvailableJoinListupInputStr(String acctNo, String acctPwd, String stockCode, String tranPrice, String tranAmount, String profitGubun, String finLoanGubun, String userid) {
        return String.format("%-1s%-11s%-8s%-12s%-9s%-2s%-2s%-9s", acctNo, acctPwd, stockCode, tranPrice, tranAmount, profitGubun, finLoanGubun, userid);
    }

    public static String CreditAvailableJoinListupInputStr(String acctNo, String acctPwd, String stockCode, String tranPrice, String tranAmount, String profitGubun, String finLoanGubun, String userid) {
        return String.format("%-11s%-8s%-12s%-9s%-9s%-2s%-2s%-2s", acctNo, acctPwd, stockCode, tranPrice, tranAmount, profitGubun, finLoanGubun, userid);
    }

    public static String RevMoneyJoinListupInputStr(String acctNo, String acctPwd) {
        return String.format("%-11s%-8s", acctNo, acctPwd);
    }
}
