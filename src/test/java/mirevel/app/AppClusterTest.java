package mirevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import mirevel.context.Context;
import mirevel.core.impl.ServerImpl;
import tds.TDSCluster;

// One platform for the class, as ServerImpl starts it; stopLogsOutOfEveryNode runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppClusterTest {
	private static TDSCluster node;
	private static ServerImpl server;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("mirevel.name", "test");
		System.setProperty("mirevel.port", "18800");
		System.setProperty("mirevel.apps", "demo,bank");
		System.setProperty("mirevel.cluster.port", "19090");
		node = new TDSCluster(19090);
		server = ServerImpl.startFromSettings();
	}

	@Test
	public void joinLogsInWithPortAndApps() {
		String host = Context.getInstance(AppCluster.class).getServerHost();
		assertEquals(Arrays.asList(host + ":18800"), Arrays.asList(node.addresses.values().toArray()));
		assertEquals(new HashSet<String>(Arrays.asList("demo", "bank")),
				new HashSet<String>(node.apps.values().iterator().next()));
	}

	@Test
	public void stopLogsOutOfEveryNode() throws Exception {
		server.stop();
		assertTrue(node.addresses.isEmpty());
	}
}
