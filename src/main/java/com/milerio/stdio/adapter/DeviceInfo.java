/*
 * Holds the address, name and device class of one paired Bluetooth device; the address and class
 * are fixed when it is built, while the name can be replaced later.
 */
package com.milerio.stdio.adapter;

/**
 * Class wrapper for the information of a paired bluetooth device.
 */
public class DeviceInfo {

    private String address;

    private String name;

    private int deviceClass;

    /**
     * Stores the arguments as given, without checks.
     */
    public DeviceInfo(String address, String name, int deviceClass) {
        this.address = address;
        this.name = name;
        this.deviceClass = deviceClass;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDeviceClass() {
        return deviceClass;
    }

}
