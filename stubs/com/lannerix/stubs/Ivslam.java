package com.lannerix.stubs;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the device's "ivslam" system service: a Binder that keeps the nine doubles of each
 * transaction 10001 (feedGnss). Apply with {@code @Config(shadows = Ivslam.class)}, so that
 * {@code ServiceManager.getService("ivslam")} answers with it.
 */
@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class Ivslam extends ShadowServiceManager {

    public static final int FEED_GNSS = 10001;

    /** Each fix received: GPS time, time of the call, latitude, longitude, altitude, speed, mode, satellites, accuracy. */
    public static final List<double[]> fixes = new CopyOnWriteArrayList<>();

    private static final Binder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code != FEED_GNSS)
                return false;
            double[] fix = new double[9];
            for (int i = 0; i < fix.length; i++)
                fix[i] = data.readDouble();
            fixes.add(fix);
            return true;
        }
    };

    @Implementation
    protected static IBinder getService(String name) {
        return "ivslam".equals(name) ? binder : ShadowServiceManager.getService(name);
    }
}
