// Stand-in for a TDS cluster node, which commands other platforms and is not part of this project:
// it serves IAppCluster and IAppCaller over msgpack-rpc, answers the group and keeps the sessions.
package tds;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mirevel.app.AppCluster;
import mirevel.app.IAppCaller;
import mirevel.app.IAppCluster;
import mirevel.app.TranMsg;

public class TDSCluster implements IAppCluster, IAppCaller {
	public Map<Integer, String> addresses = new HashMap<Integer, String>();
	public Map<Integer, List<String>> apps = new HashMap<Integer, List<String>>();
	private int lastSession;

	public TDSCluster(int port) throws Exception {
		this.lastSession = port * 1000;
		org.msgpack.rpc.Server server = new org.msgpack.rpc.Server();
		server.serve(this);
		server.listen(port);
		final InetAddress group = InetAddress.getByName(AppCluster.destAddressStr);
		final MulticastSocket socket = new MulticastSocket(AppCluster.destPortInt);
		socket.joinGroup(group);
		final byte[] answer = ("TDS|startTDSCluster|" + port).getBytes();
		new Thread() {
			@Override
			public void run() {
				try {
					while (true) {
						DatagramPacket dp = new DatagramPacket(new byte[1024], 1024);
						socket.receive(dp);
						String msg = new String(dp.getData(), 0, dp.getLength());
						System.out.println("group: " + msg + " from " + dp.getSocketAddress());
						if (msg.equals("TDSCluster|startTDS")) {
							socket.send(new DatagramPacket(answer, answer.length, dp.getSocketAddress()));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		socket.send(new DatagramPacket(answer, answer.length, group, AppCluster.destPortInt));
	}

	@Override
	public synchronized int tdsLogin(String host, int port, List<String> apps) {
		int sessionID = ++this.lastSession;
		this.addresses.put(sessionID, host + ":" + port);
		this.apps.put(sessionID, apps);
		System.out.println("login " + sessionID + ": " + host + ":" + port + " " + apps);
		return sessionID;
	}

	@Override
	public synchronized void tdsLogout(int sessionID) {
		System.out.println("logout " + sessionID + ": " + this.addresses.remove(sessionID));
		this.apps.remove(sessionID);
	}

	@Override
	public synchronized TranMsg callTrans(String app, String service, String type, TranMsg msg) {
		System.out.println("callTrans " + app + " " + service + " " + type + ": " + msg.getBody().asXML());
		for (List<String> names : this.apps.values()) {
			if (names.contains(app)) {
				return msg;
			}
		}
		return null;
	}

	// Argument: the RPC port, by default the platform's default cluster port.
	public static void main(String[] args) throws Exception {
		new TDSCluster(args.length > 0 ? Integer.parseInt(args[0]) : 9090);
	}
}
