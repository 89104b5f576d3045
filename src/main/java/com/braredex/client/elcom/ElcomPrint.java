/*
 * Drives a device through the character file /dev/elcom_pbc with newline-terminated, tab-separated
 * text commands of the form code, REQ, arguments. Every command opens the file anew, writes the
 * message encoded as Cp1250, waits for a reply and parses it, showing a toast for any error. print
 * sends DRW_OD, then PRN_PE, then one PRN_ABT per text line, and finally PRN_PBT; showOnDisplay
 * sends a single DSP_DT command carrying the line number and text.
 */
package com.braredex.client.elcom;

import android.content.Context;
import android.widget.Toast;

import com.braredex.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class ElcomPrint {

    private Context context;

    public ElcomPrint(Context context) {
        this.context = context;
    }

    public void print(String text) {
        openDrawer();
        enablePrint();

        // Trailing padding: "A\n\nB" becomes the lines "A", " ", "B ", " ", " ", " ", because
        // split drops only the final empty string after the last newline.
        text = text + " \n \n \n \n";

        String[] lines = text.split("\n");
        for(int i=0; i<lines.length; i++) {
            String line = lines[i];
            // Each PRN_ABT therefore carries at least one character.
            if(line.isEmpty()) {
                line = " ";
            }
            addBufferText(line);
        }

        printBuffer();
    }

    public void showOnDisplay(String text, int line) {
        // Non-breaking, figure and narrow no-break spaces become plain spaces before the text is
        // sent.
        text = text.replace('\u00A0', ' ');
        text = text.replace('\u2007', ' ');
        text = text.replace('\u202F', ' ');


        String message = "DSP_DT\tREQ\t" + line + "\t" + text + "\n";
        sendNFUMessage(message);
    }

    private void enablePrint() {
        String message = "PRN_PE\tREQ\t1\n";
        sendNFUMessage(message);
    }

    private void addBufferText(String text) {
        String message = "PRN_ABT\tREQ\t" + text + "\n";
        sendNFUMessage(message);
    }

    private void printBuffer() {
        String message = "PRN_PBT\tREQ\n";
        sendNFUMessage(message);
    }

    private void openDrawer() {
        String message = "DRW_OD\tREQ\n";
        sendNFUMessage(message);
    }

    private void sendNFUMessage(String message) {
        String result = sendNFUInternalMessage(message);
        processResult(result);
    }

    private String sendNFUInternalMessage(String message) {
        String result = null;

        try (RandomAccessFile rFile = new RandomAccessFile("/dev/elcom_pbc", "rw"); FileChannel fChannel = rFile.getChannel()) {

            // Request and reply share one 2560-byte buffer; an encoded message longer than that
            // makes put throw BufferOverflowException.
            ByteBuffer buf = ByteBuffer.allocate(2560);
            try {
                buf.clear();
                System.out.println("Send message: " + message);
                buf.put(message.getBytes("Cp1250"));
                buf.flip();

                int bytesWritten = fChannel.write(buf);
                System.out.println("Number of bytes written: " + bytesWritten);
                buf.clear();

                int bytesRead = 0;
                // Polls until the device returns data; a read of -1 leaves result null, which
                // processResult reports as an error.
                do {
                    bytesRead = fChannel.read(buf);
                } while (bytesRead == 0);
                if (bytesRead > 0) {
                    buf.flip();
                    byte[] bytes = new byte[bytesRead];
                    buf.get(bytes);

                    result = new String(bytes, "Cp1250");
                }
            } catch (IOException ex) {
                Util.logException(context, "Elcom print", ex);
            }

        } catch (FileNotFoundException ex) {
            Util.logException(context, "Elcom print", ex);
        } catch (IOException ex) {
            Util.logException(context, "Elcom print", ex);
        }

        return result;
    }

    private void processResult(String result) {
        if(result == null) {
            showErrorMessage("Unknown error. Null");
            return;
        }

        result = result.replace("\n","");
        String[] parts = result.split("\t");
        // A valid reply has at least three tab fields with RSP second and the status code third,
        // e.g. "PRN_PE\tRSP\t0" succeeds silently.
        if(parts.length < 3) {
            showErrorMessage("Unknown error" + result);
            return;
        }

        if(!parts[1].equals("RSP")) {
            showErrorMessage("No RSP " + result);
            return;
        }

        String code = parts[2];
        if(code.equals("0")) {
            return;
        }

        // Codes 201 and 203 show their own message and then the generic Error toast as well, since
        // neither branch returns.
        if(code.equals("201")) {
            showErrorMessage("Cover is open");
        }

        if(code.equals("203")) {
            showErrorMessage("No paper");
        }

        showErrorMessage("Error " + code);
    }

    private void showErrorMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
