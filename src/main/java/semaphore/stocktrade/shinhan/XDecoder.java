/*
 * Package-private PacketDecoder subclass that passes its byte array to the superclass constructor.
 */
package semaphore.stocktrade.shinhan;

import com.jaldevex.net.PacketDecoder;

public class XDecoder extends PacketDecoder {

	XDecoder(byte[] data)
	{
		super(data);
	}
}
