package com.daldatro.daldatro.bluetooth.scan;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the user's device list for the screens of the main frame.
 */
public class BleListSingleton {
    public static final BleListSingleton instance = new BleListSingleton();

    private List<BleDevice> bleDeviceList = new ArrayList<>();

    private BleListSingleton() {
    }

    public List<BleDevice> getBleDeviceList() {
        return bleDeviceList;
    }

    public void setBleDeviceList(List<BleDevice> bleDeviceList) {
        this.bleDeviceList = bleDeviceList;
    }
}
