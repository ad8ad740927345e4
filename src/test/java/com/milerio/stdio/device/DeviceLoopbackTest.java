/*
 * Runs a stdio Device against real loopback sockets for a TCP server and client, a UDP server and
 * a WebSocket server and client. It checks the frames the device assembles, its state changes and
 * the callbacks it reports. Each test builds its settings with the settings helper: one connect
 * attempt, short timeouts, no reconnect and a growing read buffer. It then starts the device and
 * waits until it leaves STARTING. Frames are polled with nextFrame, callbacks land in events as
 * short strings, and every wait goes through await with a 5 s limit. tearDown disposes any device
 * a test left behind.
 */
package com.milerio.stdio.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milerio.stdio.OverflowPolicy;
import com.milerio.stdio.android.ErrorParcel;
import com.milerio.stdio.android.service.StdIOClientApi;
import com.milerio.stdio.connection.DataSourceType;
import com.milerio.stdio.connection.HostPortSettings;
import com.milerio.stdio.connection.PortSettings;
import com.milerio.stdio.exception.StdioException;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A stdio Device over loopback connections of each network type: framing, delivery, client
 * disconnects, reconnects, connect failures and disposal. The application installs the platform (network
 * state, device defaults); the socket error paths read android.os.Build.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLoopbackTest {

    /**
     * Loopback address, used both for the peer sockets and for the device's host setting.
     */
    private static final String HOST = "127.0.0.1";

    /** Records the device callbacks. */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * The device under test; tests that dispose it themselves set it to null, so tearDown does not
     * dispose it twice.
     */
    private Device device;

    @After
    public void tearDown() {
        if (device != null) {
            device.dispose();
        }
    }

    @Test
    public void tcpServerDeliversDelimitedFramesAndOutlivesItsClients() throws Exception {
        int port = freePort();
        DeviceSettings settings = settings(DataSourceType.TCP_SERVER, port);
        settings.setDataDelimiterEnabled(true);
        // The setting holds the escape text backslash-r backslash-n; the frames below show that it
        // acts as CR LF.
        settings.setDataDelimiter("\\r\\n");
        start(settings);

        try (Socket client = connect(port)) {
            write(client, "4006381333931\r\nAB");
            // The second frame is split across two writes, so the device must join AB and C-1 into
            // ABC-1.
            write(client, "C-1\r\n");
            assertEquals("4006381333931", nextFrame());
            assertEquals("ABC-1", nextFrame());
            // a lone first byte of the delimiter just before the whole delimiter stays in the frame
            write(client, "AB\r\r\nCD\r\n");
            // In AB CR CR LF only the last CR LF matches the delimiter, so the frame is AB plus
            // the first CR.
            assertEquals("AB\r", nextFrame());
            assertEquals("CD", nextFrame());
        }
        // the client has gone: the server waits for the next one instead of failing
        await(() -> events.contains("clientDisconnected"));
        try (Socket client = connect(port)) {
            write(client, "7\r\n");
            assertEquals("7", nextFrame());
        }
        // Two clients came and went, and the device is still STARTED.
        assertEquals(DeviceState.STARTED, device.getState());

        device.stop();
        await(() -> device.getState() == DeviceState.STOPPED);
        // Only the first seven events are compared, since the events of the stop that follow are
        // not part of this check.
        assertEquals("[state STARTING, connecting 1, connected, state STARTED, clientConnected, clientDisconnected, "
                + "clientConnected]", events.subList(0, 7).toString());
        assertTrue(events.stream().noneMatch(e -> e.startsWith("error") || e.equals("state ERROR")));
    }

    @Test
    public void tcpClientFramesBySizeThenByTimeout() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
            // accept gives up after 5 s, so a device that never connects fails the test instead of
            // blocking it.
            server.setSoTimeout(5000);
            DeviceSettings settings = settings(DataSourceType.TCP_CLIENT, server.getLocalPort());
            settings.setDataSizeEnabled(true);
            // Size 4 with a 300 ms timeout: ABCDEFGHXY splits at once into ABCD and EFGH, and the
            // two bytes XY wait for the timeout.
            settings.setDataSize(4);
            settings.setDataTimeoutEnabled(true);
            settings.setDataTimeout(300);
            start(settings);

            try (Socket peer = server.accept()) {
                write(peer, "ABCDEFGHXY");
                assertEquals("ABCD", nextFrame());
                assertEquals("EFGH", nextFrame());
                // the remainder comes only once the timeout has passed
                assertNull(device.fetchNext(true));
                // nextFrame keeps polling until the timeout has released XY.
                assertEquals("XY", nextFrame());
            }
        }
    }

    @Test
    public void timeoutFramesStillFlushAfterARestart() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
            server.setSoTimeout(5000);
            DeviceSettings settings = settings(DataSourceType.TCP_CLIENT, server.getLocalPort());
            settings.setDataTimeoutEnabled(true);
            settings.setDataTimeout(1000);
            start(settings);
            try (Socket peer = server.accept()) {
                // stopped while the flush of this partial frame is still pending
                write(peer, "AB");
                Thread.sleep(200);
                device.stop();
                await(() -> device.getState() == DeviceState.STOPPED);
            }

            // The restart makes the device connect again, so the server accepts a second peer.
            device.start();
            try (Socket peer = server.accept()) {
                await(() -> device.getState() == DeviceState.STARTED);
                write(peer, "XY");
                // The first frame after the restart is XY alone: AB is neither handed over ahead
                // of it nor joined to it, and the timeout still flushes XY.
                assertEquals("XY", nextFrame());
            }
        }
    }

    @Test
    public void tcpClientLosingItsPeerReconnectsOnlyWhenReconnectIsOn() throws Exception {
        for (boolean reconnect : new boolean[] { true, false }) {
            try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
                server.setSoTimeout(5000);
                DeviceSettings settings = settings(DataSourceType.TCP_CLIENT, server.getLocalPort());
                settings.setReconnectEnabled(reconnect);
                // Three reconnect attempts 100 ms apart, in effect in the run with reconnect on.
                settings.setReconnectAttempts(3);
                settings.setReconnectDelay(100);
                // Cleared so each iteration's checks see only its own events.
                events.clear();
                start(settings);

                // Accepting and closing at once makes the device lose its peer right after
                // connecting.
                server.accept().close();
                if (reconnect) {
                    try (Socket peer = server.accept()) {
                        write(peer, "AGAIN");
                        assertEquals("AGAIN", nextFrame());
                    }
                    assertTrue(events.contains("state RECONNECTING"));
                } else {
                    await(() -> device.getState() == DeviceState.ERROR);
                    // The recorder stores the detail of the error code, which here must equal the
                    // ordinal of MAX_CONNECTION_ATTEMPTS.
                    assertTrue(events.contains("error " + StdioException.StdioErrorType.MAX_CONNECTION_ATTEMPTS.ordinal()));
                }
                assertTrue(events.contains("lost"));
                // Disposed inside the loop, before the next iteration starts a new device.
                device.dispose();
                device = null;
            }
        }
    }

    @Test
    public void udpServerDeliversDatagrams() throws Exception {
        int port = freePort();
        DeviceSettings settings = settings(DataSourceType.UDP_SERVER, port);
        settings.setDataDelimiterEnabled(true);
        // The delimiter is given as escape text for a line feed.
        settings.setDataDelimiter("\\n");
        start(settings);

        try (DatagramSocket peer = new DatagramSocket()) {
            byte[] data = "UDP-42\n".getBytes(StandardCharsets.US_ASCII);
            // One datagram carrying the frame and its delimiter, sent to the device's port.
            peer.send(new DatagramPacket(data, data.length, InetAddress.getByName(HOST), port));
        }
        assertEquals("UDP-42", nextFrame());
    }

    @Test
    public void webSocketServerDeliversMessagesAndOutlivesItsClient() throws Exception {
        int port = freePort();
        start(settings(DataSourceType.WEBSOCKET_SERVER, port));

        // A one-element array serves as a counter the loop can change; its value is copied into
        // left for the lambda.
        int[] disconnects = { 0 };
        // The second message carries a non-ASCII letter. It equals the ISO-8859-1 decoding of the
        // frame only if the device hands the letter over as one byte, not as the two UTF-8 bytes a
        // WebSocket text message carries.
        for (String message : new String[] { "WS-7", "M\u00fcller-8", "WS-9" }) {
            if (message.equals("WS-9")) {
                // a restarted device serves again
                device.stop();
                await(() -> device.getState() == DeviceState.STOPPED);
                device.start();
                await(() -> device.getState() == DeviceState.STARTED);
            }
            WebSocketClient client = new WebSocketClient(new URI("ws://" + HOST + ":" + port)) {
                public void onOpen(ServerHandshake handshake) { }
                public void onMessage(String message) { }
                public void onClose(int code, String reason, boolean remote) { }
                public void onError(Exception ex) { }
            };
            assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
            client.send(message);
            assertEquals(message, nextFrame());
            // the client leaves; the server must take the next one
            client.close();
            int left = ++disconnects[0];
            // Waits until the device has reported as many client disconnects as clients closed so
            // far, then lets the next client connect.
            await(() -> events.stream().filter(e -> e.equals("clientDisconnected")).count() == left);
        }
        assertEquals(DeviceState.STARTED, device.getState());
        assertTrue(events.stream().noneMatch(e -> e.startsWith("error")));
    }

    @Test
    public void aDisposedDeviceEndsItsReadThread() throws Exception {
        DeviceSettings settings = settings(DataSourceType.WEBSOCKET_SERVER, freePort());
        // The name makes the read thread findable as "DISPOSED (read)".
        settings.setName("DISPOSED");
        start(settings);
        Thread[] reader = new Thread[1];
        // Polls the live threads until the device's read thread exists, and keeps a reference to
        // it.
        await(() -> (reader[0] = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("DISPOSED (read)")).findFirst().orElse(null)) != null);

        device.dispose();
        device = null;
        // Waits up to 2 s for the thread to end after dispose.
        reader[0].join(2000);
        assertFalse(reader[0].isAlive());
    }

    @Test
    public void webSocketClientDeliversServerMessages() throws Exception {
        // Port 0 lets the server pick a free port; each client that connects is greeted with one
        // message.
        WebSocketServer server = new WebSocketServer(new InetSocketAddress(HOST, 0)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) { conn.send("M\u00fcller-5"); }
            public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
            public void onMessage(WebSocket conn, String message) { }
            public void onError(WebSocket conn, Exception ex) { }
            public void onStart() { }
        };
        server.start();
        try {
            // The server binds on its own thread, so the test waits for a real port before
            // configuring the device.
            await(() -> server.getPort() > 0);
            start(settings(DataSourceType.WEBSOCKET_CLIENT, server.getPort()));
            assertEquals("M\u00fcller-5", nextFrame());
        } finally {
            // stop waits up to 1 s for the server to close.
            server.stop(1000);
        }
    }

    @Test
    public void connectFailuresEndInErrorAfterTheConfiguredAttempts() throws Exception {
        // A probe port with nothing listening, so every connect attempt fails.
        DeviceSettings settings = settings(DataSourceType.TCP_CLIENT, freePort());
        settings.setConnectAttempts(3);
        start(settings);

        await(() -> device.getState() == DeviceState.ERROR);
        assertEquals(3, events.stream().filter(e -> e.equals("attemptFailed")).count());
        // Without the state events, each of the three attempts yields connecting n then
        // attemptFailed, and one final error follows.
        assertEquals("[connecting 1, attemptFailed, connecting 2, attemptFailed, connecting 3, attemptFailed, error "
                + StdioException.StdioErrorType.MAX_CONNECTION_ATTEMPTS.ordinal() + "]",
                events.stream().filter(e -> !e.startsWith("state")).toList().toString());
    }

    // ------------------------------------------------------------------------

    private DeviceSettings settings(DataSourceType type, int port) {
        // Defaults shared by every test: the type as name, a single connect attempt with a 1 s
        // timeout and a 50 ms delay, no reconnect, data assembly on and a growing read buffer.
        DeviceSettings settings = new DeviceSettings(type);
        settings.setName(type.name());
        settings.setConnectAttempts(1);
        settings.setConnectTimeout(1000);
        settings.setConnectDelay(50);
        settings.setReconnectEnabled(false);
        settings.setDataAssemblyEnabled(true);
        settings.setReadBufferPolicy(OverflowPolicy.GROW);
        settings.setReadBufferCapacity(0);
        // Sources with a host also get the loopback host; the rest take only the port.
        if (settings.getDataSource() instanceof HostPortSettings) {
            ((HostPortSettings) settings.getDataSource()).setHost(HOST);
            ((HostPortSettings) settings.getDataSource()).setPort(port);
        } else {
            ((PortSettings) settings.getDataSource()).setPort(port);
        }
        return settings;
    }

    private void start(DeviceSettings settings) throws Exception {
        // Handle 1, with the recorder as listener.
        device = new Device(1, settings, new Recorder());
        device.start();
        // Returns once the device is in any state but STARTING, such as STARTED or ERROR, so
        // failing connects do not stall here.
        await(() -> device.getState() != DeviceState.STARTING);
    }

    private String nextFrame() throws Exception {
        // A holder, so the lambda can hand the frame out.
        byte[][] frame = new byte[1][];
        await(() -> {
            try {
                return (frame[0] = device.fetchNext(true)) != null;
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so a fetch failure becomes an
                // AssertionError.
                throw new AssertionError(e);
            }
        });
        // ISO-8859-1 turns each byte into exactly one character.
        return new String(frame[0], StandardCharsets.ISO_8859_1); // as the app reads device data
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // One 5 s deadline per wait, checked between 10 ms sleeps.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static int freePort() throws Exception {
        // Binds port 0 to get a free number, then closes the probe so the device can bind that
        // port.
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    private static Socket connect(int port) throws Exception {
        Socket socket = new Socket();
        // The connect times out after 2 s.
        socket.connect(new InetSocketAddress(HOST, port), 2000);
        return socket;
    }

    private static void write(Socket socket, String text) throws Exception {
        OutputStream out = socket.getOutputStream();
        out.write(text.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /**
     * Turns callbacks into the strings the tests compare; data callbacks are not recorded because
     * frames are pulled with fetchNext.
     */
    private class Recorder implements StdIOClientApi.Listener {
        public void onServiceConnected() { }
        public void onServiceDisconnected() { }
        public void onError(int handle, ErrorParcel error) {
            events.add("error " + StdioException.extractDetail(error.getCode()));
        }
        public void onStateChanged(int handle, DeviceState state) { events.add("state " + state); }
        public void onConnecting(int handle, int retry) { events.add("connecting " + retry); }
        public void onConnected(int handle) { events.add("connected"); }
        public void onConnectionFailed(int handle, ErrorParcel error) { events.add("attemptFailed"); }
        public void onConnectionLost(int handle, ErrorParcel error) { events.add("lost"); }
        public void onClientConnected(int handle, String name) { events.add("clientConnected"); }
        public void onClientDisconnected(int handle, String name) { events.add("clientDisconnected"); }
        public void onDataReceived(int handle, int length) { }
        public void onDataSent(int handle, int length, int remaining) { }
    }
}
