/*
 * Checks DiscoveryAdapter's row layout and how it maps adapter positions to indexes in the
 * discovered list. Each non-empty section gets a title row in front, and the connected section
 * comes first.
 */
package com.lanretra.wifiamplifier.discovery;

import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryAdapterTest {

    private static RxBleDevice device(String address) {
        // The proxy compares by identity, hashes by the address, and answers every other call with
        // the address string.
        return (RxBleDevice) Proxy.newProxyInstance(RxBleDevice.class.getClassLoader(), new Class<?>[] {RxBleDevice.class},
                (proxy, method, args) -> method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? address.hashCode() : address);
    }

    private static ScanResult seen(RxBleDevice device) {
        return new ScanResult(device, -50, 0, null, null, null);
    }

    private static String rows(DiscoveryAdapter adapter) {
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) types.append(adapter.getItemViewType(i));
        return types.toString();
    }

    @Test
    public void rowsAreTitlesThenDevicesAndPositionsMapToTheDiscoveredList() {
        DiscoveryAdapter adapter = new DiscoveryAdapter(null);
        assertEquals("", rows(adapter));
        RxBleDevice first = device("A");
        adapter.addDiscovered(seen(first));
        adapter.addDiscovered(seen(device("B")));
        // Adding the same device again adds no row; view type 2 is the discovered title and 3 is a
        // discovered device.
        adapter.addDiscovered(seen(first));
        assertEquals("233", rows(adapter));
        assertEquals(1, adapter.toDiscoveredIndex(2));

        adapter.setConnected(device("C"));
        // A connected device adds title type 0 and row type 1 in front, which shifts discovered
        // positions by two.
        assertEquals("01233", rows(adapter));
        assertEquals(0, adapter.toDiscoveredIndex(3));
        assertEquals(1, adapter.toDiscoveredIndex(4));

        adapter.clearDiscovered();
        // Clearing the discovered list drops its title as well.
        assertEquals("01", rows(adapter));
        adapter.clearConnected();
        assertEquals("", rows(adapter));
    }
}
