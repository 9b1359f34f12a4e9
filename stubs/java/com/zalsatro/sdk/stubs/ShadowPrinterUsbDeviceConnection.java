/*
 * On a device this descriptor belongs to the USB device node; here it belongs to an ordinary temp
 * file, so the driver's reads and writes land in that file.
 */
package com.zalsatro.sdk.stubs;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the device node behind an opened USB printer connection: getFileDescriptor()
 * returns the real file descriptor of a file standing for the node, closed again by close().
 */
@Implements(UsbDeviceConnection.class)
public class ShadowPrinterUsbDeviceConnection extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection realConnection;
    private ParcelFileDescriptor node;

    @Implementation
    protected int getFileDescriptor() {
        try {
            if (node == null) {
                UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
                File dir = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-nodes").toFile();
                File file = new File(dir, device.getDeviceName().replace('/', '_'));
                node = ParcelFileDescriptor.open(file,
                        ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
            }
            return node.getFd();
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected void close() {
        try {
            if (node != null) {
                node.close();
            }
        } catch (IOException ignored) {
            // the node is gone either way
        }
        node = null;
    }
}
