package com.selsafen.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Random;

public class Helper {

	private static final Random random = new Random();

	/**
	 * The first IPv4 address of an interface that is up and not loopback; null when there is none.
	 */
	public static String getLocalIp4Address() {
		try {
			// getNetworkInterfaces() can return null when there are none, and Collections.list
			// would fail on it.
			if (NetworkInterface.getNetworkInterfaces() == null)
				return null;
			// The system's interface order decides; the first match wins.
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!networkInterface.isUp() || networkInterface.isLoopback())
					continue;
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (address instanceof Inet4Address && !address.isLoopbackAddress())
						return address.getHostAddress();
				}
			}
		} catch (SocketException e) {
		}
		// A SocketException also ends here, with null.
		return null;
	}

	/**
	 * A random even port from 10000 to 59998.
	 */
	public static int getRandomPortNumber() {
		// nextInt(25000) gives 0 to 24999, so 10000 + 2 * 24999 = 59998 at most.
		return 10000 + 2 * random.nextInt(25000);
	}
}
