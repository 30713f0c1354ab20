/*
 * Finds peer nodes over UDP multicast when dependencies are injected, turns each reply into a
 * MessagePack RPC proxy, logs in to every peer after start and logs out of each session before
 * stop. createIAppCluster runs discovery through sendUdpMsg and fills appclients. register then
 * calls tdsLogin on each proxy, keys the returned session IDs in mapCS and starts
 * ReceiveMsgThread. That thread adds later peers to the same appclients and mapCS through the
 * getters, so unregister also closes sessions it opened. callTrans forwards to a proxy of the
 * local client, which exists only if discovery found at least one peer.
 */
package mirevel.app;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import mirevel.annotations.AfterStart;
import mirevel.annotations.BeforeStop;
import mirevel.core.impl.ServerImpl;
import mirevel.engine.AppEngine;
import mirevel.rpc.Client;
import mirevel.rpc.Server;
import mirevel.rpc.msgpack.MsgPackClient;
import mirevel.rpc.msgpack.MsgPackServer;

public class AppCluster implements IAppCaller {
	/**
	 * Multicast group, port and hop limit used by sendUdpMsg; ReceiveMsgThread keeps its own
	 * copies of the group and port, so changing these does not change the listener.
	 */
	public static String destAddressStr = "224.0.0.99";
	public static int destPortInt = 9999;
	public static int TTLTime = 4;

	/**
	 * Peer proxies, filled by discovery and later by ReceiveMsgThread through getAppclients.
	 */
	private List<IAppCluster> appclients = new ArrayList<IAppCluster>();
	private IAppCaller appCaller = null;
	/**
	 * Session ID to peer proxy; a repeated session ID replaces the earlier proxy, so that peer is
	 * not logged out.
	 */
	private Map<Integer, IAppCluster> mapCS = new HashMap<Integer, IAppCluster>();
	/**
	 * Reply host to RPC port; a second reply from the same host keeps only the last port.
	 */
	private Map<String, Integer> mapIps = new HashMap<String, Integer>();

	public List<IAppCluster> getAppclients() {
		return appclients;
	}

	public int getServerPort() {
		return this.serverPort;
	}

	public ServerImpl getServerImpl() {
		return this.serverImpl;
	}

	public IAppCaller getAppCaller() {
		return this.appCaller;
	}

	public AppEngine getAppEngine() {
		return this.appEngine;
	}

	public String getServerHost() {
		return this.serverHost;
	}

	@Inject
	private AppEngine appEngine;

	@Inject
	private ServerImpl serverImpl;
	/**
	 * Stays 0, and serverHost null until the fallback below, when the injected Server is not a
	 * MsgPackServer.
	 */
	int serverPort;
	String serverHost;

	/**
	 * Takes host and port from the RPC server, falls back to the local host address, then runs
	 * discovery; a null discovery result leaves appclients empty.
	 */
	@Inject
	public void createIAppCluster(Client client, Server server) {
		if (server instanceof MsgPackServer) {
			this.serverPort = ((MsgPackServer) server).getPort();
			this.serverHost = ((MsgPackServer) server).getHost();
		}
		if (this.serverHost == null) {
			try {
				this.serverHost = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		mapIps = sendUdpMsg();
		if (mapIps != null) {
			Set<String> key = mapIps.keySet();
			for (Iterator<String> it = key.iterator(); it.hasNext();) {
				String s = it.next();
				try {
					MsgPackClient clusterClient = new MsgPackClient(
							new org.msgpack.rpc.Client(s, mapIps.get(s)));
					IAppCluster appclient = clusterClient
							.proxy(IAppCluster.class);
					// Reassigned on every iteration with the same client, so it is set only when
					// at least one peer replied.
					this.appCaller = client.proxy(IAppCaller.class);
					this.appclients.add(appclient);
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@AfterStart
	public void register() throws UnknownHostException {

		// Every peer receives the same list of this engine's app names with its login.
		if (!this.appclients.isEmpty()) {
			List<String> apps = new ArrayList<String>(this.appEngine.getApps()
					.keySet());
			for (int i = 0; i < this.appclients.size(); i++) {
				int sessionID = this.appclients.get(i).tdsLogin(this.serverHost,
						this.serverPort, apps);
				this.mapCS.put(sessionID, this.appclients.get(i));
			}
		}
		// The listener starts even with no peers, so nodes that come up later can still register.
		ReceiveMsgThread msgThread = new ReceiveMsgThread(this);
		msgThread.start();
	}

	public Map<Integer, IAppCluster> getMapCS() {
		return this.mapCS;
	}

	@BeforeStop
	public void unregister() throws UnknownHostException {
		// Includes sessions added by ReceiveMsgThread, since both write to mapCS.
		Set<Integer> key = mapCS.keySet();
		for (Iterator<Integer> it = key.iterator(); it.hasNext();) {
			int sessionID = it.next();
			this.mapCS.get(sessionID).tdsLogout(sessionID);
		}
	}

	/**
	 * Returns null without a call when discovery found no peers.
	 */
	@Override
	public TranMsg callTrans(String app, String service, String type,
			TranMsg msg) {
		if (this.appCaller == null) {
			return null;
		}
		return this.appCaller.callTrans(app, service, type, msg);
	}

	/**
	 * Sends two multicast datagrams, then collects replies until a receive waits one second with
	 * nothing; any other exception, including a group address that is not multicast, makes it
	 * return null.
	 */
	public Map<String, Integer> sendUdpMsg() {
		Map<String, Integer> mapIps = new HashMap<String, Integer>();
		try {
			// 如果组播地址列表中不存在该IP怎抛出异常
			InetAddress destAddress = InetAddress.getByName(destAddressStr);
			if (!destAddress.isMulticastAddress()) {// 判断是否是多播地址
				throw new Exception("地址不是多播地址");
			}
			// 建立套接字
			MulticastSocket multiSocket = new MulticastSocket();// multiSocket
																// 组播，一个向组内的client发送数据的socket
			multiSocket.setTimeToLive(TTLTime);// 设置该包的生命周期

			// 构建向TDSMng发送的报文
			byte[] sendMsgToTdsMng = ("TDSMng|startTDSMng" + "|"
					+ this.getServerImpl().getName() + "|" + this.getServerPort()).getBytes();
			// Payload layout is "TDSMng|startTDSMng|<server name>|<server port>", the same text
			// ReceiveMsgThread sends back to a startTDSMng request.
			DatagramPacket dpMng = new DatagramPacket(sendMsgToTdsMng,
					sendMsgToTdsMng.length, destAddress, destPortInt);
			// 向TDSMng发送构建的报文
			multiSocket.send(dpMng);

			// 构建向集群广播的初始化消息
			byte[] sendMSG = "TDSCluster|startTDS".getBytes();
			// Its first field is "TDSCluster", not "TDS", so ReceiveMsgThread on other nodes
			// ignores it.
			DatagramPacket dp = new DatagramPacket(sendMSG, sendMSG.length,
					destAddress, destPortInt);
			// 向集群组播初始消息
			multiSocket.send(dp);

			// 构建接收集群中其他平台的反馈消息
			byte[] buf = new byte[1024];// 构建 接收消息的空数据包
			dp = new DatagramPacket(buf, 1024);
			// 设置超时间为1秒，若1秒内没有从集群服务器接收到反馈信息，就抛出异常
			multiSocket.setSoTimeout(1000);
			try {
				multiSocket.receive(dp);
				// A zero-length datagram also ends the loop.
				while (dp.getLength() != 0) {
					// 打印反馈内容
					String strRecv = new String(dp.getData(), 0, dp.getLength())
							+ " from " + dp.getAddress().getHostAddress()
							+ ":" + dp.getPort();
					System.out.println(strRecv);

					// 分析反馈信息是否是其他平台发来的,
					// 如果是，对发送方进行TDS登记，否则忽略
					String strRecv1 = new String(dp.getData(), 0, dp.getLength());
					// Expected reply is "TDS|startTDSCluster|<port>"; for
					// "TDS|startTDSCluster|8001" from host H, H maps to 8001. A reply without "|"
					// or with a non-numeric port throws here, reaches the outer catch and makes
					// the method return null.
					String receiveName = strRecv1.substring(0,
							strRecv1.indexOf("|"));
					if (receiveName.equals("TDS")) {
						strRecv1 = strRecv1.substring(strRecv1.indexOf("|") + 1);
						String orderName = strRecv1.substring(0,
								strRecv1.indexOf("|"));
						System.out.println("OrderNmae is :" + orderName);
						if (orderName.equals("startTDSCluster")) {// 获取集群的上线消息，然后进行登记
							// 获取集群Socket口
							String clusterPort = strRecv1.substring(strRecv1.indexOf("|") + 1);
							System.out.println("IP is : "
									+ dp.getAddress().getHostAddress());// 获取发送者的ip地址
							System.out.println("port is : " + clusterPort);
							mapIps.put(dp.getAddress().getHostAddress(),
									Integer.parseInt(clusterPort));
						}
					}
					buf = new byte[1024];// 构建 接收消息的空数据包
					dp = new DatagramPacket(buf, 1024);
					try {
						multiSocket.receive(dp);
					} catch (SocketTimeoutException e) {
						System.out.println("没有更多的集群信息回复!");
						break;
					}
				}
			} catch (SocketTimeoutException e) {
				System.out.println("没有更多的集群信息回复!");
			}
			// Reached only on the normal path; exceptions above skip it.
			multiSocket.close();
			return mapIps;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
