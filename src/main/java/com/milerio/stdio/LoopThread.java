package com.milerio.stdio;

/**
 * A class providing a looping thread construct.
 * <p>
 * LoopThread implements a simple thread which executes an action in a loop until it is terminated from within the loop or stopped externally by calling 
 * interrupt(). The loop is signalled to terminate by returning a state other than {@link LoopState#CONTINUE} from the {@link #step} method. When the 
 * thread is interrupted, the loop ends with the state {@link LoopState#TERMINATED}.
 * </p>
 * <p>
 * The method {@link #prepare} is executed exactly once before the first iteration. The method {@link #onFinished} is executed exactly once after the 
 * last iteration with the final loop state.
 * </p>
 */
public abstract class LoopThread extends Thread {

    /** 
     * States for finishing the loop. 
     * The <code>TERMINATED</code> state indicates that the thread has been stopped externally. This is not returned by the {@link #step} method but only
     * set internally when an Interrupted Exception occurs. 
     */
    public enum LoopState {
        CONTINUE, DONE, TERMINATED
    }

    /** Delay between loop iterations in milliseconds. No delay if interval is zero or less. */
    int interval = 0;

    @Override
    public void run() {
        LoopState loop;
        prepare();
        do {
            try {
                loop = step();
                // The interrupt flag is tested and cleared after each step, so an interrupt that
                // step() swallowed still ends the loop as TERMINATED.
                if (Thread.interrupted())
                    throw new InterruptedException();
                // No sleep after the last step: a DONE result ends the loop at once without
                // waiting out the interval.
                if ((loop == LoopState.CONTINUE) && (interval > 0))
                    Thread.sleep(interval);
            } catch (InterruptedException e) {
                // Both a step() that throws and an interrupt during the sleep end here; onFinished
                // is still called once afterwards.
                loop = LoopState.TERMINATED;
            }
        } while (loop == LoopState.CONTINUE);
        // Runs on every exit path except a runtime exception from step(), which skips it.
        onFinished(loop);
    }

    /**
     * Constructs a new LoopThread. The default thread name is kept.
     * @param interval delay between loop iterations in milliseconds.
     */
    public LoopThread(int interval) {
        // Zero or a negative value runs the steps back to back.
        this.interval = interval;
    }

    /**
     * Do one step in the loop. Return {@link LoopState#CONTINUE} if loop iteration should be continued, or {@link LoopState#DONE} if loop should be 
     * terminated. Throw InterruptedException if thread was externally stopped by interrupt().
     */
    protected abstract LoopState step() throws InterruptedException;

    /**
     * Prepare the loop. This method is executed exactly once before entering the first loop iteration.
     */
    protected abstract void prepare();

    /**
     * Finish the loop. This method is called exactly once after the loop has been terminated. The single argument is the final loop state. 
     */
    protected abstract void onFinished(LoopState loopState);

}
