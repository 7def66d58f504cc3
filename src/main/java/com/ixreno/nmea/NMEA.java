/*
 * Parses single NMEA sentences into maps keyed by the constants below, with one public method per
 * sentence type. Each parser first checks the sentence with CheckSum, splits it on commas and
 * reads fields by fixed position; a failed checksum or any exception while reading fields gives
 * null instead of a map. GGA turns degree-minute coordinates into signed decimal degrees and its
 * time of day into epoch milliseconds, RMC and VTG turn speeds into metres per second, and GST
 * combines error estimates. Calls are independent; the class holds only the Context given at
 * construction.
 */
package com.ixreno.nmea;

import android.content.Context;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class NMEA {

    /**
     * Map keys; every value the parsers store under them is a String, numbers included, so callers
     * must parse them back.
     */
    public static final String LAT = "Lat";
    public static final String LNG = "Lng";
    public static final String ACCURACY = "Accuracy"; //平面精度
    public static final String ACCURACY_GGA = "Accuracy_GGA"; //平面精度 GGA
    public static final String ACCURACY_V = "Accuracy_V"; //高程精度
    public static final String SPEED = "Speed";
    public static final String ALTITUDE = "Altitude";
    public static final String BEARING = "Bearing";
    public static final String MODE = "Mode"; //解算模式
    public static final String SATNUM = "SatliteNum";

    public static final String TIME = "Time";
    public static final String TIME_GGA = "TimeGGA";

    public static final String GGA = "GGA";
    public static final String RMC = "RMC";
    public static final String GST = "GST";
    public static final String ZDA = "ZDA";
    public static final String VTG = "VTG";

    public static final String STATE = "State";
    public static final String CONNECTTING = "Connectting";//连接中
    public static final String CONNECTED = "Connected";    //已连接
    public static final String UNCONNECTED = "UnConnected";//未连接
    public static final String CONN_LOST = "ConnLost"; //失去连接
    public static final String CONN_FAILED = "ConnectionFailed"; //连接失败
    public static final String BT_NULL = "BtNull"; //设备不支持蓝牙适配器
    public static final String BT_CLOSE = "BtClose";
    public static final String MSG = "Msg";

    Context mContext;

    public NMEA(Context context) {
        mContext = context;
    }

    /**
     * Fields by position: 1 time, 2 and 3 latitude and hemisphere, 4 and 5 longitude and
     * hemisphere, 6 fix quality, 7 satellite count, 8 HDOP, 9 altitude; a bad time, coordinate or
     * HDOP field is logged and gives null.
     */
    public HashMap<String, Object> GGA(String GGAStr) {

        HashMap<String, Object> mHashMap = null;
        try {
            if (CheckSum(GGAStr)) {
                String[] Str = GGAStr.split(",");

                String TimeStr = Str[1];
                TimeStr = GetTimeStr(TimeStr);

                // Latitude has two degree digits, so "3030.0000" gives 30 + 30.0 / 60 = 30.5;
                // south and west only prepend a minus sign.
                String LatStr = DMtoD(Str[2], 2);
                if (Str[3].toUpperCase().equals("S")) {
                    LatStr = "-" + LatStr;
                }

                String LngStr = DMtoD(Str[4], 3);
                if (Str[5].toUpperCase().equals("W")) {
                    LngStr = "-" + LngStr;
                }

                String Mode = Str[6];
                String SatNum = Str[7];
                String Hdop = Str[8];
                // Accuracy is the HDOP value itself, since Horizontal_Error returns it unchanged
                // for every fix mode.
                String Accuracy = Horizontal_Error(Double.valueOf(Hdop), Mode) + "";
                String Altitude = Str[9];

                mHashMap = new HashMap<String, Object>();
                mHashMap.put(TIME_GGA, TimeStr);
                mHashMap.put(LAT, LatStr);
                mHashMap.put(LNG, LngStr);
                mHashMap.put(ALTITUDE, Altitude);
                mHashMap.put(SATNUM, SatNum);
                mHashMap.put(ACCURACY_GGA, Accuracy);
                mHashMap.put(MODE, Mode);
            }
        } catch (Exception e) {
            Log.d("GGA--err", e.toString());
        }

        return mHashMap;

    }

    public HashMap<String, Object> RMC(String RMCStr) {

        HashMap<String, Object> mHashMap = null;
        try {
            if (CheckSum(RMCStr)) {
                String[] Str = RMCStr.split(",");

                // Field 7 is speed in knots: 10 knots × 1.852 = 18.52 km/h, × 1000 / 3600 ≈ 5.144
                // m/s; an empty speed field throws and null is returned.
                double Speed = Double.valueOf(Str[7]) * 1.852 * 1000 / 3600;
                String Bearing = Str[8];

                mHashMap = new HashMap<String, Object>();
                mHashMap.put(SPEED, Speed + "");
                mHashMap.put(BEARING, Bearing);
            }
        } catch (Exception e) {
        }

        return mHashMap;

    }

    public HashMap<String, Object> GST(String GSTStr) {

        HashMap<String, Object> mHashMap = null;
        try {
            if (CheckSum(GSTStr)) {

                //去除*, *含有解析错误
                String[] StrSrc = GSTStr.split("\\*");
                // The checksum suffix is cut off first, because field 8 would otherwise end in
                // "*hh" and fail Double parsing.
                GSTStr = StrSrc[0];

                String[] Str = GSTStr.split(",");
                double LatErr = Double.valueOf(Str[6]);
                double LngErr = Double.valueOf(Str[7]);
                double HErr = Double.valueOf(Str[8]);

                // Root mean square of the latitude and longitude deviations: 3 and 4 give sqrt((9
                // + 16) / 2) ≈ 3.54.
                double EPE = Math.sqrt((Math.pow(LatErr, 2) + Math.pow(LngErr, 2)) / 2);
                mHashMap = new HashMap<String, Object>();
                mHashMap.put(ACCURACY, EPE + "");
                mHashMap.put(ACCURACY_V, HErr + "");
            }

        } catch (Exception e) {

        }

        return mHashMap;

    }

    public HashMap<String, Object> ZDA(String ZDAStr) {

        HashMap<String, Object> mHashMap = null;
        try {
            if (CheckSum(ZDAStr)) {
                String[] Str = ZDAStr.split(",");

                // Keeping six characters drops fractional seconds; a shorter time field throws and
                // null is returned.
                String HHMMSS = Str[1].substring(0, 6);
                // Fields 4, 3 and 2 are year, month and day, which gives the four-digit-year order
                // the pattern below expects.
                String YYMMDD = Str[4] + Str[3] + Str[2];

                String DateStr = YYMMDD + HHMMSS;
                String TimeStr = "0";

                try {

                    Calendar Cal = Calendar.getInstance();
                    // The pattern is parsed in the default time zone, and a ParseException leaves
                    // the map null.
                    Cal.setTime(new SimpleDateFormat("yyyyMMddHHmmss").parse(DateStr));
                    long time = Cal.getTimeInMillis();

                    TimeStr = time + "";

                    mHashMap = new HashMap<String, Object>();
                    mHashMap.put(TIME, TimeStr);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
        }

        return mHashMap;

    }

    public HashMap<String, Object> VTG(String VTGStr) {

        HashMap<String, Object> mHashMap = null;
        try {
            if (CheckSum(VTGStr)) {
                String[] Str = VTGStr.split(",");

                String Bearing = Str[1];
                // An empty course field becomes "0" so the map still gets a bearing.
                if (Bearing.equals("")) {
                    Bearing = "0";
                }
                // Field 7 is speed in km/h, so 36 gives 10.0 m/s.
                String Speed = Double.valueOf(Str[7]) * 1000 / 3600 + "";

                mHashMap = new HashMap<String, Object>();
                mHashMap.put(BEARING, Bearing);
                mHashMap.put(SPEED, Speed);

            }
        } catch (Exception e) {
        }

        return mHashMap;

    }

    /**
     * XORs every character between the first one and '*', formats the result as two uppercase hex
     * digits, and compares it with the two characters after '*'; for body "AB", 0x41 XOR 0x42 =
     * 0x03, padded to "03". A missing '*', an empty body or a short suffix throws and gives false.
     */
    public boolean CheckSum(String NmeaStr) {

        try {
            String[] Str = NmeaStr.split("\\*");
            String CheckStr = Str[0].substring(1);
            String SumStr = Str[1].substring(0, 2);
            SumStr = SumStr.toUpperCase();

            char[] charArray = CheckStr.toCharArray();
            char Sum = charArray[0];
            for (int i = 0; i < charArray.length - 1; i++) {
                Sum ^= charArray[i + 1];
            }

            String HexString = Integer.toHexString(Sum);
            HexString = HexString.toUpperCase();
            if (HexString.length() < 2) {
                HexString = "0" + HexString;
            }

            if (!HexString.equals(SumStr)) {
                return false;
            } else {
                return true;
            }

        } catch (Exception e) {
            return false;
        }

    }


    // 度分转换成度
    private String DMtoD(String DMStr, int i) {
        // i counts the degree digits at the front, 2 for latitude and 3 for longitude; the rest is
        // minutes over 60, so "11630.0000" with 3 gives 116.5.
        double D = Double.valueOf(DMStr.substring(0, i))
                + Double.valueOf(DMStr.substring(i)) / 60;
        return D + "";
    }

    //获取GGA数据中的时间，需要对时区转换
    private String GetTimeStr(String TimeStr) {

        Calendar cal = Calendar.getInstance(Locale.getDefault());
        long zoneOffset = cal.get(Calendar.ZONE_OFFSET);
        // Subtracting the zone offset shifts now so that the Date setters and getHours below work
        // on UTC clock values.
        long TimeUTC = System.currentTimeMillis() - zoneOffset;

        Date date = new Date(TimeUTC);
        Date GGADate = new Date(TimeUTC);
        // The GGA hhmmss replaces the clock time while keeping the current date.
        GGADate.setHours(Integer.valueOf(TimeStr.substring(0, 2)));
        GGADate.setMinutes(Integer.valueOf(TimeStr.substring(2, 4)));
        GGADate.setSeconds(Integer.valueOf(TimeStr.substring(4, 6)));

        long GGATime = GGADate.getTime();

        int HoursUTC = date.getHours();
        int HoursGGA = Integer.valueOf(TimeStr.substring(0, 2));

        // Near midnight the fix and the clock can fall on different days: at 23:59:58 a GGA time
        // of 000001 would land almost a day back, so 86,400,000 ms is added; the reverse case
        // subtracts a day.
        if (HoursUTC == 23) {
            if (HoursGGA == 0) { //GGA接收为第二天零点后的时间，直接在当天数据上累加1天，防止时间轴交叉
                GGATime = GGATime + (60 * 60 * 24 * 1000);
            }
        } else if (HoursUTC == 0) {//补齐边界情况
            if (HoursGGA == 23) {//GGA接收为前一天23点的时间，直接在当天数据上减1天，防止时间轴交叉
                GGATime = GGATime - (60 * 60 * 24 * 1000);
            }
        }

        return GGATime + "";

    }

    //水平精度计算
    private double Horizontal_Error(double hdop, String Type) {
        // Type=1 单点
        // Type=2 差分
        // Type=4 固定解
        // Type=5 浮点解
        // Type=6 推测解
        return hdop;
    }

    private String RMCTime(String YYMMDD, String HHMMSS) {

        String TimeStr = "0";
        HHMMSS = HHMMSS.substring(0, 6);
        YYMMDD = "20" + YYMMDD.substring(4, 6) + YYMMDD.substring(2, 4) + YYMMDD.substring(0, 2);
        String DateStr = YYMMDD + HHMMSS;

        Calendar Cal = Calendar.getInstance();

        try {
            Cal.setTime(new SimpleDateFormat("yyyyMMddHHmmss").parse(DateStr));
            long time = Cal.getTimeInMillis();

            TimeStr = time + "";

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return TimeStr;

    }


    /**
     * Maps GGA fix quality to labels for single point, differential, fixed, float and estimated;
     * any other value, 0 and 3 included, gives the unknown label.
     */
    public String GetMode(int mode) {

        if (mode == 1) {
            return "单点";
        } else if (mode == 2) {
            return "差分";
        } else if (mode == 4) {
            return "固定";
        } else if (mode == 5) {
            return "浮点";
        } else if (mode == 6) {
            return "估算";
        } else {
            return "未知";
        }

    }
}
