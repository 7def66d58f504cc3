/*
 * Unit tests for the NMEA sentence parser and the baud-rate table. Each parser method returns a
 * map whose values are strings, and each test converts them back to numbers where it compares.
 * Coordinates in degrees and minutes come back as signed decimal degrees, and speeds come back in
 * metres per second. A sentence whose checksum does not match gives null instead of a map.
 */
package com.ixreno.nmea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.GregorianCalendar;
import java.util.HashMap;

public class NmeaTest {

    /**
     * Valid GGA sentence with a fixed RTK solution (quality 4) in the southern and western
     * hemispheres, reused by the checksum test.
     */
    static final String GGA = "$GPGGA,023042.00,3907.3837,S,12102.4684,W,4,12,0.7,51.3,M,-4.2,M,1.0,0000*6A";

    /**
     * The parser is built with a null argument, so none of the parsing tested here needs it.
     */
    private final NMEA nmea = new NMEA(null);

    @Test
    public void ggaGivesTheFixWithSouthAndWestNegative() {
        HashMap<String, Object> fix = nmea.GGA(GGA);
        // 3907.3837 S is 39 degrees plus 7.3837 minutes, which is about -39.1230617 after the sign
        // for south is applied.
        assertEquals(-(39 + 7.3837 / 60), Double.parseDouble((String) fix.get(NMEA.LAT)), 1e-9);
        // 12102.4684 W gives -(121 + 0.04114), which is -121.04114.
        assertEquals(-(121 + 2.4684 / 60), Double.parseDouble((String) fix.get(NMEA.LNG)), 1e-9);
        assertEquals("51.3", fix.get(NMEA.ALTITUDE));
        assertEquals("4", fix.get(NMEA.MODE));
        assertEquals("12", fix.get(NMEA.SATNUM));
        assertEquals("0.7", fix.get(NMEA.ACCURACY_GGA));
    }

    @Test
    public void rmcGstZdaVtgGiveTheirValues() {
        HashMap<String, Object> rmc = nmea.RMC("$GPRMC,023042.00,A,3907.3837,N,12102.4684,E,10.0,84.4,101226,,,D*5F");
        // RMC speed is in knots: 10 knots times 1.852 is 18.52 km/h, and divided by 3.6 that is
        // about 5.1444 m/s.
        assertEquals(10.0 * 1.852 / 3.6, Double.parseDouble((String) rmc.get(NMEA.SPEED)), 1e-9);
        assertEquals("84.4", rmc.get(NMEA.BEARING));

        HashMap<String, Object> gst = nmea.GST("$GPGST,023042.00,0.5,0.03,0.02,45.0,0.030,0.040,0.050*67");
        // GST accuracy is the root mean square of the latitude and longitude errors: sqrt((0.0009
        // + 0.0016) / 2) is about 0.035355, while the third error, 0.05, is the vertical accuracy.
        assertEquals(Math.sqrt((0.03 * 0.03 + 0.04 * 0.04) / 2), Double.parseDouble((String) gst.get(NMEA.ACCURACY)), 1e-9);
        assertEquals(0.05, Double.parseDouble((String) gst.get(NMEA.ACCURACY_V)), 1e-9);

        HashMap<String, Object> zda = nmea.ZDA("$GPZDA,023042.00,10,12,2026,00,00*65");
        // The ZDA time is epoch milliseconds as a string, built in the JVM's default time zone;
        // month index 11 is December.
        assertEquals(new GregorianCalendar(2026, 11, 10, 2, 30, 42).getTimeInMillis() + "", zda.get(NMEA.TIME));

        HashMap<String, Object> vtg = nmea.VTG("$GPVTG,84.4,T,,M,10.0,N,18.5,K,D*3D");
        assertEquals("84.4", vtg.get(NMEA.BEARING));
        // VTG takes the km/h field, 18.5, and divides it by 3.6 to get about 5.1389 m/s.
        assertEquals(18.5 / 3.6, Double.parseDouble((String) vtg.get(NMEA.SPEED)), 1e-9);
    }

    @Test
    public void wrongChecksumGivesNull() {
        assertTrue(nmea.CheckSum(GGA));
        // A changed checksum digit and a sentence cut short with no checksum both fail the check.
        assertFalse(nmea.CheckSum(GGA.replace("*6A", "*6B")));
        assertFalse(nmea.CheckSum("$GPGGA,023042.00,3907.3837,S"));
        // Changing one digit of the payload while keeping the checksum makes the parser reject the
        // whole sentence.
        assertNull(nmea.GGA(GGA.replace("3907", "3908")));
        assertNull(nmea.VTG("$GPVTG,84.4,T,,M,10.0,N,18.5,K,D*3E"));
    }

    @Test
    public void modeNames() {
        assertEquals("单点", nmea.GetMode(1));
        assertEquals("差分", nmea.GetMode(2));
        assertEquals("固定", nmea.GetMode(4));
        assertEquals("浮点", nmea.GetMode(5));
        assertEquals("估算", nmea.GetMode(6));
        // Quality code 0, which has no name of its own, maps to the last name.
        assertEquals("未知", nmea.GetMode(0));
    }

    @Test
    public void baudRate() {
        // The default setting gives 115200, while index 0 gives 9600 and index 5 gives 256000.
        assertEquals(115200, new Baud().GetBaudRate(Baud.SET_DEFAULT));
        assertEquals(9600, new Baud().GetBaudRate(0));
        assertEquals(256000, new Baud().GetBaudRate(5));
        // Index 9 gives 9600, the same rate as index 0.
        assertEquals(9600, new Baud().GetBaudRate(9));
    }
}
