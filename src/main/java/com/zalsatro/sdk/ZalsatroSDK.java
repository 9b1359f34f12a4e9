/*
 * Drives a card printer through a native library, reached either over USB, where the device is
 * found by a fixed vendor ID, or over TCP/IP by address. Opening a device fills the connection
 * state: _nFd for USB, _ipAddr for TCP. The calls that talk to the printer first test that state,
 * return 1167 when both parts are empty, and otherwise pass both parts to a native method. A
 * second path builds a card page by page: SOY_PR_StartPrinting allocates white bitmaps sized by
 * product ID and document properties, SOY_PR_StartPage, SOY_PR_PrintImage and SOY_PR_PrintText
 * draw into them, and SOY_PR_EndPrinting sends them with the stored heating values. Results are
 * integer codes, and errorMap and warningMap hold text for them.
 */
package com.zalsatro.sdk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ZalsatroSDK {
    /**
     * Only USB devices whose vendor ID equals this value are considered by RequestUsbPermission
     * and OpenDeviceByUSB.
     */
    private int			_vendorId = 0x2FDD;
    /**
     * Product ID of the last selected USB device. SOY_PR_StartPrinting and SOY_PR_PrintText read
     * it to choose the page size and the font DPI. Only USB selection sets it, so it keeps its old
     * value across CloseDevice and while connected over TCP.
     */
    private int			_productId = 0;
    private Context		_context;
    private UsbManager	_usbManager;
    private UsbDevice	_usbDevice = null;
    private UsbDeviceConnection _connection = null;
    private UsbInterface _intf = null;
    private String _deviceName = null;
    /**
     * File descriptor of the open USB connection, where 0 means no USB connection. Together with
     * _ipAddr it forms the connection test used throughout: 0 here and null there means not
     * connected.
     */
    private int _nFd = 0;
    /**
     * Address of the open TCP/IP printer, or null. A non-null value also counts as connected.
     * Native calls receive both this field and _nFd, so over TCP they get an _nFd of 0.
     */
    private String _ipAddr = null;
    /**
     * Set only by a successful OpenDeviceByIP. ExecCommand reads it after a hard reset to decide
     * whether to reconnect by IP or by USB.
     */
    private boolean _useTcpip = false;

    private static final String ACTION_USB_PERMISSION =	"com.zalsatro.ZalsatroSDK.USB_PERMISSION";

    /**
     * Copies the native version text into versionStr up to its first NUL, then writes a NUL
     * terminator; versionStr is left untouched when status is nonzero. The terminator goes to
     * index i after the loop, so the caller's array must be longer than the text: a 256-char text
     * with no NUL needs 257 slots.
     */
    public int GetSdkVersion(char[] versionStr) {
        char[] infoStr = new char[256];
        Arrays.fill(infoStr, (char) 0x00);
        int status = nSdkVersion(infoStr);
        if (status == 0) {
            int i = 0;
            for (i = 0; i < infoStr.length; i++) {
                if (infoStr[i] == 0x00)
                    break;
                versionStr[i] = infoStr[i];
            }
            versionStr[i] = 0x00;
        }
        return status;
    }

    /**
     * Forwards straight to the native library and needs no open device.
     */
    public int SetLogLevel(int nLevel, String logPath) {
        return nSetLogLevel(nLevel, logPath);
    }

    /**
     * Only stores the context; no USB or native work happens until an open call or a permission
     * call.
     */
    public ZalsatroSDK(Context ctx) {
        _context = ctx;
    }
    /////////////////////////////////////////////////////////
    public int RequestUsbPermission()
    {
        // Scans every attached USB device with the vendor ID and asks for permission on each match
        // that lacks it; the last match in iteration order ends up in _usbDevice. It returns 0 as
        // soon as a match exists, even while a permission dialog is still pending, so callers must
        // still call OpenDeviceByUSB and handle its result 5. It returns 3012 when no device, or
        // no matching device, is attached.
        PendingIntent	mPermissionIntent;

        // Mutable, since the system adds the device and the answer to it; aimed at this app, since
        // Android 14 refuses a mutable PendingIntent with an implicit intent.
        mPermissionIntent = PendingIntent.getBroadcast(_context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(_context.getPackageName()), PendingIntent.FLAG_MUTABLE);
        // Looked up here because this method can run before OpenDeviceByUSB has ever set
        // _usbManager.
        _usbManager =	(UsbManager) _context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = _usbManager.getDeviceList();

        if(deviceList.isEmpty()){
            Log.i(TAG,"Cannot find the device. Did you forgot to plug it?");
            return 3012;
        }

        Iterator<UsbDevice> deviceIterator =	deviceList.values().iterator();
        // Cleared before the scan so that a device found by an earlier call cannot pass the null
        // check below.
        _usbDevice = null;
        while(deviceIterator.hasNext()){
            UsbDevice	device =	deviceIterator.next();
            // The match uses the vendor ID only; the product ID is whatever the device reports,
            // and it is kept for page sizing.
            if(device.getVendorId() == _vendorId){
                _productId = device.getProductId();
                _usbDevice = device;
                //Found the usb device
                _deviceName = _usbDevice.getDeviceName();
                Log.i(TAG,"Found the device "+_deviceName);
                if (!_usbManager.hasPermission(_usbDevice)){
                    Log.i(TAG,"Do not have permission over _usbDevice!");
                    // Registered before requestPermission so that the answer broadcast has a
                    // receiver; the filter matches the action string that the PendingIntent
                    // carries.
                    _context.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED);
                    _usbManager.requestPermission(_usbDevice, mPermissionIntent);
                }
            }
        }
        // Reached when devices are attached but none has the vendor ID; the result is the same
        // 3012 as for an empty list.
        if(_usbDevice == null){
            Log.i(TAG,"Cannot find the device. Did you forgot to plug it?");
            return 3012;
        }
        return 0;
    }

    /**
     * Closes any current connection first, so a failed attempt leaves the SDK disconnected. A null
     * address returns 1241 without contacting anything. The native call signals success with a
     * positive value, which is not kept; only the address is stored. Any other value is negated,
     * so a native -1167 comes back as 1167. The ipAddr argument is read before CloseDevice clears
     * the field, which is why ExecCommand can pass _ipAddr itself.
     */
    public int OpenDeviceByIP(String ipAddr) {
        int nRet = 1232;
        CloseDevice();
        if (ipAddr == null) {
            return 1241;
        }
        nRet = nOpenPrinterByIP(ipAddr);
        if (nRet > 0) {
            _useTcpip = true;
            _ipAddr = ipAddr;
            nRet = 0;
        }
        else {
            nRet = -nRet;
        }
        return nRet;
    }

    /**
     * Opens the first matching USB device, with the same results as OpenDeviceByUSB(1).
     */
    public int OpenDevice() {
        return OpenDeviceByUSB(1);
    }

    /**
     * nIndex is 1-based and counts only devices with the vendor ID, in the order the device map's
     * values iterate. nIndex 2 picks the second match, and 0 or a negative value never matches,
     * giving 1167. Return codes: 3012 when no USB devices are attached at all, 1167 when there is
     * no match at that index, 5 when permission was requested, 1708 when the device has no
     * interfaces, 110 when opening failed, and 0 when connected with _nFd set.
     */
    public int OpenDeviceByUSB(int nIndex) {
        // Drops any USB or TCP connection first, so on every non-zero return _nFd stays 0 and
        // _ipAddr null, and the guarded calls report not connected.
        CloseDevice();

        _usbManager	= (UsbManager) _context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = _usbManager.getDeviceList();
        if(deviceList.isEmpty()){
            Log.i(TAG,"Cannot find the device. Did you forgot to plug it?");
            return 3012;
        }

        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        _usbDevice = null;
        int nCurrentIndex = 0;
        while(deviceIterator.hasNext()){
            UsbDevice	device =	deviceIterator.next();
            if(device.getVendorId() == _vendorId) {
                nCurrentIndex++;
                if (nCurrentIndex == nIndex) {
                    _productId = device.getProductId();
                    _usbDevice = device;
                    //Found the usb device
                    _deviceName = _usbDevice.getDeviceName();
                    Log.i(TAG, "Found the device " + _deviceName);
                }
            }
        }
        if( _usbDevice == null ) {
            Log.i(TAG, "Cannot find the device. Did you forgot to plug it?");
            return 1167;//ERROR_DEVICE_NOT_CONNECTED
        }
        if (_usbManager.hasPermission(_usbDevice)) {
            Log.i(TAG,"has permission over _usbDevice!");
        }
        else {
            // No connection is opened in this branch. The system shows a dialog and mUsbReceiver
            // only logs the answer, so the caller must call this method again once permission is
            // granted, as the retry loop in ExecCommand does.
            Log.i(TAG,"Do not have permission over _usbDevice!");
            // Mutable and aimed at this app, as in RequestUsbPermission.
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(_context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(_context.getPackageName()), PendingIntent.FLAG_MUTABLE);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            _context.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            _usbManager.requestPermission(_usbDevice, mPermissionIntent);
            return  5;//permission requested, not yet granted
        }

        // Checked before openDevice because interface 0 is claimed below.
        if (_usbDevice.getInterfaceCount() == 0) {
            Log.i(TAG, "_usbDevice.getInterfaceCount()=0!");
            _usbDevice = null;
            return 1708;//ERROR_NO_ENDPOINT_FOUND
        }

        // On a null connection _usbDevice is cleared, so the device must be selected again by a
        // later open call.
        _connection = _usbManager.openDevice(_usbDevice);
        if (_connection == null) {
            Log.i(TAG, "_connection null");
            _usbDevice = null;
            return 110;//ERROR_SYSTEM_CANNOT_OPEN_DEVICE
        }

        // Only interface 0 is used. claimInterface with force set to true detaches a kernel driver
        // bound to that interface, and the native calls receive _nFd for their I/O.
        _intf = _usbDevice.getInterface(0);
        // A non-zero descriptor is what marks the SDK as connected over USB for all the guarded
        // calls.
        _nFd = _connection.getFileDescriptor();
        Log.i(TAG,"getFileDescriptor:"+_nFd);
        _connection.claimInterface(_intf, true);

        return 0;
    }

    /**
     * Releases and closes the USB connection if one is open, and clears both parts of the
     * connection state, so afterwards every guarded call returns 1167. For TCP it clears _ipAddr
     * and _useTcpip. _productId and _deviceName keep their values.
     */
    public void CloseDevice() {
        if (_connection != null) {
            _connection.releaseInterface(_intf);
            _connection.close();
        }
        _connection = null;
        _intf = null;
        _usbDevice = null;
        _nFd = 0;
        _useTcpip = false;
        _ipAddr = null;
    }

    /**
     * Sends one command through the native library, with three special cases. A jam reset that the
     * printer answers with 50 (0x32, "The request is not supported." in errorMap) is resent as a
     * hard reset. A hard reset closes and reopens the connection and then waits out the busy
     * state. A clean-card-path result of ribbon missing counts as success. A hard reset blocks the
     * calling thread for at least 12 seconds, so keep this call off the main thread.
     */
    public int ExecCommand(int nCmd) {
        if (_nFd == 0 && _ipAddr == null) {
            return 1167;//ERROR_DEVICE_NOT_CONNECTED
        }
        // nCmd2 holds the command actually sent, while nCmd keeps the caller's request for the
        // final clean-path check.
        int nCmd2 = nCmd;
        int nRet = nExecCommand(_nFd, _ipAddr, nCmd2);
        // fall back to a hard reset when the jam reset is not supported
        if (nCmd2 == CMD_RESET_PRINTER_JAM && nRet == 50) {
            nCmd2 = CMD_RESET_PRINTER_HARD;

            nRet = nExecCommand(_nFd, _ipAddr, nCmd2);
        }
        // Reached both for a direct hard reset and for a jam reset that fell back to one.
        if (nCmd2 == CMD_RESET_PRINTER_HARD) {
            // a hard reset drops the connection; reconnect to the printer here
            closeUsb();
            try {
                // A fixed wait for the printer to restart before any reconnect attempt.
                Thread.sleep(12000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see the interrupt.
                Thread.currentThread().interrupt();
            }

            if (_useTcpip) {
                // OpenDeviceByIP receives the address before its own CloseDevice clears _ipAddr,
                // so reconnecting with the field's value works.
                nRet = OpenDeviceByIP(_ipAddr);
            }
            else {
                // Always reconnects to the first matching USB device, whatever index the caller
                // opened before. Each attempt that returns 5 has requested permission again. Up to
                // 30 retries, one second apart, give about 30 seconds for permission to arrive.
                nRet = openUsb();
                for (int m = 30; nRet == 5 && m > 0; m--) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    nRet = openUsb();
                }
            }
            // Permission is still pending after all retries. This is reported as 0 even though no
            // USB connection exists yet, so a later guarded call returns 1167.
            if (nRet == 5) {
                return 0;
            }
            // A failed reconnect leaves no connection to poll, so its error is returned.
            if (nRet != 0) {
                return nRet;
            }
            // 170 is 0xAA, "Printer is busy." in errorMap. Seeding nRet with it makes the loop
            // below poll the status every 500 ms until the printer reports anything else, and that
            // status becomes the result.
            nRet = 170;
            if (_nFd > 0 || _ipAddr != null) {
                nRet = nCheckStatus(_nFd, _ipAddr);
            }
            while (nRet == 170) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                if (_nFd > 0 || _ipAddr != null) {
                    nRet = nCheckStatus(_nFd, _ipAddr);
                }
            }
        }

        // ignore "ribbon missing" after cleaning the card path
        if (nCmd == CMD_CLEAN_CARD_PATH && nRet == 0x10043) {
            // Compares nCmd, the caller's command; only a jam reset makes nCmd2 differ from it, so
            // this clean-path case is unaffected by the fallback.
            nRet = 0;
        }

        return nRet;
    }

    /**
     * Returns the native status code; 0 is "Ready." in errorMap.
     */
    public int CheckStatus() {
        if (_nFd == 0 && _ipAddr == null) {
            return 1167;//ERROR_DEVICE_NOT_CONNECTED
        }
        return nCheckStatus(_nFd, _ipAddr);
    }

    /**
     * Returns the native warning code. warningMap holds text for the codes it lists, for example
     * 0x20001 "Ribbon low".
     */
    public int CheckWarning() {
        if (_nFd == 0 && _ipAddr == null) {
            return 1167;//ERROR_DEVICE_NOT_CONNECTED
        }
        return nCheckWarning(_nFd, _ipAddr);
    }

    /**
     * Reads into a private zeroed 256-char buffer. Only when the native result is 0 does it copy
     * up to the first NUL into infoString and terminate it. infoString must hold the text plus the
     * terminator, up to 257 chars.
     */
    public int GetPrinterInfo(int infoType, char[] infoString) {
        if (_nFd == 0 && _ipAddr == null) {
            return 1167;//ERROR_DEVICE_NOT_CONNECTED
        }

        char[] infoStr = new char[256];
        Arrays.fill(infoStr, (char)0x00);

        int nRet = nGetPrinterInfo(_nFd, _ipAddr, infoType, infoStr);
        if (nRet == 0) {
            int i = 0;
            for (i = 0; i < infoStr.length; i++) {
                if (infoStr[i] == 0x00)
                    break;
                infoString[i] = infoStr[i];
            }
            infoString[i] = 0x00;
        }

        return nRet;
    }

    /**
     * trackFlag bits 1, 2 and 4 select tracks 1, 2 and 3. Only the selected output arrays are
     * written, each copied up to its first NUL and then terminated. For trackFlag 5 (binary 101)
     * track1 and track3 are filled and track2 is not touched, so it may be null. Each selected
     * output needs room for up to 513 chars.
     */
    public int ReadTrack(int trackFlag, char[] track1, char[] track2, char[] track3) {
        if (_nFd == 0 && _ipAddr == null) {
            return 1167;//ERROR_DEVICE_NOT_CONNECTED
        }

        // The native buffers start all-zero, so a track that the native side leaves empty copies
        // as an empty string.
        char[] T1 = new char[512];
        char[] T2 = new char[512];
        char[] T3 = new char[512];
        Arrays.fill(T1, (char)0x00);
        Arrays.fill(T2, (char)0x00);
        Arrays.fill(T3, (char)0x00);

        int nRet = nReadTrack(_nFd, _ipAddr, trackFlag, T1, T2, T3);
        if (nRet == 0) {
            int i = 0;
            // i is shared between the three copies; each loop sets it back to 0 before copying.
            if ((trackFlag & 1) == 1) {
                for (i = 0; i < T1.length; i++) {
                    if (T1[i] == 0x00)
                        break;
                    track1[i] = T1[i];
                }
                track1[i] = 0x00;
            }
            if ((trackFlag & 2) == 2) {
                for (i = 0; i < T2.length; i++) {
                    if (T2[i] == 0x00)
                        break;
                    track2[i] = T2[i];
                }
                track2[i] = 0x00;
            }
            if ((trackFlag & 4) == 4) {
                for (i = 0; i < T3.length; i++) {
                    if (T3[i] == 0x00)
                        break;
                    track3[i] = T3[i];
                }
                track3[i] = 0x00;
            }
        }

        return nRet;
    }

    /**
     * Guarded like the other device calls; the track strings, coercivity and retry count are
     * passed unchanged, with no Java-side check.
     */
    public int EncodeTrack(int trackFlag, int coercivity, String track1, String track2, String track3, int retry) {
        if (_nFd == 0 && _ipAddr == null) {
            return 1167;//ERROR_DEVICE_NOT_CONNECTED
        }

        return nEncodeTrack(_nFd, _ipAddr, trackFlag, coercivity, track1, track2, track3, retry);
    }

    /**
     * Prints caller-supplied bitmaps directly, bypassing the SOY_PR_ page buffers. It uses the
     * image adjustments given here and the heating values last stored by SetHeatingEnergy, which
     * are all 0 until that method is called. The document-properties argument is null, so unlike
     * SOY_PR_EndPrinting no layout settings travel with the job.
     */
    public int PrintOneCard(Bitmap frontColor, Bitmap frontK, Bitmap frontO, 	Bitmap backColor, Bitmap backK, Bitmap backO,
                            short nBrightness, short nContrast, short nSharpness, short nRedAdj, short nGreenAdj, short nBlueAdj,
                            short nSaturation, short nGamma) {
        if (_nFd == 0 && _ipAddr == null) {
            return 1167;//ERROR_DEVICE_NOT_CONNECTED
        }

        int nRet = nPrintOneCard(_nFd, _ipAddr, frontColor, frontK, frontO, backColor, backK, backO,
                nBrightness, nContrast, nSharpness, nRedAdj, nGreenAdj, nBlueAdj, nSaturation, nGamma,
                _chHeatFrontYMC, _chHeatFrontK, _chHeatFrontO, _chHeatFrontResinK,
                _chHeatBackYMC, _chHeatBackK, _chHeatBackO,_chHeatBackResinK,
                _chRespFrontK, _chRespBackK, null);
        return nRet;
    }

    /**
     * Guarded like the other device calls, then forwards the type and value pair unchanged.
     */
    public int SetPrinterConfiguration(int nConfigType, int nConfigValue) {
        if (_nFd == 0 && _ipAddr == null) {
            return 1167;//ERROR_DEVICE_NOT_CONNECTED
        }

        return nSetPrinterConfig(_nFd, _ipAddr, nConfigType, nConfigValue);
    }

    /**
     * Guarded, then forwards the three standby values unchanged.
     */
    public int SetStandbyParameters(int nOutputBin, int nStandbyPos, int nStandbyTime) {
        if (_nFd == 0 && _ipAddr == null) {
            return 1167;//ERROR_DEVICE_NOT_CONNECTED
        }

        return nSetStandbyParameters(_nFd, _ipAddr, nOutputBin, nStandbyPos, nStandbyTime);
    }

    /**
     * Passes only the path string; the Java side does not open or check the file.
     */
    public int UpdateFirmware(String binFullPath) {
        if (_nFd == 0 && _ipAddr == null) {
            return 1167;//ERROR_DEVICE_NOT_CONNECTED
        }
        return nUpdateFirmware(_nFd, _ipAddr, binFullPath);
    }

    ////////////////////////////////////////////////////////////////////////

    public void SetHeatingEnergy(
            short chHeatFrontYMC, short chHeatFrontK, short chHeatFrontO,short chHeatFrontResinK,
            short chHeatBackYMC, short chHeatBackK,short chHeatBackO,short chHeatBackResinK,
            short chRespFrontK, short chRespBackK ){
        // Stores the ten heating and response values in fields that both PrintOneCard and
        // SOY_PR_EndPrinting pass to the native print call. They persist across jobs and
        // connections until set again, and they start at 0. No range check happens here.
        _chHeatFrontYMC   =	chHeatFrontYMC;
        _chHeatFrontK     =	chHeatFrontK;
        _chHeatFrontO	  =	chHeatFrontO;
        _chHeatFrontResinK=	chHeatFrontResinK;
        _chHeatBackYMC    =	chHeatBackYMC;
        _chHeatBackK      =	chHeatBackK;
        _chHeatBackO	  =	chHeatBackO;
        _chHeatBackResinK =	chHeatBackResinK;
        _chRespFrontK	  =	chRespFrontK;
        _chRespBackK	  =	chRespBackK;
    }

    //////////////////////////////////////////////////////////////////////////////


    short	_chHeatFrontYMC		=	0   ;
    short	_chHeatFrontK		=	0   ;
    short	_chHeatFrontO		=	0   ;
    short	_chHeatFrontResinK	=	0   ;
    short	_chHeatBackYMC		=	0   ;
    short	_chHeatBackK		=	0   ;
    short	_chHeatBackO		=	0   ;
    short	_chHeatBackResinK	=	0   ;
    short	_chRespFrontK		=	0   ;
    short	_chRespBackK		=	0   ;

    /**
     * Job settings that SOY_PR_EndPrinting passes to the native print call. SOY_PR_StartPrinting
     * copies a caller's instance field by field into its own, and may then override byResolution
     * by product ID. byPaperSize is final and not copied, so every job sends 0x00. The default
     * byOrientation 0x02 is not 1, so a default job gets a landscape page.
     */
    public static class ZALSATRO_DOC_PROP {
        public byte 	byOrientation	= 0x02;				// Portrait or Landscape
        public byte 	byRibbonType	= 0x00;				// YMC_1 YMCKO_2 YMCKOK_3 ResinKOK_4 ResinKO_5
        public byte		byPrintSide		= 0x01;				// Front: 0x01,  Back: 0x10, Front+Back:0x11
        public	 byte	byPrintPanelFront = 0x00;				// YMC:0x10,  K:0x01,  YMC+K: 0x00
        public   byte	byPrintPanelBack  = 0x00;				// YMC:0x10,  K:0x01,  YMC+K: 0x00
        public	 byte	byResinKfront   = 0x00;				// 1: if need Resin K  on front ,printer will check Resin K ribbon existence
        public   byte	byResinKback    = 0x00;             // 1: if need Resin K  on back ,printer will check Resin K ribbon existence
        public	 byte	byRotate180     = 0x00;				// 0: default  1: Rotate180
        public   byte	byInputBin		= 0x00;				// 0: default  1: INPUT BIN1 2: INPUT BIN2  3: CONTACTLESS 4: MAG ... 0: default
        public	 byte	byFeedCardMode  = 0x00;				// 00 normal feeding  01 standby feeding  02 no check feeding    3: Return card 1 back card
        public   byte	byOutputBin		= 0x00;				// 1: OUTPUT BIN1 2: OUTPUT BIN2 2: BACK BIN..... 0: default
        public   byte	byEjectCardMode	= 0x00;				// 0L Default action. Front Side  Back Side  Reject Box
        public   byte	byCardInOutByDev= 0x01;				// 1: in the printing process, if the machine has a card, you can take out, until Print complete time out of the card
        public	 byte	byResolution	= 0x00;             // 0: 300DPI 1: 600DPI
        public	 byte	byEraseCard		= 0x00;             // 0: NotReWrite 1: ReWriteComplete; 2: ReWriteFront; 3: ReWriteBack; 4: ReWriteFrontRed; 5: ReWriteGray;
        public	 byte	byAutoDetectRibbon = 0x01;          // 0: don't auto detect 1: auto detect ribbontyp;
        public	 byte	byMirror		= 0x00;             // 0: false 1: true
        public	 byte	byMonoSpeedMode = 0x00;             // 0: Loop for Color, Black, Resin Order
        public	 byte	byGrayYMC		= 0x00;             // 0: Printing with YMC Ribbon
        public final	 byte	byPaperSize		= 0x00;				// PAPERSIZE_CR80 0 Standard card size.   PAPERSIZE_CR79 1  Non-standard letter size
    }

    /**
     * Per-job page buffers: one color bitmap and one K bitmap per side, each with a Canvas drawing
     * into it. They exist only between SOY_PR_StartPrinting and SOY_PR_EndPrinting, and the back
     * pair stays null unless byPrintSide has bit 0x10.
     */
    private Bitmap _bmpFrontColor = null;
    private Bitmap _bmpFrontK = null;
    private Bitmap _bmpBackColor = null;
    private Bitmap _bmpBackK = null;
    private Canvas _canvasFrontColor = null;
    private Canvas _canvasFrontK = null;
    private Canvas _canvasBackColor = null;
    private Canvas _canvasBackK = null;
    private Paint _paint = null;
    private ZALSATRO_DOC_PROP _docProp = null;
    /**
     * Incremented by SOY_PR_StartPage; the drawing calls use it to decide between front and back.
     */
    private int _pageCount = 0;

    /**
     * Starts a job: clears any earlier job, checks the connection, copies the properties, works
     * out the page size and allocates the bitmaps. The page size in pixels starts at 648x1012, is
     * 648x1030 for product 0x301 and 1296x2060 for the other listed products. It is swapped unless
     * byOrientation is 1, and doubled along the long axis when byResolution is still 1. For
     * example, default properties on an unlisted product give 1012x648, and portrait with
     * byResolution 1 gives 648x2024.
     */
    public  int	SOY_PR_StartPrinting( ZALSATRO_DOC_PROP docPropIn ) {
        int	nRet	=  0;

        // State is cleared before the connection check, so a failed start also discards a previous
        // unfinished job.
        _docProp=null;
        _pageCount=0;
        _bmpFrontColor = null;
        _bmpFrontK = null;
        _bmpBackColor = null;
        _bmpBackK = null;
        _canvasFrontColor = null;
        _canvasFrontK = null;
        _canvasBackColor = null;
        _canvasBackK = null;
        _paint = null;
        if (_nFd == 0 && _ipAddr == null) {
            return 1167;//ERROR_DEVICE_NOT_CONNECTED
        }
        _docProp = new ZALSATRO_DOC_PROP();
        // A null docPropIn keeps the defaults of ZALSATRO_DOC_PROP.
        if (docPropIn != null) {
            _docProp.byOrientation = docPropIn.byOrientation;
            _docProp.byRibbonType = docPropIn.byRibbonType;
            _docProp.byPrintSide = docPropIn.byPrintSide;
            _docProp.byPrintPanelFront = docPropIn.byPrintPanelFront;
            _docProp.byPrintPanelBack = docPropIn.byPrintPanelBack;
            _docProp.byResinKfront = docPropIn.byResinKfront;
            _docProp.byResinKback = docPropIn.byResinKback;
            _docProp.byRotate180 = docPropIn.byRotate180;
            _docProp.byInputBin = docPropIn.byInputBin;
            _docProp.byFeedCardMode = docPropIn.byFeedCardMode;
            _docProp.byOutputBin = docPropIn.byOutputBin;
            _docProp.byEjectCardMode = docPropIn.byEjectCardMode;
            _docProp.byCardInOutByDev = docPropIn.byCardInOutByDev;
            _docProp.byResolution = docPropIn.byResolution;
            _docProp.byEraseCard = docPropIn.byEraseCard;
            _docProp.byAutoDetectRibbon = docPropIn.byAutoDetectRibbon;
            _docProp.byMirror = docPropIn.byMirror;
            _docProp.byMonoSpeedMode = docPropIn.byMonoSpeedMode;
            _docProp.byGrayYMC = docPropIn.byGrayYMC;
        }

        int nWidth, nHeight;
        nWidth = 648;
        nHeight = 1012;
        int nTemp;
        // The listed products force byResolution to 0, so the doubling below applies only to other
        // products.
        if (_productId == 0x301) {
            nWidth = 648;
            nHeight = 1030;
            // fixed resolution model: no resolution doubling
            _docProp.byResolution = 0;
        }
        else if (_productId == 0x302
                || _productId == 0x401
                || _productId == 0x402
                || _productId == 0x2302
                || _productId == 0x4302
                || _productId == 0x8302
                ) {
            nWidth = 1296;
            nHeight = 2060;
            // 600DPI models: the page is already at full resolution
            _docProp.byResolution = 0;
        }
        // anything but portrait swaps width and height
        if (_docProp.byOrientation != 1) {
            nTemp = nWidth;
            nWidth = nHeight;
            nHeight = nTemp;
        }

        // Portrait doubles the height; any other orientation doubles the width, which after the
        // swap is the long side.
        if (_docProp.byResolution == 1) {
            if (_docProp.byOrientation == 1)//PORTRAIT
                nHeight *= 2;
            else
                nWidth *= 2;
        }

        // ARGB_8888 uses 4 bytes per pixel, so a 1296x2060 page takes 10,679,040 bytes per bitmap,
        // and a two-sided job holds four of them.
        Bitmap.Config		conf = Bitmap.Config.ARGB_8888; // see other conf types
        _bmpFrontColor = null;
        _bmpFrontK = null;
        _bmpBackColor = null;
        _bmpBackK = null;
        _canvasFrontColor = null;
        _canvasFrontK = null;
        _canvasBackColor = null;
        _canvasBackK = null;
        //create a new bitmap
        if ((_docProp.byPrintSide & 0x01) == 0x01) {
            _bmpFrontColor = Bitmap.createBitmap(nWidth, nHeight, conf);
            _bmpFrontColor.eraseColor(Color.WHITE);

            _bmpFrontK = Bitmap.createBitmap(nWidth, nHeight, conf);
            _bmpFrontK.eraseColor(Color.WHITE);

            _canvasFrontColor = new Canvas(_bmpFrontColor);
            _canvasFrontK = new Canvas(_bmpFrontK);
        }
        if ((_docProp.byPrintSide & 0x10) == 0x10) {
            _bmpBackColor = Bitmap.createBitmap(nWidth, nHeight, conf);
            _bmpBackColor.eraseColor(Color.WHITE);

            _bmpBackK = Bitmap.createBitmap(nWidth, nHeight, conf);
            _bmpBackK.eraseColor(Color.WHITE);

            _canvasBackColor = new Canvas(_bmpBackColor);
            _canvasBackK = new Canvas(_bmpBackK);
        }

        // One Paint is shared by all drawing calls of the job. SOY_PR_PrintText sets its typeface,
        // color, size and scale, and those settings stay on it for later calls.
        _paint = new Paint();
        _pageCount = 0;

        return	nRet;
    }

    /**
     * Only counts pages: call it once before drawing the front and once more before drawing the
     * back of a two-sided job. The count is not capped, so a third page of a two-sided job draws
     * on the front again.
     */
    public int SOY_PR_StartPage() {
        int	nRet	=  0;
        if (_nFd == 0 && _ipAddr == null) {
            return 1167;//ERROR_DEVICE_NOT_CONNECTED
        }
        _pageCount++;
        return	nRet;}
    /**
     * Does nothing besides the connection check; nothing is sent per page.
     */
    public  int	SOY_PR_EndPage() {
        int	nRet	=  0;
        if (_nFd == 0 && _ipAddr == null) {
            return 1167;//ERROR_DEVICE_NOT_CONNECTED
        }
        return	nRet;
    }



    /**
     * Sends the whole job in one native call after the pages are drawn. With bCancelJob true the
     * job is dropped without contacting the printer and 0 is returned, even when disconnected.
     * Otherwise a missing connection drops the job and returns 1167. In every case the page
     * buffers are released, so a new job needs SOY_PR_StartPrinting again.
     */
    public  int		SOY_PR_EndPrinting(boolean bCancelJob) {
        int	nRet	=  0;
        if (bCancelJob == true) {
            _docProp=null;
            _pageCount=0;
            _bmpFrontColor = null;
            _bmpFrontK = null;
            _bmpBackColor = null;
            _bmpBackK = null;
            _canvasFrontColor = null;
            _canvasFrontK = null;
            _canvasBackColor = null;
            _canvasBackK = null;
            _paint = null;
            return nRet;
        }
        if (_nFd == 0 && _ipAddr == null) {
            _docProp=null;
            _pageCount=0;
            _bmpFrontColor = null;
            _bmpFrontK = null;
            _bmpBackColor = null;
            _bmpBackK = null;
            _canvasFrontColor = null;
            _canvasFrontK = null;
            _canvasBackColor = null;
            _canvasBackK = null;
            _paint = null;
            return 1167;//ERROR_DEVICE_NOT_CONNECTED
        }

        // The overlay bitmaps are null and the image adjustments are fixed: sharpness 50, gamma
        // 100 and the rest 0. _docProp is sent as well, so the native side receives orientation,
        // ribbon, side and the other settings. If SOY_PR_StartPrinting never ran, the bitmaps and
        // _docProp are null here.
        nRet = nPrintOneCard(_nFd, _ipAddr, _bmpFrontColor, _bmpFrontK, null, _bmpBackColor, _bmpBackK, null,
                (short)0, (short)0, (short)50, (short)0, (short)0, (short)0, (short)0, (short)100,
                _chHeatFrontYMC, _chHeatFrontK, _chHeatFrontO, _chHeatFrontResinK,
                _chHeatBackYMC, _chHeatBackK, _chHeatBackO,_chHeatBackResinK,
                _chRespFrontK, _chRespBackK, _docProp);

        _docProp=null;
        _pageCount=0;
        _bmpFrontColor = null;
        _bmpFrontK = null;
        _bmpBackColor = null;
        _bmpBackK = null;
        _canvasFrontColor = null;
        _canvasFrontK = null;
        _canvasBackColor = null;
        _canvasBackK = null;
        // Drops the typeface reference held by the shared Paint before the Paint itself is
        // released.
        if (_paint != null)
            _paint.setTypeface(null);
        _paint = null;

        return nRet;
    }

    /**
     * Returns a new ARGB_8888 bitmap of the given size with the source stretched to fill it; the
     * aspect ratio is not kept. The source is drawn centered and then scaled about the center.
     * Example: fitting 100x50 into 200x200 draws at (50, 75), covering 50..150 by 75..125, and
     * scaling by 2 and 4 about (100, 100) maps that to 0..200 by 0..200.
     */
    private Bitmap MyResizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        Bitmap resizedBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        float scaleWidth = ((float) newWidth) / bitmap.getWidth();
        float scaleHeight = ((float) newHeight) / bitmap.getHeight();
        //if not set MidWidth and MidHeight, the image will on top left
        float MidWidth = newWidth / 2.0f;
        float MidHeight = newHeight / 2.0f;
        Matrix matrix = new Matrix();
        matrix.setScale(scaleWidth, scaleHeight, MidWidth, MidHeight);

        Canvas canvas = new Canvas(resizedBitmap);
        canvas.setMatrix(matrix);
        // getWidth() / 2 is integer division, so an odd-sized source, for example 101 wide, sits
        // half a source pixel off center.
        canvas.drawBitmap(bitmap, MidWidth - bitmap.getWidth() / 2, MidHeight - bitmap.getHeight() / 2,
                new Paint(Paint.FILTER_BITMAP_FLAG));

        return resizedBitmap;
    }

    /**
     * Draws pImage stretched into the rectangle (nX, nY, nWidth, nHeight) of the current side's
     * color bitmap; images never go to a K bitmap. It needs a prior successful
     * SOY_PR_StartPrinting, since _docProp is dereferenced without a check. It returns 0 in every
     * case, including when the side has no canvas and nothing is drawn.
     */
    public int SOY_PR_PrintImage(int nX, int nY, int nWidth, int nHeight, final Bitmap pImage) {
        int nRet = 0;

        int		x=nX , y=nY , w=nWidth , h=nHeight;
        boolean bIsBackSide = false;
        // With byResolution 1 the page was doubled along its long axis, so the same axis of the
        // rectangle is doubled. In portrait, (10, 20, 100, 50) becomes the destination from (10,
        // 40) to (110, 140).
        if (_docProp.byResolution == 1) {
            if (_docProp.byOrientation == 1) //PORTRAIT
            {
                y *= 2;
                h *= 2;
            } else {
                x *= 2;
                w *= 2;
            }
        }

        // A back-only job draws its first page on the back, and a two-sided job draws its second
        // page there; every other case draws on the front.
        if (_docProp.byPrintSide == 0x10)///PRINT_PANEL_BACK
        {
            if (_pageCount == 1) {
                bIsBackSide = true;
            }
        } else if (_docProp.byPrintSide == 0x11)///PRINT_PANEL_FRONT_AND_BACK
        {
            if (_pageCount == 2) {
                bIsBackSide = true;
            }
        }

        // The source rectangle is the whole image, so the image is scaled to fill the destination
        // regardless of its aspect ratio.
        Rect sourceRect = new Rect(0,0,pImage.getWidth(),pImage.getHeight());
        RectF destRect = new RectF(x,y,x+w,y+h);

        if (bIsBackSide) {
            if (_canvasBackColor != null)
                _canvasBackColor.drawBitmap(pImage , sourceRect , destRect , _paint);
        } else {
            if (_canvasFrontColor != null) {
                _canvasFrontColor.drawBitmap(pImage, sourceRect, destRect, _paint);
            }
        }

        return	nRet;
    }

    /**
     * Draws one line of text at (nX, nY), where nY is the baseline, as Canvas.drawText uses it.
     * fFontSize is in points and is converted to pixels at the printer's DPI. Like
     * SOY_PR_PrintImage, it reads _docProp and so needs a prior SOY_PR_StartPrinting.
     */
    public	int	SOY_PR_PrintText(int nX, int nY, String pText ,
                                 Typeface pFont, float fFontSize,
                                 int dwTextColor, boolean bTransparentBack)
    {
        int			nRet;
        nRet =  0;

        float		x=nX , y=nY;
        boolean bIsBackSide = false;

        if (_docProp.byPrintSide == 0x10)///PRINT_PANEL_BACK
        {
            if (_pageCount == 1) {
                bIsBackSide = true;
            }
        } else if (_docProp.byPrintSide == 0x11)///PRINT_PANEL_FRONT_AND_BACK
        {
            if (_pageCount == 2) {
                bIsBackSide = true;
            }
        }
        // Uses the same product list that gets the 1296x2060 page in SOY_PR_StartPrinting; product
        // 0x301 and all others stay at 300.
        float fDpi = 300.0f;
        if (_productId == 0x302
                || _productId == 0x401
                || _productId == 0x402
                || _productId == 0x2302
                || _productId == 0x4302
                || _productId == 0x8302
                )
            fDpi = 600.0f;
        // Converts points to pixels as size times DPI over 72, truncated: 10 pt gives 41 pixels at
        // 300 DPI (41.67) and 83 at 600 DPI (83.33).
        int nNewFontSize = (int)((fFontSize * fDpi) / 72.0f);
        float fNewScaleX = 1;
        // In portrait, y and the text height are doubled and the horizontal scale is halved, so
        // glyphs keep their width; 10 pt at 300 DPI then draws at 82 pixels with scale 0.5. In
        // landscape, x is doubled and glyphs are stretched horizontally by 2 without changing the
        // text size.
        if (_docProp.byResolution == 1) {
            if (_docProp.byOrientation == 1) //PORTRAIT
            {
                y *= 2;
                nNewFontSize *= 2;
                fNewScaleX = 0.5f;
            } else {
                x *= 2;
                fNewScaleX = 2;
            }
        }

        // Forces full alpha over any alpha passed in, so 0x000000 becomes 0xFF000000 and matches
        // the black test below.
        dwTextColor |= 0xFF000000;
        if (_paint != null) {
            _paint.setTypeface(pFont);
            _paint.setColor(dwTextColor);
            _paint.setTextSize(nNewFontSize);
            _paint.setTextScaleX(fNewScaleX);
        }

        // pure black text goes to the K panel, everything else to the color panel
        if (bIsBackSide)
        {
            // Black text goes to the K canvas only while that canvas exists; otherwise the color
            // canvas is tried.
            if (_canvasBackK != null && dwTextColor == 0xFF000000) {
                _canvasBackK.drawText(pText, x, y, _paint);
            } else if (_canvasBackColor != null) {
                _canvasBackColor.drawText(pText, x, y, _paint);
            }
        }
        else
        {
            if (_canvasFrontK != null && dwTextColor == 0xFF000000) {
                _canvasFrontK.drawText(pText, x, y, _paint);
            } else if (_canvasFrontColor != null) {
                _canvasFrontColor.drawText(pText, x, y, _paint);
            }
        }

        return	nRet;
    }


    /**
     * Text for return codes, filled in the static block. The codes this class returns itself
     * appear here: 1167 is 0x48F "The device is not connected.", 3012 is 0xBC4 "No printers were
     * found." and 5 is 0x05 "Access is denied."; get returns null for a code that is not listed.
     */
    public static Map<Integer, String> errorMap = new HashMap<Integer, String>();
    /**
     * Text for warning codes in the 0x2xxxx range, created and filled in the static block.
     */
    public static Map<Integer, String> warningMap;

    /**
     * Numeric codes grouped by prefix. Of these, only CMD_RESET_PRINTER_HARD,
     * CMD_RESET_PRINTER_JAM and CMD_CLEAN_CARD_PATH are read in this class, by ExecCommand.
     */
    public static final int INFO_MODEL_NAME                          = 1;
    public static final int INFO_FW_VERSION                          = 2;
    public static final int INFO_SERIAL_NUMBER                       = 3;
    public static final int INFO_CARD_POSITION                       = 4;
    public static final int INFO_RIBBON_TYPE                         = 5;
    public static final int INFO_RIBBON_COUNT                        = 6;
    public static final int INFO_PRINT_COUNT                         = 7;
    public static final int INFO_REGION_CODE                         = 8;
    public static final int INFO_UNCLEAN_COUNT                       = 9;
    public static final int INFO_INSTALLED_MODULE                    = 10;
    public static final int INFO_REJECT_BOX_STATUS                   = 11;
    public static final int INFO_CARD_OUT_STATUS                     = 12;
    public static final int INFO_FILM_COUNT                          = 13;
    public static final int INFO_MAC_ADDRESS                         = 14;

    public static final int CMD_MOVE_CARD_TO_HOPPER						= (0x01);
    public static final int CMD_MOVE_CARD_TO_CONTACT					    = (0x02);
    public static final int CMD_MOVE_CARD_TO_CONTACTLESS					= (0x03);
    public static final int CMD_MOVE_CARD_TO_STANDBY_BACK				= (0x04);
    public static final int CMD_MOVE_CARD_TO_FLIPPER						= (0x05);
    public static final int CMD_MOVE_CARD_TO_REJECT_BOX_FRONT			= (0x06);
    public static final int CMD_MOVE_CARD_TO_REJECT_BOX_DOWN				= (0x07);
    public static final int CMD_MOVE_CARD_TO_STANDBY_FRONT				= (0x08);
    public static final int CMD_MOVE_CARD_TO_FRONT						= (0x09);
    public static final int CMD_MOVE_CARD_TO_PREPARE					    = (0x0a);
    public static final int CMD_RESET_PRINTER_HARD						= (0x15);
    public static final int CMD_RESET_PRINTER_JAM						= (0x16);
    public static final int CMD_CLEAN_CARD_PATH							= (0x17);
    public static final int CMD_FLIP_CARD								= (0x18);
    public static final int CMD_CLEAN_CARD_PATH_NO_EJECT					= (0x19);
    public static final int CMD_INITIALIZE_FLIPPER                       = (0x1b);
    public static final int CMD_ERASE_FULL_CARD       				    = (0x1F);

    public static final int CARD_POS_OUT_OF_PRINTER                  = 0;
    public static final int CARD_POS_FRONT_STANDBY                   = 3;
    public static final int CARD_POS_FLIPPER                         = 4;
    public static final int CARD_POS_MAG_IN                          = 5;
    public static final int CARD_POS_MAG_OUT                         = 6;
    public static final int CARD_POS_START_PRINTING                  = 7;
    public static final int CARD_POS_PRINT_END                       = 8;
    public static final int CARD_POS_CONTACT                         = 9;
    public static final int CARD_POS_CONTACTLESS                     = 10;
    public static final int CARD_POS_BACK_STANDBY                    = 11;
    public static final int CARD_POS_CARD_JAM_POS                    = 12;
    public static final int CARD_POS_PREPARE_POS                     = 13;
    public static final int CARD_POS_UNKNOW_POS                      = 15;

    /**
     * Each value is a single distinct bit, so several can be combined with | and tested with &.
     */
    public static final int MODULE_FLIPPER                           = 0x0001;
    public static final int MODULE_MAG_STRIPE                        = 0x0002;
    public static final int MODULE_CONTACT_IC                        = 0x0004;
    public static final int MODULE_RFID                              = 0x0008;
    public static final int MODULE_ETHERNET                          = 0x0010;
    public static final int MODULE_600DPI                            = 0x10000;

    public static final int CONFIG_MANUAL_FEED_FRONT                 = 1;
    public static final int CONFIG_MANUAL_FEED_BACK                  = 2;
    public static final int CONFIG_INPUT_BIN                         = 3;
    public static final int CONFIG_ADF_HOOK_MODE                     = 4;
    public static final int CONFIG_OUTPUT_BIN_MODE                   = 5;
    public static final int CONFIG_INPUT_OUTPUT_BINDING              = 6;
    public static final int CONFIG_CARD_IN_SIGNAL                    = 7;
    public static final int CONFIG_REJECT_BOX_SENSOR                 = 8;
    public static final int CONFIG_CARD_OUT_SENSOR                   = 9;
    public static final int CONFIG_REJECT_BIN                        = 10;
    public static final int CONFIG_INITIAL_RIBBON_MODE               = 11;
    public static final int CONFIG_IC_CARD_POS                       = 12;
    public static final int CONFIG_RF_CARD_POS                       = 13;
    public static final int CONFIG_PRINT_POS_L                       = 14;
    public static final int CONFIG_PRINT_POS_T                       = 15;
    public static final int CONFIG_PRINT_POS_S                       = 16;
    public static final int CONFIG_STANDBY_FRONT_END                 = 17;
    public static final int CONFIG_STANDBY_BACK_END                  = 18;
    public static final int CONFIG_AUTO_EJECT_AT_INIT			    = 19;
    public static final int CONFIG_AUTO_EJECT_OUTPUT_BIN			    = 20;
    public static final int CONFIG_RTR_CARD_TYPE                     = 101;
    public static final int CONFIG_RTR_USER1_SPEED                   = 102;
    public static final int CONFIG_RTR_USER1_TEMPERATURE             = 103;
    public static final int CONFIG_RTR_USER1_OFFSET                  = 104;
    public static final int CONFIG_RTR_USER2_SPEED                   = 105;
    public static final int CONFIG_RTR_USER2_TEMPERATURE             = 106;
    public static final int CONFIG_RTR_USER2_OFFSET                  = 107;
    public static final int CONFIG_RTR_USER3_SPEED                   = 108;
    public static final int CONFIG_RTR_USER3_TEMPERATURE             = 109;
    public static final int CONFIG_RTR_USER3_OFFSET                  = 110;
    public static final int CONFIG_RTR_FLAT_SINGLE_SIDE              = 111;
    public static final int CONFIG_RTR_FLAT_FRONT_SIDE               = 112;
    public static final int CONFIG_RTR_FLAT_BACK_SIDE                = 113;
    public static final int CONFIG_RTR_FLAT_SPEED                    = 114;
    public static final int CONFIG_RTR_EJECT_CARD_SIDE               = 115;


    //
    // Zalsatro extension
    //
    private native int nSdkVersion(char[] versionStr);
    private native int nSetLogLevel(int nLevel, String logPath);

    /**
     * Device calls take _nFd and _ipAddr together: a USB connection passes its descriptor with a
     * null address, and a TCP connection passes 0 with the address.
     */
    private native int nOpenPrinterByIP(String ipAddr);
    private native int nClosePrinterByIP(int fd);
    private native int nExecCommand(int fd, String ipAddr, int nCmd);
    private native int nCheckStatus(int fd, String ipAddr);
    private native int nCheckWarning(int fd, String ipAddr);
    private native int nGetPrinterInfo(int fd, String ipAddr, int infoType, char[] infoString);
    private native int nReadTrack(int fd, String ipAddr, int trackFlag, char[] track1, char[] track2, char[] track3);
    private native int nEncodeTrack(int fd, String ipAddr, int trackFlag, int coercivity, String track1, String track2, String track3, int retry);

    private native int nPrintOneCard(int fd, String ipAddr, Bitmap frontColor, Bitmap frontK, Bitmap frontO, Bitmap backColor, Bitmap backK, Bitmap backOverlay,
                                     short nBrightness, short nContrast, short nSharpness, short nRedAdj, short nGreenAdj, short nBlueAdj,
                                     short nSaturation, short nGamma,
                                     short	chHeatFrontYMC		, short	chHeatFrontK   , short	chHeatFrontO,
                                     short	chHeatFrontResinK	, short	chHeatBackYMC  , short	chHeatBackK,
                                     short	chHeatBackO			, short	chHeatBackResinK ,
                                     short	chRespFrontK    , short	chRespBackK, ZALSATRO_DOC_PROP docProp);

    private native int nSetPrinterConfig(int fd, String ipAddr, int configType, int configValue);
    private native int nSetStandbyParameters(int fd, String ipAddr, int nOutputBin, int nStandbyPos, int nStandbyTime);
    private native int nUpdateFirmware(int fd, String ipAddr, String binFullPath);
    private native int nGetDeviceIdString(int fd);


    static {
        // Runs once when the class loads; the native methods can only work once this library has
        // loaded, and a load failure stops the class from initializing.
        System.loadLibrary("ZalsatroSDK");
        // TAG is assigned here, before any method can log with it.
        TAG = ZalsatroSDK.class.getSimpleName();
        errorMap.put((int) 0x00L,    "Ready.");
        errorMap.put((int) 0x01L,    "Incorrect function.");
        errorMap.put((int) 0x02L,    "The system cannot find the file specified.");
        errorMap.put((int) 0x03L,    "The system cannot find the path specified.");
        errorMap.put((int) 0x04L,    "The system cannot open the file.");
        errorMap.put((int) 0x05L,    "Access is denied.");
        errorMap.put((int) 0x06L,    "The handle is invalid.");
        errorMap.put((int) 0x08L,    "Not enough storage is available to process this command.");
        errorMap.put((int) 0x0cL,    "The access code is invalid.");
        errorMap.put((int) 0x0dL,    "The data is invalid.");
        errorMap.put((int) 0x0eL,    "Not enough memory resources are available to complete this operation.");
        errorMap.put((int) 0x14L,    "The system cannot find the device specified.");
        errorMap.put((int) 0x15L,    "The device is not ready.");
        errorMap.put((int) 0x16L,    "The device does not recognize the command.");
        errorMap.put((int) 0x17L,    "Data error (cyclic redundancy check).");
        errorMap.put((int) 0x18L,    "The program issued a command but the command length is incorrect.");
        errorMap.put((int) 0x1DL,    "The system cannot write to the specified device.");
        errorMap.put((int) 0x1EL,    "The system cannot read from the specified device.");
        errorMap.put((int) 0x1FL,    "A device attached to the system is not functioning.");
        errorMap.put((int) 0x32L,    "The request is not supported.");
        errorMap.put((int) 0x3DL,    "The printer queue is full.");
        errorMap.put((int) 0x3FL,    "Your file waiting to be printed was deleted.");
        errorMap.put((int) 0x57L,    "The parameter is incorrect.");
        errorMap.put((int) 0x6EL,    "The system cannot open the device or file specified.");
        errorMap.put((int) 0x78L,    "This function is not supported on this system.");
        errorMap.put((int) 0x7AL,    "The data area passed to a system call is too small.");
        errorMap.put((int) 0x7BL,    "The filename, directory name, or volume label syntax is incorrect.");
        errorMap.put((int) 0x7CL,    "The system call level is not correct.");
        errorMap.put((int) 0x7EL,    "The specified module could not be found.");
        errorMap.put((int) 0x7FL,    "The specified procedure could not be found.");
        errorMap.put((int) 0xAAL,    "Printer is busy.");
        errorMap.put((int) 0xB7L,    "Cannot create a file when that file already exists.");
        errorMap.put((int) 0xE8L,    "The pipe is being closed.");
        errorMap.put((int) 0xEAL,    "More data is available.");
        errorMap.put((int) 0x102L,   "The wait operation timed out.");
        errorMap.put((int) 0x13CL,   "The device does not support the command feature.");
        errorMap.put((int) 0x141L,   "The device is unreachable.");
        errorMap.put((int) 0x142L,   "The target device has insufficient resources to complete the operation.");
        errorMap.put((int) 0x143L,   "A data integrity checksum error occurred. Data in the file stream is corrupt.");
        errorMap.put((int) 0x149L,   "An operation is currently in progress with the device.");
        errorMap.put((int) 0x167L,   "The device is in maintenance mode.");
        errorMap.put((int) 0x1E3L,   "The request failed due to a fatal device hardware error.");
        errorMap.put((int) 0x1E7L,   "Attempt to access invalid address.");
        errorMap.put((int) 0x3E3L,   "The I/O operation has been aborted because of either a thread exit or an application request.");
        errorMap.put((int) 0x3E4L,   "Overlapped I/O event is not in a signaled state.");
        errorMap.put((int) 0x3E5L,   "Overlapped I/O operation is in progress.");
        errorMap.put((int) 0x3EBL,   "Cannot complete this function.");
        errorMap.put((int) 0x3F2L,   "The configuration registry key is invalid.");
        errorMap.put((int) 0x457L,   "The I/O bus was reset.");
        errorMap.put((int) 0x45DL,   "The request could not be performed because of an I/O device error.");
        errorMap.put((int) 0x485L,   "One of the library files needed to run this application cannot be found.");
        errorMap.put((int) 0x48CL,   "The indicated device requires reinitialization due to hardware errors.");
        errorMap.put((int) 0x48DL,   "The device has indicated that cleaning is required before further operations are attempted.");
        errorMap.put((int) 0x48EL,   "The device has indicated that its door is open.");
        errorMap.put((int) 0x48FL,   "The device is not connected.");
        errorMap.put((int) 0x4B0L,   "The specified device name is invalid.");
        errorMap.put((int) 0x4C6L,   "The network is not present or not started.");
        errorMap.put((int) 0x4C7L,   "The operation was canceled by the user.");
        errorMap.put((int) 0x4C9L,   "The remote computer refused the network connection.");
        errorMap.put((int) 0x4CFL,   "The network location cannot be reached.");
        errorMap.put((int) 0x4D0L,   "The network location cannot be reached.");
        errorMap.put((int) 0x4D2L,   "No service is operating at the destination network endpoint on the remote system.");
        errorMap.put((int) 0x4D3L,   "The request was aborted.");
        errorMap.put((int) 0x4D4L,   "The network connection was aborted by the local system.");
        errorMap.put((int) 0x4D5L,   "The operation could not be completed. A retry should be performed.");
        errorMap.put((int) 0x4D9L,   "The network address could not be used for the operation requested.");
        errorMap.put((int) 0x4DEL,   "Continue with work in progress.");
        errorMap.put((int) 0x4E0L,   "No more local devices.");
        errorMap.put((int) 0x4F7L,   "The machine is locked and cannot be shut down without the force option.");
        errorMap.put((int) 0x507L,   "Insufficient information exists to identify the cause of failure.");
        errorMap.put((int) 0x591L,   "Invalid device context (DC) handle.");
        errorMap.put((int) 0x5AAL,   "Insufficient system resources exist to complete the requested service.");
        errorMap.put((int) 0x5B4L,   "This operation returned because the timeout period expired.");
        errorMap.put((int) 0x5B6L,   "Incorrect size argument.");
        errorMap.put((int) 0x65BL,   "Function failed during execution.");
        errorMap.put((int) 0x65CL,   "Invalid or unknown table specified.");
        errorMap.put((int) 0x65DL,   "Data supplied is of wrong type.");
        errorMap.put((int) 0x65EL,   "Data of this type is not supported.");
        errorMap.put((int) 0x6ACL,   "No endpoint was found.");
        errorMap.put((int) 0x6BAL,   "The RPC server is unavailable.");
        errorMap.put((int) 0x6F8L,   "The supplied user buffer is not valid for the requested operation.");
        errorMap.put((int) 0x709L,   "The printer name is invalid.");
        errorMap.put((int) 0x70BL,   "The printer command is invalid.");
        errorMap.put((int) 0x70CL,   "The specified datatype is invalid.");
        errorMap.put((int) 0x704L,   "The specified port is unknown.");
        errorMap.put((int) 0x76FL,   "The specified form size is invalid.");
        errorMap.put((int) 0x777L,   "The object specified was not found.");
        errorMap.put((int) 0x7D0L,   "The pixel format is invalid.");
        errorMap.put((int) 0x8CAL,   "This network connection does not exist.");
        errorMap.put((int) 0xBC1L,   "The requested operation is not allowed when there are jobs queued to the printer.");
        errorMap.put((int) 0xBC4L,   "No printers were found.");
        errorMap.put((int) 0x274DL,  "No connection could be made because the target machine actively refused it.");
        errorMap.put((int) 0x10001L, "Firmware error");
        errorMap.put((int) 0x10002L, "TPH thermistor error");
        errorMap.put((int) 0x10003L, "Encoder error(take)");
        errorMap.put((int) 0x10004L, "Encoder error(supply)");
        errorMap.put((int) 0x10005L, "ADC error");
        errorMap.put((int) 0x10006L, "Encoder error (film) (06)");
        errorMap.put((int) 0x10007L, "Heater thermistor error (07)");
        errorMap.put((int) 0x10008L, "FPGA error (08)");
        errorMap.put((int) 0x10009L, "Burn FPGA error (09)");
        errorMap.put((int) 0x1000AL, "Burn LCD error (0A)");
        errorMap.put((int) 0x10010L, "Card jam (10)");
        errorMap.put((int) 0x10011L, "Card jam (11)");
        errorMap.put((int) 0x10012L, "Card jam (12)");
        errorMap.put((int) 0x10013L, "Card jam (13)");
        errorMap.put((int) 0x10014L, "Card jam (14)");
        errorMap.put((int) 0x10015L, "Card jam (15)");
        errorMap.put((int) 0x10016L, "Card jam (16)");
        errorMap.put((int) 0x10017L, "Card jam (17)");
        errorMap.put((int) 0x10018L, "Card jam (18)");
        errorMap.put((int) 0x10019L, "Card jam (19)");
        errorMap.put((int) 0x1001AL, "Card jam (1A)");
        errorMap.put((int) 0x1001BL, "Card jam (1B)");
        errorMap.put((int) 0x10021L, "Cover open");
        errorMap.put((int) 0x10022L, "Rejectbox open");
        errorMap.put((int) 0x10023L, "Rejectbox full");
        errorMap.put((int) 0x10024L, "Flat cover open (24)");
        errorMap.put((int) 0x10031L, "TPH cam error");
        errorMap.put((int) 0x10032L, "ADF cam error");
        errorMap.put((int) 0x10033L, "Flipper error");
        errorMap.put((int) 0x10034L, "Heater cam error (34)");
        errorMap.put((int) 0x10035L, "Flat cam error (35)");
        errorMap.put((int) 0x10041L, "Ribbon out (41)");
        errorMap.put((int) 0x10042L, "Ribbon error (42)");
        errorMap.put((int) 0x10043L, "Ribbon missing (43)");
        errorMap.put((int) 0x10044L, "Ribbon unsupport (44)");
        errorMap.put((int) 0x10045L, "Ribbon missing (45)");
        errorMap.put((int) 0x10046L, "Ribbon out (46)");
        errorMap.put((int) 0x10047L, "Ribbon mismatch (47)");
        errorMap.put((int) 0x10048L, "Ribbon error (48)");
        errorMap.put((int) 0x10049L, "Ribbon error (49)");
        errorMap.put((int) 0x1004AL, "Ribbon installation error (4A)");
        errorMap.put((int) 0x10051L, "Card feed error (51)");
        errorMap.put((int) 0x10052L, "Card feed error (52)");
        errorMap.put((int) 0x10053L, "Card feed error (53)");
        errorMap.put((int) 0x1005EL, "Card eject error (5E)");
        errorMap.put((int) 0x1005FL, "Card out (5F)");
        errorMap.put((int) 0x10061L, "Auth. error (61)");
        errorMap.put((int) 0x10062L, "Auth. error (62)");
        errorMap.put((int) 0x10063L, "Auth. error (63)");
        errorMap.put((int) 0x10071L, "Film out (71)");
        errorMap.put((int) 0x10072L, "Film error (72)");
        errorMap.put((int) 0x10073L, "Film missing (73)");
        errorMap.put((int) 0x10074L, "Film unsupport (74)");
        errorMap.put((int) 0x10075L, "Film missing (75)");
        errorMap.put((int) 0x10076L, "Film out (76)");
        errorMap.put((int) 0x10077L, "Film error (77)");
        errorMap.put((int) 0x10078L, "Film error (78)");
        errorMap.put((int) 0x10079L, "Film error (79)");
        errorMap.put((int) 0x1007AL, "Film installation error (7A)");
        errorMap.put((int) 0x100A1L, "The firmware command is not supported.");
        errorMap.put((int) 0x100A2L, "The firmware command parameter is wrong.");
        errorMap.put((int) 0x100A3L, "The firmware task is not created.");
        errorMap.put((int) 0x100A4L, "The firmware command is rejected.");
        errorMap.put((int) 0x100A5L, "The printer memory is full.");
        errorMap.put((int) 0x100A6L, "Need authentication before processing command.");
        errorMap.put((int) 0x100A7L, "Fail to update firmware.");
        errorMap.put((int) 0x11001L, "Track data is empty.");
        errorMap.put((int) 0x11002L, "There is wrong character in track 1.");
        errorMap.put((int) 0x11003L, "There is wrong character in track 2.");
        errorMap.put((int) 0x11004L, "There is wrong character in track 3.");
        errorMap.put((int) 0x11005L, "Magnetic encoding module is not attached.");
        errorMap.put((int) 0x11006L, "Encoding magnetic stripe fail!");
        errorMap.put((int) 0x11007L, "The flipper module is not attached.");
        errorMap.put((int) 0x11008L, "The 600DPI feature is not enabled.");
        errorMap.put((int) 0x11009L, "Track 1 is empty.");
        errorMap.put((int) 0x1100aL, "Track 2 is empty.");
        errorMap.put((int) 0x1100bL, "Track 3 is empty.");
        errorMap.put((int) 0x1100cL, "Track 1,2 are empty.");
        errorMap.put((int) 0x1100dL, "Track 1,3 are empty.");
        errorMap.put((int) 0x1100eL, "Track 2,3 are empty.");
        errorMap.put((int) 0x1100fL, "Track 1,2,3 are empty.");
        errorMap.put((int) 0x11011L, "Ribbon is not matched setting.");
        errorMap.put((int) 0x11012L, "The feature of printing non-standard length card is not enabled.");
        errorMap.put((int) 0x11013L, "The drawing text or image is outside the scope of the card.");
        errorMap.put((int) 0x11014L, "There is no card in printer.");
        errorMap.put((int) 0x11015L, "Please take out ribbon.");
        errorMap.put((int) 0x11020L, "Magstripe is blank.");
        errorMap.put((int) 0x11021L, "Track 1 data has errors.");
        errorMap.put((int) 0x11022L, "Track 2 data has errors.");
        errorMap.put((int) 0x11023L, "Track 3 data has errors.");
        errorMap.put((int) 0x11024L, "Track 1,2 data has errors.");
        errorMap.put((int) 0x11025L, "Track 1,3 data has errors.");
        errorMap.put((int) 0x11026L, "Track 2,3 data has errors.");
        errorMap.put((int) 0x11027L, "Track 1,2,3 data has errors.");
        errorMap.put((int) 0x11030L, "The smart card module is not attached.");
        errorMap.put((int) 0x11031L, "Calibrate smart card position fail.");
        errorMap.put((int) 0x11040L, "The firmware file does not match the printer model.");
        errorMap.put((int) 0x11041L, "The current firmware version is the same as the firmware file.");
        errorMap.put((int) 0x11042L, "The current firmware version is newer than firmware file.");
        // warningMap is created here, while errorMap is created at its declaration.
        warningMap = new HashMap<Integer, String>();
        warningMap.put((int) 0x20001L, "Ribbon low");
        warningMap.put((int) 0x20002L, "Card low 3");
        warningMap.put((int) 0x20003L, "Waiting for card insertion");
        warningMap.put((int) 0x20004L, "Waiting for card removal");
        warningMap.put((int) 0x20005L, "Card low 2");
        warningMap.put((int) 0x20006L, "Card low 1");
        warningMap.put((int) 0x20009L, "Cleaning procedure recommended");
        warningMap.put((int) 0x2000AL, "Data undentified");
        warningMap.put((int) 0x20011L, "Magstripe is blank");
        warningMap.put((int) 0x20014L, "Magstripe data error");
    }

    /**
     * Reconnect helper for ExecCommand that always opens the first matching USB device.
     */
    private int openUsb() {
        return OpenDeviceByUSB(1);
    }

    /**
     * Like CloseDevice, but keeps _usbDevice, _ipAddr and _useTcpip so that ExecCommand can tell
     * how to reconnect after a hard reset. It always returns 0.
     */
    private int closeUsb() {
        if (_connection != null) {
            _connection.releaseInterface(_intf);
            _connection.close();
        }
        _connection = null;
        _intf = null;
        _nFd = 0;
        return 0;
    }

    static String TAG;

    /**
     * Only logs the permission answer; it neither opens the device nor tells the caller, so
     * opening must be retried by calling OpenDeviceByUSB again. RequestUsbPermission and
     * OpenDeviceByUSB register it for the ACTION_USB_PERMISSION broadcast.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // EXTRA_PERMISSION_GRANTED defaults to false, so a broadcast without that
                    // extra is logged as a denial.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            Log.i(TAG,"permission allowed for device " + device);
                        }
                    }
                    else {
                        Log.d(TAG, "permission denied for device " + device);
                    }
                }
            }
        }
    };
}
