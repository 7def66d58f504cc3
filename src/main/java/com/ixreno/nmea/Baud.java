/*
 * Holds a baud-rate setting key and an index scheme that turns a stored index from 0 to 5 into a
 * serial baud rate.
 */
package com.ixreno.nmea;

public class Baud {
    public static final String SET = "BaudSet";

    public static final int SET_DEFAULT = 4;

    public static final int BD_9600 = 9600;
    public static final int BD_19200 = 19200;
    public static final int BD_38400 = 38400;
    public static final int BD_57600 = 57600;
    public static final int BD_115200 = 115200;
    public static final int BD_256000 = 256000;

    /**
     * Index 4, the SET_DEFAULT value, gives 115200; any index outside 0 to 5, negative ones
     * included, falls back to 9600 like index 0.
     */
    public int GetBaudRate(int BaudSet) {
        if (BaudSet == 0) {
            return BD_9600;
        }
        if (BaudSet == 1) {
            return BD_19200;
        }
        if (BaudSet == 2) {
            return BD_38400;
        }
        if (BaudSet == 3) {
            return BD_57600;
        }
        if (BaudSet == 4) {
            return BD_115200;
        }
        if (BaudSet == 5) {
            return BD_256000;
        }

        //default
        return BD_9600;
    }
}
