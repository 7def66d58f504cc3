/*
 * Runs the whole RTK chain end to end and prints what each party saw, for a person to read rather
 * than assert. A host starts the caster and the USB service, then the test feeds NMEA through the
 * receiver and RTCM into the caster once a second for five rounds. It prints the fixes the ivslam
 * service got, the GGA lines the caster got, and how many correction bytes reached the receiver.
 * After StopRTK it repeats three rounds and reports how many bytes still arrived, which should be
 * none.
 */
package com.lannerix.rtktest;

import static com.lannerix.rtktest.UsbServiceTest.waitFor;

import com.lannerix.stubs.Ivslam;
import com.lannerix.stubs.UsbGnssReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The library's start as a caller runs it: mvn -q test -Dtest=RtkExample [-Dnmea=FILE] [-Drtcm=FILE].
 * The receiver sends the NMEA file once a second and the caster's feed gets the RTCM file as often.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbGnssReceiver.Connection.class, Ivslam.class})
public class RtkExample {

    // Number of one-second rounds of NMEA and RTCM sent while RTK runs.
    private static final int SECONDS = 5;

    @Test
    public void run() throws Exception {
        // System properties choose the input files, and each defaults to a sample file when unset.
        byte[] nmea = Files.readAllBytes(Paths.get(System.getProperty("nmea", "stubs/sample.nmea")));
        byte[] rtcm = Files.readAllBytes(Paths.get(System.getProperty("rtcm", "stubs/sample.rtcm")));
        RtkHost host = new RtkHost();
        // The fix list is static and so outlives a single test, so it is cleared before anything
        // can add to it.
        Ivslam.fixes.clear();
        host.start();
        // The first bytes the app writes to the receiver are the caster's answer to the NTRIP
        // request; header records their length so later counts leave them out.
        waitFor(() -> host.receiver.received().length > 0);
        int header = host.receiver.received().length;
        // ISO_8859_1 maps each byte to one character, so the raw reply prints without decoding
        // errors.
        System.out.println("caster answered: " + new String(host.receiver.received(), StandardCharsets.ISO_8859_1).trim());

        for (int i = 0; i < SECONDS; i++) {
            host.receiver.send(nmea);
            host.correct(rtcm);
            RtkHost.idle(1000);
        }
        RtkHost.idle(1500); // the network thread may be in its one-second wait
        // fix[0] holds seconds of the day: 37842.0 prints as 10:30:42.00, because 37842 / 3600 =
        // 10 and 37842 / 60 % 60 = 30.
        for (double[] fix : Ivslam.fixes)
            System.out.printf("ivslam fix: time %02d:%02d:%05.2f (UTC+8) lat %.8f lng %.8f alt %.3f quality %d satellites %d accuracy %.2f%n",
                    (int) fix[0] / 3600, (int) fix[0] / 60 % 60, fix[0] % 60, fix[2], fix[3], fix[4], (int) fix[6], (int) fix[7], fix[8]);
        for (String gga : host.casterGot)
            System.out.println("caster got: " + gga);
        byte[] got = host.receiver.received();
        StringBuilder first = new StringBuilder();
        // Prints at most the first 16 correction bytes after the caster's answer, as hex.
        for (int i = header; i < Math.min(got.length, header + 16); i++)
            first.append(String.format(" %02x", got[i]));
        System.out.println("corrections at the receiver: " + (got.length - header) + " bytes, first:" + first);

        host.rtk.StopRTK();
        // Gives StopRTK's threads time to wind down before the byte count is taken as the
        // baseline.
        RtkHost.idle(1500);
        int stopped = host.receiver.received().length;
        for (int i = 0; i < 3; i++) {
            host.receiver.send(nmea);
            host.correct(rtcm);
            RtkHost.idle(1000);
        }
        System.out.println("after StopRTK: " + (host.receiver.received().length - stopped) + " more bytes at the receiver");
        host.stop();
    }
}
