/*
 * Builds short display summaries of a DeviceSettings for preference screens from string resources.
 * getSummary joins a type-specific connection description, a data assembly description and a
 * reconnect description with " | ". getClientSummary picks the type-specific helper from the data
 * source type, and each helper casts getDataSource to that type's settings class. The public
 * helpers format byte counts, milliseconds, timeouts, HTTP request details and Bluetooth device
 * classes, and getDataAssemblySummary and getConnectionSummary reuse some of them.
 */
package com.milerio.stdio.android.preference;

import android.content.Context;
import android.content.res.Resources;

import com.milerio.android.resources.R.array;
import com.milerio.android.resources.R.string;
import com.milerio.stdio.android.lookup.ValueLookup;
import com.milerio.stdio.connection.BluetoothServerSettings;
import com.milerio.stdio.connection.BluetoothSettings;
import com.milerio.stdio.connection.DataSourceType;
import com.milerio.stdio.connection.HttpClientSettings;
import com.milerio.stdio.connection.SslSettings;
import com.milerio.stdio.connection.TcpClientSettings;
import com.milerio.stdio.connection.TcpServerSettings;
import com.milerio.stdio.connection.UdpClientSettings;
import com.milerio.stdio.connection.UdpServerSettings;
import com.milerio.stdio.connection.WebSocketClientSettings;
import com.milerio.stdio.connection.WebSocketServerSettings;
import com.milerio.stdio.device.DeviceSettings;
import com.milerio.stdio.util.StringUtil;

public class SummaryFormatter {
    
    /**
     * Returns the preference summary for given device.
     * 
     * @param ctx the Context
     * @param settings the DeviceSettings
     * @return a preference summary
     */
    public static String getSummary(Context ctx,DeviceSettings settings) {
        // Invalid settings return a fixed unconfigured text, the Bluetooth client resource for
        // every type, and none of the type-specific helpers run.
        if (!settings.isConfigurationValid()) {
            int id=string.stdio_preferences_bluetooth_client_summary_unconfigured;
            return ctx.getString(id);
        }
        // The parts appear in this order: connection target, data assembly, reconnect.
        String tokens[]=new String[]{
                getClientSummary(ctx,settings),
                getDataAssemblySummary(ctx,settings),
                getReconnectSummary(ctx,settings)};
        return StringUtil.joinNonEmpty(tokens," | ");
    }
    
    public static String getDataAssemblySummary(Context ctx,DeviceSettings settings) {
        String str;
        // When data assembly is off, only the off text is returned and the size, timeout and
        // delimiter flags are ignored.
        if (settings.isDataAssemblyEnabled()) {
            String count;
            if (settings.isDataSizeEnabled()) {
                count=getBytesSummary(ctx,Integer.toString(settings.getDataSize()));
            } else {
                count=ctx.getString(string.stdio_preferences_device_data_size_summary_off);
            }
            String delay;
            if (settings.isDataTimeoutEnabled()) {
                delay=getMsSummary(ctx,Integer.toString(settings.getDataTimeout()));
            } else {
                delay=ctx.getString(string.stdio_preferences_device_data_timeout_summary_off);
            }
            String delimiter;
            if (settings.isDataDelimiterEnabled()) {
                int id=string.stdio_preferences_device_data_delimiter_summary_on;
                delimiter=String.format(ctx.getString(id),settings.getDataDelimiter());
            } else {
                delimiter=ctx.getString(string.stdio_preferences_device_data_delimiter_summary_off);
            }
            // Each of the three parts is either a value or its own off text. For example, size 64
            // on, timeout 500 on and delimiter off give getBytesSummary("64"), then
            // getMsSummary("500"), then the delimiter off text. These are joined with ", " and
            // inserted into the assembly on format.
            String tokens[]=new String[]{count,delay,delimiter};
            
            int id=string.stdio_preferences_device_data_assembly_summary_on;
            String format=ctx.getString(id);
            String params=StringUtil.joinNonEmpty(tokens,", ");
            str=String.format(format,params);
        } else {
            str=ctx.getString(string.stdio_preferences_device_data_assembly_summary_off);
        }
        return str;
    }
    
    /**
     * Pairs connect attempts and delay with the same reconnect text that getSummary uses.
     */
    public static String getConnectionSummary(Context ctx,DeviceSettings settings) {
        String tokens[]=new String[]{
                getConnectSummary(ctx,settings),
                getReconnectSummary(ctx,settings)};
        return StringUtil.joinNonEmpty(tokens," | ");
    }
    
    public static String getHttpRequestSummary(Context ctx,DeviceSettings settings) {
        // The cast assumes an HTTP client data source, and any other type throws
        // ClassCastException.
        HttpClientSettings httpSettings=(HttpClientSettings)settings.getDataSource();
        switch (httpSettings.getMethod()) {
            case GET:
                String summary=ctx.getString(string.stdio_preferences_http_request_page_summary_get);
                String encoding=getEncodingSummary(ctx,httpSettings.getEncoding());
                String charset;
                // The charset is added only for textual encodings. Otherwise it stays null and
                // only the method and encoding part is joined.
                if (httpSettings.getEncoding().isTextual()) {
                    charset=String.format(ctx.getString(string.stdio_preferences_http_request_page_summary_charset),httpSettings.getCharset());
                } else {
                    charset=null;
                }
                String format=String.format(summary,httpSettings.getMethod().toString(),encoding);
                return StringUtil.joinNonEmpty(new String[]{format,charset},", ");
            // POST shows the method and content type, and every other method returns null.
            case POST:
                summary=ctx.getString(string.stdio_preferences_http_request_page_summary_post);
                return String.format(summary,httpSettings.getMethod().toString(),httpSettings.getContentType());
            default:
                return null;
        }
    }
    
    /**
     * The value is passed as text and inserted into the bytes resource format.
     */
    public static String getBytesSummary(Context ctx,String value) {
        return String.format(ctx.getString(string.stdio_preferences_item_summary_bytes),value);
    }
    
    public static String getMsSummary(Context ctx,String value) {
        return String.format(ctx.getString(string.stdio_preferences_item_summary_ms),value);
    }
    
    /**
     * The exact string "0" selects the default text, and any other value, such as "250", is shown
     * through the milliseconds format.
     */
    public static String getTimeoutSummary(Context ctx,String value) {
        if (value.equals("0")) {
            return String.format(ctx.getString(string.stdio_preferences_item_summary_default));
        } else {
            return String.format(ctx.getString(string.stdio_preferences_item_summary_ms),value);
        }
    }
    
    private static String getConnectSummary(Context ctx,DeviceSettings settings) {
        int id=string.stdio_preferences_device_connect_summary;
        String attempt=Integer.toString(settings.getConnectAttempts());
        String delay=getMsSummary(ctx,Integer.toString(settings.getConnectDelay()));
        return String.format(ctx.getString(id),attempt,delay);
    }
    
    /**
     * Reconnect is only shown as on when the type is a stream client and reconnect is enabled.
     * Other types always get the off text, even if the flag is set.
     */
    private static String getReconnectSummary(Context ctx,DeviceSettings settings) {
        int id;
        DataSourceType type=settings.getDatasourceType();
        boolean isEnabled=type.isStreamClient()&&settings.isReconnectEnabled();
        String params=null;
        if (isEnabled) {
            id=string.stdio_preferences_device_reconnect_summary_on;
            String attempt=Integer.toString(settings.getReconnectAttempts());
            String delay=getMsSummary(ctx,Integer.toString(settings.getReconnectDelay()));
            params=String.format(ctx.getString(id),attempt,delay);
        } else {
            id=string.stdio_preferences_device_reconnect_summary_off;
        }
        return (isEnabled ? params : ctx.getString(id));
    }
    
    /**
     * Returns the SSL on or off text, depending only on isSslEnabled.
     */
    private static String getSslSummary(Context ctx,SslSettings options) {
        int id=options.isSslEnabled()
                ?string.stdio_preferences_ssl_summary_on
                :string.stdio_preferences_ssl_summary_off;
        return ctx.getString(id);
    }
    
    /**
     * Looks up the encoding's enum name among the entryValues through ValueLookup.findValue, using
     * the parallel entries array of display labels. Both resource arrays must list items in the
     * same order.
     */
    private static String getEncodingSummary(Context ctx,HttpClientSettings.ResponseEncoding encoding) {
        Resources res=ctx.getResources();
        String labels[]=res.getStringArray(array.stdio_preferences_http_get_data_encoding_entries);
        String values[]=res.getStringArray(array.stdio_preferences_http_get_data_encoding_entryValues);
        return ValueLookup.findValue(labels,values,encoding.toString());
    }
    
    public static String getBluetoothClassSummary(Context ctx,int classOfDevice) {
        // Major device class: bits 8 to 12 of the class of device
        int classId=(classOfDevice>>8)&0x1f;
        switch ((byte)classId) {
            case 4:
                return ctx.getString(string.bluetooth_device_class_audio_video);
            case 1:
                return ctx.getString(string.bluetooth_device_class_computer);
            case 9:
                return ctx.getString(string.bluetooth_device_class_health);
            case 6:
                return ctx.getString(string.bluetooth_device_class_imaging);
            case 0:
                return ctx.getString(string.bluetooth_device_class_misc);
            case 3:
                return ctx.getString(string.bluetooth_device_class_networking);
            case 5:
                return ctx.getString(string.bluetooth_device_class_peripheral);
            case 2:
                return ctx.getString(string.bluetooth_device_class_phone);
            case 8:
                return ctx.getString(string.bluetooth_device_class_toy);
            case 7:
                return ctx.getString(string.bluetooth_device_class_wearable);
            default:
                return ctx.getString(string.bluetooth_device_class_uncategorized);
        }
    }
    
    private static String getClientSummary(Context ctx,DeviceSettings settings) {
        // Unhandled types give an empty string, so getSummary still builds the other two parts.
        switch (settings.getDatasourceType()) {
            case BLUETOOTH_CLIENT:
                return getBluetoothClientSummary(ctx,settings);
            case BLUETOOTH_SERVER:
                return getBluetoothServerSummary(ctx,settings);
            case HTTP_CLIENT:
                return getHttpClientSummary(ctx,settings);
            case TCP_CLIENT:
                return getTcpClientSummary(ctx,settings);
            case TCP_SERVER:
                return getTcpServerSummary(ctx,settings);
            case UDP_CLIENT:
                return getUdpClientSummary(ctx,settings);
            case UDP_SERVER:
                return getUdpServerSummary(ctx,settings);
            case WEBSOCKET_CLIENT:
                return getWebsocketClientSummary(ctx,settings);
            case WEBSOCKET_SERVER:
                return getWebsocketServerSummary(ctx,settings);
            default:
                return "";
        }
    }
    
    private static String getBluetoothClientSummary(Context ctx,DeviceSettings settings) {
        int id=string.stdio_preferences_bluetooth_client_summary;
        String format=ctx.getString(id);
        
        BluetoothSettings bluetoothSettings=(BluetoothSettings)settings.getDataSource();
        
        id=string.stdio_preferences_bluetooth_device_summary;
        // Two format steps: the device resource is filled with the address and the name, and that
        // text then fills the client summary format.
        format=String.format(format,String.format(ctx.getString(id),bluetoothSettings.getAddress(),bluetoothSettings.getName()));
        return format;
    }
    
    private static String getBluetoothServerSummary(Context ctx,DeviceSettings settings) {
        int id=string.stdio_preferences_bluetooth_server_summary;
        String format=ctx.getString(id);
        BluetoothServerSettings bluetoothSettings=(BluetoothServerSettings)settings.getDataSource();
        return String.format(format,bluetoothSettings.getServiceName());
    }
    
    private static String getHttpClientSummary(Context ctx,DeviceSettings settings) {
        String format=ctx.getString(string.stdio_preferences_http_client_summary);
        
        HttpClientSettings httpSettings=(HttpClientSettings)settings.getDataSource();
        
        // Host and method name come first, followed by the SSL on or off text, joined with ", ".
        String host=String.format(format,httpSettings.getHost(),httpSettings.getMethod().toString());
        String ssl=getSslSummary(ctx,httpSettings.getOptions());
        String tokens[]=new String[]{host,ssl};
        return StringUtil.joinNonEmpty(tokens,", ");
    }
    
    private static String getTcpClientSummary(Context ctx,DeviceSettings settings) {
        String format=ctx.getString(string.stdio_preferences_inet_client_summary);
        TcpClientSettings streamSettings=(TcpClientSettings)settings.getDataSource();
        // TCP, UDP and WebSocket clients share the inet client format of host and port, and the
        // three servers share the inet server format with only the port. The port is always passed
        // as text.
        return String.format(format,streamSettings.getHost(),Integer.toString(streamSettings.getPort()));
    }
    
    private static String getTcpServerSummary(Context ctx,DeviceSettings settings) {
        int id=string.stdio_preferences_inet_server_summary;
        String format=ctx.getString(id);
        TcpServerSettings streamSettings=(TcpServerSettings)settings.getDataSource();
        return String.format(format,Integer.toString(streamSettings.getPort()));
    }
    
    private static String getUdpClientSummary(Context ctx,DeviceSettings settings) {
        int id=string.stdio_preferences_inet_client_summary;
        String format=ctx.getString(id);
        UdpClientSettings streamSettings=(UdpClientSettings)settings.getDataSource();
        return String.format(format,streamSettings.getHost(),Integer.toString(streamSettings.getPort()));
    }
    
    private static String getUdpServerSummary(Context ctx,DeviceSettings settings) {
        int id=string.stdio_preferences_inet_server_summary;
        String format=ctx.getString(id);
        UdpServerSettings streamSettings=(UdpServerSettings)settings.getDataSource();
        return String.format(format,Integer.toString(streamSettings.getPort()));
    }
    
    private static String getWebsocketClientSummary(Context ctx,DeviceSettings settings) {
        String format=ctx.getString(string.stdio_preferences_inet_client_summary);
        WebSocketClientSettings wsSettings=(WebSocketClientSettings)settings.getDataSource();
        // Same host and port text as the TCP and UDP clients, plus the SSL on or off text joined
        // with ", ".
        String host=String.format(format,wsSettings.getHost(),Integer.toString(wsSettings.getPort()));
        String ssl=getSslSummary(ctx,wsSettings.getOptions());
        String tokens[]=new String[]{host,ssl};
        return StringUtil.joinNonEmpty(tokens,", ");
    }
    
    private static String getWebsocketServerSummary(Context ctx,DeviceSettings settings) {
        int id=string.stdio_preferences_inet_server_summary;
        String format=ctx.getString(id);
        WebSocketServerSettings wsSettings=(WebSocketServerSettings)settings.getDataSource();
        return String.format(format,Integer.toString(wsSettings.getPort()));
    }
}
