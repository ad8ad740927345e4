package com.milerio.stdio.device;

import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.stdio.LoopThread;
import com.milerio.stdio.LoopThread.LoopState;
import com.milerio.stdio.OverflowPolicy;
import com.milerio.stdio.OverflowQueue;
import com.milerio.stdio.connection.Connection;
import com.milerio.stdio.exception.NetworkException;

/**
 * Helper class for asynchronous (output) data writes.
 * <P>
 * It sets up a growing queue and runs a write thread that sends queued items
 * to the connection.
 * Only items whose expiration time (ms) lies in the future are written.
 * On each write operation calls onProgress(), on failure onWriteFailed().
 */
public class DataWriter
{
  private static final Logger2 logger = LoggerFactory.getLogger("StdIO");

  private DataWriter.WriterState state;
  private WriteThread writeThread;

  /**
   * Stops data writer thread.
   */
  public synchronized void stop()
  {
    // The reference is dropped right away; queue clearing and onFinished() happen later in the write
    // thread.
    if (writeThread != null)
    {
      writeThread.interrupt();

      writeThread = null;
    }
  }

  /**
   * Clears write thread.
   */
  private synchronized void clearWriteThread()
  {
    writeThread = null;
  }

  /**
   * Creates a new writer.
   * 
   * @param listener writer listener: non-null here
   * @param connection reference: non-null here
   * @param deviceId ID of associated device (for logging)
   */
  public DataWriter(WriterListener listener, Connection connection, String deviceId)
  {
    if (listener == null)
    {
      throw new IllegalArgumentException("No listener!");
    }

    if (connection == null)
    {
      throw new IllegalArgumentException("No datasource!");
    }

    // Unbounded queue: items are never rejected for overflow.
    this.queue = new OverflowQueue<WriteItem>(OverflowPolicy.GROW, 0);
    this.connection = connection;
    this.writeThread = null;
    this.deviceId = deviceId;
    this.state = new WriterState();
    this.listener = listener;
  }

  /**
   * Sets the writer listener.
   * 
   * @param listener may be null
   */
  public void setListener(WriterListener listener)
  {
    synchronized (this.lock)
    {
      this.listener = listener;
    }
  }

  /**
   * Listener interface for writer events.
   * Events are called in the write thread.
   */
  public interface WriterListener
  {
    /**
     * Invoked when a task was written.
     * 
     * @param id user-defined ID assigned to the task
     * @param length number of bytes written
     */
    void onProgress(int id, int length);

    /**
     * Invoked when an error occurs during write operation.
     * 
     * @param ex network exception
     */
    void onWriteFailed(NetworkException ex);

    /**
     * Invoked when writer finishes its loop.
     * Cleaning up is a good idea.
     */
    void onFinished();
  }

  // ----------------------------------------------------------------------------
  // DUMB CLASS (ONLY STORES PUSHED ITEMS)
  private class WriteItem
  {
    int id;
    public byte[] data;
    public String suffix;
    /** expiration time in ms */
    long expiresAt;
  }

  private OverflowQueue<WriteItem> queue;
  /** Connection associated to the writer. */
  private Connection connection;
  private Object lock = new Object();
  private DataWriter.WriterListener listener;
  private String deviceId;

  // ============================================================================
  // ===== WRITER
  // ============================================================================
  /**
   * Write loop thread.
   */
  private class WriteThread extends LoopThread
  {
    protected WriteThread()
    {
      super(0);
    }

    @Override
    protected void prepare()
    {
      // nothing to do
    }

    @Override
    protected LoopState step() throws InterruptedException
    {
      try
      {
        // The state object is the monitor for the IDLE/WAIT handshake; the thread sleeps only when
        // it finds IDLE and otherwise resets it to IDLE.
        synchronized (parent.state)
        {
          if (parent.state.status == WriterStatus.IDLE)
          {
            // request to sleep
            parent.state.status = WriterStatus.WAIT;
            parent.state.wait();
          }
          else
          {
            // notified (reset state)
            parent.state.status = WriterStatus.IDLE;
          }
        }

        // Drains every item present, including those added while draining.
        while (parent.queue.size() > 0)
        {
          WriteItem take = parent.queue.take();

          // items without expiration time are dropped
          if (take.expiresAt != 0)
          {
            // not expired - send now
            if (take.expiresAt > System.currentTimeMillis())
            {
              parent.connection.write(take.data, take.suffix);

              synchronized (parent.lock)
              {
                if (parent.listener != null)
                {
                  // The reported length counts only data, not the suffix.
                  parent.listener.onProgress(take.id, take.data.length);
                }
              }
            }
          }
        }
      }
      catch (NetworkException ex)
      {
        // One write error ends this drain, and items left in the queue wait for the next wake-up.
        // The loop continues anyway.
        synchronized (parent.lock)
        {
          if (parent.listener != null)
          {
            parent.listener.onWriteFailed(ex);
          }
        }
      }

      return LoopState.CONTINUE;
    }

    @Override
    protected void onFinished(LoopState reason)
    {
      logger.debug(String.format("data writer thread (%s) %s", parent.deviceId, reason));

      // Items still queued are discarded when the thread ends.
      parent.queue.clear();
      parent.clearWriteThread();

      synchronized (parent.lock)
      {
        if (parent.listener != null)
        {
          parent.listener.onFinished();
        }
      }
    }

    // --
    DataWriter parent = DataWriter.this;
  }

  // ----------------------------------------------------------------------------
  private enum WriterStatus { IDLE, WAIT, NOTIFY };
  
  private class WriterState
  {
    WriterStatus status;
  }
}
