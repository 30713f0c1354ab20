/*
 * Holds the host and port of the msgpack RPC endpoint. Constructing it opens no socket.
 */
package mirevel.rpc.msgpack;

import mirevel.rpc.Server;

public class MsgPackServer implements Server {
	private String host;
	private int port;

	public MsgPackServer(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return this.host;
	}

	public int getPort() {
		return this.port;
	}
}
