/*
 * Reads bytes from a stream on its own thread and prints each one to standard output until the
 * stream ends, a read fails, or stopWorker is called.
 */
package com.braredex.client.print;

import java.io.InputStream;

public class ListenerThread extends Thread {

    private InputStream is;
    /**
     * Volatile so the loop sees a flag set by another thread. It is checked only after a read
     * returns.
     */
    private volatile boolean stopWorker;

    public ListenerThread(InputStream is) {
        this.is = is;
    }

    public void stopWorker() {
        this.stopWorker = true;
    }

    @Override
    public void run() {
        try {
            while (true) {
                int data = is.read();
                if (data == -1 || stopWorker) {
                    break;
                }
                System.out.println(data);
            }
        } catch (Exception e) {
            stopWorker = true;
        }
    }
}
