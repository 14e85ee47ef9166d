/*
 * Runs one worker thread that waits on its own Thread object. On each wake-up it plays MIDI at
 * pendingIndex through the canvas, or releases playback when the index is -1. post and cancel set
 * the index and then notify the worker. start installs a new worker and wakes the old one, which
 * then leaves its loop.
 */
package NBCO;

class ThreadLoop implements Runnable {
    public static Thread worker;
     private GameCanvas2 handler;
    public static int pendingIndex = -1;

    public void start(GameCanvas2 owner) {
        handler = owner;
        Thread previous = worker;
        worker = new Thread(this);
        if (previous != null) {
            synchronized (previous) { previous.notifyAll(); }
        }
        worker.start();
    }

    public void run() {
        waitLoop();
    }

    public void post(int idx) {
        pendingIndex = idx;
        synchronized (worker) { worker.notifyAll(); }
    }

    public void cancel() {
        pendingIndex = -1;
        synchronized (worker) { worker.notifyAll(); }
    }

    // waits for requests: plays the pending index, or releases playback when none is set
    public void waitLoop() {
        synchronized (worker) {
            while (Thread.currentThread() == worker) {
                try {
                    worker.wait();
                    // Checked again after waking, so a replaced worker exits without playing.
                    if (worker != null && Thread.currentThread() == worker) {
                        if (pendingIndex != -1)
                            handler.playMidi(pendingIndex);
                        else
                            handler.releaseMidi();
                    }
                } catch (InterruptedException ex) {
                }
            }
        }
    }
}
