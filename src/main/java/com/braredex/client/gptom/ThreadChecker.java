/*
 * Runs a background loop that repeatedly calls the supplied check. After a true result the worker
 * waits until ping() or stop() wakes it, and after a false result it retries within two seconds.
 * The worker and callers share the pinged and running flags and this object's monitor.
 */
package com.braredex.client.gptom;

public class ThreadChecker {
    public interface CheckTransaction {
        boolean checkTransaction();
    }

    /**
     * Volatile so the worker sees stop() without taking the lock.
     */
    private volatile boolean running = false;

    /**
     * Guarded by this; set during a check so the worker skips waiting after a true result.
     */
    private boolean pinged = false;

    private final CheckTransaction checkTransaction;

    public ThreadChecker(CheckTransaction checkTransaction) {
        this.checkTransaction =  checkTransaction;
    }

    public void start() {
        running = true;
        new Thread(() -> {
            while (running) {
                synchronized (this) {
                    // Cleared before each check so only pings from this round count.
                    pinged = false;
                }
                var res = checkTransaction.checkTransaction();
                try {
                    if(res) {
                        synchronized (this) {
                            // re-check under the lock so a stop() or ping() issued during the check is not missed
                            if (running && !pinged) {
                                wait();
                            }
                        }
                    } else {
                        synchronized (this) {
                            // A false result retries after at most two seconds; ping() or stop()
                            // ends the wait early.
                            wait(2000);
                        }
                    }
                } catch (InterruptedException ignored){}
            }
        }).start();
    }

    public void ping() {
        synchronized (this){
            pinged = true;
            notify();
        }
    }

    public void stop() {
        running = false;
        synchronized (this){
            // Wakes a waiting worker so it rereads running and leaves the loop.
            notify();
        }
    }

}
