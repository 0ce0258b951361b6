/*
 * Plain data holder filled in by GeoService.toAddress. The text fields come from the first
 * geocoder result and the three coordinates from the device's location fix. Any name the geocoder
 * leaves out stays null, and the double fields stay 0 until set.
 */
package cn.bratatro.common.geo;

/**
 * A place found by GeoService: its names, as the geocoder gives them, and its coordinates.
 */
public class Address {

    private String locationName;
    private String province;
    /**
     * Set from the locality, or from the sub-admin area when the locality is missing.
     */
    private String city;
    private String district;
    private String street;
    private String streetNumber;
    /**
     * Copied from the Location, which reports 0 when the fix carries no altitude.
     */
    private double altitude;
    private double latitude;
    private double longitude;

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
