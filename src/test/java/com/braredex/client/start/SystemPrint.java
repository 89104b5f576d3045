/*
 * Intercepts PrintManager.print under Robolectric and drives the given PrintDocumentAdapter
 * through start, layout on an A4 monochrome page at 300 dpi with no margins, and a write of all
 * pages into a temporary PDF file. When layout or write reports back, end records a Job in the
 * static JOBS list, holding either the file's bytes or a failure message, and then calls onFinish.
 * takeJobs drains that list for the test. textLines reads the result roughly: it finds each
 * content stream, inflates Flate streams, and regroups the strings shown by text operators into
 * lines.
 */
package com.braredex.client.start;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Android's system print (the print dialog and a PDF printer): PrintManager.print runs the app's document adapter as
 * the print system does (start, layout for A4, write into a file, finish) and keeps each job's name and document.
 */
@Implements(PrintManager.class)
public class SystemPrint {
    /**
     * Copy-on-write because jobs may be recorded from adapter callbacks on other threads while a
     * test reads them.
     */
    private static final List<Job> JOBS = new CopyOnWriteArrayList<>();

    /** A print job: its name and the document written (or why none was). */
    public static final class Job {
        public final String name;
        public final byte[] document;
        public final String failure;

        Job(String name, byte[] document, String failure) {
            this.name = name;
            this.document = document;
            this.failure = failure;
        }
    }

    /** The jobs printed since the last call. */
    public static List<Job> takeJobs() {
        // Copying first and then removing those same jobs means a job recorded between the two
        // steps stays for the next call instead of being lost.
        List<Job> jobs = new ArrayList<>(JOBS);
        JOBS.removeAll(jobs);
        return jobs;
    }

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        // The caller's attributes are ignored; every job is laid out on this same fixed page.
        PrintAttributes page = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "PDF", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).build();
        // The adapter is called directly, so an adapter that answers at once has its job recorded
        // before print returns, and one that answers later records it then.
        adapter.onStart();
        // The old attributes are null, as on the first layout of a job, and the metadata bundle is
        // empty.
        adapter.onLayout(null, page, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                // Writing starts only from this callback, so no file is written unless layout
                // finishes.
                write(printJobName, adapter);
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                end(printJobName, adapter, null, "layout failed: " + error);
            }

            @Override
            public void onLayoutCancelled() {
                end(printJobName, adapter, null, "layout cancelled");
            }
        }, new Bundle());
        // No PrintJob is returned; callers get null.
        return null;
    }

    private static void write(String name, PrintDocumentAdapter adapter) {
        try {
            // A temporary file is used so the whole document can be read back after the adapter
            // finishes writing.
            File file = File.createTempFile("print", ".pdf");
            file.deleteOnExit();
            // MODE_TRUNCATE ensures the adapter writes into an empty file.
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, descriptor, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages) {
                            try {
                                descriptor.close();
                                // The job's document is the whole file, whatever page ranges the
                                // adapter reports as written.
                                end(name, adapter, Files.readAllBytes(file.toPath()), null);
                            } catch (IOException e) {
                                end(name, adapter, null, e.toString());
                            }
                        }

                        @Override
                        public void onWriteFailed(CharSequence error) {
                            end(name, adapter, null, "write failed: " + error);
                        }

                        @Override
                        public void onWriteCancelled() {
                            end(name, adapter, null, "write cancelled");
                        }
                    });
        } catch (IOException e) {
            // An error creating or opening the file is recorded as the job's failure, and in that
            // case onWrite is never called.
            end(name, adapter, null, e.toString());
        }
    }

    /**
     * Every ending of a job comes through here, so each recorded job is followed by exactly one
     * onFinish call on its adapter.
     */
    private static void end(String name, PrintDocumentAdapter adapter, byte[] document, String failure) {
        JOBS.add(new Job(name, document, failure));
        adapter.onFinish();
    }

    /** The text a PDF shows, a line per text line: the strings of its content streams (plain or Flate). */
    public static List<String> textLines(byte[] pdf) {
        // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets into pdf;
        // the copyOfRange below relies on this.
        String s = new String(pdf, StandardCharsets.ISO_8859_1);
        List<String> lines = new ArrayList<>();
        // Each search resumes 6 characters past the previous match, the length of the keyword.
        for (int at = s.indexOf("stream"); at >= 0; at = s.indexOf("stream", at + 6)) {
            // This skips the match inside endstream, which is recognised by the three characters
            // before it reading end.
            if (s.startsWith("end", at - 3)) {
                continue;
            }
            // The data begins after the end-of-line that follows the keyword, which is two bytes
            // for CR LF and one otherwise; for example, a keyword at 100 followed by CR LF gives a
            // start of 108.
            int start = at + 6 + (s.startsWith("\r\n", at + 6) ? 2 : 1);
            int end = s.indexOf("endstream", start);
            // A stream with no endstream ends the scan, and the lines found so far are kept.
            if (end < 0) {
                break;
            }
            byte[] data = Arrays.copyOfRange(pdf, start, end);
            // The stream's dictionary is taken to be the text from the last " obj" before the
            // keyword, or from the start of the file if there is none; if that text names
            // /FlateDecode, the data is inflated.
            if (s.substring(Math.max(0, s.lastIndexOf(" obj", at)), at).contains("/FlateDecode")) {
                data = inflate(data);
            }
            showText(new String(data, StandardCharsets.ISO_8859_1), lines);
        }
        return lines;
    }

    /**
     * Inflates zlib data until the stream ends or the input runs out; on corrupt data it returns
     * whatever was recovered up to that point.
     */
    private static byte[] inflate(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            // needsInput ends the loop once all input is used without reaching the end of the
            // stream.
            while (!inflater.finished() && !inflater.needsInput()) {
                out.write(buffer, 0, inflater.inflate(buffer));
            }
        } catch (DataFormatException e) {
            // what inflated so far
        }
        return out.toByteArray();
    }

    /**
     * A literal string ends at the first unescaped closing parenthesis; the other tokens are the
     * operators that show text or move to a new line, so numbers, hex strings and all other
     * operators are skipped.
     */
    private static final Pattern TOKEN = Pattern.compile("\\((?:\\\\.|[^\\\\)])*\\)|T\\*|TJ|Tj|Td|TD|Tm|ET|'");

    /**
     * Strings gather until the next operator. Tj or TJ appends them to the current line, so a TJ
     * array's pieces join with no space. The ' operator first ends the line and then appends them.
     * Any other operator ends the line and drops the pending strings. Example: (Hello) Tj (World)
     * Tj T* (Next) Tj ET gives the lines HelloWorld and Next.
     */
    private static void showText(String content, List<String> lines) {
        StringBuilder line = new StringBuilder();
        StringBuilder strings = new StringBuilder();
        Matcher token = TOKEN.matcher(content);
        while (token.find()) {
            String t = token.group();
            if (t.startsWith("(")) {
                strings.append(unescape(t.substring(1, t.length() - 1)));
                continue;
            }
            boolean sameLine = t.equals("Tj") || t.equals("TJ");
            if (!sameLine) {
                endLine(line, lines);
            }
            if (sameLine || t.equals("'")) {
                line.append(strings);
            }
            strings.setLength(0);
        }
        // Flushes the last line when the stream ends without a line-ending operator.
        endLine(line, lines);
    }

    private static void endLine(StringBuilder line, List<String> lines) {
        // Blank or whitespace-only lines are dropped.
        if (line.toString().trim().length() > 0) {
            lines.add(line.toString());
        }
        line.setLength(0);
    }

    /**
     * Resolves literal-string escapes: \n, \r and \t become control characters, up to three octal
     * digits become one char, any other escaped char stands for itself, and a lone trailing
     * backslash is kept.
     */
    private static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) {
                out.append(c);
                continue;
            }
            char n = s.charAt(++i);
            if (n >= '0' && n <= '7') {
                int end = i;
                // At most three octal digits are read, starting with the one already consumed, so
                // \1234 gives the char for octal 123 (83, S) followed by 4.
                while (end < s.length() && end < i + 3 && s.charAt(end) >= '0' && s.charAt(end) <= '7') {
                    end++;
                }
                out.append((char) Integer.parseInt(s.substring(i, end), 8));
                // i moves to the last digit used, and the loop's increment then steps past it.
                i = end - 1;
            } else {
                out.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n == 't' ? '\t' : n);
            }
        }
        return out.toString();
    }
}
