/*
 * Holds a decoded packet: command, numeric result, and payload.
 */
package semaphore.stocktrade.shinhan;

public class TradeAgentInfo {

    public String cmd;
    public int    result;
    public byte[] packetData;

    public TradeAgentInfo(String cmd, int result, byte[] data) {
        this.cmd        = cmd;
        this.result     = result;
        this.packetData = data;
    }


    static String getString(byte[] src, int offset, int len)
    {
        byte[] temp = new byte[len];

        System.arraycopy(src, offset, temp, 0, len);
        return new String(temp,  0, len);
    }

    /**
     * Header layout: bytes 0-3 read and ignored, 4-9 decimal total length, 10-13 command, 14-17
     * decimal result, and the payload starts at 18. E.g. a length field "000030" copies 12 payload
     * bytes, and a total of 18 or less gives an empty payload.
     */
    public static TradeAgentInfo parse(byte packet[])
    {
        getString(packet, 0, 4);
        int    len = Integer.parseInt(getString(packet,   4, 6));
        String cmd = getString(packet,  10, 4);
        int result = Integer.parseInt(getString(packet, 14, 4));

        byte[] data = new byte[0];
        len = len - 18;

        if (len > 0)
        {
            data = new byte[len];
            System.arraycopy(packet, 18, data, 0, len);
        }

        return new TradeAgentInfo(cmd, result, data);
    }

}
