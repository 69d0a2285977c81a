/*
 * Holds one order-book snapshot read from a little-endian packet stream: ten sell and ten buy
 * levels in a 20-slot array, plus totals, limit prices and flag bytes. The no-argument form gives
 * zeroed placeholders that all share one static array.
 */
package semaphore.stocktrade.sise;

import com.jaldevex.net.PacketInputStream;

import java.io.IOException;

import semaphore.stocktrade.core.HogaInfo;
import semaphore.stocktrade.util.Util;

/**
 * 호가잔량 데이터 (20개 호가와 기타정보)
 */
public class HogaInfoList {
    public static int JangGubun_시간외단일가 = 70;

    public final int totalsellVolume;
    public final int totalbuyVolume;
    public final int GB_JangGubun;
    public final int GB_JanRyang;

    private HogaInfo[] hogas;

    public final HogaInfo sangHanGa;
    public final HogaInfo haHanGa;

    public int nCode;
    public int exFlags;
    public int priceLimitStep;

    private static final HogaInfo[] empty;

    static {
        empty = new HogaInfo[20];
        for (int i = 0; i < empty.length; i++) {
            empty[i] = new HogaInfo(0, 0, i >= 10);
        }
    }

    HogaInfoList() {
        this.hogas = empty;
        this.nCode = 0;
        totalsellVolume = totalbuyVolume = GB_JangGubun = GB_JanRyang = 0;
        sangHanGa = new HogaInfo(0, 0, false);
        haHanGa = new HogaInfo(0, 0, false);
    }

    /**
     * Consumes exactly 200 bytes: two leading ints, ten groups of four ints, four total ints, two
     * limit ints, two flag bytes, two skipped bytes and a trailing int. Every field is positional,
     * so the read order must match the sender's layout.
     */
    HogaInfoList(PacketInputStream dx) throws IOException {
        HogaInfo[] hogas = new HogaInfo[20];

        // 합계 (사용하지 않음)
        dx.readInt_LE();

        nCode = dx.readInt_LE();

        for (int i = 0; i < 10; i++) {
            final int sellPrice = dx.readInt_LE();
            final int buyPrice = dx.readInt_LE();
            final int sellQuantity = dx.readInt_LE();
            final int buyQuantity = dx.readInt_LE();

            // Sell levels fill the array backwards and buy levels fill it forwards. The first
            // group read lands in slots 9 and 10 and the tenth in slots 0 and 19, so the two sides
            // meet in the middle.
            hogas[9 - i] = new HogaInfo(sellPrice, sellQuantity, true);
            hogas[i + 10] = new HogaInfo(buyPrice, buyQuantity, false);
        }
        this.hogas = hogas;

        totalsellVolume = dx.readInt_LE();
        totalbuyVolume = dx.readInt_LE();
        GB_JangGubun = dx.readInt_LE();
        GB_JanRyang = dx.readInt_LE();

        sangHanGa = new HogaInfo(dx.readInt_LE(), 0, false);
        haHanGa = new HogaInfo(dx.readInt_LE(), 0, false);

        exFlags = Util.byteToIntFlags(dx.readByte());
        priceLimitStep = Util.byteToIntFlags(dx.readByte());
        dx.skipEnforce(2);

        // 타임스탬프 (사용하지 않음)
        dx.readInt_LE();

        this.hogas = hogas;
    }

    public HogaInfo[] getHogaList() {
        return this.hogas;
    }

    public void setStockCodeOnlyResetData(int n) {
        this.nCode = n;
    }
}
