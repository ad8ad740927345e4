package com.milerio.stdio.device;

import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.stdio.LoopThread;
import com.milerio.stdio.LoopThread.LoopState;
import com.milerio.stdio.OverflowPolicy;
import com.milerio.stdio.OverflowQueue;
import com.milerio.stdio.util.StringUtil;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Helper class for data assembly.
 * <P>
 * It can QUEUE pushed byte arrays (until processed).
 * On each push it can SCHEDULE A FLUSH based on a timeout (ms, if enabled).
 * It supports assembly of frames delimited by chars (sequences) defined by escaped strings.
 * A maximum frame size in bytes can be defined - overflow mechanism.
 * <P>
 * Frames are passed to onDataReceived().
 */
public class DataAssembler 
{
  private static final Logger2 logger = LoggerFactory.getLogger("StdIO");
  /**
   * Created anew on each start(); push() before start() has no flag to lock on.
   */
  private WakeFlag wakeFlag;
  private AssemblyThread assemblyThread;
  private Timer timer;
  private FlushTask flushTask;

  /**
   * @return true if assembler is running
   */
  public synchronized boolean isRunning()
  {
    return (assemblyThread != null);
  }

  /**
   * Starts assembly thread and creates timer for scheduled flush operations (if enabled).
   */
  public synchronized void start()
  {
    if (assemblyThread == null)
    {
      logger.debug(String.format("start data assembly thread (%s)", deviceId));
      wakeFlag = new WakeFlag();
      // Frame settings are read when the thread is created, so each start() gets a fresh, empty
      // FrameBuffer.
      assemblyThread = new AssemblyThread(wakeFlag, size, delimiter, includeDelimiter);
      assemblyThread.start();
      timer = new Timer();
    }
    else
    {
      logger.debug(String.format("start data assembly thread (%s) skipped - already running", deviceId));
    }
  }

  /**
   * Stops assembly thread and flush timer.
   */
  public synchronized void stop()
  {
    if (assemblyThread != null)
    {
      // The timer is cancelled before the thread is interrupted, so no pending FlushTask fires
      // against a stopped assembler.
      timer.cancel();
      timer = null;
      flushTask = null;

      assemblyThread.interrupt();
      assemblyThread = null;
    }
  }

  /**
   * Clears assembly thread.
   */
  private synchronized void clearAssemblyThread() 
  {
    // thread completed/failed/terminated
    assemblyThread = null;
  }
  
  /**
   * Pushes a byte array into the queue. 
   * Notifies assembly thread.
   * Schedules flush task (if enabled).
   * 
   * @param bytes (not empty)
   * @throws InterruptedException 
   */
  public synchronized void push(byte[] bytes) throws InterruptedException
  {
    // The queue grows without bound, so pushes are never dropped, whatever the consumer's speed.
    this.queue.insert(bytes);

    // wake!
    synchronized (wakeFlag)
    {
      // notify() without setting the flag wakes the thread only to drain the queue, not to flush a
      // partial frame.
      wakeFlag.notify();
    }

    // force=false keeps an already pending flush, so the timeout runs from the first unflushed
    // push, not the latest one.
    scheduleFlush(false);
  }

  /**
   * Handles realtime task that flushes current buffer on timeout events.
   * 
   * @see TimerTask
   */
  private class FlushTask extends TimerTask
  {
    /**
     * Invoked by timer on timeout.
     * Sets wake flag and notifies assembly thread.
     */
    public void run() 
    {
      // wake!
      synchronized (wakeFlag)
      {
        // The flag is set before notify() under the same monitor, so the woken thread sees
        // flush=true.
        wakeFlag.set(true);
        wakeFlag.notify();
      }

      clearFlushTask();
    }
  }

  /**
   * Returns true if flush is scheduled.
   * 
   * @return true if flush is scheduled.
   */
  private synchronized boolean isFlushScheduled()
  {
    return (flushTask != null);
  }

  private synchronized void clearFlushTask()
  {
    flushTask = null;
  }

  private synchronized void scheduleFlush(boolean force)
  {
    // needs non-negative timeout && running timer
    if (timeout > -1 && timer != null)
    {
      boolean scheduled = isFlushScheduled();
      if (!scheduled || force)
      {
        // cancel running flush?
        if (scheduled)
        {
          // A forced reschedule replaces the pending task, so only one flush is ever scheduled.
          cancelFlush();
        }
        // new flush task
        flushTask = new FlushTask();
        timer.schedule(flushTask, timeout);
      }
    }
  }

  private synchronized void cancelFlush()
  {
    if (flushTask != null)
    {
      flushTask.cancel();
      flushTask = null;
    }
  }

  /**
   * Wake flag shared by the assembly thread and the flush task; when set,
   * the assembly thread flushes its current frame.
   */
  private class WakeFlag 
  {
    /**
     * Default constructor.
     */
    public WakeFlag()
    {
      // empty
    }
    /**
     * Sets flag.
     * 
     * @param flag to be set
     */
    public void set(boolean flag)
    {
      this.flag = flag;
    }
    /**
     * @return true if flag is set
     */
    public boolean isSet()
    {
      return flag;
    }
    private boolean flag = false;
  }

  /**
   * Creates a new assembler.
   * 
   * @param listener assembly listener: non-null here
   * @param settings device-specific connection settings: non-null here
   * @param deviceId ID of associated device (for logging)
   */
  public DataAssembler(AssemblyListener listener, DeviceSettings settings, String deviceId)
  {
    if (listener == null)
    {
      throw new IllegalArgumentException("No listener!");
    }

    if (settings == null)
    {
      throw new IllegalArgumentException("No settings!");
    }

    // retrieve options from settings
    this.timeout = settings.isDataTimeoutEnabled() ? settings.getDataTimeout() : -1;
    this.size = settings.isDataSizeEnabled() ? settings.getDataSize() : -1;
    this.delimiter = settings.isDataDelimiterEnabled() ? settings.getDataDelimiter() : null;
    this.includeDelimiter = settings.isDataIncludeDelimiter();
    // growing queue
    this.queue = new OverflowQueue<byte[]>(OverflowPolicy.GROW, 0);
    this.assemblyThread = null;
    this.deviceId = deviceId;
    this.wakeFlag = null;
    this.timer = null;
    this.flushTask = null;
    this.listener = listener;
  }

  /**
   * Sets the assembly listener.
   * 
   * @param listener may be null
   */
  public void setListener(AssemblyListener listener)
  {
    synchronized (this.lock)
    {
      this.listener = listener;
    }
  }

  /**
   * Frame assembly listener interface.
   * Events are called in the assembly thread.
   */
  public interface AssemblyListener
  {
    /**
     * Assembler signals completion of frame assembly.
     * 
     * @param array frame buffer
     * @param start start offset in array
     * @param length frame length
     * @throws InterruptedException 
     */
    void onDataReceived(byte[] array, int start, int length) throws InterruptedException;
    
    /**
     * Assembler finished.
     */
    void onBufferCleared();
  }
  
  // ----------------------------------------------------------------------------
  private class FrameBuffer
  {
    /**
     * Creates a new buffer.  
     * 
     * @param capacity frame size in bytes (or below zero)
     * @param delimiter string interpreted as escaped text (or null/empty)
     * @param includeDelimiter true to keep the delimiter in delivered frames
     */
    public FrameBuffer(int capacity, String delimiter, boolean includeDelimiter)
    {
      // capacity in bytes, default maximum 1 MB
      if (capacity <= -1)
      {
        // An unset size falls back to 1048576 bytes (1 MB). This is also the forced frame split
        // when no delimiter ever arrives.
        capacity = 1048576;
      }

      this.buffer = new byte[capacity];
      this.count = 0;
      this.capacity = capacity;
      // The delimiter is unescaped once into bytes; an empty array disables delimiter matching.
      this.delimiterBytes = StringUtil.toUnescapedBytes(delimiter);
      this.includeDelimiter = includeDelimiter;
      this.matched = 0;
    }

    /**
     * Pushes a byte array into the frame buffer. Checks for delimiter and passes
     * completely assembled frames to the listener.
     * 
     * @param array inbound bytes (non-null here)
     * @throws InterruptedException 
     */
    public void push(byte[] array) throws InterruptedException
    {
      int i;
      boolean delimiterFound;
      for (i=0; i<array.length; i++)
      {
        delimiterFound = false;
        // search for delimiter, if present
        if (this.delimiterBytes.length > 0)
        {
          // match against current delimiter char
          if (array[i] == this.delimiterBytes[this.matched])
          {
            // advance position in match
            this.matched += 1;
            // matched == length of delimiter (frame complete?)
            if (this.matched == this.delimiterBytes.length)
            {
              delimiterFound = true;
            }
          }
          else
          {
            this.matched = (array[i] == this.delimiterBytes[0]) ? 1 : 0;
          }
        }
        // push current char to buffer
        this.buffer[this.count] = array[i];
        this.count += 1;

        // frame complete or buffer full? deliver frame
        if (delimiterFound || this.count == this.capacity)
        {
          synchronized (lock)
          {
            if (listener != null)
            {
              // NOTE: the frame length may be 0
              listener.onDataReceived(this.buffer, 0, delimiterFound && !this.includeDelimiter 
                ? this.count - this.delimiterBytes.length
                : this.count);
            }
          }
          // reset counters
          this.count = 0;
          this.matched = 0;
        }
      }
    }

    /**
     * Flushes current frame buffer.
     * 
     * @throws InterruptedException 
     */
    public void flush() throws InterruptedException
    {
      // An empty buffer is not flushed, so a timeout with no pending bytes delivers nothing.
      if (this.count > 0)
      {
        synchronized (lock)
        {
          if (listener != null)
          {
            // A flushed frame is delivered whole, including any partly matched delimiter bytes.
            listener.onDataReceived(this.buffer, 0, this.count);
          }
        }
        // reset counters
        this.count = 0;
        this.matched = 0;
      }
    }
    // --
    private byte[] buffer;
    private int count;
    private int capacity;

    private byte[] delimiterBytes;
    private boolean includeDelimiter;
    private int matched;
  }
  
 
  // ============================================================================
  // ===== CORE
  // ============================================================================
  /**
   * Assembly thread.
   * Builds frames from inbound byte blocks in the assemble queue.
   * 
   * @see FrameBuffer
   */
  private class AssemblyThread extends LoopThread 
  {
    /**
     * Creates a new assembly thread instance.
     * 
     * @param wakeFlag low-level wake flag in DataAssembler
     * @param size maximum frame size in bytes
     * @param delimiter for frame parsing
     * @param includeDelimiter true to keep the delimiter in delivered frames
     */
    public AssemblyThread(WakeFlag wakeFlag, int size, String delimiter, boolean includeDelimiter)
    {
      // Interval 0 means no pause between steps; the step itself blocks in wait().
      super(0); // loop runs until interrupted
      super.setName(deviceId + " (assembly)");
      this.frameBuffer = new FrameBuffer(size, delimiter, includeDelimiter);
      this.wakeFlag = wakeFlag;
    }

    @Override
    protected void prepare()
    {
      // nothing to do
    }

    @Override
    protected LoopState step() throws InterruptedException
    {
      int length;
      boolean flush;
      byte[] bytes;

      // sleep until notified (new data or flush timeout)
      synchronized (this.wakeFlag)
      {
        // Waits only when nothing is pending, so a notify() that came while the thread was busy
        // is not lost.
        if (queue.size() == 0 && !this.wakeFlag.isSet())
        {
          this.wakeFlag.wait();
        }

        // Only the items counted here are taken; items pushed later stay for the next wake-up.
        length = queue.size();
        flush = this.wakeFlag.isSet();
        // reset flag
        this.wakeFlag.set(false);
      }

      for (int i=0; i<length; i++)
      {
        bytes = queue.take();
        // assemble frames
        this.frameBuffer.push(bytes);
      }

      if (flush)
      {
        // forcibly flush the buffer
        this.frameBuffer.flush();
        // has more data in queue?
        if (queue.size() > 0)
        {
          // reschedule flush timer
          scheduleFlush(true);
        }
      }

      return LoopState.CONTINUE;
    }

    @Override
    protected void onFinished(LoopState reason)
    {
      logger.debug(String.format("data assembly thread (%s) %s", deviceId, reason));
      
      // clean-up (only if no newer thread has been started meanwhile)
      boolean current;
      synchronized (DataAssembler.this)
      {
        current = (assemblyThread == null || assemblyThread == this);
        if (current)
        {
          queue.clear();
          clearAssemblyThread();
        }
      }

      synchronized (lock)
      {
        if (current && listener != null)
        {
          listener.onBufferCleared();
        }
      }
    }

    // --
    private FrameBuffer frameBuffer;
    WakeFlag wakeFlag;
  }

  // ----------------------------------------------------------------------------
  int timeout;
  int size;
  String delimiter;
  boolean includeDelimiter;

  private String deviceId;
  private Object lock = new Object();
  private OverflowQueue<byte[]> queue;
  private AssemblyListener listener;
}
