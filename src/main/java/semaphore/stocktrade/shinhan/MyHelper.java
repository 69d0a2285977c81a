/*
 * Static helpers for the fixed-width byte packets used in trading: hex and printable dumps for
 * logging, EUC-KR encoding into space-padded fields, array joining and slicing, and logging a
 * string cut up by a table of field lengths.
 */
package semaphore.stocktrade.shinhan;

import android.util.Log;

import com.jaldevex.net.PacketDecoder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class MyHelper {
	/**
	 * Each byte becomes two uppercase hex digits plus a space, e.g. {0x0A, (byte)0xFF} gives "0A
	 * FF "; null gives "".
	 */
	public static String toHex(byte[] data)
	{
		if(data == null) return "";
		StringBuffer sb = new StringBuffer(data.length * 2);

		for (int i = 0; i < data.length; i++)
		{
			// Masking turns negative bytes into 0..255 so they print as two digits and not as
			// sign-extended ints.
			int b = data[i] & 0xFF;

			if (b < 0x10) // 16보다 작으면 8 비트로 표현할 때 왼쪽이 비게 되므로 0 을 채운다.
				sb.append('0');
			sb.append(Integer.toHexString(b));
			sb.append(' ');   // display 용으로 빈칸에 이어서 표시한다.
		}
		return sb.toString().toUpperCase();
	}
	
	public static String toBin(byte[] data)
	{
		String s = "";
		if(data == null || data.length == 0) 
		{
			return s;
		}
		
		for (int i = 0; i < data.length; i++)
		{
			// Bytes below 0x20 become '.'; bytes 0x80 and up are negative in Java, so they also
			// become '.'.
			s = s + (data[i] >= 0x20 ? (char)data[i] : ".");
		}
		return s;
	}
	
	/**
	 * Encodes s as EUC-KR into exactly length bytes, e.g. ("AB", 4) gives 'A','B',' ',' '; returns
	 * null if the encoded form is longer than length.
	 */
	public static byte[] ToBytes(String s, int length)
	{
		byte[] data = null;
		try {
			data = s.getBytes("euc-kr");

			if (data.length > length)
			{
				return null;
			}

			byte[] result = new byte[length];
			System.arraycopy(data, 0, result, 0, data.length);

			// 남은 부분은 space 로 채운다.
			for (int i = data.length; i < length; i++)
			{
				result[i] = (byte)' ';
			}
			
			return result;

		} catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
			return null;
		}
	}

	
	/**
	 * A null a returns b itself, not a copy; if a is non-null then b must be non-null.
	 */
	public static byte[] combine(byte[] a, byte[] b)
	{
	    if(a == null)
	    {
	        return b;
	    }

	    int length = a.length + b.length;
	    byte[] result = new byte[length];
	    System.arraycopy(a, 0, result, 0, a.length);
	    System.arraycopy(b, 0, result, a.length, b.length);
	    return result;
	}
	
	/**
	 * Cuts s into consecutive fields by lens, e.g. "ABCDE" with {2,3} logs "AB" then "CDE";
	 * substring throws if the lengths add up to more than s.length().
	 */
	public static void dumpTR(String s, int lens[])
	{
		int ind = 0;
		for (int i = 0; i < lens.length; i++) {
			Log.d("lcw", "idx len data =" + i+","+lens[i]+",["+s.substring(ind, ind + lens[i])+"]");
			ind += lens[i];
		}
	}

	public static byte[] copyByte(byte[] src, int offset, int len)
	{
		byte[] result = new byte[len];
		System.arraycopy(src, offset, result, 0, len);
		return result;
	}

	public static byte[] recvXPacketDecoder(int len, PacketDecoder decoder) throws IOException
	{
		return decoder.readBytes(len);
	}

	private static String toHexaString(byte[] data)
	{
		if(data == null) return "[]";
		if(data.length == 0) return "[]";

		StringBuilder sb = new StringBuilder(data.length * 3 + 2);
		sb.append('[');
		// The first byte is written as a signed decimal and the rest as two hex digits; for
		// negative bytes, the last two characters of the sign-extended hex are kept, e.g. "80".
		sb.append(data[0]);
		for (int i = 1; i < data.length; i++)
		{
			sb.append(" ");
			String hex = "0" + Integer.toHexString(data[i]);
			sb.append(hex.substring(hex.length() - 2));
		}
		return sb.append(']').toString();
	}

	public static String getString(byte[] src, int offset, int len)
	{
		byte[] temp = new byte[len];
		System.arraycopy(src, offset, temp, 0, len);
		// Decodes with the platform default charset, not EUC-KR as ToBytes uses.
		return new String(temp, 0, len);
	}

	// Puts every non-blank space-separated token on its own line
	public static String DataLog(String s)
	{
		String[] tokens = s.split(" ");
		String result = "";
		for (int i = 0; i < tokens.length; i++)
		{
			if (!tokens[i].trim().equals(""))
			{
				result = result + tokens[i].trim() + "\r\n";
			}
		}
		return result;
	}

	/**
	 * E.g. (byte)0xFF gives 255.
	 */
	public static int byteToUnsigned(byte b)
	{
		return b & 0xFF;
	}
}
