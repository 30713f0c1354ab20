/*
 * Empty endpoint type; MsgPackServer implements it with a host and port.
 */
package mirevel.rpc;

public interface Server {
}
