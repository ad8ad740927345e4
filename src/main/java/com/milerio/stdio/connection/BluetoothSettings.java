package com.milerio.stdio.connection;

import com.milerio.stdio.PreferenceStore;
import com.milerio.stdio.exception.ProtocolException;
import com.milerio.stdio.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Settings for a bluetooth data source.
 */
public class BluetoothSettings extends DataSourceSettings {

	// ---[ CONSTANTS ]--------------------------------------------------------

	// === PUBLIC STATIC ======================================================

	// DataSourceType

	/** Kind of data source. */
	public static final DataSourceType KIND = BluetoothDataSource.KIND;

	// === PRIVATE INSTANCE ===================================================

	/** The address for the bluetooth connection. */
	private String address;

	/** The name of the bluetooth device to be connected. */
	private String name;

	/** The port for the bluetooth connection. */
	private int port;

	/** The security for the bluetooth connection. */
	private boolean secure;

	// ---[ STATIC METHODS ]---------------------------------------------------

	/**
	 * Encode given parameters to an encoded string.
	 * 
	 * @param address
	 *            Bluetooth address.
	 * @param name
	 *            Device name or <code>null</code>.
	 * @param port
	 *            Port number.
	 * @return Encoded string.
	 */
	public static String encode(String address, String name, int port) {

		// The stored form is a three-element JSON array in address, name, port order. For example,
		// encode("00:00:00:00:00:00", "Unknown", 7936) gives ["00:00:00:00:00:00","Unknown",7936],
		// and decode expects the same order.
		final JSONArray jsonArray = new JSONArray();
		jsonArray.put(address);
		jsonArray.put(name);
		jsonArray.put(port);

		return jsonArray.toString();
	}

    /**
     * Decode given string to parameters array.
     * 
     * @param value
     *            Encoded string or <code>null</code>.
     * @return Decoded strings (address, name, port).
     */
    public static String[] decode(String value) {

        // On null or malformed input the array is still returned with length 3, and entries not
        // yet read stay null.
        final String[] parameters = new String[3];
        if (value != null) {
            try {
                final JSONArray jsonArray = new JSONArray(value);

                parameters[0] = jsonArray.getString(0);
                parameters[1] = jsonArray.getString(1);
                // The port is read as a JSON number and handed back as its decimal string, so 7936
                // becomes "7936".
                parameters[2] = Integer.toString(jsonArray.getInt(2));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        return parameters;
    }

	// ---[ CONSTRUCTORS ]-----------------------------------------------------

	/**
	 * Creates instance with default settings.
	 */
	public BluetoothSettings() {
		// Defaults go through the setters so the null-to-empty rule applies to them as well.
		super();
		setAddress(defaultAddress());
		setName(defaultName());
		setPort(defaultPort());
		setSecure(defaultSecure());
	}

	/**
	 * Creates instance with given settings.
	 * 
	 * @param address
	 *            Bluetooth address.
	 * @param name
	 *            Device name or <code>null</code>.
	 * @param port
	 *            Port number.
	 * @param secure
	 *            Whether encrypted or not.
	 */
	public BluetoothSettings(String address, String name, int port, boolean secure) {
		super();
		setAddress(address);
		setName(name);
		setPort(port);
		setSecure(secure);
	}

	// ---[ PUBLIC METHODS ]---------------------------------------------------

	// === Bluetooth Data Source Settings =====================================

	// --- DataSourceSettings ----------------------------------------

	@Override
	public DataSourceSettings copy() {
		return new BluetoothSettings(this.address, this.name, this.port, this.secure);
	}

	@Override
	public boolean matches(DataSourceSettings settings) {
		// Equal only when all four fields match. Another settings class never matches, even with
		// the same address.
		return (settings instanceof BluetoothSettings)
				&& StringUtil.equalsNullSafe(this.address, ((BluetoothSettings) settings).address)
				&& StringUtil.equalsNullSafe(this.name, ((BluetoothSettings) settings).name) && this.port == ((BluetoothSettings) settings).port
				&& this.secure == ((BluetoothSettings) settings).secure;
	}

	// --- DataSourceType --------------------------------------------

	@Override
	public DataSourceType getType() {
		return KIND;
	}

	// --- Specific

	/**
	 * Returns the bluetooth address.
	 * 
	 * @return Bluetooth address.
	 */
	public String getAddress() {
		return this.address;
	}

	/**
	 * Sets the bluetooth address.
	 * 
	 * @param address
	 *            Bluetooth address.
	 */
	public void setAddress(String address) {
		// Null is stored as an empty string; since every constructor calls this setter, the
		// address is never null.
		this.address = (address == null) ? "" : address;
	}

	/**
	 * Returns the remote device name.
	 * 
	 * @return Remote device name.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Sets the remote device name.
	 * 
	 * @param name
	 *            Device name or <code>null</code>.
	 */
	public void setName(String name) {
		// Same rule as the address: null becomes an empty string.
		this.name = (name == null) ? "" : name;
	}

	/**
	 * Sets the bluetooth port.
	 * 
	 * @param port
	 *            Port number.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Returns whether encrypted or not.
	 * 
	 * @return <code>true</code> if the settings are encrypted, otherwise
	 *         <code>false</code>.
	 */
	public boolean isSecure() {
		return this.secure;
	}

	/**
	 * Sets whether encrypted or not.
	 * 
	 * @param secure
	 *            State.
	 */
	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	// === DataSourceSettings Abstract ========================================

	// --- StandardData ----------------------------------------------

	@Override
	public boolean isValid() {
		// The default address is the only one rejected, so default-constructed settings stay
		// invalid until another address is set.
		return !StringUtil.equalsNullSafe(this.address, "00:00:00:00:00:00");
	}

	// --- Serializable ----------------------------------------------

	@Override
	protected void readFields(PreferenceStore store, final int version) throws ProtocolException {
		if (version == 1) {
			// When no entry is stored, the encoded defaults are used, so decoding yields the
			// default address, name and port.
			final String value = store.getString("BLUETOOTH_DEVICE", encode(defaultAddress(), defaultName(), defaultPort()));

			this.secure = store.getBoolean("RFCOMM_INSECURE", defaultSecure());

			final String[] parameters = decode(value);
			setAddress(parameters[0]);
			setName(parameters[1]);
			setPort(Integer.parseInt(parameters[2]));
		} else {
			// Only version 1 is understood; any other stored version is rejected rather than read
			// with this layout.
			throw new ProtocolException(ProtocolException.ProtocolError.UNKNOWN_DATASOURCE_VERSION);
		}
	}

	@Override
	protected void writeFields(PreferenceStore store, int version) {
		// Keys must match those read in readFields.
		store.putString("BLUETOOTH_DEVICE", encode(this.address, this.name, this.port));
		store.putBoolean("RFCOMM_INSECURE", this.secure);
	}

	@Override
	public int getVersion() {
		return 1;
	}

	// === Defaults ===========================================================

	/**
	 * Returns the default bluetooth address.
	 * 
	 * @return Bluetooth device address.
	 */
	protected String defaultAddress() {
		return "00:00:00:00:00:00";
	}

	/**
	 * Returns the default device name.
	 * 
	 * @return Remote device name.
	 */
	protected String defaultName() {
		return "Unknown";
	}

	/**
	 * Returns the default port for the bluetooth connection.
	 * 
	 * @return Default port number.
	 */
	protected int defaultPort() {
		return 7936;
	}

	/**
	 * Returns the default security for the bluetooth connection.
	 * 
	 * @return <code>true</code> if settings is encrypted, otherwise
	 *         <code>false</code>.
	 */
	protected boolean defaultSecure() {
		return true;
	}
}
