/*
 * Devices added here are what the shadowed UsbManager's device list and permission checks report.
 */
package com.zalsatro.sdk.stubs;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a card printer attached over USB, under Robolectric: plugs a printer in and answers
 * a permission request as the user would. The connection's file descriptor comes from
 * {@link ShadowPrinterUsbDeviceConnection}.
 */
public final class UsbPrinterStandIn {
    public static final int VENDOR_ID = 0x2FDD;

    private UsbPrinterStandIn() {
    }

    /** Attaches a device with one configuration holding interfaceCount interfaces. */
    public static UsbDevice plugIn(Context context, int vendorId, int productId, String deviceName,
                                   int interfaceCount, boolean granted) {
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0x80, 50);
        UsbInterface[] interfaces = new UsbInterface[interfaceCount];
        for (int i = 0; i < interfaceCount; i++) {
            interfaces[i] = new UsbInterface(i, 0, "printer", 7, 1, 2); // class 7: printer
            interfaces[i].setEndpoints(new UsbEndpoint[0]);
        }
        configuration.setInterfaces(interfaces);
        UsbDevice device = new UsbDevice.Builder(deviceName, vendorId, productId, 0, 0, 0, "Zalsatro",
                "Card printer", "1.0", new UsbConfiguration[] {configuration}, "SIM0000001",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, granted);
        return device;
    }

    /** A printer of this vendor with one interface. */
    public static UsbDevice plugIn(Context context, int productId, String deviceName, boolean granted) {
        return plugIn(context, VENDOR_ID, productId, deviceName, 1, granted);
    }

    /** The user's answer to a permission request: stored, then broadcast to the requester. */
    public static void answerPermission(Context context, UsbDevice device, boolean granted) {
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, granted);
        // A real UsbManager answers through requestPermission's PendingIntent; this sends a plain
        // broadcast with a fixed action, and idling the main looper delivers it before returning.
        Intent answer = new Intent("com.zalsatro.ZalsatroSDK.USB_PERMISSION");
        answer.putExtra(UsbManager.EXTRA_DEVICE, device);
        answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        context.sendBroadcast(answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static UsbManager usbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }
}
