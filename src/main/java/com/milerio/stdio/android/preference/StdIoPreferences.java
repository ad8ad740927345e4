/*
 * Handles the "STDIO" preference group at version 1, building every key by joining "STDIO" with a
 * suffix. When stored data is below version 1, both the DefaultedPreferences and the Properties
 * migration paths import legacy settings through PreferenceMigration, store them as the single
 * device 0 and remove the legacy keys. Export and import move the whole device list into and out
 * of a child PropertyGroup named devicesKey, which holds the count and one serialized string per
 * index.
 */
package com.milerio.stdio.android.preference;

import com.milerio.android.preference.DefaultedPreferences;
import com.milerio.android.preference.PreferencesFilterBase;
import com.milerio.android.terms.PropertyGroup;
import com.milerio.stdio.device.DeviceSettings;
import com.milerio.stdio.exception.ProtocolException;
import com.milerio.stdio.util.StringUtil;

import java.util.Properties;

public class StdIoPreferences extends PreferencesFilterBase {
    
    public static final String versionKey=stdioKey("VERSION");
    public static final String numDevicesKey=stdioKey("NUM_DEVICES");
    
    /**
     * Index-based key for one stored device, for example index 2 gives joinKey("STDIO",
     * "DEVICE2"). Readers and writers must use the same index so that entries line up with the
     * count.
     */
    public static final String deviceKey(int index) {
        return stdioKey("DEVICE"+index);
    }
    
    private static String stdioKey(String key) {
        return joinKey("STDIO",key);
    }
    
    /**
     * Used only as the name of the exported child group, not as a stored preference key.
     */
    private static final String devicesKey=stdioKey("DEVICES");
    
    public StdIoPreferences() {
        super("STDIO",versionKey,1);
    }
    
    public static StdIoPreferences create() {
        return new StdIoPreferences();
    }
    
    @Override
    protected void migrateCustomFields(DefaultedPreferences prefs) {
        // Legacy import only runs for data below version 1. A null import means there is nothing
        // to migrate, and the legacy keys are left in place.
        int version=readVersion(prefs);
        if (version<1) {
            try {
                DeviceSettings settings=PreferenceMigration.importSettings(prefs);
                if (settings!=null) {
                    DeviceStore.setDeviceCount(prefs,1);
                    DeviceStore.setDevice(prefs,deviceKey(0),settings);
                    
                    // Legacy keys are removed only after the new count and device 0 have been
                    // written. If importSettings throws, they stay in place.
                    PreferenceMigration.removeSettings(prefs);
                }
            } catch (ProtocolException e) {
                LOG.error(String.format("Error migrating legacy GBLU settings: %s",e.getMessage()));
            }
        }
    }
    
    @Override
    protected void readCustomFields(Properties props) {
        // Does the same migration on a Properties set being read, so older exported data is
        // converted before it reaches preferences.
        int version=readVersionFrom(props);
        if (version<1) {
            try {
                DeviceSettings settings=PreferenceMigration.importSettings(props);
                if (settings!=null) {
                    DeviceStore.setDeviceCount(props,1);
                    DeviceStore.setDevice(props,deviceKey(0),settings);
                    
                    PreferenceMigration.removeSettings(props);
                }
            } catch (ProtocolException e) {
                LOG.error(String.format("Error migrating legacy GBLU settings: %s",e.getMessage()));
            }
        }
    }
    
    @Override
    public void copyCustomFields(DefaultedPreferences prefs,PropertyGroup parent) {
        // Slots that failed to load are null and serialize to an empty string. They are logged but
        // still written, so the indexes keep matching the exported count.
        DeviceStore store=new DeviceStore(prefs);
        DeviceSettings settings[]=store.getAllDevices();
        
        int count=settings.length;
        PropertyGroup group=new PropertyGroup();
        group.setName(devicesKey);
        Properties props=group.getProperties();
        props.setProperty(numDevicesKey,Integer.toString(count));
        for (int i=0;i<count;i++) {
            String value=DeviceStore.serialize(settings[i]);
            props.setProperty(deviceKey(i),value);
            if (StringUtil.isEmpty(value)) {
                LOG.error(String.format("Error exporting StdIO configuration (could not load settings for device %d)",i));
            }
        }
        parent.addChild(group);
    }
    
    @Override
    public void copyCustomFields(PropertyGroup group,DefaultedPreferences prefs) {
        // Only child groups named devicesKey are used. If several children carry that name, each
        // one is applied in turn and the last one wins.
        for (int i=0;i<group.getChildCount();i++) {
            PropertyGroup child=group.getChild(i);
            String name=child.getName();
            if (StringUtil.equalsNullSafe(name,devicesKey)) {
                Properties props=child.getProperties();
                // A missing count reads as "0", which produces an empty list and stores a count of
                // 0.
                String str=props.getProperty(numDevicesKey,"0");
                int count=Integer.parseInt(str);
                DeviceSettings settings[]=new DeviceSettings[count];
                for (int j=0;j<count;j++) {
                    String key=deviceKey(j);
                    DeviceSettings temp=null;
                    String value=props.getProperty(key,null);
                    try {
                        // A device that fails to deserialize is logged and left null.
                        // setAllDevices then stores it as an empty string, keeping later devices
                        // at their indexes.
                        temp=DeviceStore.deserialize(value);
                    } catch (ProtocolException e) {
                        LOG.error(String.format("Error importing StdIO configuration (could not read settings for device %d)",j));
                    }
                    settings[j]=temp;
                }
                DeviceStore store=new DeviceStore(prefs);
                store.setAllDevices(settings);
            }
        }
    }
}
