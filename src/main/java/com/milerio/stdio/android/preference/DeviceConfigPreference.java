package com.milerio.stdio.android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.milerio.android.preference.DefaultedPreferences;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.stdio.device.DeviceSettings;
import com.milerio.stdio.exception.KeyNotFoundException;
import com.milerio.stdio.exception.ProtocolException;

/**
 * This class overloads the Summary provided by the Preference class by checking if the RAW summary has been set by the
 * user. If it as an empty Summary set, then this subclass tries to deduce the summary from the underlying device config.
 */
public class DeviceConfigPreference extends Preference {

    private static final Logger2 logger = LoggerFactory.getLogger("StdIO");

    /**
     * A summary set explicitly overrides the one derived from the device config; null means derive
     * it.
     */
    private String cachedSummary = null;

    public DeviceConfigPreference(final Context context) {
        super(context);
    }

    public DeviceConfigPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DeviceConfigPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DeviceConfigPreference(final Context context, final AttributeSet attrs, final int defStyleAttr,
            final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void notifyChanged() {
        super.notifyChanged();
    }

    @Override
    public CharSequence getSummary() {
        String summary = "";

        // Derived on every call while nothing is cached; the device config is reloaded each time.
        if (this.cachedSummary == null) {
            DeviceSettings deviceConfig = null;
            try {
                deviceConfig = DeviceStore.getDevice(new DefaultedPreferences(getContext(), true), getKey());
                summary = SummaryFormatter.getSummary(getContext(), deviceConfig);

            } catch (final KeyNotFoundException | ProtocolException e) {
                // no device config available, the summary stays empty
            }

        } else {
            summary = this.cachedSummary;
        }

        return summary;
    }

    @Override
    public void setSummary(final CharSequence summary) {
        super.setSummary(summary);
        // Setting null clears the cached text so the derived summary is used again.
        if (summary == null && this.cachedSummary != null) {
            this.cachedSummary = null;

        } else if ((summary != null) && !summary.equals(this.cachedSummary)) {
            this.cachedSummary = summary.toString();
        }
    }

    @Override
    protected void onClick() {
        DeviceSettings deviceClone = null;

        // Step 1 - Get the current Device Config
        try {
            // Loads the stored device by this preference's key; on failure it is logged and
            // nothing opens.
            deviceClone = DeviceStore.getDevice(new DefaultedPreferences(getContext(), true), getKey());
        } catch (KeyNotFoundException e) {
            logger.error(String.format("Error editing device settings (cannot find key %s)", getKey()));
        } catch (ProtocolException e) {
            logger.error(String.format("Error editing device settings (cannot parse key %s)", getKey()));
        }

        if (deviceClone != null) {

            // Step 2 - Save the current Device Config to temporary location
            getPreferenceManager();
            // The device is copied into the default preferences where the device screen edits it.
            final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getContext());
            StdIoPreferenceHelper.writeTo(p, deviceClone);

            // Step 3 - Launch the device preferences
            String deviceConfigKey = (isPersistent()) ? getKey() : "";
            StdIoPreferenceHelper.startDevicePreferences(getContext(), deviceConfigKey);
        }
    }
}
