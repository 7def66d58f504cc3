/*
 * Finds a USB device that has an interface with bulk IN and bulk OUT endpoints, gets permission
 * for it, sets it up as a CDC serial line at the baud rate chosen in shared preferences, and
 * passes the bytes it receives as strings to a client's Handler. onCreate registers the receiver
 * and scans; findDevice either opens the port at once or asks for permission, and the
 * granted-permission broadcast comes back to the receiver, which calls openPort. openPort starts a
 * ReadThread, and closePort undoes openPort on detach or destroy. Clients bind, reach the service
 * through UsbBinder, call setHandler and send bytes with write; status goes out as the ACTION_
 * broadcasts.
 */
package com.lannerix.rtktest;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixreno.nmea.Baud;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class UsbService extends Service {

    /**
     * ACTION_USB_PERMISSION is sent back by the system through the permission PendingIntent, and
     * ACTION_USB_RECONNECT makes the receiver scan again; the other actions are status broadcasts
     * that this service sends out.
     */
    public static final String ACTION_USB_PERMISSION            = "com.lannerix.usbservice.USB_PERMISSION";
    public static final String ACTION_USB_RECONNECT             = "com.lannerix.usbreconnect";
    public static final String ACTION_USB_PERMISSION_GRANTED    = "com.lannerix.usbservice.USB_PERMISSION_GRANTED";
    public static final String ACTION_USB_PERMISSION_NOT_GRANTED = "com.lannerix.usbservice.USB_PERMISSION_NOT_GRANTED";
    public static final String ACTION_NO_USB                    = "com.lannerix.usbservice.NO_USB";
    public static final String ACTION_USB_DISCONNECTED          = "com.lannerix.usbservice.USB_DISCONNECTED";
    public static final String ACTION_USB_NOT_SUPPORTED         = "com.lannerix.usbservice.USB_NOT_SUPPORTED";

    /**
     * Static, so other components can check whether the service is alive without binding; onCreate
     * sets it to true and onDestroy sets it to false.
     */
    public static boolean SERVICE_CONNECTED = false;

    private final IBinder binder = new UsbBinder();
    private Handler mHandler;

    private UsbManager usbManager;
    private UsbDevice device;
    private UsbInterface usbInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private UsbDeviceConnection connection;
    private UsbRequest request;

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case ACTION_USB_PERMISSION:
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        sendBroadcast(new Intent(ACTION_USB_PERMISSION_GRANTED));
                        openPort();
                    } else {
                        sendBroadcast(new Intent(ACTION_USB_PERMISSION_NOT_GRANTED));
                    }
                    break;
                case ACTION_USB_RECONNECT:
                // The two cases fall through to the same rescan, and findDevice does nothing while
                // a port is already open, so attaching a second device does not replace the open
                // one.
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    findDevice();
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    UsbDevice detached = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // connection is set only after device has been assigned, so a non-null
                    // connection means device is non-null; comparing device names makes sure only
                    // the removal of the open device closes the port.
                    if (connection != null && detached != null
                            && detached.getDeviceName().equals(device.getDeviceName())) {
                        closePort();
                        sendBroadcast(new Intent(ACTION_USB_DISCONNECTED));
                    }
                    break;
            }
        }
    };

    public class UsbBinder extends Binder {
        public UsbService getService() {
            return UsbService.this;
        }
    }

    @Override
    public void onCreate() {
        SERVICE_CONNECTED = true;
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(ACTION_USB_RECONNECT);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usbReceiver, filter);
        // This first scan covers a device that was already plugged in before the service started.
        findDevice();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        closePort();
        unregisterReceiver(usbReceiver);
        SERVICE_CONNECTED = false;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Reads connection into a local, so a closePort on another thread cannot null it between the
     * check and the call; a timeout of 0 waits until the transfer ends.
     */
    public void write(byte[] data) {
        UsbDeviceConnection conn = connection;
        if (conn != null)
            conn.bulkTransfer(outEndpoint, data, data.length, 0);
    }

    private void findDevice() {
        if (connection != null)
            return;
        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        if (devices.isEmpty()) {
            sendBroadcast(new Intent(ACTION_NO_USB));
            return;
        }
        // The first device, in map order, that has a usable interface wins; findEndpoints changes
        // the interface and endpoint fields only when it succeeds.
        for (UsbDevice d : devices.values()) {
            if (!findEndpoints(d))
                continue;
            device = d;
            if (usbManager.hasPermission(d)) {
                sendBroadcast(new Intent(ACTION_USB_PERMISSION_GRANTED));
                openPort();
            } else {
                Intent permission = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
                // FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED to the intent, which
                // the receiver reads; setPackage keeps the broadcast inside this app.
                usbManager.requestPermission(d, PendingIntent.getBroadcast(this, 0, permission, PendingIntent.FLAG_MUTABLE));
            }
            return;
        }
        sendBroadcast(new Intent(ACTION_USB_NOT_SUPPORTED));
    }

    // the first interface with a bulk IN and a bulk OUT endpoint
    private boolean findEndpoints(UsbDevice d) {
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            UsbInterface intf = d.getInterface(i);
            UsbEndpoint in = null, out = null;
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint ep = intf.getEndpoint(j);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                    continue;
                // Every bulk endpoint that is not IN counts as OUT, and if there are several of
                // one direction, the last one is kept.
                if (ep.getDirection() == UsbConstants.USB_DIR_IN)
                    in = ep;
                else
                    out = ep;
            }
            if (in != null && out != null) {
                usbInterface = intf;
                inEndpoint = in;
                outEndpoint = out;
                return true;
            }
        }
        return false;
    }

    private void openPort() {
        UsbDeviceConnection conn = usbManager.openDevice(device);
        // On failure connection stays null, so a later attach or reconnect broadcast can try
        // again.
        if (conn == null || !conn.claimInterface(usbInterface, true)) {
            Log.e("UsbService", "Failed to open " + device.getDeviceName());
            return;
        }
        // CDC SET_LINE_CODING: baud rate, 1 stop bit, no parity, 8 data bits
        int baud = new Baud().GetBaudRate(PreferenceManager.getDefaultSharedPreferences(this).getInt(Baud.SET, Baud.SET_DEFAULT));
        // Baud rate as a little-endian 32-bit value, then stop-bit code 0 (one), parity 0 (none)
        // and 8 data bits; for 115200 (0x0001C200) the first four bytes are 0x00, 0xC2, 0x01,
        // 0x00.
        byte[] lineCoding = {(byte) baud, (byte) (baud >> 8), (byte) (baud >> 16), (byte) (baud >> 24), 0, 0, 8};
        // Request type 0x21 is a host-to-device, class-specific request addressed to an interface.
        conn.controlTransfer(0x21, 0x20, 0, 0, lineCoding, lineCoding.length, 0);
        // CDC SET_CONTROL_LINE_STATE: DTR and RTS
        conn.controlTransfer(0x21, 0x22, 0x03, 0, null, 0, 0);
        request = new UsbRequest();
        request.initialize(conn, inEndpoint);
        // Assigned only after setup, so write and findDevice treat the port as open only once it
        // is ready.
        connection = conn;
        new ReadThread(conn, request, inEndpoint.getMaxPacketSize()).start();
    }

    private void closePort() {
        // This guard lets closePort run twice, for example on a detach followed by onDestroy.
        if (connection == null)
            return;
        request.close();
        connection.releaseInterface(usbInterface);
        connection.close();
        connection = null;
    }

    private class ReadThread extends Thread {
        private final UsbDeviceConnection conn;
        private final UsbRequest req;
        private final ByteBuffer buffer;

        ReadThread(UsbDeviceConnection conn, UsbRequest req, int packetSize) {
            this.conn = conn;
            this.req = req;
            this.buffer = ByteBuffer.allocate(packetSize);
        }

        @Override
        public void run() {
            try {
                while (true) {
                    buffer.clear();
                    // Queues one read of up to a max-size packet and waits for it; the loop ends
                    // if queuing fails or the completed request is not this one. After completion,
                    // buffer.position() is the number of bytes received.
                    if (!req.queue(buffer) || conn.requestWait() != req)
                        break;
                    Handler handler = mHandler;
                    // Empty completions are skipped; the bytes are decoded with the platform's
                    // default charset and sent as message what 0.
                    if (buffer.position() > 0 && handler != null)
                        handler.obtainMessage(0, new String(buffer.array(), 0, buffer.position())).sendToTarget();
                }
            } catch (Exception e) {
                // An exception ends the thread, and a new one starts only when openPort runs
                // again.
                Log.e("UsbService", "Read stopped", e);
            }
        }
    }
}
