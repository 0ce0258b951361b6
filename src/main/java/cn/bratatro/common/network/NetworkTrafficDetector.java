/*
 * A single shared instance polls TrafficStats on the main looper. detect records the baseline
 * counts and schedules sampler. sampler logs the difference from the previous reading, stores the
 * new reading as the next baseline and reposts itself, so sampling continues for the life of the
 * process.
 */
package cn.bratatro.common.network;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Follows the device's network traffic: once detecting, it reads the traffic counters at a fixed
 * interval and logs how many bytes were received and sent since the last reading, in all and over
 * mobile data.
 */
public class NetworkTrafficDetector {

    private static final String TAG = "NetworkTrafficDetector";
    private static final long SAMPLE_INTERVAL_MILLIS = 10 * 1000;

    private static NetworkTrafficDetector instance;

    /**
     * Bound to the main looper, so every sampler run happens on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long lastRxBytes;
    private long lastTxBytes;
    private long lastMobileBytes;

    private final Runnable sampler = new Runnable() {
        @Override
        public void run() {
            long rxBytes = TrafficStats.getTotalRxBytes();
            long txBytes = TrafficStats.getTotalTxBytes();
            long mobileBytes = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
            // If total received bytes go from 1,000,000 to 1,250,000 between readings, this logs
            // "received 250000 B". The interval is shown as 10000 / 1000 = 10 s.
            Log.d(TAG, "last " + SAMPLE_INTERVAL_MILLIS / 1000 + " s: received " + (rxBytes - lastRxBytes)
                    + " B, sent " + (txBytes - lastTxBytes) + " B, mobile " + (mobileBytes - lastMobileBytes) + " B");
            lastRxBytes = rxBytes;
            lastTxBytes = txBytes;
            lastMobileBytes = mobileBytes;
            handler.postDelayed(this, SAMPLE_INTERVAL_MILLIS);
        }
    };

    private NetworkTrafficDetector() {
    }

    public static synchronized NetworkTrafficDetector getInstance() {
        if (instance == null) {
            instance = new NetworkTrafficDetector();
        }
        return instance;
    }

    /** Starts following the counters, where the device has them. */
    public void detect() {
        lastRxBytes = TrafficStats.getTotalRxBytes();
        // When the total receive counter is unsupported nothing is scheduled, so logging never
        // starts.
        if (lastRxBytes == TrafficStats.UNSUPPORTED) {
            Log.d(TAG, "traffic counters not supported");
            return;
        }
        lastTxBytes = TrafficStats.getTotalTxBytes();
        lastMobileBytes = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
        // The first reading comes one interval after the baselines set here.
        handler.postDelayed(sampler, SAMPLE_INTERVAL_MILLIS);
    }
}
