/*
 * Starts every loopback stand-in for the outside hosts (README): the sise server (19100), the
 * trade server (19200; it makes its users' certificates under certs/ when missing), the service
 * web server (19300, handing out the trade server's address) and the certificate relay (19400),
 * all over one data folder (default stubs/data).
 */
package stubs;

import java.io.File;

import stubs.relay.RelayServer;
import stubs.sise.SiseServer;
import stubs.trade.TradeServer;
import stubs.web.WebServer;

public class StartAll {
	public static void main(String[] args) throws Exception {
		File data = new File(args.length > 0 ? args[0] : "stubs/data");
		SiseServer sise = SiseServer.start(SiseServer.DEFAULT_PORT, data);
		TradeServer trade = TradeServer.start(19200, data);
		System.setProperty("stubs.web.tradeServer", "127.0.0.1:" + trade.getPort());
		WebServer web = WebServer.start(WebServer.DEFAULT_PORT, data);
		RelayServer relay = RelayServer.start(RelayServer.DEFAULT_PORT, data);
		System.out.println("sise 127.0.0.1:" + sise.getPort() + ", trade 127.0.0.1:" + trade.getPort() + ", web http://127.0.0.1:"
				+ web.getPort() + ", relay 127.0.0.1:" + relay.getPort() + " (data " + data + "; Ctrl-C stops)");
		Thread.currentThread().join();
	}
}
