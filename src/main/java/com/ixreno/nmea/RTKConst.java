/*
 * Declares preference keys and default values for RTK receiver settings, plus two sets of integer
 * codes.
 */
package com.ixreno.nmea;

public class RTKConst {
    public static final String RTK_ENABLE = "RtkEnable";
    public static final String RTK_H = "RtkH";
    public static final String RTK_H_ADJ = "RtkHAdjust";
    public static final String RTK_SRC = "RtkSource";
    public static final String RTK_GGA_OUT = "RtkGGAOutput";
    public static final String RTK_BT_ADDR = "RTK_BT_ADDR";
    public static final String RTK_BT_NAME = "RTK_BT_NAME";
    public static final String AUTO_ADD_CHK = "AutoAddCheckBox";//是否自动根据测点记录仪器高

    /**
     * Source codes run from 0 to 5, with 0 as the automatic choice.
     */
    public static final int RTK_SRC_AUTO = 0;
    public static final int RTK_SRC_GNSS = 1;
    public static final int RTK_SRC_GPS = 2;
    public static final int RTK_SRC_BEIDOU = 3;
    public static final int RTK_SRC_GLONASS = 4;
    public static final int RTK_SRC_GALILEO = 5;

    public static final int RTK_NORMAL = 0;
    public static final int RTK_BDBL = 1;
    public static final int RTK_XBWH = 2;

    /**
     * Both height defaults are zero.
     */
    public static final float RTK_H_DEFAULT = 0.00f;
    public static final float RTK_H_ADJ_DEFAULT = 0.00f;
}
