/*
 * Runs the SDK calls in the order an app needs them. It opens over USB, then reads the version,
 * model, firmware, status and warning. It then composes a two-sided card between
 * SOY_PR_StartPrinting and SOY_PR_EndPrinting, with one StartPage/EndPage pair per side, encodes
 * and reads the stripe, and closes. Every result passes through show(), and the printed sides are
 * left as PPM files in ZALSATRO_CARD_DIR, named after the print count read just before closing.
 */
package com.zalsatro.sdk;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;

import com.zalsatro.sdk.stubs.UsbPrinterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The SDK's example, as an app would use it: opens the USB printer stand-in, prints a two-sided
 * card and encodes its magnetic stripe. Run with {@code mvn -B -q test -Dtest=PrintCardExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintCardExample {
    private static int show(String call, int result) {
        // errorMap is tried first and warningMap second, so a code found in neither prints null as
        // its message. The result is returned so that a call can be wrapped and tested in one
        // expression.
        String message = ZalsatroSDK.errorMap.containsKey(result)
                ? ZalsatroSDK.errorMap.get(result) : ZalsatroSDK.warningMap.get(result);
        System.out.printf("%-34s %6d  %s%n", call, result, message);
        return result;
    }

    private static String text(char[] chars) {
        // The SDK's buffers end at a NUL; without one, indexOf gives -1 and the String constructor
        // throws.
        return new String(chars, 0, new String(chars).indexOf('\0'));
    }

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        UsbDevice printer = UsbPrinterStandIn.plugIn(app, 0x302, "/dev/bus/usb/001/002", false);
        ZalsatroSDK sdk = new ZalsatroSDK(app);

        // The printer was plugged in without permission, so this call only starts the request; the
        // user's answer is simulated next, and the second OpenDevice connects.
        show("OpenDevice (asks the user)", sdk.OpenDevice());
        UsbPrinterStandIn.answerPermission(app, printer, true);
        if (show("OpenDevice", sdk.OpenDevice()) != 0) return;
        show("SetLogLevel", sdk.SetLogLevel(1, new File("target/example-driver.log").getAbsolutePath()));

        char[] text = new char[257];
        int result = sdk.GetSdkVersion(text);
        show("GetSdkVersion " + text(text), result);
        result = sdk.GetPrinterInfo(ZalsatroSDK.INFO_MODEL_NAME, text);
        show("Model " + text(text), result);
        result = sdk.GetPrinterInfo(ZalsatroSDK.INFO_FW_VERSION, text);
        show("Firmware " + text(text), result);
        show("CheckStatus", sdk.CheckStatus());
        show("CheckWarning", sdk.CheckWarning());

        Bitmap logo = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(logo);
        canvas.drawColor(Color.rgb(0, 90, 170));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.YELLOW);
        canvas.drawCircle(60, 60, 40, paint);

        ZalsatroSDK.ZALSATRO_DOC_PROP doc = new ZalsatroSDK.ZALSATRO_DOC_PROP();
        // 0x11 prints both sides: the first page becomes the front and the second the back.
        doc.byPrintSide = 0x11;
        show("SOY_PR_StartPrinting", sdk.SOY_PR_StartPrinting(doc));
        sdk.SOY_PR_StartPage();
        // The 120-pixel logo is stretched to fill the 480 by 480 rectangle, as the tests show for
        // a 10 by 10 image drawn into 100 by 50.
        sdk.SOY_PR_PrintImage(80, 80, 480, 480, logo);
        sdk.SOY_PR_PrintText(640, 240, "JANE DOE", Typeface.DEFAULT_BOLD, 16, Color.BLACK, true);
        sdk.SOY_PR_PrintText(640, 400, "MEMBER 2026", Typeface.DEFAULT, 10, Color.rgb(200, 0, 0), true);
        sdk.SOY_PR_EndPage();
        sdk.SOY_PR_StartPage();
        sdk.SOY_PR_PrintText(80, 240, "Return to Zalsatro", Typeface.DEFAULT, 9, Color.BLACK, true);
        sdk.SOY_PR_EndPage();
        show("SOY_PR_EndPrinting", sdk.SOY_PR_EndPrinting(false));

        // Track mask 3 selects tracks 1 and 2, so the null third track is not used, and ReadTrack
        // with the same mask fills t1 and t2.
        show("EncodeTrack", sdk.EncodeTrack(3, 0, "%B1234567^DOE/JANE?", ";1234567=2612?", null, 1));
        char[] t1 = new char[513], t2 = new char[513];
        if (show("ReadTrack", sdk.ReadTrack(3, t1, t2, null)) == 0) {
            System.out.println("  track 1: " + text(t1) + "\n  track 2: " + text(t2));
        }
        sdk.GetPrinterInfo(ZalsatroSDK.INFO_PRINT_COUNT, text);
        sdk.CloseDevice();
        // getenv gives null when ZALSATRO_CARD_DIR is unset, and new File(null) then throws
        // NullPointerException.
        File dir = new File(System.getenv("ZALSATRO_CARD_DIR"));
        System.out.println("Card files: " + new File(dir, "card-" + text(text) + "-front.ppm")
                + ", " + new File(dir, "card-" + text(text) + "-back.ppm"));
    }
}
