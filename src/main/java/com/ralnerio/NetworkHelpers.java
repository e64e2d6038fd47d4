/*
 * Finds the device's active IPv4 interface address and returns its broadcast address as an
 * unsigned 32-bit value in a long. It also holds a Wi-Fi multicast lock. getBroadcastAddress walks
 * the interfaces and, while Wi-Fi reports an IP address, asks WifiManager so that only the Wi-Fi
 * interface's address is accepted. The multicast lock lives in one static field between
 * acquireMulticastLock and releaseMulticastLock.
 */
package com.ralnerio;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.List;

public class NetworkHelpers {

    private static final String TAG = "NetworkHelpers";

    private static long inetAddressToLong(InetAddress address) {
        byte[] ipBytes = address.getAddress();

        return (ipBytes[0] & 0xFFL) << 24 | (ipBytes[1] & 0xFFL) << 16 |
                (ipBytes[2] & 0xFFL) << 8 | (ipBytes[3] & 0xFFL);
    }

    /**
     * First IPv4 address on an up, non-loopback interface other than dummy0. While Wi-Fi reports
     * an IP address, only the address equal to it qualifies. Returns null if nothing
     * matches or enumeration throws.
     */
    private static InterfaceAddress getActiveIPv4InterfaceAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isLoopback() ||
                        !networkInterface.isUp() || networkInterface.getName().equals("dummy0")) {
                    continue;
                }
                List<InterfaceAddress> addresses = networkInterface.getInterfaceAddresses();
                for (InterfaceAddress address : addresses) {
                    if (address.getAddress() instanceof Inet4Address &&
                            (!isWifiActive() || isActiveWifiAddress(address.getAddress()))) {
                        return address;
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, "Socket Exception", e);
        }

        return null;
    }

    private static WifiInfo getActiveWifiInfo() {
        // Returns null when no WifiManager comes back from the service lookup, and otherwise the
        // current connection info, which isWifiActive and isActiveWifiAddress each fetch
        // separately.
        WifiManager wifi = (WifiManager) ContextManager.getContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            return wifi.getConnectionInfo();
        }

        return null;
    }

    /**
     * True while WifiManager reports a Wi-Fi IP address. A disconnected Wi-Fi still hands back a
     * WifiInfo, with address 0.
     */
    private static boolean isWifiActive() {
        WifiInfo wifiInfo = getActiveWifiInfo();
        return wifiInfo != null && wifiInfo.getIpAddress() != 0;
    }

    private static boolean isActiveWifiAddress(InetAddress address) {
        WifiInfo wifiInfo = getActiveWifiInfo();
        if (wifiInfo != null) {
            int ipAddress = (int) inetAddressToLong(address);
            if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                ipAddress = Integer.reverseBytes(ipAddress);
            }
            if (wifiInfo.getIpAddress() == ipAddress) {
                return true;
            }
        }

        return false;
    }

    public static long getBroadcastAddress() {
        // Broadcast address of the active IPv4 interface, or 0 if there is none
        InterfaceAddress activeAddress = getActiveIPv4InterfaceAddress();
        if (activeAddress != null) {
            // getBroadcast can return null, and that case yields 0 just as having no active
            // interface does.
            InetAddress broadcastAddress = activeAddress.getBroadcast();
            if (broadcastAddress != null) {
                return inetAddressToLong(broadcastAddress);
            }
        }

        return 0;
    }

    /**
     * Holds the lock from the latest acquireMulticastLock until releaseMulticastLock, and is null
     * while none is held.
     */
    private static WifiManager.MulticastLock multicastLock;

    public static void acquireMulticastLock() {
        // The lock is created with TAG as its tag and acquired at once. If no WifiManager is
        // available, nothing is held and the field is left unchanged.
        WifiManager wifi = (WifiManager) ContextManager.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            multicastLock = wifi.createMulticastLock(TAG);
            multicastLock.acquire();
        }
    }

    public static void releaseMulticastLock() {
        if (multicastLock != null) {
            // Clearing the field makes a repeated release call a no-op.
            multicastLock.release();
            multicastLock = null;
        }
    }
}
