/*
 * Checks NetworkDetector, NetworkHelpers and WifiNotifier under Robolectric. The interfaces are
 * the host machine's real ones, while Wi-Fi state comes from shadows. Three tests start the app
 * through Host.startApp before using the helpers. The broadcast test's expected values depend on
 * which interfaces the machine has.
 */
package com.ralnerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Test
    public void interfacesAndAddressesAreListed() throws Exception {
        // The address list includes loopback, while the interface list excludes it. Byte arrays
        // are compared with Arrays.equals because == on arrays compares identity.
        assertTrue(NetworkDetector.GetNetworkInetAddresses().stream().anyMatch(a -> Arrays.equals(a, new byte[] {127, 0, 0, 1})));
        // Every listed interface must be up and not loopback.
        for (NetworkInterface networkInterface : NetworkDetector.GetNetworkInterfaces())
            assertTrue(networkInterface.isUp() && !networkInterface.isLoopback());
    }

    @Test
    public void broadcastAddressIsTheWifiInterfaces() throws Exception {
        WorkLinkActivity activity = Host.startApp();
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // An address that no interface has: no broadcast address.
        shadowOf(wifi.getConnectionInfo()).setInetAddress(InetAddress.getByName("0.0.0.1"));
        // A result of 0 means no broadcast address was found.
        assertEquals(0, NetworkHelpers.getBroadcastAddress());

        // Wherever this machine has an IPv4 interface that qualifies, Wi-Fi on it gives its broadcast.
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // Loopback interfaces, down interfaces and dummy0 are skipped, so only the remaining
            // interfaces are expected to match.
            if (networkInterface.isLoopback() || !networkInterface.isUp() || networkInterface.getName().equals("dummy0"))
                continue;
            for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                if (address.getAddress() instanceof Inet4Address && address.getBroadcast() != null) {
                    shadowOf(wifi.getConnectionInfo()).setInetAddress(address.getAddress());
                    assertEquals(ByteBuffer.wrap(address.getBroadcast().getAddress()).getInt() & 0xFFFFFFFFL,
                            NetworkHelpers.getBroadcastAddress());
                }
            }
        }
    }

    @Test
    public void multicastLockIsHeldUntilReleased() {
        WorkLinkActivity activity = Host.startApp();
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        NetworkHelpers.acquireMulticastLock();
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        NetworkHelpers.releaseMulticastLock();
        // A second release must neither throw nor push the count below zero.
        NetworkHelpers.releaseMulticastLock();
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    @Test
    public void connectivityBroadcastsReachTheCallbackUntilClosed() {
        WorkLinkActivity activity = Host.startApp();
        List<Integer> states = new ArrayList<>();
        // The callback receives InternetState ordinals as integers.
        WifiNotifier notifier = new WifiNotifier(activity, states::add);

        // With EXTRA_NO_CONNECTIVITY the broadcast means NOT_CONNECTED (1); without it, the next
        // broadcast means CONNECTED (2).
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered only when the main looper runs, so it is idled before close.
        shadowOf(Looper.getMainLooper()).idle();
        notifier.close();
        // This broadcast comes after close, so it must not add a third state.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // NOT_CONNECTED, then CONNECTED.
        assertEquals(Arrays.asList(1, 2), states);
    }
}
