/*
 * Keeps one TCP socket to a quote server, sends an encrypted user-registration packet on connect,
 * and reads framed packets whose bodies go to a subclass through handleResponse. setServerAddress
 * stores the target and wakes connect, which blocks until an address exists; changing the address
 * closes the current socket. addrChangeLock guards the socket, address and stream fields shared by
 * connect, disconnect, setServerAddress and the read path, while connectionChangeLock serializes
 * connect bodies. Every frame starts with the same 12-byte header of signature, command and total
 * length, all little-endian.
 */
package semaphore.stocktrade.sise;

import android.util.Log;

import app.Util;

import com.jaldevex.net.PacketConnection;
import com.jaldevex.net.PacketDecoder;
import com.jaldevex.net.PacketEncoder;
import com.jaldevex.net.PacketOutputStream;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Random;

import semaphore.stocklib.Crypto;
import semaphore.stocklib.Etc;
import semaphore.stocktrade.TradeApp;

/**
 * 시세 수신을 담당하는 메인 쓰레드입니다.
 */
public abstract class SiseConnection extends PacketConnection {

	protected SiseConnection(String name) {
        super(name);
        // Runs after this class's field initializers but before any subclass constructor body or
        // field initializer, so whatever startProcess triggers cannot rely on subclass state yet.
        super.startProcess();
	}

	/**
	 * 홈트레이딩의 대행사 데이터이다.
	 * 추후 다른 대행사가 생기면 바꿔야 한다.
	 */
	protected int agentCode = 1;
	/**
	 * Written with agentCode as the protocol_type int in both writeTradeHeader variants.
	 */
	public int agentProtocol = 1;

	/**
	 * Encrypted into the registration packet by onConnected; setServerAddress overwrites it on
	 * every call.
	 */
	private String phoneId = "";
    public final String getPhoneId() {
        return phoneId;
    }
    public final void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

	/**
	 * Both streams are created in connect and nulled in disconnect, so readers copy them into
	 * locals before use.
	 */
	private PacketDecoder in;
	private PacketOutputStream out;

	/**
	 * isConnected only checks this field, which connect assigns before the TCP connect completes,
	 * so it can be true while the connect is still pending.
	 */
	private Socket socket;
    public final boolean isConnected() {
        return socket != null;
    }

	public final PacketOutputStream getOutputStream() {
		return out;
	}

	/**
	 * 주소가 바뀌는 걸 동기화하기 위해 서버 주소를 가져오는 작업과 재접속을 동기화한다.
	 */
	private Object addrChangeLock = new Object();

	/**
	 * 리얼데이터 멀티고속탭과 연결한다.
	 */
    public void connect() throws InterruptedException, IOException {
		// Serializes whole connect calls, so two threads cannot build sockets at the same time.
		synchronized( connectionChangeLock ) {
			Socket s = new Socket();

			synchronized (addrChangeLock) {
				// The loop rechecks after every wakeup; wait releases addrChangeLock, which lets
				// setServerAddress store the address and call notifyAll.
				while (serverAddr == null)
					addrChangeLock.wait();

				// Published under the lock so a disconnect from another thread can close this
				// socket even while the connect below is still blocking.
				socket = s;
			}
			
			s.setReuseAddress(false);
			
			TradeApp.slog( 
				"SiseConnection, connect", 
				" server=" + serverAddr.getHostName() + ":" + serverAddr.getPort()
				+ ", local=" + s.getLocalAddress().getHostAddress() + ":" + s.getLocalPort()
			);
			try {
				// Waits up to 60 seconds; on failure disconnect clears the socket and stream
				// fields before the exception is rethrown.
				s.connect(serverAddr, 60 * 1000);
			} catch (IOException e) {
				disconnect();
				throw e;
			}
			TradeApp.slog( 
				"+++SiseConnection, connected!", 
				" server=" + serverAddr.getHostName() + ":" + serverAddr.getPort()
				+ ", local=" + s.getLocalAddress().getHostAddress() + ":" + s.getLocalPort()
			);

			s.setTcpNoDelay(true);
			s.setSoLinger(false, 0);

			// 소켓 버퍼 사이즈 변경
			int rBuff = s.getReceiveBufferSize();
			// Buffers are only ever enlarged, never shrunk; the defaults are 16 KB receive and 8
			// KB send.
			if(rBuff < sizeReceivedBuffer){
				s.setReceiveBufferSize(sizeReceivedBuffer);
				Log.d("lcw", "SiseConnection : connect() setReceiveBufferSize=" + sizeReceivedBuffer );
			}

			int sBuff = s.getSendBufferSize();
			if(sBuff < sizeSendBuffer){
				s.setSendBufferSize(sizeSendBuffer);
				Log.i("lcw", "SiseConnection : connect() setSendBufferSize="+sizeSendBuffer);
			}

			//Socket 입력 스트림의 대기 시간 설정
			s.setSoTimeout(10000);

			// The decoder gets five times the receive size, e.g. 80 KB with the 16 KB default.
			out = new PacketOutputStream(s.getOutputStream());
			in = new PacketDecoder(s.getInputStream(), sizeReceivedBuffer * 5); //수신 버퍼의 5배
			
			// Registration is sent while connectionChangeLock is still held, so no other connect
			// can interleave with it.
			onConnected();
		}
	}
	
	protected void onConnected() throws IOException {
		// 사용자 정보 등록
		PacketEncoder packet = new PacketEncoder();
		Log.i("lcw", "SiseConnection, onConnected");
		
		synchronized (packet) {

			packet.writeInt_LE(SisePacket.packetHeaderSignature); // STX
			packet.writeInt_LE(SisePacket.RegisterUserInfo); // command
			// 396 is 12 header bytes plus a fixed 383-byte region of zero padding and ciphertext
			// plus one trailing length value.
			packet.writeInt_LE(396); // 패킷 전체 크기

			Crypto c = new Crypto("CRYPTO_KEY_PLACEHOLDER");
			String rstr = Long.toHexString(Double.doubleToLongBits(Math.random()));
			rstr += Long.toHexString(Double.doubleToLongBits(Math.random()));
			// Picks a random prefix length from 0 to one less than the hex string's length, so the
			// prefix can also be empty.
			int randomLength = new Random().nextInt(rstr.length());
			rstr = rstr.substring(0, randomLength);
			
			byte[] encrypt = c.encrypt((rstr + " " + phoneId).getBytes());
			Log.d("lcw", "SiseConnection, rstr=" + rstr);
			
			// Padding of 383 minus the ciphertext length keeps the body the same size whatever the
			// ciphertext length is.
			packet.fill(0, 383 - encrypt.length);
			packet.write(encrypt);
			
			packet.write(encrypt.length);
		}
	
		packet.writeInto(out);
	}

	/**
	 * 리얼 데이터 멀티고속항과 연결을 해제한다.
	 */
	public void disconnect() {
		// Holding addrChangeLock makes the closing and nulling of socket, out and in atomic for
		// readSinglePacket, which compares its decoder against the field under the same lock.
		synchronized (addrChangeLock) {
			Log.i("lcw", "SiseConnection, disconnection requested=" + (( socket == null ) ? "socket=null" : socket.getLocalPort()));
			
			Socket s = socket;

			Util.close(out);
			Util.close(in);
			Util.close(s);
			
			socket = null;
			out = null;
			in = null;
		}
	}

	protected final Socket getSocket() {
		return socket;
	}
	
	protected void writePacket(byte[] data, int offset, int len) throws IOException {
		// Copied to a local so a concurrent disconnect cannot null it between the check and the
		// write; when not connected the data is dropped without an error.
		PacketOutputStream out = this.out;
		if(out == null)
			return;
		out.write(data, offset, len);
		out.flush();
	}

	private InetSocketAddress serverAddr = null;

	public String getServerIP() {
		InetSocketAddress serverAddr = this.serverAddr;
		return serverAddr == null ? "" : serverAddr.getHostName();
	}
	
	public String getServerIPNumber() {
		InetSocketAddress serverAddr = this.serverAddr;
		// getAddress is null when the host name could not be resolved.
		if(serverAddr==null || serverAddr.getAddress()==null)
			return "";
		
		return serverAddr.getAddress().getHostAddress();
	}
	
	/**
	 * 클라이언트(폰)의 IP 주소를 반환한다.
	 */
	public String getClientIP()
	{
		try {
			InetAddress localIP = InetAddress.getLocalHost();
			return localIP.getHostAddress();	
		}
		catch (Exception e) {
			Log.e("lcw", "getClientIP", e);
		}
		
		return "127.0.0.1";
	}
	public String getPublicIPWithoutDot() {
		String ret = "127000000001";		// 실패시 리턴받을 값.
		String url = "https://stockserver.example/mobilestock/PubIPAddress.aspx";

		try {
			String strIP = Etc.uploadHttpData(url, null);
			if (strIP != null && strIP.length() > 0){
				// IP값 파싱.
				String[] ipSplit = strIP.split("\\.");
				if( ipSplit != null && ipSplit.length > 0){
					if( ipSplit.length < 4 ){
						strIP = "";
						for(int i=0; i < ipSplit.length; i++){
							strIP +=  String.format("%03d", Integer.parseInt(ipSplit[i]));
						}
						strIP += "000000000000";
						ret = strIP.substring(0, 12);
					}else{
						strIP = String.format("%03d%03d%03d%03d", Integer.parseInt(ipSplit[0]), Integer.parseInt(ipSplit[1]), Integer.parseInt(ipSplit[2]), Integer.parseInt(ipSplit[3]) );
						return strIP;
					}
				}
			}
		} catch (Exception e) {
			Log.e("lcw", "getPublicIP", e);
		}
		
		return ret;
	}	

	/**
	 * Peeks one byte with a 200 ms timeout and unreads it so the packet starts intact; each
	 * timeout checks whether the decoder was replaced and returns if so, then one packet is
	 * decoded with a 10-second timeout.
	 */
	protected final void readSinglePacket() throws InterruptedException, IOException {
		//결국 스트림의 연속성만 유지되면 되는데, 접속도중 제계약을 하고
		//다시 들어와서 읽기를 시작하면 스트림이 날아가지 않도록 해야 하는 것
		final Socket s = getSocket();
		final PacketDecoder in = this.in;
		
		if(s == null || in == null) {
			Log.e("lcw", "stream disconnected! socket == null || in == null");
			return;
		}

		try {
			s.setSoTimeout( 200 );
			try {
				// Limits the decoder to the single byte of the peek below.
				in.setPacketSize(1);
			}
			catch (Exception skipEx) {
				skipEx.printStackTrace();
			}
			
			for(;;) {
				try {
					in.read();
					in.unread();
					break;
				}
				catch (InterruptedIOException ex) {
					synchronized(addrChangeLock) {
						if(SiseConnection.this.in != in) {	// 현재 값과 비교해 다르면 절대 이전값으로 되돌아갈 수 없으므로 처음부터 다시 시작한다.
							Log.e("Recv", "stream changed!");
							return;
						}
					}
				}
			}

			//Socket 입력 스트림의 대기 시간 설정  
			s.setSoTimeout(10000);   
			
			receivePacket(in);
			
			// Bytes of the current packet that handleResponse left unread are skipped so the next
			// read starts at a header.
			int remain = in.maxAvailable();
			//혹시 모를 조각 패킷 무시
			if(remain > 0) { 
				in.skipEnforce(remain);
			}
		}
		catch (IOException ex) {
			synchronized(addrChangeLock) {
				// An error from a stream that has since been replaced is swallowed; an error on
				// the current stream is rethrown.
				if(SiseConnection.this.in != in) {	// 현재 값과 비교해 다르면 절대 이전값으로 되돌아갈 수 없으므로 처음부터 다시 시작한다.
					Log.e("Recv", "stream changed! readSinglePacket IOException");
					return;
				}
				throw ex;
			}
		}
	}
	
	/**
	 * Reads the 12-byte header, then limits the decoder to the body, e.g. a total length of 20
	 * leaves 8 body bytes for handleResponse.
	 */
	protected void receivePacket( PacketDecoder in ) throws IOException {
		in.setPacketSize( SisePacket.headerSize );
		final int sig = in.readInt_LE();
		if(sig != SisePacket.packetHeaderSignature)
			throw new IOException("invalid STX: " + Integer.toHexString(sig));

		int cmd = in.readInt_LE();
		final int packetLength = in.readInt_LE();
		if(packetLength < SisePacket.headerSize)
			throw new IOException("invalid packet length: " + packetLength);
		final int dataLength = packetLength - SisePacket.headerSize;

		in.setPacketSize(dataLength);

		handleResponse(cmd, in);
	}
	
	/**
	 * Default handling only logs the exception; the order code is ignored.
	 */
	protected void handleException(int orderCode, Exception e) {
		Log.e( "comm", e.getMessage(), e );
	}

	protected abstract void handleResponse(int cmd, PacketDecoder in) throws IOException;

	/**
	 * 시세연동거래를 하기 위한 서버의 헤더를 써준다.
	 */
	protected void writeTradeHeader(int payloadSize) throws IOException {
		PacketOutputStream out = this.out;
		if(out == null) {
			Log.e("lcw", "writeTradeHeader : out is null. throw IOException(connection closed)");
			throw new IOException("connection closed");
		}
		synchronized (out) {
			out.writeInt_LE(SisePacket.packetHeaderSignature);
			out.writeInt_LE(SisePacket.TradeAgent2Req);
			// The declared length counts the payload plus 148 header bytes: 12 base header, 128
			// zero user-ID bytes and the two 4-byte agent fields.
			out.writeInt_LE(payloadSize + SisePacket.headerSize + SisePacket.userIDSize + 2 * 4);
			//userID
			out.fill(0, SisePacket.userIDSize);
			out.writeInt_LE(agentCode);
			//protocol_type
			out.writeInt_LE(agentProtocol);
			Log.i("lcw","agentCode="+agentCode+", agentProtocol="+agentProtocol);
		}
	}
	/**
	 * The third value is hashed with BKDRHash and written into a 20-byte field padded with spaces,
	 * the second into a 12-byte field, then a zero int; the declared length is the payload plus
	 * 56.
	 */
	protected void writeTradeHeader(String second, String third, int payloadSize) throws IOException {
		String strBKDR = BKDRHash(third);
		PacketOutputStream out = this.out;
		if(out == null) {
			Log.e("lcw", "writeTradeHeader(3) : out is null. throw IOException(connection closed)");
			throw new IOException("connection closed");
		}
		// Locking the stream keeps these header fields together against other writers that lock
		// the same stream.
		synchronized (out) {
			out.writeInt_LE(SisePacket.packetHeaderSignature);
			out.writeInt_LE(SisePacket.TradeAgent3Req);
			out.writeInt_LE(payloadSize + SisePacket.headerSize + 2 * 4 + 20 + 12 + 4);
			out.writeInt_LE(agentCode);
			//protocol_type
			out.writeInt_LE(agentProtocol);
			out.writeBytes(strBKDR, ' ', 20);
			out.writeBytes(second, ' ', 12);
			out.writeInt_LE(0);
			Log.i("lcw","agentCode="+agentCode+", agentProtocol="+agentProtocol);
		}
		
	}

    /**
     * phoneId is always updated, but an address equal to the current one returns before any
     * disconnect or notify; a new address closes the socket and wakes a waiting connect.
     */
    public synchronized void setServerAddress( String host, int port, String phoneId ) {
		synchronized (addrChangeLock) {
			TradeApp.slog( "SiseConnection:setServerAddress=", "setServerAddr=" + host + ":" + port );
			setPhoneId( phoneId );
			
			InetSocketAddress newAddr = new InetSocketAddress( host, port );
			if ( newAddr.equals( serverAddr ) ) return;
	
			disconnect();
	
			serverAddr = newAddr;
	
			addrChangeLock.notifyAll();
		}
    }
    
    public void onConnectionRequest() {
    	
    }
    
	/**
	 * Computes hash = hash × 94049 + char with 64-bit wraparound and returns it as unsigned hex,
	 * e.g. "AB" gives 65 × 94049 + 66 = 6113251, "5d47e3"; an empty string gives "0".
	 */
	static public String BKDRHash(final String str) {
		final long seed = 94049;
		long hash = 0;
		final int len = str.length();
		for (int i = 0; i < len; i++)
			hash = hash * seed + str.charAt(i);
		return Long.toHexString(hash);
	}
	
	/**
	 * Changes through the setters take effect only at the next connect; non-positive sizes are
	 * ignored.
	 */
	private int sizeReceivedBuffer = 16 * 1024;  // 16k
	private int sizeSendBuffer = 8 * 1024;       // 8k
	protected void setReceivedBufferSize( int sizeReceivedBuffer ) {
		if( sizeReceivedBuffer <= 0 )
			return;
		this.sizeReceivedBuffer = sizeReceivedBuffer;
		Log.d("lcw", "setReceivedBufferSize() sizeReceivedBuffer="+sizeReceivedBuffer);
		
	}
	protected void setSendBufferSize( int sizeSendBuffer ) {
		if( sizeSendBuffer <= 0 )
			return;
		this.sizeSendBuffer = sizeSendBuffer;
		Log.d("lcw", "setSendBufferSize() sizeSendBuffer="+sizeSendBuffer);
	}
}
