/*
 * Holds the TR codes used on the wire, sorts a code into order, search or certificate requests,
 * and parses received responses. The public constructor reads the fixed 94-byte header field by
 * field from a PacketDecoder and then reads the body. A "00" return code keeps the body as data,
 * normally decrypted through the session, while any other code keeps it raw in MessageData.
 * recvPacket is a separate path that reads a length-prefixed message and hands it to
 * TradeAgentInfo.parse.
 */
package semaphore.stocktrade.shinhan;

import android.util.Log;

import com.jaldevex.net.PacketDecoder;

import java.io.IOException;

import semaphore.stocktrade.core.TradeSession;

// 신한證券 전용.

public class XPacket
{
	public static final String GRP = "101";
	public static final String DEVICE_FLAG = "L";
	public static final int SEC_DC = 3;

	public final static String TR_NotSupported = "NNNNNNNN";

	public final static String TR_세션키교환  		= "9000";
	public final static String TR_로그인  		= "0111";
	public final static String TR_체결미체결   	= "3433";
	public final static String TR_보유잔고		  	= "3351";
	public final static String TR_예수금	  	= "3340";
	public final static String TR_신용잔고	  	= "3352";
	public final static String TR_신용예수금 		= "3341";
	public final static String TR_매수가능수량 	= "5023";

	public final static String TR_매수매도 		= "3012";
	public final static String TR_정정취소 		= "3014";
	public final static String TR_예약매수매도 	= "3042";
	public final static String TR_예약정정취소 	= "3044";
	public final static String TR_신용매수매도 	= "3016";
	public final static String TR_신용예약매수매도 	= "3046";
	public final static String TR_예약주문조회 	= "1131";

	/**
	 * Null or empty gives false. The literals are the same codes as TR_매수매도, TR_신용매수매도, TR_예약매수매도,
	 * TR_신용예약매수매도, TR_예약정정취소 and TR_정정취소.
	 */
	public static boolean isOrderRequest(String trCode)
	{
		if (trCode != null && trCode.length() > 0)
		{
			return (trCode.equals("3012") ||                          // 일반매수/매도
							trCode.equals("3016") ||                              // 신용매수/매도
							trCode.equals("3042") ||                              // 예약매수매도
							trCode.equals("3046") ||                              // 신용예약매수매도
							trCode.equals("3044") ||                              // 예약정정취소
							trCode.equals("3014"));
		}
		return false;
	}
	/**
	 * trCode must be non-null, because equals is called on it directly and a null argument throws
	 * NullPointerException.
	 */
	public static boolean isSearchRequest(String trCode)
	{
		return (trCode.equals("3340") ||                          // 예수금
						trCode.equals("3341") ||                              // 신용예수금
						trCode.equals("3433") ||
						trCode.equals("3351") ||
						trCode.equals("3352") ||
						trCode.equals("1131"));
	}

	/**
	 * Matches TR_로그인 and TR_DN조회; null or empty gives false.
	 */
	public static boolean isCertRequest(String trCode)
	{
		if (trCode != null && trCode.length() > 0)
		{
			return (trCode.equals("0111") ||
							trCode.equals("0108"));
		}
		return false;
	}

	public final static String TR_DN조회  = "0108";
	public final static String TR_서비스가입  		= "0109";

	/**
	 * Sum of the header widths the constructor reads: 5+4+14+16+1+6+1+1+17+3+20+1+1+2+1+1 = 94.
	 * packetSize counts the header too, so a packetSize of 150 leaves 56 body bytes.
	 */
	public static int HEADER_SIZE = 64 + 30;

	public String getPacketType()
	{
		return getPacketType(trCode);
	}
	/**
	 * Identity mapping: the packet type is the TR code itself.
	 */
	public static String getPacketType(String tr)
	{
		return tr;
	}
	TradeSession session;
	public int packetSize;

	public String trCode, ret_cd;
	public byte[] data;

	public byte[] MessageData;
	public boolean IsMsgData;

	XPacket(TradeSession session)
	{
		this.session = session;
	}

	/**
	 * The first 10 bytes carry the total length, itself included, in characters 4..9. For example
	 * "000250" there means 240 more bytes. A failed read or a length that is not a number gives null.
	 */
	public TradeAgentInfo recvPacket(PacketDecoder decoder)
	{
		byte[] msgData = new byte[0];

		try
		{
			byte[] head = MyHelper.recvXPacketDecoder(10, decoder);
			String headText = new String(head, 0, head.length);
			String totalLength = headText.substring(4, 10);
			// The 10 header bytes are kept at the front so that TradeAgentInfo.parse sees the
			// whole message.
			msgData = MyHelper.combine(head, MyHelper.recvXPacketDecoder(Integer.parseInt(totalLength) - 10, decoder));
		}
		catch (Exception e)
		{
			Log.e("trade","" + e);
			return null;
		}

		return TradeAgentInfo.parse(msgData);
	}

	public XPacket(XSession session, PacketDecoder decoder) throws IOException
	{
		decoder.maxAvailable();

		// Fields must be read in exactly this order and width, and most are read only to move the
		// decoder past them.
		packetSize = decoder.readDigits(5, false);

		trCode = decoder.readByteString(4);
		Log.d("trade","" + trCode);
		String phoneNo = decoder.readByteString(14);
		String userId = decoder.readByteString(16);

		String inquiry_cls = decoder.readByteString(1);
		String time = decoder.readByteString(6);

		int system_cls = decoder.readDigits(1, false);
		int response_cls = decoder.readDigits(1, false);
		String device_flag = decoder.readByteString(17);
		String routing_flag = decoder.readByteString(3);
		String macAddress = decoder.readByteString(20);
		int multi_ln = decoder.readDigits(1, false);
		int cur_record = decoder.readDigits(1, false);
		ret_cd = decoder.readByteString(2);
		// Only the return code "00" counts as success.
		boolean success = ret_cd.equals("00");
		int encrypted = decoder.readDigits(1, false);
		int errMsg_set = decoder.readDigits(1, false);

		// The body is read whether or not the packet succeeded, so the decoder always ends past
		// this packet.
		int existingBytes = packetSize - HEADER_SIZE;
		byte[] body = decoder.readBytes(existingBytes);
		if (success)
		{
			data = body;

			if( data == null)
			{
				Log.d("trade","XPacket, packet.data=null, data_len=" + existingBytes);
			}

			// A session-key-exchange reply is left undecrypted unless encrypted > 0; every other
			// successful TR is decrypted.
			if (!trCode.equals(XPacket.TR_세션키교환) || encrypted > 0)
			{
				data = session.decrypt(data);
			}
		}
		else
		{
			// On failure data stays null, and the raw body is kept as the server message and
			// logged decoded as EUC-KR.
			IsMsgData = true;
			MessageData = body;
			Log.e("trade","!packet.bSucces TR=" + trCode + ": " + new String(body, "euc-kr"));
		}
		
		Log.d("trade","enc_id_len = " + encrypted);
	}
}
