/*
 * Plays sound requests on a background thread. enqueue puts a sound id in a Vector that is locked
 * on itself, start launches run on a new thread, and stop halts the current sound and ends the
 * loop. run retries the head id until engine.playSound returns true, pausing about 100 ms between
 * attempts.
 */
package app.sprite;

import java.util.Vector;

public class TaskQueue implements Runnable {
    private volatile boolean running = false;
    private Vector queue = new Vector(5);
    private Engine engine;
    /**
     * Set when the worker starts.
     */
    static long startMillis = 0L;

    public TaskQueue(Engine engine) {
        this.engine = engine;
    }

    public final void enqueue(int soundId) {
        synchronized (queue) {
            // A new id is dropped while another is still pending, so at most one request waits.
            if (queue.size() == 0) {
                queue.addElement(new Integer(soundId));
            }
        }
    }

    public final void start() {
        if (!running) {
            running = true;
            new Thread(this).start();
            startMillis = System.currentTimeMillis();
        }
    }

    public final void stop() {
        Engine.stopSound(Engine.currentSound);
        running = false;
        queue = null;
    }

    public final void run() {
        // stop() nulls the field, so the worker keeps its own reference.
        Vector queue = this.queue;
        while (running) {
            synchronized (queue) {
                if (queue.size() == 0) {
                    Thread.yield();
                } else {
                    try {
                        int soundId = ((Integer) queue.firstElement()).intValue();
                        if (soundId < 15) {
                            boolean played = true;
                            try {
                                // An IllegalStateException leaves played true, so that request is
                                // removed without a retry.
                                played = engine.playSound(soundId);
                            } catch (IllegalStateException e) {
                            }
                            if (played) {
                                queue.removeElementAt(0);
                            } else {
                                try {
                                    // wait releases the lock, so enqueue and stop can proceed
                                    // during the pause.
                                    queue.wait(100L);
                                } catch (Exception e2) {
                                }
                            }
                        }
                    } catch (Exception e3) {
                    }
                }
            }
            Thread.yield();
        }
        try {
            queue.removeAllElements();
        } catch (Exception e4) {
            System.out.println("EXCEPTIE SUNET");
        }
        queue = null;
        engine = null;
    }
}
