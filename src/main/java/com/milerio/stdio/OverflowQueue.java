package com.milerio.stdio;

import java.util.AbstractQueue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A queue for storing unprocessed data. Proper queue types are automatically chosen by the overflow policy. 
 * Insert and retrieve operations are forwarded to the queue of matching type and the policy is enforced.
 * 
 * @param <E> the type of elements in this queue
 */
public class OverflowQueue<E> {

    private OverflowPolicy policy;

    private int capacity;

    private AbstractQueue<E> queue;

    /**
     * Create a storage queue with desired behavior on overflow.
     * @param policy overflow policy for writing to the queue. 
     * @param capacity capacity of the queue in elements for non-growing policies. 
     */
    public OverflowQueue(OverflowPolicy policy, int capacity) {
        super();

        this.policy = policy;
        this.capacity = capacity;

        // Only GROW is unbounded; the other policies share a fixed-size array queue of the given
        // capacity, which must be positive or the constructor throws.
        switch (policy) {
        case GROW:
            queue = new LinkedBlockingQueue<E>();
            break;
        case BLOCK:
            queue = new ArrayBlockingQueue<E>(capacity);
            break;
        case DISCARD:
            queue = new ArrayBlockingQueue<E>(capacity);
            break;
        case OVERWRITE:
            queue = new ArrayBlockingQueue<E>(capacity);
            break;
        }
    }

    /**
     * Insert an element obeying the overwrite behavior given by policy. 
     * @param e the element to insert.
     * @return 0 if the element was stored, -1 if it was discarded, -2 if older elements were removed to store it. 
     * @throws InterruptedException if a thread bound to wait "forever" is interrupted.
     */
    public int insert(E e) throws InterruptedException {
        int result = 0;
        switch (policy) {
        case GROW:
            ((LinkedBlockingQueue<E>) queue).put(e);
            break;

        case BLOCK:
            ((ArrayBlockingQueue<E>) queue).put(e);
            break;

        case DISCARD:
            // Check and put are not atomic; if another thread fills the queue in between, put
            // blocks instead of discarding.
            ArrayBlockingQueue<E> ds = (ArrayBlockingQueue<E>) queue;
            if (ds.size() < capacity)
                ds.put(e);
            else {
                result = -1;
            }
            break;

        case OVERWRITE:
            ArrayBlockingQueue<E> ow = (ArrayBlockingQueue<E>) queue;
            // Drops oldest entries until one slot is free, e.g. capacity 3 and size 3 drops one
            // element and returns -2.
            while (ow.size() >= capacity) {
                ow.poll();
                result = -2;
            }
            ow.put(e);
            break;
        }
        return result;
    }

    /**
     * Retrieve and remove the oldest element from the queue, waiting until an element is available. 
     * @return the oldest element from the queue. 
     * @throws InterruptedException if a thread bound to wait "forever" is interrupted.
     */
    public E take() throws InterruptedException {
        // Every policy blocks until an element arrives; the casts mirror the types chosen in the
        // constructor.
        E e = null;
        switch (policy) {
        case GROW:
            e = ((LinkedBlockingQueue<E>) queue).take();
            break;
        case BLOCK:
        case DISCARD:
        case OVERWRITE:
            e = ((ArrayBlockingQueue<E>) queue).take();
            break;
        }
        return e;
    }

    public E peek() {
        // Returns null when the queue is empty, without blocking.
        return queue.peek();
    }

    /**
     * @return the number of elements in the queue. 
     */
    public int size() {
        return queue.size();
    }

    /**
     * @return true if queue is empty. 
     */
    public boolean isEmpty() {
        return queue.isEmpty();
    }

    /**
     * Remove all elements from queue. 
     */
    public void clear() {
        queue.clear();
    }

}
