/*
 * Exposes a device's code, serial number, firmware version and description.
 */
package com.milerio.commons.device;

public interface DeviceInfo {
	
	int getCode();
	
	int getSerial();
	
	String getFirmwareVersion();
	
	String getDescription();
}
