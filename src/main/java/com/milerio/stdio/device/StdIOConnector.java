package com.milerio.stdio.device;

import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.stdio.LoopThread;
import com.milerio.stdio.LoopThread.LoopState;
import com.milerio.stdio.connection.Connection;
import com.milerio.stdio.exception.NetworkException;

/**
 * Helper class for StdIO connection step.
 * <P>
 * It can initiate a connection.
 * It can be configured with a number of attempts to try. Between each attempt
 * it sleeps a given amount of time.
 * <P>
 * On error (NetworkException): calls onConnectFailed().
 * Return true from onConnectFailed() to break the connection cycle.
 * <P>
 * On success: calls onConnectSuccess() and onReaderStateChanged(true).
 * On failure: calls onReaderStateChanged(false).
 */
public class StdIOConnector 
{
  private static final Logger2 logger = LoggerFactory.getLogger("StdIO");

  /**
   * @return true if connection thread is active (connecting)
   */
  public synchronized boolean isConnecting()
  {
    // Non-null from start() until the thread finishes (clearConnectThread) or stop() is called;
    // stop() drops the reference right away, so this can turn false while the old thread is still
    // unwinding.
    return (connectThread != null);
  }

  /**
   * Starts the connect thread.
   * 
   * @param maxAttempts maximum number of attempts
   * @param intervalMillis time between attempts in millisecs
   */
  public synchronized void start(int maxAttempts, int intervalMillis)
  {
    // A second start() while a thread is live is ignored, and the new maxAttempts and
    // intervalMillis are not applied.
    if (connectThread == null)
    {
      logger.debug(String.format("start connect thread (%s)", deviceId));
      connectThread = new ConnectThread(maxAttempts, intervalMillis);
      connectThread.start();
    }
    else
    {
      logger.debug(String.format("start connect thread (%s) skipped - " +
          "already running", deviceId));
    }
  }

  /**
   * Stops connect thread.
   */
  public synchronized void stop()
  {
    if (connectThread != null)
    {
      // The interrupt ends the loop; onFinished() still runs in the connect thread and reports the
      // outcome to the listener.
      connectThread.interrupt();
      connectThread = null;
    }
  }

  /**
   * Clears connect thread.
   */
  private synchronized void clearConnectThread()
  {
    // connection completed/failed/terminated
    if (connectThread == Thread.currentThread())
    {
      connectThread = null;
    }
  }

  /**
   * Creates a new connector.
   * 
   * @param listener connect listener: non-null here
   * @param connection reference: non-null here
   * @param openMode mode passed when opening the connection
   * @param deviceId ID of associated device (for logging)
   */
  public StdIOConnector(ConnectListener listener, Connection connection,
      int openMode, String deviceId)
  {
    if (listener == null)
    {
      throw new IllegalArgumentException("No listener!");
    }

    if (connection == null)
    {
      throw new IllegalArgumentException("No datasource!");
    }

    // Listener calls are guarded by lock, while the thread reference is guarded by this, so
    // swapping the listener never waits on start() or stop().
    this.connectThread = null;
    this.connection = connection;
    this.openMode = openMode;
    this.deviceId = deviceId;
    this.listener = listener;
  }

  /**
   * Sets the connect listener.
   * 
   * @param listener may be null
   */
  public void setListener(ConnectListener listener)
  {
    synchronized (this.lock)
    {
      this.listener = listener;
    }
  }

  /**
   * Listener interface for connect events.
   * Events are called in the connect thread.
   */
  public interface ConnectListener
  {
    /**
     * Invoked at the start of each connection attempt.
     * 
     * @param attempt 1-based attempt number
     */
    void onConnectAttempt(int attempt);

    /**
     * Invoked on connection opened.
     */
    void onConnectSuccess();

    /**
     * Invoked if an error occurred during the connection attempt.
     * 
     * @param ex network exception
     * @param last true if this is the last connection attempt
     * @return true breaks the connection cycle (stops further attempts)
     */
    boolean onConnectFailed(NetworkException ex, boolean last);

    /**
     * Invoked when the connection process finishes.
     * 
     * @param success true when successful, false otherwise
     */
    void onReaderStateChanged(boolean success);
  }

  // ----------------------------------------------------------------------------
  private int openMode;
  private String deviceId;
  private Connection connection;
  private Object lock = new Object();
  private ConnectListener listener;
  private ConnectThread connectThread;

  // ----------------------------------------------------------------------------
  private class ConnectThread extends LoopThread 
  {
    /**
     * @param maxAttempts maximum number of attempts
     * @param intervalMillis time between attempts in millisecs
     */
    public ConnectThread(int maxAttempts, int intervalMillis)
    {
      // LoopThread is given the interval as the pause between steps, so each failed attempt waits
      // intervalMillis before the next one.
      super(intervalMillis);
      super.setName(deviceId + " (connect)");
      this.maxAttempts = maxAttempts;
      this.attempt = 0;
    }

    @Override
    protected void prepare()
    {
      // nothing to do
    }

    @Override
    protected LoopState step()
    {
      NetworkException networkException = null;
      LoopState state = LoopState.CONTINUE;
      try
      {
        // Counting starts at 1, because attempt is incremented before onConnectAttempt(), giving
        // listeners the 1-based number.
        this.attempt += 1;

        // Holding lock during the callback stops setListener() from swapping the listener midway
        // through an event.
        synchronized (lock)
        {
          if (listener != null)
          {
            listener.onConnectAttempt(this.attempt);
          }
        }

        // attempt connection and signal onConnectSuccess()
        connection.open(openMode);

        synchronized (lock)
        {
          if (listener != null)
          {
            listener.onConnectSuccess();
          }
        }

        // DONE ends the loop with success; onFinished() only treats DONE as success.
        state = LoopState.DONE;
      }
      catch (NetworkException ex)
      {
        networkException = ex;
      }
      if (networkException != null)
      {
        // With maxAttempts 3, attempts 1 and 2 report last=false and attempt 3 reports last=true.
        // A maxAttempts of 0 or below makes the first attempt already last.
        boolean last = (this.attempt >= this.maxAttempts);
        synchronized (lock)
        {
          // CONTINUE is returned unless onConnectFailed() asks to stop, so whether to stop after the last
          // attempt is up to the listener; without one (device disposed) the cycle stops.
          if (listener == null || listener.onConnectFailed(networkException, last))
          {
            // onConnectFailed() signaled termination
            state = LoopState.TERMINATED;
          }
        }
      }
      return state;
    }

    @Override
    protected void onFinished(LoopState reason)
    {
      logger.debug(String.format("connect thread (%s) %s", deviceId, reason));
      
      boolean finished = (reason == LoopState.DONE);

      // Any end other than DONE (terminated, interrupted) closes the connection, so a half-opened
      // connection is not left behind.
      if (!finished)
      {
        // close connection on failure
        connection.closeQuietly();
      }

      // The thread is cleared before onReaderStateChanged() is sent, so a listener may call start() again
      // from inside the callback.
      clearConnectThread();

      synchronized (lock)
      {
        if (listener != null)
        {
          listener.onReaderStateChanged(finished);
        }
      }
    }

    // ------------------------------------------------------------------------
    private int maxAttempts;
    private int attempt;
  }
}
