/*
 * Background listener that AppCluster.register starts. It loops forever, opening a socket on the
 * group port, receiving one datagram, acting on it and closing the socket. A startTDSMng request
 * gets this node's name and RPC port sent back to the sender. A startTDSCluster announcement is
 * turned into a peer proxy, logged in to, and recorded in the AppCluster's shared appclients and
 * mapCS. Any exception leaves the loop and ends the thread.
 */
package mirevel.app;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;

import org.msgpack.rpc.Client;

import mirevel.rpc.msgpack.MsgPackClient;

public class ReceiveMsgThread extends Thread {
	/**
	 * Separate from AppCluster's constants; both must name the same group and port for nodes to
	 * hear each other.
	 */
	static String destAddressStr = "224.0.0.99";
	static int destPortInt = 9999;
	private AppCluster appCluster;

	ReceiveMsgThread(AppCluster appCluster) {
		this.appCluster = appCluster;
	}

	@Override
	public void run() {
		try {
			// 如果组播地址列表中不存在该IP怎抛出异常
			InetAddress destAddress = InetAddress.getByName(destAddressStr);
			if (!destAddress.isMulticastAddress()) {// 判断是否是多播地址
				throw new Exception("地址不是多播地址");
			}
			while (true) {
				System.out.println("receiving...");
				MulticastSocket ms = new MulticastSocket(destPortInt);
				ms.joinGroup(destAddress);// 将套接字加入到指定的多播组中
				byte buf[] = new byte[1024];// 构建 接收消息的空数据包
				DatagramPacket dp = new DatagramPacket(buf, 1024);// buf
																	// 储存要接受的消息数据，1024 报文大小
				ms.receive(dp);// 接收
				// 打印接收的内容
				String strRecv = new String(dp.getData(), 0, dp.getLength())
						+ " from " + dp.getAddress().getHostAddress() + ":"
						+ dp.getPort();
				System.out.println(strRecv);

				String strReceive = new String(dp.getData(), 0, dp.getLength());

				// A payload with no "|" throws here and, through the outer catch, stops the
				// thread.
				String receiveName = strReceive.substring(0,
						strReceive.indexOf("|"));

				// 首先判断收到的数据包是否是其他平台发来的
				if (receiveName.equals("TDS")) {
					// Second field, cut at the next "|" if one follows: "TDS|startTDSMng" gives
					// "startTDSMng", "TDS|startTDSCluster|8001" gives "startTDSCluster".
					String orderName = strReceive.substring(strReceive
							.indexOf("|") + 1);
					if (orderName.indexOf("|") > 0) {
						orderName = orderName
								.substring(0, orderName.indexOf("|"));
					}
					System.out.println("OrderNmae is :" + orderName);
					// 进行本平台的服务器Socket口发送
					if (orderName.equals("startTDSMng")) {
						// Answered to the sender's own address and port, not to the group; a
						// failed send is only printed, so the loop continues.
						try {
							// 构建要向TDSMng中发送的本平台Socket口
							byte[] sendMSG = ("TDSMng|startTDSMng" + "|"
									+ this.appCluster.getServerImpl().getName()
									+ "|" + this.appCluster.getServerPort()).getBytes();
							System.out.println("send To :" + dp.getAddress()
									+ ":" + dp.getPort());
							
							DatagramPacket dpSend = new DatagramPacket(sendMSG,
									sendMSG.length, dp.getAddress(), dp.getPort());
							ms.send(dpSend);// 发送Socket信息
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (orderName.equals("startTDSCluster")) {// 获取集群的上线消息，然后进行登记
						// 获取集群Socket口
						strReceive = strReceive.substring(strReceive.indexOf("|") + 1);
						String clusterPort = strReceive.substring(strReceive.indexOf("|") + 1);
						MsgPackClient client = new MsgPackClient(
								new Client(dp.getAddress().getHostAddress(),
										Integer.parseInt(clusterPort)));
						IAppCluster appclient = client
								.proxy(IAppCluster.class);
						// Same steps register performs for peers found at startup, so unregister
						// also logs out this session.
						this.appCluster.getAppclients().add(appclient);
						List<String> apps = new ArrayList<String>(this.appCluster.getAppEngine().getApps()
								.keySet());
						int sessionID = appclient.tdsLogin(
								this.appCluster.getServerHost(), this.appCluster.getServerPort(), apps);
						this.appCluster.getMapCS().put(sessionID, appclient);
					}
				}
				ms.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
