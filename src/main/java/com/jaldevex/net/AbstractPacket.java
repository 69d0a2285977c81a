package com.jaldevex.net;

import java.io.IOException;

public abstract class AbstractPacket {

	/** @return true when what was written is to be sent, false to drop the packet */
	public abstract boolean writeInto(PacketEncoder out) throws IOException;
}
