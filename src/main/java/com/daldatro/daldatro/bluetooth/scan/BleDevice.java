/*
 * Holds one Bluetooth device's name and MAC address, plus date, coordinates, owner, image URL and
 * status strings that only the eight-argument constructor fills. Equality and hashing use the MAC
 * address alone, so lists and sets treat two objects with the same address as one device, whatever
 * their other fields hold; ScanBLEActivity depends on this to drop repeat sightings. Implementing
 * Serializable lets instances be put into intents and bundles.
 */
package com.daldatro.daldatro.bluetooth.scan;

import java.io.Serializable;

/**
 * Description : BleDevice
 * <p>
 * Entity for BLE Devices
 * </p>
 */
@SuppressWarnings("serial")
public class BleDevice implements Serializable {


    private String mDeviceName;
    private String mMacAddress;
    private String mDate;
    private String mLatitude;
    private String mLongitude;
    private String mOwner;
    private String mImageUrl;
    private String mStatut;

    public BleDevice(String deviceName, String macAddress, String date, String latitude, String longitude, String owner, String imageUrl, String statut) {
        mDeviceName = deviceName;
        mMacAddress = macAddress;
        mDate = date;
        mLatitude = latitude;
        mLongitude = longitude;
        mOwner = owner;
        mImageUrl = imageUrl;
        mStatut = statut;
    }

    /**
     * The form the scan screen uses; the other six fields stay null, and toString prints them as
     * "null".
     */
    public BleDevice(String deviceName, String macAddress) {
        mDeviceName = deviceName;
        mMacAddress = macAddress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so an instance of a subclass never equals a plain BleDevice.
        if (o == null || getClass() != o.getClass()) return false;

        BleDevice that = (BleDevice) o;
        // mMacAddress must not be null, because equals and hashCode both call methods on it; two
        // objects with the same address but different names are equal.
        return mMacAddress.equals(that.mMacAddress);
    }

    @Override
    public String toString() {
        return "BleDevice{" +
                "mDeviceName='" + mDeviceName + '\'' +
                ", mMacAddress='" + mMacAddress + '\'' +
                ", mDate='" + mDate + '\'' +
                ", mLatitude='" + mLatitude + '\'' +
                ", mLongitude='" + mLongitude + '\'' +
                ", mOwner='" + mOwner + '\'' +
                ", mImageUrl='" + mImageUrl + '\'' +
                ", mStatut='" + mStatut + '\'' +
                '}';
    }

    @Override
    public int hashCode() {
        // Agrees with equals, so hash-based collections and List.contains give the same answer.
        return mMacAddress.hashCode();
    }

    public String getmDeviceName() {
        return mDeviceName;
    }

    public void setmDeviceName(String deviceName) {
        this.mDeviceName = deviceName;
    }

    public String getmMacAddress() {
        return mMacAddress;
    }

    /**
     * Changing the address of an object already stored in a hash-based set or map changes its
     * hash, and the collection can then no longer find it.
     */
    public void setmMacAddress(String macAddress) {
        this.mMacAddress = macAddress;
    }

    public String getmDate() {
        return mDate;
    }

    public void setmDate(String date) {
        this.mDate = date;
    }

    public String getmLatitude() {
        return mLatitude;
    }

    public void setmLatitude(String latitude) {
        this.mLatitude = latitude;
    }

    public String getmLongitude() {
        return mLongitude;
    }

    public void setmLongitude(String longitude) {
        this.mLongitude = longitude;
    }

    public String getmOwner() {
        return mOwner;
    }

    public void setmOwner(String owner) {
        this.mOwner = owner;
    }

    public String getmImageUrl() {
        return mImageUrl;
    }

    public void setmImageUrl(String imageUrl) {
        this.mImageUrl = imageUrl;
    }

    public String getmStatut() {
        return mStatut;
    }

    public void setmStatut(String statut) {
        this.mStatut = statut;
    }
}
