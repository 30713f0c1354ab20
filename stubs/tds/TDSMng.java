// Stand-in for the cluster manager (TDSMng), which commands other platforms and is not part of this project:
// it asks the group for the platforms and prints their answers for two seconds.
package tds;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

import mirevel.app.AppCluster;

public class TDSMng {
	public static void main(String[] args) throws Exception {
		MulticastSocket socket = new MulticastSocket();
		byte[] query = "TDS|startTDSMng".getBytes();
		socket.send(new DatagramPacket(query, query.length, InetAddress.getByName(AppCluster.destAddressStr),
				AppCluster.destPortInt));
		long end = System.currentTimeMillis() + 2000;
		try {
			while (System.currentTimeMillis() < end) {
				socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
				DatagramPacket dp = new DatagramPacket(new byte[1024], 1024);
				socket.receive(dp);
				System.out.println(new String(dp.getData(), 0, dp.getLength()) + " from " + dp.getSocketAddress());
			}
		} catch (SocketTimeoutException e) {
		}
		socket.close();
	}
}
