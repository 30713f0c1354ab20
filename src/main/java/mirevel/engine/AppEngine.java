/*
 * Maps each given app name to a new empty IApp. Duplicate names collapse to one entry, and unknown
 * names give null.
 */
package mirevel.engine;

import java.util.HashMap;
import java.util.Map;

import mirevel.app.IApp;

public class AppEngine {
	private Map<String, IApp> apps = new HashMap<String, IApp>();

	public AppEngine(String... names) {
		for (String name : names) {
			this.apps.put(name, new IApp() {
			});
		}
	}

	public Map<String, IApp> getApps() {
		return this.apps;
	}

	public IApp getApp(String name) {
		return this.apps.get(name);
	}
}
