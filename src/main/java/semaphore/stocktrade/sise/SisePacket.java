/*
 * Builds outgoing request frames: a packet holds a command plus either one stock code or a
 * favorites list, and writeInto picks the body by command. Each frame starts with prepareHeader's
 * signature, command and total length. Any command without a case writes nothing and still returns
 * true.
 */
package semaphore.stocktrade.sise;

import com.jaldevex.net.AbstractPacket;
import com.jaldevex.net.PacketEncoder;
import com.jaldevex.net.PacketOutputStream;

import java.io.IOException;

import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.core.StockCodeMng;

public class SisePacket extends AbstractPacket {
	//request
	public final static int StartSingleSise		= 13;
	public final static int StopSingleSise		= 15;

	public final static int RegisterUserInfo 	= 1;
	

	public static class FavorListInfo {
		// 관심종목 Page 정보 (1번 ~ 10번) & 유일 조건
		public static final int minFavPageNo = 1;
		public static final int maxFavPageNo = 10;
		
		public int favorPage = 0;
		public int favorCnt = 0;
		public String favorList = "";
		
		/**
		 * Entries are "code,quantity,kind" joined by "|", with no separator before the first.
		 */
		public void add(String stk_cd, int hold_qty, int hold_gb) {
			if(favorCnt > 0)
				favorList += "|";
			
			favorList += String.format("%d,%d,%d", StockCodeMng.convertIntStockCode(stk_cd), hold_qty, hold_gb);
			TradeApp.slog("favorList=", favorList);
			
			++favorCnt;
		}
	}

	static final int userIDSize = 128;
	
	static final int stockNameSize = 60;
	public final static int AddFavListByHold	= 36;	
	public final static int StartHoga			= 20;
	public final static int StopHoga			= 21;
	
	public final static int StartHogaExtra		= 23;
	public final static int StopHogaExtra		= 24;

	public final static int TradeAgentReq	 	= 101;
	public final static int TradeAgentRes	 	= 102;
	public final static int TradeAgent2Req	 	= 105;
	public final static int TradeAgent3Req	 	= 106;
	public final static int TradeAgent3Res	 	= 107;

	public static final int SiseMsg = 51;

	// Response
	public final static int HogaMsg 			= 61;
	public final static int GeneralResponse 	= 70;

	public final static int TRADE_HEADER_SIZE = 144;

	private int iStockCode;
	private int command;
	private FavorListInfo favorList;
	private byte[] data;

	public SisePacket(int command, int iStockCode) {
		this.command = command;
		this.iStockCode = iStockCode;
	}
	
	public SisePacket(FavorListInfo favorList) {
		command = AddFavListByHold;
		this.favorList = favorList;
	}

	public boolean writeInto(PacketEncoder out) throws IOException {
		
		switch (command) {
		case SisePacket.StartSingleSise:
		case SisePacket.StopSingleSise:
		case SisePacket.StartHoga:
		case SisePacket.StopHoga:
		case SisePacket.StartHogaExtra:
		case SisePacket.StopHogaExtra:
			// A 4-byte stock-code body gives a declared length of 16.
			prepareHeader(out, 4);
			out.writeInt_LE(iStockCode);
			break;

		case SisePacket.AddFavListByHold:
			// Counts the list's encoded bytes plus 4 for the page number, matching what is written
			// below.
			prepareHeader(out, favorList.favorList.getBytes().length + 4);
			out.writeInt_LE(favorList.favorPage);
			out.write(favorList.favorList.getBytes());
			break;
			
		default:
			break;
		}		
		return true;
	}
	
	/**
	 * Also used by SiseConnection to check and strip incoming headers.
	 */
	static final int headerSize = 12;
	static final int packetHeaderSignature = 2;

	protected void prepareHeader(PacketOutputStream out, int bodySize) throws IOException {
		out.writeInt_LE(packetHeaderSignature);
		out.writeInt_LE(command);
		out.writeInt_LE(bodySize + headerSize);
	}
}
