package mirevel.app;

import java.util.List;

public abstract interface IAppCluster {
	abstract public int tdsLogin(String host, int port, List<String> apps);
	abstract public void tdsLogout(int sessionID);
}
