/*
 * Maps a data source type to its connection class and to a fresh settings object. create relies on
 * settings.getType() matching the settings subclass and casts to that subclass. createSettings
 * returns a newly constructed settings object for each type.
 */
package com.milerio.stdio.connection;

public class ConnectionFactory
{

	public static Connection create(DataSourceSettings settings, Connection.Listener listener) {

		Connection connection;

		// Checked first because getType is called on it next.
		if (settings == null) {
			throw new NullPointerException("No data source settings!");
		}

		// The settings object must be the subclass that matches its type, otherwise the cast
		// throws ClassCastException; a null type makes the switch throw NullPointerException.
		switch (settings.getType())
		{
			// The Bluetooth, TCP, UDP and HTTP clients are built without the listener argument, so
			// a caller who wants their events must use setListener.
			case BLUETOOTH_CLIENT: {
				BluetoothSettings s = (BluetoothSettings) settings;
				connection = new BluetoothDataSource(s);
				break;
			}

			case BLUETOOTH_SERVER: {
				BluetoothServerSettings s = (BluetoothServerSettings) settings;
				connection = new BluetoothServerConnection(s, listener);
				break;
			}

			case WEBSOCKET_CLIENT: {
				WebSocketClientSettings s = (WebSocketClientSettings) settings;
				connection = new WebSocketClientDataSource(s, listener);
				break;
			}

			case WEBSOCKET_SERVER: {
				WebSocketServerSettings s = (WebSocketServerSettings) settings;
				connection = new WebSocketServerDataSource(s, listener);
				break;
			}

			case TCP_CLIENT: {
				TcpClientSettings s = (TcpClientSettings) settings;
				connection = new TcpClientConnection(s);
				break;
			}

			case TCP_SERVER: {
				TcpServerSettings s = (TcpServerSettings) settings;
				connection = new TcpServerConnection(s, listener);
				break;
			}

			case UDP_CLIENT: {
				UdpClientSettings s = (UdpClientSettings) settings;
				connection = new UdpClientConnection(s);
				break;
			}

			case UDP_SERVER: {
				UdpServerSettings s = (UdpServerSettings) settings;
				connection = new UdpServerConnection(s, listener);
				break;
			}

			case HTTP_CLIENT: {
					HttpClientSettings s = (HttpClientSettings) settings;
					connection = new HttpClientConnection(s);
					break;
			}

			// Each of the nine DataSourceType constants has a case above, so no current type
			// reaches this.
			default:
				throw new EnumConstantNotPresentException(DataSourceType.class, "Unknown data source type!");
		}

		return connection;
	}

	public static DataSourceSettings createSettings(DataSourceType type)
	{
		DataSourceSettings settings;

		// A null type throws NullPointerException from the switch; each case returns a newly
		// constructed settings object.
		switch (type)
		{
			case BLUETOOTH_CLIENT: {
				settings = new BluetoothSettings();
				break;
			}
			case BLUETOOTH_SERVER: {
				settings = new BluetoothServerSettings();
				break;
			}
			case WEBSOCKET_CLIENT: {
				settings = new WebSocketClientSettings();
				break;
			}
			case WEBSOCKET_SERVER: {
				settings = new WebSocketServerSettings();
				break;
			}
			case TCP_CLIENT: {
				settings = new TcpClientSettings();
				break;
			}
			case TCP_SERVER: {
				settings = new TcpServerSettings();
				break;
			}
			case UDP_CLIENT: {
				settings = new UdpClientSettings();
				break;
			}
			case UDP_SERVER: {
				settings = new UdpServerSettings();
				break;
			}
			case HTTP_CLIENT: {
				settings = new HttpClientSettings();
				break;
			}
			default:
				throw new EnumConstantNotPresentException(DataSourceType.class, "Unknown data source type!");
		}

		return settings;
	}
}
