/*
 * A stub node on port 19090 and one platform configured by system properties serve every test. The
 * tests check an echoed transaction, the login contents, the login of a node announced later, the
 * answer to a manager query, and logout on stop.
 */
package mirevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashSet;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import mirevel.app.atc.CallTrans;
import mirevel.context.Context;
import mirevel.core.impl.ServerImpl;
import mirevel.engine.context.Etf;
import tds.TDSCluster;

// One platform for the class, as ServerImpl starts it; stopLogsOutOfEveryNode runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppClusterTest {
	private static TDSCluster node;
	/**
	 * Only lateClusterNodeGetsLogin sets this, and it sorts before the stop test. Running the stop
	 * test alone leaves this null.
	 */
	private static TDSCluster lateNode;
	private static ServerImpl server;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("mirevel.name", "test");
		System.setProperty("mirevel.port", "18800");
		System.setProperty("mirevel.apps", "demo,bank");
		System.setProperty("mirevel.cluster.port", "19090");
		// Created before the platform starts, so the node already listens on 19090 where the
		// cluster client points.
		node = new TDSCluster(19090);
		server = ServerImpl.startFromSettings();
	}

	private static void send(MulticastSocket socket, String msg) throws Exception {
		// The byte count is msg.length(), which equals the encoded length only for single-byte
		// text such as these ASCII messages.
		socket.send(new DatagramPacket(msg.getBytes(), msg.length(), InetAddress.getByName(AppCluster.destAddressStr),
				AppCluster.destPortInt));
	}

	@Test
	public void callTransAnswersKnownAppAndFailsUnknownApp() throws Exception {
		Element sent = DocumentHelper.parseText("<pay><amount>3</amount></pay>").getRootElement();
		Etf.push(sent);
		// Push and then callTrans is the calling convention. On 0 the reply is popped, and it
		// equals the sent XML because the stub node returns the message it receives.
		assertEquals(0, CallTrans.callTrans("bank", "pay"));
		assertEquals(sent.asXML(), Etf.pop().asXML());
		Etf.push(sent);
		assertEquals(-1, CallTrans.callTrans("nowhere", "pay"));
	}

	@Test
	public void joinLogsInWithPortAndApps() {
		String host = Context.getInstance(AppCluster.class).getServerHost();
		assertEquals(Arrays.asList(host + ":18800"), Arrays.asList(node.addresses.values().toArray()));
		assertEquals(new HashSet<String>(Arrays.asList("demo", "bank")),
				new HashSet<String>(node.apps.values().iterator().next()));
	}

	@Test
	public void lateClusterNodeGetsLogin() throws Exception {
		lateNode = new TDSCluster(19091);
		MulticastSocket socket = new MulticastSocket();
		// Sends up to 50 announcements 100 ms apart, about 5 s in all, until the late node records
		// a login.
		for (int i = 0; i < 50 && lateNode.addresses.isEmpty(); i++) {
			send(socket, "TDS|startTDSCluster|19091");
			Thread.sleep(100);
		}
		assertEquals(node.addresses.values().iterator().next(), lateNode.addresses.values().iterator().next());
	}

	@Test
	public void managerQueryGetsNameAndPort() throws Exception {
		MulticastSocket socket = new MulticastSocket();
		socket.setSoTimeout(100);
		DatagramPacket dp = new DatagramPacket(new byte[1024], 1024);
		String answer = null;
		// Each receive times out after 100 ms. After 50 silent tries answer stays null and the
		// assert fails.
		for (int i = 0; i < 50 && answer == null; i++) {
			send(socket, "TDS|startTDSMng");
			try {
				socket.receive(dp);
				answer = new String(dp.getData(), 0, dp.getLength());
			} catch (SocketTimeoutException e) {
			}
		}
		assertEquals("TDSMng|startTDSMng|test|18800", answer);
	}

	@Test
	public void stopLogsOutOfEveryNode() throws Exception {
		server.stop();
		assertTrue(node.addresses.isEmpty());
		assertTrue(lateNode.addresses.isEmpty());
	}
}
