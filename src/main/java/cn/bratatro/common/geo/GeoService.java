/*
 * Works in two steps across two threads. execute picks a Location on the caller's thread and hands
 * it to geocode, either at once or later from the one-shot location callback on the main looper.
 * geocode starts a worker thread that calls toAddress, whose Geocoder lookup blocks, then posts
 * the built Address to the listener through a main-looper Handler. The listener field is read only
 * when that post runs, so it must be set by then. Each execute call produces at most one render.
 */
package cn.bratatro.common.geo;

import android.content.Context;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Finds where the device is, once: the newest last known location, or else one fresh fix, turned
 * into an Address by the platform's geocoder off the main thread. The listener gets the Address on
 * the main thread; without a location (or the permission for it), or when the geocoder does not
 * know the place, it is not called, so a stored address is not replaced by one without names.
 */
public class GeoService {

    private static final String TAG = "GeoService";

    public interface IGeoServiceToRenderListener {
        void toRender(Address address);
    }

    private final Context context;
    private IGeoServiceToRenderListener listener;

    public GeoService(Context context) {
        // Keeps the application context, so an Activity passed in is not held for as long as a
        // lookup runs.
        this.context = context.getApplicationContext();
    }

    public void setGeoServiceToRenderListener(IGeoServiceToRenderListener listener) {
        this.listener = listener;
    }

    public void execute() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location latest = null;
            // Only enabled providers are asked. Of their cached fixes the one with the largest
            // getTime wins: a GPS fix from 10 minutes ago loses to a network fix from 1 minute
            // ago.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (latest == null || location.getTime() > latest.getTime())) {
                    latest = location;
                }
            }
            if (latest != null) {
                geocode(latest);
                return;
            }
            // Reached only when no provider has a cached fix. An empty Criteria makes no demands,
            // so any enabled provider can be returned. Null means none is enabled, and then
            // nothing more happens.
            String provider = locationManager.getBestProvider(new Criteria(), true);
            if (provider != null) {
                // Passing the main looper delivers onLocationChanged on the main thread, whatever
                // thread called execute; geocode then moves the lookup off it.
                locationManager.requestSingleUpdate(provider, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        geocode(location);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                }, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // Both getLastKnownLocation and requestSingleUpdate throw SecurityException without
            // the location permission; that case is logged and ends the call.
            Log.w(TAG, "no location permission", e);
        }
    }

    /** Looks the location up in the background and renders the result on the main thread. */
    private void geocode(final Location location) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The geocoder lookup can do network I/O, which is why it runs on this worker
                // thread rather than the main thread.
                final Address address = toAddress(location);
                if (address == null) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.toRender(address);
                    }
                });
            }
        }, TAG).start();
    }

    /** The geocoder's place at the location with the location's coordinates, or null. */
    private Address toAddress(Location location) {
        try {
            List<android.location.Address> found = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (found == null || found.isEmpty()) {
                return null;
            }
            android.location.Address place = found.get(0);
            Address address = new Address();
            address.setLocationName(place.getAddressLine(0));
            address.setProvince(place.getAdminArea());
            address.setCity(place.getLocality() != null ? place.getLocality() : place.getSubAdminArea());
            address.setDistrict(place.getSubLocality());
            address.setStreet(place.getThoroughfare());
            address.setStreetNumber(place.getSubThoroughfare());
            // The coordinates come from the fix itself, not from the geocoder's place.
            address.setLatitude(location.getLatitude());
            address.setLongitude(location.getLongitude());
            address.setAltitude(location.getAltitude());
            return address;
        } catch (IOException e) {
            Log.w(TAG, "geocoder failed", e);
            return null;
        }
    }
}
