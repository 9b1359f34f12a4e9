/*
 * Tests the SDK's USB path for an app targeting Android 15: each test builds a fresh SDK, plugs in
 * printers through UsbPrinterStandIn with or without permission, and closes the device afterwards.
 * The codes seen are 3012 when no printer of this vendor is attached, 5 while permission is
 * pending, 1708 for a printer without an interface and 1167 when not connected. The page size of a
 * blank printed card, read with ZalsatroSDKTest.Card, tells which model was opened.
 */
package com.zalsatro.sdk;

import static com.zalsatro.sdk.ZalsatroSDK.*;
import static com.zalsatro.sdk.ZalsatroSDKTest.infoInt;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.zalsatro.sdk.stubs.UsbPrinterStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The SDK's USB jobs, against the USB printer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ZalsatroSDKUsbTest {
    private Application app;
    private ZalsatroSDK sdk;

    @Before
    public void create() {
        app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().targetSdkVersion = 35; // an app targeting Android 15
        sdk = new ZalsatroSDK(app);
    }

    @After
    public void close() {
        sdk.CloseDevice();
    }

    private UsbDevice plugIn(int productId, int n, boolean granted) {
        // The device name also names the file behind the connection's descriptor, so a distinct n
        // keeps printers apart.
        return UsbPrinterStandIn.plugIn(app, productId, "/dev/bus/usb/001/00" + n, granted);
    }

    @Test
    public void requestsPermissionAndLogsTheAnswer() {
        UsbDevice printer = plugIn(0x302, 1, false);
        assertEquals(0, sdk.RequestUsbPermission());
        UsbPrinterStandIn.answerPermission(app, printer, true);
        // The answer arrives by broadcast, and the SDK logs it under the tag ZalsatroSDK.
        assertTrue(ShadowLog.getLogsForTag("ZalsatroSDK").stream()
                .anyMatch(log -> log.msg.startsWith("permission allowed for device")));
    }

    @Test
    public void opensOverUsb() {
        plugIn(0x302, 1, true);
        assertEquals(0, sdk.OpenDevice());
        assertEquals(0, sdk.CheckStatus());
    }

    @Test
    public void noDeviceAtAll() {
        assertEquals(3012, sdk.RequestUsbPermission());
        assertEquals(3012, sdk.OpenDevice());
    }

    @Test
    public void indexCountsOnlyThisVendorsPrinters() throws IOException {
        // A device from another vendor, 0x1234, is attached first. OpenDeviceByUSB counts from 1
        // over this vendor's devices only, in getDeviceList order: with two of them, 3 and 0 give
        // 1167 and 2 opens the second. printers is built the same way to learn that second one's
        // model, and the page height confirms it: 1030 for 0x301, 2060 for 0x302.
        UsbPrinterStandIn.plugIn(app, 0x1234, 0x302, "/dev/bus/usb/001/009", 1, true);
        plugIn(0x302, 1, true);
        plugIn(0x301, 2, true);
        List<UsbDevice> printers = new ArrayList<>();
        for (UsbDevice device : ((UsbManager) app.getSystemService(Context.USB_SERVICE)).getDeviceList().values()) {
            if (device.getVendorId() == UsbPrinterStandIn.VENDOR_ID) printers.add(device);
        }
        assertEquals(1167, sdk.OpenDeviceByUSB(3));
        assertEquals(1167, sdk.OpenDeviceByUSB(0));
        assertEquals(0, sdk.OpenDeviceByUSB(2));
        // the page size tells which printer was opened
        assertEquals(printers.get(1).getProductId() == 0x301 ? 1030 : 2060, printBlank(1).height);
    }

    @Test
    public void printerWithoutInterface() {
        UsbPrinterStandIn.plugIn(app, UsbPrinterStandIn.VENDOR_ID, 0x302, "/dev/bus/usb/001/001", 0, true);
        assertEquals(1708, sdk.OpenDevice());
    }

    @Test
    public void permissionPendingThenGranted() {
        UsbDevice printer = plugIn(0x302, 1, false);
        assertEquals(5, sdk.OpenDevice());
        assertEquals(1167, sdk.CheckStatus());
        UsbPrinterStandIn.answerPermission(app, printer, true);
        assertEquals(0, sdk.OpenDevice());
    }

    @Test
    public void deviceCallsReachThePrinterOverUsbUntilClosed() {
        plugIn(0x302, 1, true);
        sdk.OpenDevice();
        assertEquals(0, sdk.ExecCommand(CMD_MOVE_CARD_TO_FLIPPER));
        assertEquals(CARD_POS_FLIPPER, infoInt(sdk, INFO_CARD_POSITION));
        sdk.ExecCommand(CMD_MOVE_CARD_TO_HOPPER);
        sdk.CloseDevice();
        assertEquals(1167, sdk.ExecCommand(CMD_MOVE_CARD_TO_FLIPPER));
    }

    @Test
    public void hardResetReturnsTheReconnectErrorWhenThePrinterIsNotBack() throws InterruptedException {
        UsbDevice printer = plugIn(0x302, 1, true);
        sdk.OpenDevice();
        // The device is removed before the hard reset, so it never comes back, and ExecCommand
        // returns 3012. If ExecCommand never returns, the 30-second join ends the wait, result
        // stays -1 and the assertion fails.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(printer);
        int[] result = {-1};
        Thread reset = new Thread(() -> result[0] = sdk.ExecCommand(CMD_RESET_PRINTER_HARD));
        reset.setDaemon(true); // left polling if ExecCommand never returns
        reset.start();
        reset.join(30000);
        assertEquals(3012, result[0]);
        // The printer is plugged back in and reopened so that @After has a connection to close;
        // the loop spins until CheckStatus stops giving 170.
        plugIn(0x302, 1, true); // back after its restart
        sdk.OpenDevice();
        while (sdk.CheckStatus() == 170) ;
    }

    private ZalsatroSDKTest.Card printBlank(int orientation) throws IOException {
        // Prints an empty front at resolution 1 and loads it back; only its page size is used.
        ZALSATRO_DOC_PROP doc = new ZALSATRO_DOC_PROP();
        doc.byOrientation = (byte) orientation;
        doc.byResolution = 1;
        sdk.SOY_PR_StartPrinting(doc);
        sdk.SOY_PR_StartPage();
        sdk.SOY_PR_EndPage();
        assertEquals(0, sdk.SOY_PR_EndPrinting(false));
        return ZalsatroSDKTest.Card.last(sdk, "front");
    }

    private ZalsatroSDKTest.Card printBlank(int productId, int orientation) throws IOException {
        plugIn(productId, 1, true);
        assertEquals(0, sdk.OpenDevice());
        return printBlank(orientation);
    }

    @Test
    public void pageSizeFollowsTheModel() throws IOException {
        // Page size per product id at byResolution 1: 0x301 portrait gives 648 by 1030, 0x8302
        // with orientation 2 gives 2060 by 1296, and 0x300 portrait gives 648 by 2024.
        ZalsatroSDKTest.Card card = printBlank(0x301, 1);
        assertEquals(648, card.width);
        assertEquals(1030, card.height);
        card = printBlank(0x8302, 2);
        assertEquals(2060, card.width);
        assertEquals(1296, card.height);
        card = printBlank(0x300, 1);
        assertEquals(648, card.width);
        assertEquals(2024, card.height);
    }
}
