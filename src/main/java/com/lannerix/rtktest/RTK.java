/*
 * Bridges a USB-attached GNSS receiver, an NTRIP correction client and a binder service registered
 * as "ivslam". StartRTK builds a broadcast receiver, a Handler and a ServiceConnection. It then
 * starts NtripService with that Handler, starts a one-second watchdog timer, looks up the ivslam
 * binder, and starts and binds UsbService. Correction bytes arriving as MSG_NETWORK_GOT_DATA are
 * written to the USB device. Receiver text arriving as message 0 is buffered and parsed as NMEA,
 * which updates NmeaHashMap and pushes GGA fixes to NtripService and to ivslam. StopRTK tears down
 * the receiver, the binding, NTRIP and the timer, and expects StartRTK to have run first.
 */
package com.lannerix.rtktest;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.ixreno.nmea.NMEA;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class RTK {

    /**
     * Unfinished trailing sentence left by the last ParseNmea pass, with its "$" restored; it is
     * prepended to the next chunk when that chunk does not start with "$".
     */
    String HeadStr                  = "";
    String NmeaStr                  = "";
    /**
     * Accumulates incoming text until it exceeds 64 characters, then the whole buffer is parsed at
     * once.
     */
    String NmeaTmpStr               = "";
    String RightStr                 = "";
    /**
     * Latest value per key; each parsed sentence overwrites the keys it carries, so the map mixes
     * values from different sentences.
     */
    HashMap<String, Object> NmeaHashMap = new HashMap<String, Object>();

    /**
     * Message codes shared with the services that receive mHandler; the handler in this class acts
     * only on MSG_NETWORK_GOT_DATA, MSG_NETWORK_SEND_DATA and what 0.
     */
    public final static int MSG_TIMER_TICK          = 300;
    public final static int MSG_NETWORK_GOT_DATA    = 301;
    public final static int MSG_NETWORK_TIMEOUT     = 302;
    public final static int MSG_NETWORK_FINISHED    = 303;
    public final static int MSG_BT_LOG_MESSAGE      = 304;
    public final static int MSG_BT_GOT_DATA         = 305;
    public final static int MSG_BT_FINISHED         = 306;
    public final static int MSG_NETWORK_SEND_DATA   = 307;
    public final static int MSG_NETWORK_CONNECT     = 308;
    public final static int MSG_NETWORK_NO_DIFF     = 309;
    public final static int DIFF_RESULT             = 310;
    public final static int MSG_INIT_CONNECT        = 311;
    public final static int Baud_Dialog             = 312;
    public final static int SAT_ERR                 = 313;

    Context mContext                                = null;
    /**
     * Millisecond timestamp the watchdog compares against; SAT_ERR is sent whenever more than 3000
     * ms have passed since it.
     */
    long LastTime = 0;

    BroadcastReceiver mUsbReceiver;
    ServiceConnection usbConnection;
    UsbService usbService;

    NtripService mNtripService;
    Timer GlobalTimer       = null;
    TimerTask GlobalTask    = null;

    Handler mHandler        = null;

    /**
     * Binder for the "ivslam" service; stays null if the lookup fails, and feedGnss then sends
     * nothing.
     */
    IBinder ivslam = null;

    /**
     * Only stores the context; no receiver, handler, service or timer exists until StartRTK runs.
     */
    public RTK(Context context) {
        mContext = context;
        Log.e("RTK","RTK init");
    }

    /**
     * The order matters: InitRev must create mUsbReceiver before setFilters registers it, and
     * InitConnect must create mHandler and usbConnection before NtripService and startService use
     * them.
     */
    public void StartRTK() {

        Log.e("rtktest","Enter StartRTK");

        InitRev();
        Log.e("rtktest","After InitRev");

        InitConnect();
        Log.e("rtktest","After InitConnect");

        mNtripService = new NtripService(mContext,mHandler);
        mNtripService.GmouseStart();

        StartGlobalTimer();

        try { // look up the "ivslam" system service through the hidden ServiceManager
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method serviceMethod = serviceManagerClass.getMethod("getService", String.class);
            // Reflection is needed because android.os.ServiceManager is not part of the public
            // SDK.
            ivslam = (IBinder) serviceMethod.invoke(null, "ivslam");
            Log.e("rtktest", "ivslam=" + ivslam);
        } catch (Exception e3) {
            Log.e("rtktest", "Failed to get ivslam", e3);
        }

        setFilters();
        Log.e("rtktest","Before StartService");
        startService(UsbService.class, usbConnection, null);
        Log.e("rtktest","After startService");

        try{
           // Broadcast with no extras, sent after the bind request has been issued.
           Intent reconnect = new Intent("com.lannerix.usbreconnect");
           Log.e("rtktest","intent for USB Reconnect");
           mContext.sendBroadcast(reconnect);
        }catch (Exception e){
            Log.e("rtktest","Failed USB reconnect",e);
        }

    }

    private void InitConnect()
    {
        // The Handler is created first because onServiceConnected hands mHandler to UsbService.
        InitHandler();
        InitServiceConnection();
    }

    private void InitHandler()
    {
        // The no-argument Handler uses the Looper of the thread that calls StartRTK, so every case
        // below runs on that one thread.
        mHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case MSG_NETWORK_GOT_DATA:
                        // msg.obj is a byte array; the bytes are passed to the USB device
                        // unchanged.
                        byte[] buffer = (byte[]) msg.obj;

                        String NTRIPResponse = new String(buffer);

                        if (NTRIPResponse.startsWith("ICY 200 OK") || NTRIPResponse.indexOf("401 Unauthorized") > 1
                                || NTRIPResponse.startsWith("SOURCETABLE 200 OK") || NTRIPResponse.length() > 1024) {

                        }
                        // A failing write is swallowed so that one bad write does not break
                        // handling of later messages.
                        try {
                            if (usbService != null) { // if UsbService was correctly bound, Send data
                                usbService.write(buffer);
                            }
                        } catch (Exception ex) {
                        }
                        break;

                    case MSG_NETWORK_SEND_DATA:
                        break;

                    // What 0 carries a String chunk of receiver output, which is fed into the NMEA
                    // buffer.
                    case 0:
                        String data = (String) msg.obj;
                        updateReceivedData(data);
                        break;

                }
            }
        };
    }

    private void InitRev() {

        // Only logs the USB state; no state in this class changes on these broadcasts.
        mUsbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "com.lannerix.usbservice.USB_PERMISSION_GRANTED": // USB PERMISSION GRANTED
                        Log.e("rtktest", "USB PERMISSION GRANTED");
                        break;
                    case "com.lannerix.usbservice.USB_PERMISSION_NOT_GRANTED": // USB PERMISSION NOT GRANTED
                        Log.e("rtktest", "USB PERMISSION NOT GRANTED");
                        break;
                    case "com.lannerix.usbservice.NO_USB": // NO USB CONNECTED
                        Log.e("rtktest", "ACTION_NO_USB");
                        break;
                    case "com.lannerix.usbservice.USB_DISCONNECTED": // USB DISCONNECTED
                        Log.e("rtktest", "ACTION_USB_DISCONNECTED");
                        break;
                    case "com.lannerix.usbservice.USB_NOT_SUPPORTED": // USB NOT SUPPORTED
                        Log.e("rtktest", "ACTION_USB_NOT_SUPPORTED");
                        break;
                }
            }
        };
    }

    private void InitServiceConnection()
    {
        usbConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is cast to UsbService.UsbBinder, and the service gets mHandler so it
                // can post received data back to this class.
                usbService = ((UsbService.UsbBinder) service).getService();
                usbService.setHandler(mHandler);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the reference makes the null check in MSG_NETWORK_GOT_DATA skip writes
                // while the service is gone.
                usbService = null;
            }
        };
    }

    /**
     * Example: three 30-character chunks give 30, 60, then 90 characters; only the third call
     * parses, and the buffer is then emptied.
     */
    private void updateReceivedData(String data) {
        NmeaTmpStr += data;
        if (NmeaTmpStr.length() > 64) {
            ParseNmea(NmeaTmpStr);
            NmeaTmpStr = "";
        }
    }

    private void ParseNmea(String NmeaStr)
    {
        // Newlines and spaces are stripped, so sentences run together and are separated only by
        // the "$" split below.
        NmeaStr = NmeaStr.replaceAll("\n", "");
        NmeaStr = NmeaStr.replaceAll(" ", "");
        if (!NmeaStr.startsWith("$"))
            NmeaStr = HeadStr + NmeaStr;
        // Example: "$GPGGA,a$GPRMC,b" splits into "", "GPGGA,a" and "GPRMC,b"; the empty first
        // element becomes "$" and matches no sentence type.
        String[] Str = NmeaStr.split("\\$");
        for (int i = 0; i < Str.length; i++)
        {
            HashMap<String, Object> mHashMap = new HashMap<String, Object>();
            Str[i] = "$" + Str[i];
            // The type test is a substring match checked in the order GGA, GST, RMC, VTG, ZDA, so
            // the first type found anywhere in the sentence wins.
            if (Str[i].contains("GGA")) {
                try {
                    mHashMap = new NMEA(mContext).GGA(Str[i]);
                    if(mHashMap != null) {
                        NmeaHashMap.put("TimeGGA", mHashMap.get("TimeGGA"));

                        // Field 1 of a GGA sentence is UTC time as hhmmss.ss.
                        String[] GGAFields = Str[i].split(",");
                        String TimeStr = GGAFields[1];

                        // Adds 8 hours and wraps at 24. Example: "235959.00" gives 31, which wraps
                        // to 7, with 59 minutes.
                        int nHourtime = 8 + Integer.valueOf(TimeStr.substring(0, 2));
                        int nMintime = Integer.valueOf(TimeStr.substring(2, 4));
                        nHourtime = nHourtime % 24;

                        String Hourtime = "";
                        Hourtime += nHourtime;
                        Hourtime += ": ";
                        Hourtime += nMintime;
                        Hourtime += ": ";

                        // Takes five characters, "ss.ss"; a shorter time field throws and drops
                        // the rest of this sentence through the catch.
                        Hourtime += TimeStr.substring(4, 9);

                        NmeaHashMap.put("Lat", mHashMap.get("Lat"));
                        NmeaHashMap.put("Lng", mHashMap.get("Lng"));
                        NmeaHashMap.put("Altitude", mHashMap.get("Altitude"));
                        NmeaHashMap.put("SatliteNum", mHashMap.get("SatliteNum"));
                        NmeaHashMap.put("Accuracy_GGA", mHashMap.get("Accuracy_GGA"));
                        NmeaHashMap.put("Mode", mHashMap.get("Mode"));

                        String ModeStr = (String) mHashMap.get("Mode");

                        // GGA fix quality 0 means no fix, so only sentences with a fix are handed
                        // to NtripService.
                        if (ModeStr != null && !ModeStr.equals("0"))
                            mNtripService.SetGGA(Str[i]);

                        // Seconds of day from the shifted time. Example: 7*3600 + 59*60 + 59.00 =
                        // 28799.0.
                        double dTime = nHourtime * 3600 + nMintime * 60 + Double.valueOf(TimeStr.substring(4, 9));

                        String sLat = (String) mHashMap.get("Lat");
                        // A missing or non-numeric field throws here. NmeaHashMap and SetGGA have
                        // already been updated, but feedGnss is skipped for this sentence.
                        double dLat = Double.valueOf(sLat);
                        String sLng = (String) mHashMap.get("Lng");
                        double dLng = Double.valueOf(sLng);
                        String sAlt = (String) mHashMap.get("Altitude");
                        double dAlt = Double.valueOf(sAlt);
                        double dMode = Double.valueOf(ModeStr);
                        String sNum = (String) mHashMap.get("SatliteNum");
                        int iNum = Integer.parseInt(sNum);
                        String sAccu = (String) mHashMap.get("Accuracy_GGA");
                        double dAccu = Double.valueOf(sAccu);

                        // Nanoseconds divided by 1000 gives microseconds; feedGnss divides by
                        // 1,000,000 again to send seconds.
                        long curTs = SystemClock.elapsedRealtimeNanos() / 1000; // us
                        // The speed argument is always the constant 1.
                        feedGnss(curTs, dTime, dLat, dLng, dAlt, 1, dMode, iNum, dAccu);

                        Log.e("rtktest", "Call FeedGnss");

                    }
                } catch (Exception e) {
                    Log.d("BTGPS--Err", e.toString());
                }
            } else if (Str[i].contains("GST")) {
                try {
                    mHashMap = new NMEA(mContext).GST(Str[i]);
                    // A null result from GST throws on get and is dropped silently, leaving the
                    // previous accuracy values in place.
                    NmeaHashMap.put("Accuracy", mHashMap.get("Accuracy"));
                    NmeaHashMap.put("Accuracy_V", mHashMap.get("Accuracy_V"));
                } catch (Exception ex) {
                }
            } else if (Str[i].contains("RMC")) {
                try {
                    mHashMap = new NMEA(mContext).RMC(Str[i]);
                    // RMC and VTG both write Bearing and Speed, so whichever comes later in the
                    // buffer wins.
                    NmeaHashMap.put("Bearing", mHashMap.get("Bearing"));
                    NmeaHashMap.put("Speed", mHashMap.get("Speed"));
                } catch (Exception ex) {
                }
            } else if (Str[i].contains("VTG")) {
                try {
                    mHashMap = new NMEA(mContext).VTG(Str[i]);
                    NmeaHashMap.put("Bearing", mHashMap.get("Bearing"));
                    NmeaHashMap.put("Speed", mHashMap.get("Speed"));
                } catch (Exception ex) {
                }
            } else if (Str[i].contains("ZDA")) {
                try {
                    mHashMap = new NMEA(mContext).ZDA(Str[i]);
                    NmeaHashMap.put("Time", mHashMap.get("Time"));
                } catch (Exception ex) {
                }
            }
        }

        // When the buffer does not end with "$", its last element, with "$" already prepended, is
        // kept as the fragment that the next chunk continues.
        if (NmeaStr.endsWith("$"))
            HeadStr = "";
        else
            HeadStr = Str[Str.length - 1];
    }

    /**
     * curTs arrives as whole microseconds widened to double.
     */
    private void feedGnss(double curTs, double gpsTs, double latitude, double longitude,double alti, double speed, double mode, int num, double accuracy) {
        if (ivslam != null) {
            // The fields are written in a fixed order that the receiving side must read back the
            // same way; the satellite count is sent as a double.
            Parcel data = Parcel.obtain();
            data.writeDouble(gpsTs);
            data.writeDouble(curTs / 1000000);
            data.writeDouble(latitude);
            data.writeDouble(longitude);
            data.writeDouble(alti);
            data.writeDouble(speed);
            data.writeDouble(mode);
            data.writeDouble(num);
            data.writeDouble(accuracy);
            try {
                // A one-way transaction with no reply parcel, so this call does not wait for
                // ivslam to process the data.
                ivslam.transact(10001, data, null, IBinder.FLAG_ONEWAY);
            } catch (RemoteException ex) {
                Log.e("MY_TAG_W", "Failed to applySlam ivslam", ex);
            } finally {
                // Recycling in finally returns the parcel to the pool whether or not transact
                // throws.
                data.recycle();
            }
        }
    }

    /**
     * The five actions here are the ones handled in mUsbReceiver's switch.
     */
    private void setFilters() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lannerix.usbservice.USB_PERMISSION_GRANTED");
        filter.addAction("com.lannerix.usbservice.NO_USB");
        filter.addAction("com.lannerix.usbservice.USB_DISCONNECTED");
        filter.addAction("com.lannerix.usbservice.USB_NOT_SUPPORTED");
        filter.addAction("com.lannerix.usbservice.USB_PERMISSION_NOT_GRANTED");
        mContext.registerReceiver(mUsbReceiver, filter);
    }

    private void startService(Class<?> service, ServiceConnection serviceConnection, Bundle extras) {
        // The service is started only when UsbService reports it is not already connected; binding
        // happens in either case. Extras are copied with getString, so any value that is not a
        // String is copied as null.
        if (!UsbService.SERVICE_CONNECTED) {
            Intent startService = new Intent(mContext, service);
            if (extras != null && !extras.isEmpty()) {
                Set<String> keys = extras.keySet();
                for (String key : keys) {
                    String extra = extras.getString(key);
                    startService.putExtra(key, extra);
                }
            }
            mContext.startService(startService);
        }
        Intent bindingIntent = new Intent(mContext, service);
        // BIND_AUTO_CREATE creates the service if it is not running, so binding alone is enough to
        // bring it up.
        mContext.bindService(bindingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that was never registered,
     * so this must follow a completed StartRTK.
     */
    public void StopRTK()
    {
        mContext.unregisterReceiver(mUsbReceiver);
        mContext.unbindService(usbConnection);

        mNtripService.GmouseStop();
        try
        {
            StopGlobalTimer();
        }catch(Exception ex)
        {
        }
    }

    protected void StartGlobalTimer()
    {
        // The task runs on the Timer's own background thread, first after 1000 ms and then every
        // 1000 ms.
        GlobalTimer = new Timer();
        GlobalTask = new TimerTask()
        {
            @Override
            public void run()
            {
                long time = System.currentTimeMillis();
                // Example: with LastTime still 0, the difference is the whole epoch time, so
                // SAT_ERR is sent on every tick.
                if(time - LastTime >3000){
                    SendMsg(SAT_ERR);
                }
            }
        };
        GlobalTimer.schedule(GlobalTask, 1000, 1000);
    }

    /**
     * The fields are nulled so that a second call does nothing; a cancelled Timer cannot be
     * reused, so StartGlobalTimer creates a new one.
     */
    protected void StopGlobalTimer()
    {
        if (GlobalTimer != null)
        {
            GlobalTimer.cancel();
            GlobalTimer = null;
        }
        if (GlobalTask != null)
        {
            GlobalTask.cancel();
            GlobalTask = null;
        }
    }

    protected void SendMsg(int i)
    {
        // When called from the timer thread, this hands SAT_ERR over to mHandler's thread.
        Message msg = new Message();
        msg.what = i;
        mHandler.sendMessage(msg);
    }
}
