/*
 * Robolectric tests of UsbService against a receiver built on the USB shadows. Each test attaches
 * the device, or leaves it out, before it creates and binds the service. It then checks the
 * broadcast the service sends: permission granted, no USB, not supported, permission not granted,
 * or disconnected. The data test checks that bytes from the receiver reach a Handler on the main
 * looper and that service writes reach the receiver. The service is destroyed after each test.
 */
package com.lannerix.rtktest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lannerix.stubs.UsbGnssReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbGnssReceiver.Connection.class)
public class UsbServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbGnssReceiver receiver = new UsbGnssReceiver(app, true);
    /**
     * Null until a test calls start, so the teardown step is skipped for tests that never created
     * the service.
     */
    private ServiceController<UsbService> controller;

    /** Runs the main looper until done holds, for five seconds at most. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 250 rounds of 20 ms add up to the five seconds; the final assertion fails the test if
        // the condition never held.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private UsbService start() {
        controller = Robolectric.buildService(UsbService.class).create();
        // onBind returns a UsbBinder, and getService reaches the service instance through it.
        return ((UsbService.UsbBinder) controller.get().onBind(new Intent(app, UsbService.class))).getService();
    }

    private boolean broadcast(String action) {
        // Idling first delivers broadcasts still queued on the main looper before the history is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The search covers every intent sent so far in the test, not only new ones.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @After
    public void stop() {
        if (controller != null)
            controller.destroy();
    }

    @Test
    public void receiverBytesReachTheHandlerAndWritesReachTheReceiver() throws Exception {
        receiver.attach(true);
        UsbService service = start();
        // Permission was given at attach, so the service reports it as granted without asking.
        assertTrue(broadcast(UsbService.ACTION_USB_PERMISSION_GRANTED));
        List<Message> got = new CopyOnWriteArrayList<>();
        service.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message, because the looper recycles the original
                // after handleMessage returns.
                got.add(Message.obtain(msg));
            }
        });
        // About 77 bytes of sentences, so the receiver sends two 64-byte packets and the padding
        // '\n' characters follow them.
        String nmea = "$GPVTG,84.4,T,,M,10.0,N,18.5,K,D*3D\r\n$GPZDA,023042.00,10,12,2026,00,00*65\r\n";
        receiver.send(nmea.getBytes());
        StringBuilder text = new StringBuilder();
        // The text is rebuilt on each poll because it can arrive across several messages; contains
        // allows for the padding after it.
        waitFor(() -> {
            text.setLength(0);
            got.forEach(m -> text.append(m.obj));
            return text.toString().contains(nmea);
        });
        // Every message carrying received data has what 0.
        got.forEach(m -> assertEquals(0, m.what));

        byte[] rtcm = {(byte) 0xd3, 0x00, 0x13, 0x3e, (byte) 0xd0, 0x00, 0x03, (byte) 0x8a, 0x0e};
        service.write(rtcm);
        // Waiting on the exact length makes sure the array comparison sees all the bytes.
        waitFor(() -> receiver.received().length == rtcm.length);
        assertArrayEquals(rtcm, receiver.received());
    }

    @Test
    public void noDeviceGivesNoUsb() {
        start();
        // With no device attached the service reports that there is no USB.
        assertTrue(broadcast(UsbService.ACTION_NO_USB));
    }

    @Test
    public void deviceWithoutBulkEndpointsIsNotSupported() {
        // A device with only an interrupt endpoint lacks the bulk pair of a serial port.
        new UsbGnssReceiver(app, false).attach(true);
        start();
        assertTrue(broadcast(UsbService.ACTION_USB_NOT_SUPPORTED));
        assertFalse(broadcast(UsbService.ACTION_USB_PERMISSION_GRANTED));
    }

    @Test
    public void refusedPermissionIsReported() {
        // Without permission the service has to ask, and nothing is granted until the answer
        // arrives.
        receiver.attach(false);
        start();
        assertFalse(broadcast(UsbService.ACTION_USB_PERMISSION_GRANTED));
        // the system's answer to the service's permission request
        app.sendBroadcast(new Intent(UsbService.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        assertTrue(broadcast(UsbService.ACTION_USB_PERMISSION_NOT_GRANTED));
        assertFalse(broadcast(UsbService.ACTION_USB_PERMISSION_GRANTED));
    }

    @Test
    public void detachingClosesThePort() throws Exception {
        receiver.attach(true);
        UsbService service = start();
        assertTrue(broadcast(UsbService.ACTION_USB_PERMISSION_GRANTED));
        receiver.detach();
        assertTrue(broadcast(UsbService.ACTION_USB_DISCONNECTED));
        // Writes after a detach must not reach the receiver; the sleep gives any background writer
        // time to act before the count is checked.
        service.write("after".getBytes());
        Thread.sleep(100);
        assertEquals(0, receiver.received().length);
    }
}
