package com.milerio.stdio.connection;

import com.milerio.stdio.exception.NetworkException;
import com.milerio.stdio.exception.NoClientConnectedException;
import com.milerio.stdio.exception.NotConnectedException;

import java.nio.channels.NotYetConnectedException;
import java.nio.charset.StandardCharsets;

import org.java_websocket.exceptions.WebsocketNotConnectedException;

public class WebSocketServerDataSource extends ServerConnectionBase implements QueuedWebSocketServer.ServerEvents {

    // ---[ NESTED TYPES ]-----------------------------------------------------

    private class ConnectionHandler implements Channel {

        public ConnectionHandler() {
            super();
            reset();
        }

        @Override
        public void reset() {
            // Nothing to do here...
        }

        @Override
        public void attach(Object obj) {
            // Nothing to do here...
        }

        @Override
        public int read(byte[] buffer) throws InterruptedException {
            int byteLength = -1;

            final String message = server.getQueue().take();
            if (!message.equals("\u0004")) {
                final byte[] bytes = message.getBytes(StandardCharsets.ISO_8859_1);
                byteLength = bytes.length;

                if (byteLength > buffer.length) {
                    throw new IndexOutOfBoundsException("Read buffer too small.");
                }

                System.arraycopy(bytes, 0, buffer, 0, byteLength);
            }

            return byteLength;
        }

        @Override
        public void write(byte[] b, String charset) {
            server.send(b);
        }

        @Override
        public void close() {
            server.disconnectClient();
        }

        @Override
        public boolean isOpen() {
            try {
                return server.isConnected();
            } catch (Exception e) {
            }
            return false;
        }

        @Override
        public String getDescription() {
            if (server != null && server.getRemoteAddress() != null) {
                return server.getRemoteAddress().toString();
            }
            return null;
        }
    }

    // ---[ CONSTANTS ]--------------------------------------------------------

    // === PUBLIC STATIC ======================================================

    // DataSourceType

    /** Kind of data source. */
    public static final DataSourceType KIND = DataSourceType.WEBSOCKET_SERVER;

    // === PRIVATE INSTANCE ===================================================

    /** Settings for the connection. */
    private WebSocketServerSettings settings;

    /** The web socket server instance. */
    private QueuedWebSocketServer server;

    // ---[ CONSTRUCTORS ]-----------------------------------------------------

    public WebSocketServerDataSource(WebSocketServerSettings settings, Connection.Listener listener) {
        super(listener);

        this.settings = settings;
        this.server = null;

        this.channels.register(new ConnectionHandler());
    }

    // ---[ PUBLIC METHODS ]---------------------------------------------------

    // === WebSocketServer ====================================================

    // --- StandardData

    @Override
    public DataSourceType getType() {
        return KIND;
    }

    // --- DataSource

    @Override
    public void open(int delayMillis) throws NetworkException {

        if (this.server != null) {
            return;
        }

        NetworkException failure = null;
        try {
            this.server = new QueuedWebSocketServer(this, this.settings.getPort(), this.settings.getOptions());
            this.server.start();
        } catch (Exception e) {
            failure = new NetworkException(e);
        }

        if (failure != null) {
            this.server = null;
            throw failure;
        }
    }

    @Override
    public void close() throws NetworkException {
        try {
            stopServer();
        } catch (Exception e) {
            throw new NetworkException(e);
        }
    }

    private void stopServer() throws InterruptedException {

        if (this.server != null) {
            this.server.stop();
            this.server = null;
        }
    }

    @Override
    public int read(byte[] buffer) throws NetworkException {
        Channel channel;
        try {
            channel = this.channels.channelAt(0);
            return channel.read(buffer);
        } catch (Exception ex) {
            throw new NetworkException(ex);
        }
    }

    @Override
    public void write(byte[] data, String charset) throws NetworkException {

        if (this.server == null) {
            throw new NotConnectedException();
        }

        if (!isReady()) {
            throw new NoClientConnectedException();
        }

        Channel channel;
        try {
            channel = this.channels.channelAt(0);

            channel.write(data, charset);
        } catch (WebsocketNotConnectedException ex) {
            throw new NotConnectedException(ex);
        } catch (NotYetConnectedException ex) {
            throw new NotConnectedException(ex);
        } catch (IllegalArgumentException ex) {
            throw new NetworkException(ex);
        } catch (Exception ex) {
            throw new NetworkException(ex);
        }
    }

    @Override
    public void dispose() {
        closeQuietly();
    }

    // --- ServerEvents

    @Override
    public void onOpen(Object obj) {
        notifyConnected(obj);
    }

    @Override
    public void onClose(Object obj) {
        notifyDisconnected(obj);
    }

    @Override
    public void onError(Exception ex) {
        notifyError(new NetworkException(ex));
    }

}
