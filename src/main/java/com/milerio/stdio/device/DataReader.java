package com.milerio.stdio.device;

import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.stdio.LoopThread;
import com.milerio.stdio.LoopThread.LoopState;
import com.milerio.stdio.connection.Connection;
import com.milerio.stdio.exception.NetworkException;
import java.util.Arrays;

/**
 * Connection device data reader.
 * <P>
 * This thread allocates a receive buffer and continuously reads data from the
 * connection. New data is signaled to the listener. Errors on reading
 * are signaled via the listener; the onReadFailed callback function returns a flag
 * that terminates the thread. When the thread finishes, the connection is closed.
 */
public class DataReader
{
  private static final Logger2 logger = LoggerFactory.getLogger("StdIO");

  private ReadThread readThread;

  /**
   * @return true if reader is running
   */
  public synchronized boolean isRunning()
  {
    // Turns false as soon as stop() is called, even before the thread has closed the connection.
    return (readThread != null);
  }

  /**
   * Starts the background reader thread.
   */
  public synchronized void start()
  {
    if (readThread == null)
    {
      logger.debug(String.format("start data reader thread (%s)", deviceId));
      readThread = new ReadThread();
      readThread.start();
    }
    else
    {
      logger.debug(String.format("start data reader thread (%s) skipped - " +
          "already running", deviceId));
    }
  }

  /**
   * Stops the background reader thread.
   */
  public synchronized void stop()
  {
    if (readThread != null)
    {
      readThread.interrupt();
      readThread = null;
    }
  }

  /**
   * Clears read thread.
   */
  private synchronized void clearReadThread()
  {
    if (readThread == Thread.currentThread())
    {
      readThread = null;
    }
  }

  /**
   * Creates a new reader.
   * 
   * @param listener reader listener: non-null here
   * @param connection reference: non-null here
   * @param deviceId ID of associated device (for logging)
   */
  public DataReader(ReaderListener listener, Connection connection,
      String deviceId)
  {
    if (listener == null)
    {
      throw new IllegalArgumentException("No listener!");
    }

    if (connection == null)
    {
      throw new IllegalArgumentException("No datasource!");
    }

    this.connection = connection;
    this.readThread = null;
    this.deviceId = deviceId;
    this.listener = listener;
  }

  /**
   * Sets the reader listener.
   * 
   * @param listener may be null
   */
  public void setListener(ReaderListener listener)
  {
    synchronized (this.lock)
    {
      this.listener = listener;
    }
  }

  /**
   * Listener interface for reader events.
   * Events are called in the read thread.
   */
  public interface ReaderListener
  {
    /**
     * Invoked when new data arrives (from device).
     * 
     * @param array (not null here)
     * @throws InterruptedException 
     */
    void onDataReceived(byte[] array) throws InterruptedException;

    /**
     * Invoked when an error occurs while reading data.
     * 
     * @param ex network exception
     * @return true exits thread
     */
    boolean onReadFailed(NetworkException ex);

    /**
     * Invoked when reader finishes its loop.
     * Cleaning up is a good idea.
     */
    void onConnectionClosed();
  }

  /** Connection associated to the reader. */
  private Connection connection;
  private Object lock = new Object();
  private ReaderListener listener;
  private String deviceId;

  // ============================================================================
  // ===== READER
  // ============================================================================
  /**
   * Data reader thread.
   * Loops while fetching data from the associated connection and
   * passing the data to onDataReceived(). On error: calls onReadFailed().
   * On exit/termination: closes the connection and calls onConnectionClosed().
   * <p>
   * Read buffer is 64K.
   */
  private class ReadThread extends com.milerio.stdio.LoopThread
  {
    public ReadThread()
    {
      // Interval 0: reads follow each other without delay; read() itself is expected to block.
      super(0);
      super.setName(deviceId + " (read)");
    }

    @Override
    protected void prepare()
    {
      // nothing to do
    }

    @Override
    protected LoopState step() throws InterruptedException
    {
      NetworkException networkException = null;
      LoopState state = LoopState.CONTINUE;
      int size = 0;
      try
      {
        // The read buffer is reused on every step, so data is copied before it is handed out.
        size = connection.read(buffer);

        if (size > 0)
        {
          // new data available
          byte[] array = Arrays.copyOfRange(buffer, 0, size);

          synchronized (lock)
          {
            if (listener != null)
            {
              listener.onDataReceived(array);
            }
          }
        }
        else if (size < 0 && !connection.getInfo().isClosed())
        {
          // end of stream on a connection not marked as closed
          networkException = new NetworkException(NetworkException.NetworkStatus.CONN_CLOSED);
        }
      }
      catch (NetworkException ex)
      {
        networkException = ex;
      }
      if (networkException != null)
      {
        synchronized (lock)
        {
          // check if listener wants to exit thread; without one (device disposed) it exits
          if (listener == null || listener.onReadFailed(networkException))
          {
            // onReadFailed() signaled termination
            state = LoopState.TERMINATED;
          }
        }
      }
      return state;
    }

    @Override
    protected void onFinished(LoopState reason)
    {
      logger.debug(String.format("data reader thread (%s) %s", deviceId, reason));
      
      // closing quietly
      connection.closeQuietly();

      clearReadThread();

      synchronized (lock)
      {
        if (listener != null)
        {
          listener.onConnectionClosed();
        }
      }
    }

    // --
    byte[] buffer = new byte[65536];
  }
}
