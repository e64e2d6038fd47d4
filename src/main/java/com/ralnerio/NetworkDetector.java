/*
 * Lists the device's network interfaces through java.net.NetworkInterface in two forms: the raw
 * address bytes of every address on every interface, and the interface objects that are up and not
 * loopback. Each call enumerates afresh and keeps no state. If enumeration throws, the stack trace
 * is printed and an empty list comes back.
 */
package com.ralnerio;

import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class NetworkDetector {

    public static List<byte[]> GetNetworkInetAddresses() {
        Log.d("INET", "GetNetworkInterfaces");
        Enumeration<NetworkInterface> interfaces = null;
        List<byte[]> interfaceAddresses = new ArrayList<byte[]>();
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // The null check covers both a failed enumeration and a null result from
        // getNetworkInterfaces, and in either case the loop is skipped.
        while (interfaces != null && interfaces.hasMoreElements()) {

            NetworkInterface networkInterface = interfaces.nextElement();

            Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
            // Loopback and down interfaces are not filtered here, so their addresses are included.
            // Each entry is 4 bytes for IPv4 and 16 for IPv6, in network order.
            for (InetAddress address : Collections.list(addresses)) {
                Log.d("INET", "getCanonicalHostName:" + address.getCanonicalHostName());
                Log.d("INET", "getHostAddress:" + address.getHostAddress());
                Log.d("INET", "getAddress:" + Arrays.toString(address.getAddress()));
                interfaceAddresses.add(address.getAddress());
            }
        }
        return interfaceAddresses;
    }

    public static List<NetworkInterface> GetNetworkInterfaces() {
        Log.d("INET", "GetNetworkInterfaces");
        Enumeration<NetworkInterface> interfaces = null;
        List<NetworkInterface> interfaceAddresses = new ArrayList<NetworkInterface>();
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        while (interfaces != null && interfaces.hasMoreElements()) {

            NetworkInterface networkInterface = interfaces.nextElement();

            // A SocketException from isLoopback or isUp drops only that interface, and the loop
            // goes on with the next one.
            try {
                if (!networkInterface .isLoopback() && networkInterface .isUp())
                    interfaceAddresses.add(networkInterface);
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        return interfaceAddresses;
    }
}
