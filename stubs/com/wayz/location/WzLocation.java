// Stand-in for the location SDK's WzLocation (the SDK is not served): one position fix. The fixes come
// from Android's LocationManager through LocationUpdateService.
package com.wayz.location;

public class WzLocation {
    private final double latitude;
    private final double longitude;
    private final String address;

    public WzLocation(double latitude, double longitude, String address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public String getAddress() { return address; }
}
