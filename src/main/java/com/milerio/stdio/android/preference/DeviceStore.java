/*
 * Keeps a list of DeviceSettings in preferences as a count entry under
 * StdIoPreferences.numDevicesKey plus one serialized string per index under deviceKey(i). Static
 * helpers convert settings to and from that string form and read or write the count and the
 * entries in either DefaultedPreferences or Properties. The instance methods apply those helpers
 * to one DefaultedPreferences. Writers store the count before the entries, and readers read the
 * count and then look up keys 0 to count-1, so the count and the entries must be kept in step.
 */
package com.milerio.stdio.android.preference;

import android.content.Context;

import com.milerio.android.preference.DefaultedPreferences;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.stdio.android.storage.JsonArrayStore;
import com.milerio.stdio.device.DeviceSettings;
import com.milerio.stdio.exception.KeyNotFoundException;
import com.milerio.stdio.exception.ProtocolException;

import java.util.Properties;

import org.json.JSONException;

public class DeviceStore {
    
    private static final Logger2 logger=LoggerFactory.getLogger("StdIO");
    
    /**
     * A null settings object becomes an empty string instead of a JSON array, so a null slot is
     * still written and keeps its index.
     */
    public static String serialize(DeviceSettings settings) {
        String data="";
        if (settings!=null) {
            JsonArrayStore jstore=new JsonArrayStore();
            settings.saveTo(jstore);
            data=jstore.getValues().toString();
        }
        return data;
    }
    
    /**
     * JSON parse errors are wrapped as a ProtocolException with INVALID_STRING_FORMAT, and a
     * ProtocolException from DeviceSettings.create passes through unchanged, so callers only need
     * to handle one checked type.
     */
    public static DeviceSettings deserialize(String data) throws ProtocolException {
        try {
            JsonArrayStore jstore=JsonArrayStore.fromJson(data);
            return DeviceSettings.create(jstore);
        } catch (JSONException e) {
            throw new ProtocolException(ProtocolException.ProtocolError.INVALID_STRING_FORMAT,e);
        }
    }
    
    /**
     * The count is stored as text and a missing key reads as 0. A non-numeric value makes
     * Integer.parseInt throw NumberFormatException, which is not caught here.
     */
    public static int getDeviceCount(DefaultedPreferences prefs) {
        String value=prefs.getStringOrDefault(StdIoPreferences.numDevicesKey,"0");
        return Integer.parseInt(value);
    }
    
    public static void setDeviceCount(DefaultedPreferences prefs,int count) {
        String value=String.valueOf(count);
        prefs.setStringValue(StdIoPreferences.numDevicesKey,value);
    }
    
    public static void setDeviceCount(Properties props,int count) {
        String value=String.valueOf(count);
        props.setProperty(StdIoPreferences.numDevicesKey,value);
    }
    
    /**
     * The contains check separates two failures: a missing key throws KeyNotFoundException, while
     * a present but unparsable value throws ProtocolException from deserialize.
     */
    public static DeviceSettings getDevice(DefaultedPreferences prefs,String key) throws ProtocolException,KeyNotFoundException {
        DeviceSettings settings=null;
        if (prefs.contains(key)) {
            String value=prefs.getStringOrDefault(key,null);
            settings=deserialize(value);
        } else {
            throw new KeyNotFoundException(key);
        }
        return settings;
    }
    
    public static void setDevice(DefaultedPreferences prefs,String key,DeviceSettings settings) {
        String value=serialize(settings);
        prefs.setStringValue(key,value);
    }
    
    public static void setDevice(Properties props,String key,DeviceSettings settings) {
        props.setProperty(key,serialize(settings));
    }
    
    private DefaultedPreferences prefs;
    
    public DeviceStore(Context context) {
        this(new DefaultedPreferences(context,true));
    }
    
    public DeviceStore(DefaultedPreferences prefs) {
        this.prefs=prefs;
    }
    
    /**
     * Only the count decides availability: a count of 0 or less throws
     * WRONG_OR_MISSING_DEVICE_COUNT even if a device 0 entry is still stored.
     */
    public DeviceSettings getFirstDevice() throws ProtocolException,KeyNotFoundException {
        int count=getDeviceCount(prefs);
        if (count>0) {
            String key=StdIoPreferences.deviceKey(0);
            return getDevice(prefs,key);
        } else {
            throw new ProtocolException(ProtocolException.ProtocolError.WRONG_OR_MISSING_DEVICE_COUNT);
        }
    }
    
    /**
     * The array length always equals the stored count. A slot whose entry is missing or fails to
     * parse becomes null, so one bad entry does not stop the others from loading.
     */
    public DeviceSettings[] getAllDevices() {
        int count=getDeviceCount(prefs);
        DeviceSettings settings[]=new DeviceSettings[count];
        for (int i=0;i<count;i++) {
            try {
                String key=StdIoPreferences.deviceKey(i);
                settings[i]=getDevice(prefs,key);
            } catch (Exception e) {
                settings[i]=null;
            }
        }
        return settings;
    }
    
    /**
     * Entries at index 1 and above are not removed, but readers stop at the new count of 1 and so
     * no longer see them.
     */
    public void setSingleDevice(DeviceSettings settings) {
        setDeviceCount(prefs,1);
        String key=StdIoPreferences.deviceKey(0);
        setDevice(prefs,key,settings);
    }
    
    /**
     * Writes the count first and then keys deviceKey(0) to deviceKey(length-1); for three settings
     * that is indexes 0, 1 and 2. Null elements are stored as empty strings.
     */
    public void setAllDevices(DeviceSettings[] settings) {
        int count=settings.length;
        setDeviceCount(prefs,count);
        for (int i=0;i<count;i++) {
            String key=StdIoPreferences.deviceKey(i);
            setDevice(prefs,key,settings[i]);
        }
    }
}
