package com.milerio.stdio.connection;

import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.util.concurrent.ArrayBlockingQueue;

import javax.net.ssl.SSLContext;

import com.milerio.stdio.util.SslUtil;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public class QueuedWebSocketServer extends WebSocketServer {
    
    // ---[ NESTED TYPES ]-----------------------------------------------------

    public static interface ServerEvents {

        public abstract void onError(final Exception ex);

        public abstract void onOpen(Object obj);
        
        public abstract void onClose(Object obj);
    }
    
    // ---[ VARIABLES ]--------------------------------------------------------

    private ServerEvents listener;

    private ArrayBlockingQueue<String> queue = new ArrayBlockingQueue<String>(1024);
    
    private WebSocket socket = null; 
    
    private InetSocketAddress remoteAddress = null;
    
    // ---[ CONSTRUCTORS ]-----------------------------------------------------

    public QueuedWebSocketServer(ServerEvents listener, int port, SslSettings options) {
        super(new InetSocketAddress(port));
        
        this.listener = listener;
        // a restarted server binds its port again while closed connections linger in TIME_WAIT
        setReuseAddr(true);
        
        // configure SSL, if requested ...
        if (options.isSslEnabled()) {
            // create a ssl context with or without client certificate usage
            SSLContext ctx;
            if (options.isKeystoreEnabled()) {
                ctx = SslUtil.createSslContextWithClientCert("TLS", null, SslUtil.loadKeyStore(options.toOptions()), options.getKeyPassword());
            } else {
                ctx = SslUtil.createSslContext("TLS", null);
            }
            this.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ctx));
        }
    }
    

    // ---[ PUBLIC METHODS ]---------------------------------------------------

    // === WebSocketServer ====================================================

    public boolean isConnected() {
        return socket != null;
    }
    
    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }    
    
    public ArrayBlockingQueue<String> getQueue() {
        return queue;
    }

    public void send(byte [] bytes) {
        if (this.socket == null) 
            throw new WebsocketNotConnectedException(); 
        this.socket.send(bytes);
    }

    public void disconnectClient() {
        if (this.socket != null) {
            this.socket.close(CloseFrame.GOING_AWAY);
            this.socket = null;
        }
    }

    // === WebSocketServer implementation =====================================

    // only one client at a time is accepted
    @Override
    protected boolean onConnect(SelectionKey key) {
        return (this.socket == null);
    }
    
    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        this.socket = socket;
        this.remoteAddress = socket.getRemoteSocketAddress();
        this.listener.onOpen(this.remoteAddress);
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        if (remote) {
            this.listener.onClose(this.remoteAddress);
        }
        this.socket = null;
        this.remoteAddress = null;
        queue.add("\u0004");
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
        queue.add(message);
    }

    @Override
    public void onError(WebSocket socket, Exception ex) {
        this.listener.onError(ex);
    }

    @Override
    public void onStart() {
    }


}
