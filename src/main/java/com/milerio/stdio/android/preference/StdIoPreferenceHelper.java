/*
 * Connects the preference screen's flat SharedPreferences entries, stored under the "STDIO."
 * prefix, with DeviceSettings and with the per-device serialized strings kept by DeviceStore.
 * putSettingValue writes one edited value, rebuilds a DeviceSettings from every "STDIO." entry
 * through readDevice, and stores the result under the device key, so the device entry follows each
 * edit. Other helpers map a DataSourceType to a supported list entry value, parse a type from
 * text, and open the preference activity for the type stored under "STDIO.DATASOURCE_TYPE".
 */
package com.milerio.stdio.android.preference;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.milerio.android.preference.DefaultedPreferences;
import com.milerio.android.resources.R;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.stdio.android.preference.activity.BluetoothClientPreferences;
import com.milerio.stdio.android.preference.activity.BluetoothServerPreferences;
import com.milerio.stdio.android.preference.activity.HttpClientPreferences;
import com.milerio.stdio.android.preference.activity.TCPClientPreferences;
import com.milerio.stdio.android.preference.activity.TCPServerPreferences;
import com.milerio.stdio.android.preference.activity.UDPClientPreferences;
import com.milerio.stdio.android.preference.activity.UDPServerPreferences;
import com.milerio.stdio.android.preference.activity.WebsocketClientPreferences;
import com.milerio.stdio.android.preference.activity.WebsocketServerPreferences;
import com.milerio.stdio.android.storage.SharedPreferencesStore;
import com.milerio.stdio.connection.DataSourceType;
import com.milerio.stdio.device.DeviceSettings;
import com.milerio.stdio.exception.ProtocolException;
import com.milerio.stdio.util.StringUtil;

import java.util.Arrays;
import java.util.Set;

public class StdIoPreferenceHelper {
    
    private static final Logger2 logger=LoggerFactory.getLogger("StdIO");
    
    /**
     * Copies the settings into pref under the "STDIO." prefix, the same prefix readDevice reads
     * back from.
     */
    public static void writeTo(SharedPreferences pref,DeviceSettings settings) {
        settings.saveTo(new SharedPreferencesStore(pref,"STDIO."));
    }
    
    /**
     * A null or empty deviceKey skips everything, including the write of the single value.
     */
    public static void putSettingValue(SharedPreferences pref,String deviceKey,String key,Object value) {
        if (!StringUtil.isEmpty(deviceKey)) {
            // Update editor preferences
            
            SharedPreferences.Editor editor=pref.edit();
            // Booleans and Sets use their native editor methods and everything else is cast to
            // String. Any other value type, such as an Integer, therefore throws
            // ClassCastException. Set elements are assumed to be Strings.
            if (value instanceof Boolean) {
                editor.putBoolean(key,((Boolean)value).booleanValue());
            } else if (value instanceof Set<?>) {
                editor.putStringSet(key,(Set<String>)value);
            } else {
                editor.putString(key,(String)value);
            }
            // The value is committed before readDevice runs, so the rebuilt settings read from
            // pref already include it.
            editor.commit();
            
            // Update global device configuration
            
            DeviceSettings settings=readDevice(pref);
            // If the entries do not form valid settings, readDevice returns null. The stored
            // device string is then left as it was, although the single value has already been
            // committed.
            if (settings!=null) {
                String data=DeviceStore.serialize(settings);
                
                editor=pref.edit();
                editor.putString(deviceKey,data);
                editor.commit();
            } else {
                logger.error("Error updating device configuration.");
            }
        }
    }
    
    /**
     * Returns null instead of throwing when the prefixed entries cannot build a DeviceSettings,
     * and logs the error message.
     */
    public static DeviceSettings readDevice(SharedPreferences pref) {
        DeviceSettings settings=null;
        try {
            SharedPreferencesStore store=new SharedPreferencesStore(pref,"STDIO.");
            settings=DeviceSettings.create(store);
        } catch (ProtocolException e) {
            logger.error(String.format("Error retrieving editor values (%s)",e.getMessage()));
        }
        return settings;
    }
    
    /**
     * Does nothing when the stored type is missing, unknown or has no activity. The screen is
     * chosen from the type under "STDIO.DATASOURCE_TYPE", not from the device at deviceKey, which
     * is passed on as the "PARAM_DEVICE_KEY" extra.
     */
    public static void startDevicePreferences(Context context,String deviceKey) {
        Class<?> cls=getPreferenceActivityClass(context);
        if (cls!=null) {
            Intent intent=new Intent(context,cls);
            intent.putExtra("PARAM_DEVICE_KEY",deviceKey);
            context.startActivity(intent);
        }
    }
    
    /**
     * Returns the enum name only if it appears in the device type entryValues resource array, and
     * returns null otherwise. This way a list preference is never given a value it cannot show.
     */
    public static String toEntryValue(Context context,DataSourceType type) {
        String typeText=type.toString();
        String entryValues[]=context.getResources().getStringArray(R.array.stdio_preferences_device_type_entryValues);
        boolean isSupported=Arrays.asList(entryValues).contains(typeText);
        return (isSupported ? typeText : null);
    }
    
    /**
     * Any exception yields null. This covers an unknown name, which throws
     * IllegalArgumentException, and a null string, which makes Enum.valueOf throw
     * NullPointerException.
     */
    public static DataSourceType parseDeviceType(String str) {
        DataSourceType type=null;
        try {
            type=DataSourceType.valueOf(str);
        } catch (Exception e) {
            // Nothing to do: type is null
        }
        return type;
    }
    
    /**
     * A missing value is skipped explicitly, and a stored name that matches no constant is caught
     * as IllegalArgumentException. In both cases the result is null.
     */
    public static DataSourceType loadDeviceType(Context context) {
        DataSourceType type=null;
        try {
            DefaultedPreferences prefs=new DefaultedPreferences(context,true);
            String value=prefs.getStringOrDefault("STDIO.DATASOURCE_TYPE",null);
            if (value!=null) {
                type=DataSourceType.valueOf(value);
            }
        } catch (IllegalArgumentException e) {
            // Nothing to do: type is null
        }
        return type;
    }
    
    /**
     * Types without a screen, and a missing type, map to null, which startDevicePreferences treats
     * as nothing to open.
     */
    private static Class<?> getPreferenceActivityClass(Context context) {
        Class<?> cls=null;
        DataSourceType type=loadDeviceType(context);
        if (type!=null) {
            switch (type) {
                case BLUETOOTH_CLIENT:
                    cls=BluetoothClientPreferences.class;
                    break;
                case BLUETOOTH_SERVER:
                    cls=BluetoothServerPreferences.class;
                    break;
                case HTTP_CLIENT:
                    cls=HttpClientPreferences.class;
                    break;
                case TCP_CLIENT:
                    cls=TCPClientPreferences.class;
                    break;
                case TCP_SERVER:
                    cls=TCPServerPreferences.class;
                    break;
                case UDP_CLIENT:
                    cls=UDPClientPreferences.class;
                    break;
                case UDP_SERVER:
                    cls=UDPServerPreferences.class;
                    break;
                case WEBSOCKET_CLIENT:
                    cls=WebsocketClientPreferences.class;
                    break;
                case WEBSOCKET_SERVER:
                    cls=WebsocketServerPreferences.class;
                    break;
                default:
                    cls=null;
                    break;
            }
        }
        return cls;
    }
}
