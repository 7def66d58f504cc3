package com.lannerix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Stand-in for the USB GNSS receiver, a device: a CDC serial UsbDevice on Robolectric's USB shadows.
 * It sends bytes to the connection that the app opened and keeps what the app wrote to it.
 * Apply {@link Connection} with {@code @Config(shadows = UsbGnssReceiver.Connection.class)}.
 */
public class UsbGnssReceiver {

    public static final int PACKET_SIZE = 64;

    public final UsbDevice device;
    private final Context context;

    /** @param bulk whether the interface has the bulk IN and OUT endpoints of a serial port */
    public UsbGnssReceiver(Context context, boolean bulk) {
        this.context = context;
        UsbInterface intf = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        intf.setEndpoints(bulk
                ? new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0),
                                   new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0)}
                : new Parcelable[]{new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 100);
        config.setInterfaces(new Parcelable[]{intf});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1546, 0x01a9, UsbConstants.USB_CLASS_COMM, 0, 0,
                "GNSS", "GNSS receiver", "1.00", new UsbConfiguration[]{config}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    public void attach(boolean permission) {
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permission);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public void detach() {
        shadowOf(context.getSystemService(UsbManager.class)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Sends the bytes to the app in whole packets, the last one padded with '\n'. */
    public void send(byte[] data) {
        int size = (data.length + PACKET_SIZE - 1) / PACKET_SIZE * PACKET_SIZE;
        byte[] packets = Arrays.copyOf(data, size);
        Arrays.fill(packets, data.length, size, (byte) '\n');
        Connection.opened.writeIncomingData(packets);
    }

    /** All that the app has written to the receiver. */
    public byte[] received() {
        return Connection.opened == null ? new byte[0] : Connection.opened.written();
    }

    /** Keeps the connection that the app opened, and reads what the app writes to it as it comes. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        static Connection opened;
        private final ByteArrayOutputStream written = new ByteArrayOutputStream();

        @Override
        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            boolean claimed = super.claimInterface(intf, force);
            opened = this;
            InputStream out = getOutgoingDataStream();
            Thread reader = new Thread(() -> {
                byte[] buffer = new byte[1024];
                try {
                    for (int n; (n = out.read(buffer)) > 0; ) {
                        synchronized (written) {
                            written.write(buffer, 0, n);
                        }
                    }
                } catch (IOException e) {
                    // the app released the interface
                }
            });
            reader.setDaemon(true);
            reader.start();
            return claimed;
        }

        byte[] written() {
            synchronized (written) {
                return written.toByteArray();
            }
        }
    }
}
