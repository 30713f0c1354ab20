/*
 * Adapts the msgpack-rpc Client to Client by handing proxy straight to it.
 */
package mirevel.rpc.msgpack;

import mirevel.rpc.Client;

public class MsgPackClient implements Client {
	private org.msgpack.rpc.Client client;

	public MsgPackClient(org.msgpack.rpc.Client client) {
		this.client = client;
	}

	@Override
	public <T> T proxy(Class<T> type) {
		return this.client.proxy(type);
	}
}
