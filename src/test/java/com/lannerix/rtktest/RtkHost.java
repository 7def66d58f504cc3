/*
 * Wires up everything RTK needs around it in a Robolectric test. start launches str2str as an
 * NTRIP caster on two free loopback ports and connects to the caster's input port. It stores the
 * caster's address in the default shared preferences, attaches the receiver with permission,
 * creates UsbService and registers its binder, and then calls StartRTK. Lines that the NTRIP
 * client sends to the caster come back on the feed socket and are collected on a daemon thread.
 * correct writes RTCM into the feed and idle pumps the main looper, and stop tears the pieces
 * down.
 */
package com.lannerix.rtktest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lannerix.diff.DiffDb;
import com.lannerix.stubs.UsbGnssReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part around RTK, as a caller and Android run it: the real NTRIP caster (RTKLIB's str2str)
 * on loopback ports, the caster setting, the receiver stand-in, and UsbService bound as Android would.
 */
class RtkHost {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * true gives the receiver bulk IN and OUT endpoints, so UsbService treats it as a serial port.
     */
    final UsbGnssReceiver receiver = new UsbGnssReceiver(app, true);
    /**
     * Built on the same application, so it reads the same preferences and binds to the same
     * service.
     */
    final RTK rtk = new RTK(app);
    /** The lines that the caster got from its NTRIP client. */
    final List<String> casterGot = new CopyOnWriteArrayList<>();

    private Process caster;
    private Socket feed;
    /**
     * Holds the created service so stop can destroy it.
     */
    private ServiceController<UsbService> service;

    void start() throws Exception {
        // Each port is found by binding port 0 and closing the socket, so str2str can then bind
        // the number.
        int feedPort = freePort(), port = freePort();
        // The caster takes input from a TCP server on feedPort and serves it as mount point
        // RTCM32_GGB on port; "-b 1" passes what the NTRIP client sends back to the input stream,
        // which is what casterGot reads. Output is discarded so no pipe can fill up and block the
        // process.
        caster = new ProcessBuilder("str2str", "-in", "tcpsvr://:" + feedPort,
                "-out", "ntripc://NTRIP_USER:NTRIP_PASSWORD@:" + port + "/RTCM32_GGB", "-b", "1")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // str2str needs a moment to start listening, so the connection is retried every 100 ms;
        // the failure on attempt 51, about five seconds in, is rethrown.
        for (int i = 0; feed == null; i++) {
            try {
                feed = new Socket("127.0.0.1", feedPort);
            } catch (IOException e) {
                if (i == 50)
                    throw e;
                Thread.sleep(100);
            }
        }
        // Each line read from the feed is a line the client sent up, such as a GGA sentence;
        // reading stops when the caster closes the stream or stop closes the socket.
        Thread upstream = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(feed.getInputStream()));
                for (String line; (line = in.readLine()) != null; )
                    casterGot.add(line);
            } catch (IOException e) {
                // the feed was closed
            }
        });
        // A daemon thread cannot keep the JVM alive after the test ends.
        upstream.setDaemon(true);
        upstream.start();

        // commit writes synchronously, so the caster's address and port are in place before
        // StartRTK runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(DiffDb.TABLE_URL, "127.0.0.1").putString(DiffDb.TABLE_PORT, "" + port).commit();
        // The device is attached before the service is created, so the service finds it on
        // creation.
        receiver.attach(true);
        service = Robolectric.buildService(UsbService.class).create();
        Intent intent = new Intent(app, UsbService.class);
        // Robolectric does not start services for bindService by itself; this makes a bind for
        // this intent receive the created service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, UsbService.class), service.get().onBind(intent));
        rtk.StartRTK();
    }

    /** The caster's corrections, written into its feed. */
    void correct(byte[] rtcm) throws IOException {
        // Flushing sends the bytes to the caster at once rather than leaving them in a buffer.
        feed.getOutputStream().write(rtcm);
        feed.getOutputStream().flush();
    }

    static void idle(long ms) throws InterruptedException {
        // Runs the main looper's pending work every 20 ms until the time is up, so broadcasts and
        // handler messages from background threads get handled.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
    }

    void stop() throws IOException {
        // The service goes first, then the feed, which ends the upstream thread, then the caster
        // process.
        service.destroy();
        feed.close();
        caster.destroy();
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
