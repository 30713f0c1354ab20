/*
 * Calls an app's service with a typed message and returns a reply message.
 */
package mirevel.app;

public interface IAppCaller {
	public TranMsg callTrans(String app, String service, String type, TranMsg msg);
}
