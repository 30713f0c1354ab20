/*
 * Holds one process-wide Guice injector. setInjector must run before getInstance, as
 * startFromSettings ensures.
 */
package mirevel.context;

import com.google.inject.Injector;

public class Context {
	private static Injector injector;

	public static void setInjector(Injector injector) {
		Context.injector = injector;
	}

	public static <T> T getInstance(Class<T> type) {
		return injector.getInstance(type);
	}
}
