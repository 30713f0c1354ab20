/*
 * Remote peer contract: login returns a session ID logout takes.
 */
package mirevel.app;

import java.util.List;

public interface IAppCluster {
	public int tdsLogin(String host, int port, List<String> apps);
	public void tdsLogout(int sessionID);
}
