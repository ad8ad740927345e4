package com.milerio.stdio.connection;

import android.os.Build;

import com.milerio.stdio.util.SslUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class QueuedWebSocketClient extends WebSocketClient {

	// ---[ NESTED TYPES ]-----------------------------------------------------

	public static interface ErrorListener {

		public abstract void onError(Exception ex);
	}

	// ---[ VARIABLES ]--------------------------------------------------------

	private ErrorListener listener;

	private ArrayBlockingQueue<String> queue = new ArrayBlockingQueue<String>(1024);

	// ---[ CONSTRUCTORS ]-----------------------------------------------------

	public QueuedWebSocketClient(ErrorListener listener, String host, int port, SslSettings options) throws URISyntaxException {
		super(new URI((options.isSslEnabled() ? "wss://" : "ws://") + host + ":" + port));

		try {
			this.listener = listener;

			if (options.isSslEnabled()) {
				// create a ssl context with or without client certificate
				// usage

				SSLContext ctx;
				if (options.isKeystoreEnabled()) {
					ctx = SslUtil.createSslContextWithClientCert("TLS", null, SslUtil.loadKeyStore(options.toOptions()),
							options.getKeyPassword());
				} else {
					ctx = SslUtil.createSslContext("TLS", null);
				}

				// create SSL socket
				SSLSocket socket = (SSLSocket) ctx.getSocketFactory().createSocket();

				// on older Android versions enable the supported TLS versions,
				// SSLv3 is added only if at most one of them is available
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { // < Android 5.0
					Set<String> enabledProtocols = new HashSet<String>();
					enabledProtocols.addAll(Arrays.asList(ctx.getSupportedSSLParameters().getProtocols()));
					List<String> tmpList = new ArrayList<String>();
					if (enabledProtocols.contains("TLSv1")) {
						tmpList.add("TLSv1");
					}
					if (enabledProtocols.contains("TLSv1.1")) {
						tmpList.add("TLSv1.1");
					}
					if (enabledProtocols.contains("TLSv1.2")) {
						tmpList.add("TLSv1.2");
					}

					if (tmpList.size() <= 1) {
						tmpList.add(0, "SSLv3");
					}
					String[] enabledTlsProtocols = tmpList.toArray(new String[] {});
					socket.setEnabledProtocols(enabledTlsProtocols);
				}

				setSocket(socket);
			}

		} catch (Throwable ex) {
			// rethrow exceptions of the SSL setup unchanged
			throw QueuedWebSocketClient.<RuntimeException>throwUnchecked(ex);
		}
	}

	// ---[ ACCESSORS ]--------------------------------------------------------

	public ArrayBlockingQueue<String> getQueue() {
		return queue;
	}

	// ---[ PUBLIC METHODS ]---------------------------------------------------

	// === WebSocketClient ====================================================

	@Override
	/**
	 * Called after an opening handshake has been performed and the given websocket is ready to be written on.
	 */
	public void onOpen(ServerHandshake handshake) {
		/* not used */
	}

	@Override
	public void onMessage(String message) {
		queue.add(message);
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		queue.add("\u0004");
	}

	@Override
	public void onError(Exception ex) {
		listener.onError(ex);
	}

	// ---[ PRIVATE METHODS ]--------------------------------------------------

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
