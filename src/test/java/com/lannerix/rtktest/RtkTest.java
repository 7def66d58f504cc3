/*
 * Robolectric test of the whole RTK path, with assertions. After start it waits for the caster's
 * answer to reach the receiver. It then checks that a sentence with a bad checksum is dropped
 * everywhere, and that a GGA with no fix reaches ivslam but not the caster. A fixed GGA goes to
 * both with its values converted, and corrections from the caster arrive at the receiver. After
 * StopRTK, neither the receiver nor the caster gets anything more.
 */
package com.lannerix.rtktest;

import static com.lannerix.rtktest.UsbServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lannerix.stubs.Ivslam;
import com.lannerix.stubs.UsbGnssReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbGnssReceiver.Connection.class, Ivslam.class})
public class RtkTest {

    static final String GGA = "$GPGGA,023042.00,3907.3837,S,12102.4684,W,4,12,0.7,51.3,M,-4.2,M,1.0,0000*6A";
    // Time and altitude differ from GGA but the checksum is still *6A, so this sentence fails the
    // check.
    static final String BAD_CHECKSUM = "$GPGGA,023043.00,3907.3837,S,12102.4684,W,4,12,0.7,99.9,M,-4.2,M,1.0,0000*6A";
    // Quality 0 means no fix; the test expects its checksum to pass, since ivslam receives it.
    static final String NO_FIX = "$GPGGA,023041.00,3907.3837,S,12102.4684,W,0,12,0.7,62.5,M,-4.2,M,1.0,0000*6B";
    static final byte[] RTCM = {(byte) 0xd3, 0x00, 0x13, 0x3e, (byte) 0xd0, 0x01, 0x03, 0x39, 0x5c, 0x7f, (byte) 0xff};

    // A new host for each test, so caster ports and the feed are not shared between tests.
    private final RtkHost host = new RtkHost();

    private String received() {
        // ISO_8859_1 keeps one character per byte, so raw correction bytes can be found with
        // contains.
        return new String(host.receiver.received(), StandardCharsets.ISO_8859_1);
    }

    private void send(String sentence) {
        // Each sentence ends with CRLF as NMEA sentences do, and the receiver pads it to whole
        // 64-byte packets with '\n'.
        host.receiver.send((sentence + "\r\n").getBytes());
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    @Test
    public void startRtkLinksReceiverIvslamAndCaster() throws Exception {
        Ivslam.fixes.clear();
        host.start();
        // The caster's reply to the app's NTRIP request is forwarded to the receiver, so it
        // appears first in what the receiver got.
        waitFor(() -> received().startsWith("ICY 200 OK"));

        send(BAD_CHECKSUM);
        send(NO_FIX);
        waitFor(() -> Ivslam.fixes.size() == 1);
        // Idling another 2.5 s checks that nothing more arrives after the first fix, not just that
        // one fix came.
        RtkHost.idle(2500);
        assertEquals(1, Ivslam.fixes.size());
        assertEquals(62.5, Ivslam.fixes.get(0)[4], 1e-9);
        assertEquals(0, Ivslam.fixes.get(0)[6], 0);
        // A fix of quality 0 is fed to ivslam but not sent up to the caster.
        assertTrue(host.casterGot.toString(), host.casterGot.isEmpty());

        send(GGA);
        waitFor(() -> host.casterGot.contains(GGA));
        assertFalse(host.casterGot.contains(BAD_CHECKSUM));
        assertEquals(2, Ivslam.fixes.size());
        double[] fix = Ivslam.fixes.get(1);
        // The sentence time 02:30:42 arrives as 10:30:42, eight hours later: 10 * 3600 + 30 * 60 +
        // 42 = 37842 seconds.
        assertEquals(10 * 3600 + 30 * 60 + 42.0, fix[0], 1e-9);
        assertEquals(-(39 + 7.3837 / 60), fix[2], 1e-9);
        assertEquals(-(121 + 2.4684 / 60), fix[3], 1e-9);
        assertEquals(51.3, fix[4], 1e-9);
        assertEquals(4, fix[6], 0);
        assertEquals(12, fix[7], 0);
        assertEquals(0.7, fix[8], 1e-9);

        String rtcm = new String(RTCM, StandardCharsets.ISO_8859_1);
        host.correct(RTCM);
        waitFor(() -> received().contains(rtcm));

        host.rtk.StopRTK();
        RtkHost.idle(1500);
        // Counts are taken after the idle, so anything still in flight from before StopRTK is
        // already included.
        int before = received().length(), sentUp = host.casterGot.size();
        host.correct(RTCM);
        RtkHost.idle(2500);
        // Neither downstream corrections nor upstream sentences move after StopRTK.
        assertEquals(before, received().length());
        assertEquals(sentUp, host.casterGot.size());
    }
}
