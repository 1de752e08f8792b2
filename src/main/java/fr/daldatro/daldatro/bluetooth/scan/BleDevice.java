/*
 * Holds one device's name and MAC address, plus optional date, position, owner, image URL and
 * status, all as strings. Equality and hash code use only the MAC address, so lists and hash-based
 * collections treat two objects with the same address as one device whatever their other fields.
 * It implements Serializable so instances can be written with Java serialization.
 */
package fr.daldatro.daldatro.bluetooth.scan;

import java.io.Serializable;

public class BleDevice implements Serializable{

    private String mDeviceName;
    private String mMacAddress;
    private String mDate;
    private String mLatitude;
    private String mLongitude;
    private String mOwner;
    private String mImageUrl;
    private String mStatut;

    /**
     * Leaves the other six fields null; the address must be non-null because equals and hashCode
     * call methods on it.
     */
    public BleDevice(String mDeviceName, String mMacAddress) {
        this.mDeviceName = mDeviceName;
        this.mMacAddress = mMacAddress;
    }

    public BleDevice(String mDeviceName, String mMacAddress, String mDate, String mLatitude, String mLongitude,
                     String mOwner, String mImageUrl, String mStatut) {
        this.mDeviceName = mDeviceName;
        this.mMacAddress = mMacAddress;
        this.mDate = mDate;
        this.mLatitude = mLatitude;
        this.mLongitude = mLongitude;
        this.mOwner = mOwner;
        this.mImageUrl = mImageUrl;
        this.mStatut = mStatut;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BleDevice that = (BleDevice) o;
        // Only the address is compared: BleDevice("A", "X") equals BleDevice("B", "X").
        return mMacAddress.equals(that.mMacAddress);
    }

    @Override
    public int hashCode() {
        // Agrees with equals, so equal devices share a hash code.
        return mMacAddress.hashCode();
    }

    public String getmDate() {
        return mDate;
    }

    public String getmDeviceName() {
        return mDeviceName;
    }

    public String getmImageUrl() {
        return mImageUrl;
    }

    public String getmLatitude() {
        return mLatitude;
    }

    public String getmLongitude() {
        return mLongitude;
    }

    public String getmMacAddress() {
        return mMacAddress;
    }

    public String getmOwner() {
        return mOwner;
    }

    public String getmStatut() {
        return mStatut;
    }


    public void setmDate(String mDate) {
        this.mDate = mDate;
    }

    public void setmDeviceName(String mDeviceName) {
        this.mDeviceName = mDeviceName;
    }

    public void setmImageUrl(String mImageUrl) {
        this.mImageUrl = mImageUrl;
    }

    public void setmLatitude(String mLatitude) {
        this.mLatitude = mLatitude;
    }

    public void setmLongitude(String mLongitude) {
        this.mLongitude = mLongitude;
    }

    public void setmMacAddress(String mMacAddress) {
        // Changing the address of an object already in a hash-based set changes its hash code,
        // which can hide it from lookups.
        this.mMacAddress = mMacAddress;
    }

    public void setmOwner(String mOwner) {
        this.mOwner = mOwner;
    }

    public void setmStatut(String mStatut) {
        this.mStatut = mStatut;
    }

    @Override
    public String toString() {
        // Prints every field, with unset ones shown as null.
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
}
