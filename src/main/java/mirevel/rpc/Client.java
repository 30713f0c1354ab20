/*
 * Returns a typed remote proxy for an RPC interface.
 */
package mirevel.rpc;

public interface Client {
	public <T> T proxy(Class<T> type);
}
