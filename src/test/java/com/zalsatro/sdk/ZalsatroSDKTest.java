package com.zalsatro.sdk;

import static com.zalsatro.sdk.ZalsatroSDK.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The SDK's jobs over TCP/IP, against the simulated printer of the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ZalsatroSDKTest {
    private ZalsatroSDK sdk;

    @Before
    public void open() {
        sdk = new ZalsatroSDK(RuntimeEnvironment.getApplication());
        assertEquals(0, sdk.OpenDeviceByIP("127.0.0.1"));
    }

    @After
    public void close() {
        // Stops writing to any log file a test opened, before the device is closed.
        sdk.SetLogLevel(0, null);
        sdk.CloseDevice();
    }

    static String info(ZalsatroSDK sdk, int type) {
        // Asserting a 0 result first keeps a failed call from being parsed as data; the text runs
        // up to the first NUL.
        char[] text = new char[257];
        assertEquals(0, sdk.GetPrinterInfo(type, text));
        return new String(text, 0, new String(text).indexOf('\0'));
    }

    static int infoInt(ZalsatroSDK sdk, int type) {
        // Numeric items such as the print count or card position come back as decimal text;
        // anything else throws NumberFormatException.
        return Integer.parseInt(info(sdk, type));
    }

    /** A side of the card the printer printed last, as the printer wrote it. */
    static final class Card {
        final int width, height;
        final byte[] rgb;

        Card(File file) throws IOException {
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                String[] header = new String[4];
                // Reads the binary PPM header as four words: magic, width, height and maximum
                // value. Each word ends at the first whitespace character, which is consumed, so
                // after the fourth word the stream stands at the first pixel byte. The header must
                // therefore use single separators.
                for (int i = 0; i < 4; i++) {
                    StringBuilder word = new StringBuilder();
                    for (int c = in.read(); !Character.isWhitespace(c); c = in.read()) word.append((char) c);
                    header[i] = word.toString();
                }
                width = Integer.parseInt(header[1]);
                height = Integer.parseInt(header[2]);
                rgb = new byte[width * height * 3];
                // readFully throws EOFException if the file holds fewer than width*height*3 pixel
                // bytes.
                in.readFully(rgb);
            }
        }

        static Card last(ZalsatroSDK sdk, String side) throws IOException {
            // The newest card's number equals the current print count, so this must be called
            // right after the print under test and before any other print.
            return new Card(file(infoInt(sdk, INFO_PRINT_COUNT), side));
        }

        static File file(int card, String side) {
            return new File(System.getenv("ZALSATRO_CARD_DIR"), "card-" + card + "-" + side + ".ppm");
        }

        int pixel(int x, int y) {
            // Pixels are stored row by row at 3 bytes each, so (3,2) in a 40-wide card starts at
            // byte (2*40+3)*3 = 249. The & 0xFF undoes Java's signed bytes, and Color.rgb gives an
            // opaque colour, so the result compares equal to Color.BLACK and the like.
            int i = (y * width + x) * 3;
            return Color.rgb(rgb[i] & 0xFF, rgb[i + 1] & 0xFF, rgb[i + 2] & 0xFF);
        }

        /** How many pixels of the given colour lie in the rectangle. */
        int count(int color, int left, int top, int right, int bottom) {
            // right and bottom are exclusive, so count(c, 300, 300, 400, 350) scans 100 by 50 =
            // 5000 pixels.
            int n = 0;
            for (int y = top; y < bottom; y++)
                for (int x = left; x < right; x++)
                    if (pixel(x, y) == color) n++;
            return n;
        }
    }

    static Bitmap filled(int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void readsSdkVersion() {
        char[] version = new char[257];
        assertEquals(0, sdk.GetSdkVersion(version));
        assertTrue(new String(version).indexOf('\0') > 0);
    }

    @Test
    public void logsDriverCallsToFile() throws IOException {
        File log = File.createTempFile("driver", ".log");
        assertEquals(0, sdk.SetLogLevel(1, log.getPath()));
        sdk.ExecCommand(CMD_MOVE_CARD_TO_CONTACT);
        assertEquals(0, sdk.SetLogLevel(0, null));
        sdk.ExecCommand(CMD_MOVE_CARD_TO_FRONT);
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // Only the call made at level 1 may appear; the call made after level 0 is looked for as
        // cmd=0x9 and must be absent. An unwritable log path then gives 3.
        assertTrue(text, text.contains("nExecCommand fd=0 cmd=0x2 -> 0"));
        assertFalse(text, text.contains("cmd=0x9"));
        assertEquals(3, sdk.SetLogLevel(1, "/nonexistent/dir/driver.log"));
    }

    @Test
    public void opensOverTcpIp() {
        // Opening again while connected succeeds without a CloseDevice first.
        assertEquals(0, sdk.OpenDeviceByIP("127.0.0.2"));
        assertEquals(0, sdk.CheckWarning());
    }

    @Test
    public void closesThePrinter() {
        sdk.CloseDevice();
        assertEquals(1167, sdk.CheckStatus());
    }

    @Test
    public void ipOpenResultsAndCallsWhileNotConnected() {
        assertEquals(0x4CF, sdk.OpenDeviceByIP("192.0.2.7"));
        assertEquals(0x4D9, sdk.OpenDeviceByIP("printer..lan"));
        assertEquals(1241, sdk.OpenDeviceByIP(null));
        char[] text = new char[513];
        assertEquals(1167, sdk.ExecCommand(CMD_FLIP_CARD));
        assertEquals(1167, sdk.CheckWarning());
        assertEquals(1167, sdk.GetPrinterInfo(INFO_MODEL_NAME, text));
        assertEquals(1167, sdk.ReadTrack(1, text, text, text));
        assertEquals(1167, sdk.EncodeTrack(1, 0, "A", null, null, 0));
        assertEquals(1167, sdk.PrintOneCard(filled(8, 8, Color.RED), null, null, null, null, null,
                (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 100));
        assertEquals(1167, sdk.SOY_PR_StartPrinting(null));
        assertEquals(1167, sdk.SOY_PR_StartPage());
        assertEquals(1167, sdk.SOY_PR_EndPage());
        assertEquals(1167, sdk.SOY_PR_EndPrinting(false));
        assertEquals(1167, sdk.SetPrinterConfiguration(CONFIG_INPUT_BIN, 1));
        assertEquals(1167, sdk.SetStandbyParameters(1, 1, 10));
        assertEquals(1167, sdk.UpdateFirmware("fw.bin"));
        assertEquals(0, sdk.OpenDeviceByIP("localhost"));
    }

    @Test
    public void execsCommandsThatMoveFlipAndEraseTheCard() {
        // The reject-box count is read first because the check is relative: one ejection to the
        // reject box adds exactly one and leaves the card out of the printer.
        int rejected = infoInt(sdk, INFO_REJECT_BOX_STATUS);
        assertEquals(0, sdk.ExecCommand(CMD_MOVE_CARD_TO_CONTACT));
        assertEquals(CARD_POS_CONTACT, infoInt(sdk, INFO_CARD_POSITION));
        assertEquals(0, sdk.ExecCommand(CMD_FLIP_CARD));
        assertEquals(0, sdk.ExecCommand(CMD_ERASE_FULL_CARD));
        assertEquals(0, sdk.ExecCommand(CMD_MOVE_CARD_TO_STANDBY_BACK));
        assertEquals(CARD_POS_BACK_STANDBY, infoInt(sdk, INFO_CARD_POSITION));
        assertEquals(0, sdk.ExecCommand(CMD_MOVE_CARD_TO_REJECT_BOX_FRONT));
        assertEquals(CARD_POS_OUT_OF_PRINTER, infoInt(sdk, INFO_CARD_POSITION));
        assertEquals(rejected + 1, infoInt(sdk, INFO_REJECT_BOX_STATUS));
        // With no card left, flipping fails with 0x11014, and the undefined command code 0x7F
        // gives 0x70B.
        assertEquals(0x11014, sdk.ExecCommand(CMD_FLIP_CARD));
        assertEquals(0x70B, sdk.ExecCommand(0x7F));
    }

    @Test
    public void cleaningTheCardPathIgnoresRibbonMissing() {
        // The card is first brought to the prepare position; cleaning then returns 0, clears the
        // unclean count and ends with no card in the printer.
        sdk.ExecCommand(CMD_MOVE_CARD_TO_PREPARE);
        assertEquals(0, sdk.ExecCommand(CMD_CLEAN_CARD_PATH));
        assertEquals(0, infoInt(sdk, INFO_UNCLEAN_COUNT));
        assertEquals(CARD_POS_OUT_OF_PRINTER, infoInt(sdk, INFO_CARD_POSITION));
    }

    @Test
    public void jamResetFallsBackToHardResetAndReconnects() {
        sdk.ExecCommand(CMD_MOVE_CARD_TO_CONTACT);
        // A jam reset with a card at the contact station returns 0 and leaves a usable connection:
        // status reads 0 and the card is out.
        assertEquals(0, sdk.ExecCommand(CMD_RESET_PRINTER_JAM));
        assertEquals(0, sdk.CheckStatus());
        assertEquals(CARD_POS_OUT_OF_PRINTER, infoInt(sdk, INFO_CARD_POSITION));
    }

    @Test
    public void readsStatus() {
        assertEquals(0, sdk.CheckStatus());
    }

    @Test
    public void readsWarning() {
        assertEquals(0, sdk.SetPrinterConfiguration(CONFIG_MANUAL_FEED_FRONT, 1));
        int warning = sdk.CheckWarning();
        // The setting is undone before the assertion, so it is restored even when the warning
        // check fails.
        assertEquals(0, sdk.SetPrinterConfiguration(CONFIG_MANUAL_FEED_FRONT, 0));
        assertEquals("Waiting for card insertion", warningMap.get(warning));
        assertEquals(0, sdk.CheckWarning());
    }

    @Test
    public void readsPrinterInformation() {
        assertFalse(info(sdk, INFO_MODEL_NAME).isEmpty());
        int modules = infoInt(sdk, INFO_INSTALLED_MODULE);
        // INFO_INSTALLED_MODULE is a bit set: the magnetic-stripe bit must be on and the 600 dpi
        // bit off. 0x57 is the result these tests get for any out-of-range argument, here an
        // unknown info type.
        assertEquals(MODULE_MAG_STRIPE, modules & MODULE_MAG_STRIPE);
        assertEquals(0, modules & MODULE_600DPI);
        assertEquals(0x57, sdk.GetPrinterInfo(99, new char[257]));
    }

    @Test
    public void encodesAndReadsTheMagneticStripe() {
        // Mask 5 selects tracks 1 and 3, so the track 2 text is never written and ReadTrack leaves
        // t2 as it was. Track 1 comes back NUL-terminated right after its 16 characters. Asking
        // for track 2, which was not encoded, gives 0x11020.
        assertEquals(0, sdk.EncodeTrack(5, 0, "%B1234^ZALSATRO?", "ignored", ";987=1?", 1));
        char[] t1 = new char[513], t2 = {'x', 0}, t3 = new char[513];
        assertEquals(0, sdk.ReadTrack(5, t1, t2, t3));
        assertEquals("%B1234^ZALSATRO?", new String(t1, 0, 16));
        assertEquals(0, t1[16]);
        assertEquals('x', t2[0]);
        assertEquals(";987=1?", new String(t3, 0, 7));
        assertEquals(0x11020, sdk.ReadTrack(2, t1, t2, t3));
    }

    @Test
    public void trackDataRules() {
        sdk.ExecCommand(CMD_MOVE_CARD_TO_FRONT);
        // Each rejected input has its own code: 0x11001 for the empty data here, 0x11002 for lower
        // case on track 1, 0x11003 for a letter on track 2, and 0x11004 for a space on track 3.
        assertEquals(0x11001, sdk.EncodeTrack(7, 0, "", null, "", 0));
        assertEquals(0x11002, sdk.EncodeTrack(1, 0, "lower case", null, null, 0));
        assertEquals(0x11003, sdk.EncodeTrack(7, 0, "OK", "12A", "X", 0));
        assertEquals(0x11004, sdk.EncodeTrack(4, 0, null, null, "12 3", 0));
        assertEquals(0x11020, sdk.ReadTrack(7, new char[513], new char[513], new char[513]));
        assertEquals(0, sdk.EncodeTrack(1, 0, "CARD", null, null, 0));
        // After this move, reading track 1 gives 0x11020 even though encoding it returned 0.
        sdk.ExecCommand(CMD_MOVE_CARD_TO_FRONT);
        assertEquals(0x11020, sdk.ReadTrack(1, new char[513], null, null));
    }

    @Test
    public void printsOneCardWithHeatingEnergiesAndAdjustments() throws IOException {
        File log = File.createTempFile("print", ".log");
        sdk.SetLogLevel(1, log.getPath());
        // The log line below names the ten values in argument order: front YMC, K, O and resinK,
        // the same four for the back, then resp front K and back K.
        sdk.SetHeatingEnergy((short) 11, (short) 12, (short) 13, (short) 14, (short) 15, (short) 16,
                (short) 17, (short) 18, (short) 19, (short) 20);
        int printed = infoInt(sdk, INFO_PRINT_COUNT);
        Bitmap k = filled(40, 30, Color.WHITE);
        k.setPixel(5, 5, Color.BLACK);
        // The first bitmap is the front colour image and the second the front K image, whose one
        // black pixel prints black at (5,5). With these eight adjustments, the grey 100,100,100
        // fill comes out as (126,126,75). Since no back images are given, no back file is written,
        // and without a front image the call gives 0x57.
        assertEquals(0, sdk.PrintOneCard(filled(40, 30, Color.rgb(100, 100, 100)), k, null, null, null, null,
                (short) 10, (short) 0, (short) 50, (short) 0, (short) 0, (short) -20, (short) 0, (short) 100));
        assertEquals(printed + 1, infoInt(sdk, INFO_PRINT_COUNT));
        Card front = Card.last(sdk, "front");
        assertEquals(40, front.width);
        assertEquals(Color.rgb(126, 126, 75), front.pixel(0, 0));
        assertEquals(Color.BLACK, front.pixel(5, 5));
        assertFalse(Card.file(printed + 1, "back").exists());
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("heat front YMC=11 K=12 O=13 resinK=14 back YMC=15 K=16 O=17 resinK=18 resp front K=19 back K=20"));
        assertEquals(0x57, sdk.PrintOneCard(null, null, null, null, null, null,
                (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 100));
    }

    @Test
    public void composesAndPrintsACard() throws IOException {
        ZALSATRO_DOC_PROP doc = new ZALSATRO_DOC_PROP();
        doc.byOrientation = 1;
        assertEquals(0, sdk.SOY_PR_StartPrinting(doc));
        assertEquals(0, sdk.SOY_PR_StartPage());
        assertEquals(0, sdk.SOY_PR_PrintText(20, 100, "NAME", Typeface.DEFAULT_BOLD, 12, 0x000000, true));
        assertEquals(0, sdk.SOY_PR_PrintImage(300, 300, 100, 50, filled(10, 10, Color.BLUE)));
        assertEquals(0, sdk.SOY_PR_EndPage());
        assertEquals(0, sdk.SOY_PR_EndPrinting(false));
        Card front = Card.last(sdk, "front");
        assertEquals(648, front.width);
        assertEquals(1012, front.height);
        assertTrue(front.count(Color.BLACK, 20, 50, 200, 110) > 100);
        // The 10 by 10 image is stretched to exactly fill its 100 by 50 rectangle, so all 5000 of
        // those pixels are blue.
        assertEquals(100 * 50, front.count(Color.BLUE, 300, 300, 400, 350));
    }

    @Test
    public void panelsSidesResolutionAndCancelInThePrintedCard() throws IOException {
        ZALSATRO_DOC_PROP doc = new ZALSATRO_DOC_PROP();
        doc.byOrientation = 1;
        doc.byPrintSide = 0x11;
        // byResolution 1 doubles the vertical axis only. The page height becomes 2024, and the
        // back image placed at (100, 200), 50 by 50, lands at x 100 to 150 and y 400 to 500, hence
        // 50*100 blue pixels.
        doc.byResolution = 1;
        sdk.SOY_PR_StartPrinting(doc);
        sdk.SOY_PR_StartPage();
        // black text on K lies over the image drawn after it; red text stays red on the colour panel
        sdk.SOY_PR_PrintText(10, 60, "KKKK", Typeface.DEFAULT_BOLD, 12, 0x80000000, true);
        sdk.SOY_PR_PrintImage(0, 0, 300, 40, filled(4, 4, Color.GREEN));
        sdk.SOY_PR_PrintText(10, 150, "RRRR", Typeface.DEFAULT_BOLD, 12, Color.RED, true);
        sdk.SOY_PR_EndPage();
        sdk.SOY_PR_StartPage();
        sdk.SOY_PR_PrintImage(100, 200, 50, 50, filled(4, 4, Color.BLUE));
        sdk.SOY_PR_EndPage();
        assertEquals(0, sdk.SOY_PR_EndPrinting(false));
        Card front = Card.last(sdk, "front"), back = Card.last(sdk, "back");
        assertEquals(2024, front.height);
        assertTrue(front.count(Color.BLACK, 0, 0, 300, 80) > 100);
        assertTrue(front.count(Color.RED, 0, 200, 300, 300) > 100);
        assertEquals(0, front.count(Color.BLACK, 0, 200, 300, 300));
        assertEquals(0, front.count(Color.BLUE, 0, 0, front.width, front.height));
        assertEquals(50 * 100, back.count(Color.BLUE, 100, 400, 150, 500));

        int printed = infoInt(sdk, INFO_PRINT_COUNT);
        // A null document is accepted here. EndPrinting(true) cancels: it returns 0, but the count
        // stays the same and no file for the next card number appears.
        sdk.SOY_PR_StartPrinting(null);
        sdk.SOY_PR_StartPage();
        sdk.SOY_PR_PrintText(10, 60, "VOID", Typeface.DEFAULT, 12, 0, true);
        sdk.SOY_PR_EndPage();
        assertEquals(0, sdk.SOY_PR_EndPrinting(true));
        assertEquals(printed, infoInt(sdk, INFO_PRINT_COUNT));
        assertFalse(Card.file(printed + 1, "front").exists());
    }

    @Test
    public void setsPrinterConfiguration() {
        assertEquals(0, sdk.SetPrinterConfiguration(CONFIG_RTR_EJECT_CARD_SIDE, 2));
        // An unknown configuration item gives 0x57, as does a negative standby time below.
        assertEquals(0x57, sdk.SetPrinterConfiguration(21, 1));
    }

    @Test
    public void setsStandbyParameters() {
        assertEquals(0, sdk.SetStandbyParameters(1, 2, 30));
        assertEquals(0x57, sdk.SetStandbyParameters(1, 2, -1));
    }

    @Test
    public void updatesFirmwareFromFile() throws IOException {
        // The firmware file's first line is its version and the rest is the image. Appending .1
        // yields a version different from the installed one, which the printer reports after the
        // update. Loading the same file again gives 0x11041, an empty file 0x11040 and a missing
        // file 2.
        String next = info(sdk, INFO_FW_VERSION) + ".1";
        File bin = File.createTempFile("firmware", ".bin");
        Files.write(bin.toPath(), (next + "\nIMAGE").getBytes(StandardCharsets.UTF_8));
        assertEquals(0, sdk.UpdateFirmware(bin.getPath()));
        assertEquals(next, info(sdk, INFO_FW_VERSION));
        assertEquals(0x11041, sdk.UpdateFirmware(bin.getPath()));
        Files.write(bin.toPath(), new byte[0]);
        assertEquals(0x11040, sdk.UpdateFirmware(bin.getPath()));
        assertEquals(2, sdk.UpdateFirmware(bin.getPath() + ".missing"));
    }

    @Test
    public void turnsResultCodesIntoMessages() {
        assertEquals("The device is not connected.", errorMap.get(1167));
        assertEquals("Ribbon missing (43)", errorMap.get(0x10043));
    }
}
