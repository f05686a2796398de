package com.syrerio.dsm.ServerConfig;

import com.ibm.tivoli.remoteaccess.RemoteAccess;
import com.syrerio.dsm.ServerConfig.util.Trace;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;

/**
 * This thread reads a file from a remote server periodically and sends updates
 * to a StatusNotifier
 * 
 * 
 */

public class ProcessMonitor extends Thread {

    private RemoteAccess userRA;

    private String filename;

    private ArrayList<String> lines;

    private volatile boolean cancel = false;

    private volatile boolean cancelled = false;

    private StatusNotifier notifier;

    /**
     * Count of lines already forwarded. Each read gets the whole file again, and only the lines at
     * or past this index are sent; a read that fails and gets fewer lines leaves it as it is.
     */
    private int linesProcessed = 0;

    private int traceCount = 0;
    
    private CharsetDecoder decoder = null;

    protected ProcessMonitor(RemoteAccess userRA, String RemoteFile, StatusNotifier notifier, CharsetDecoder decoder) {
        String method = "Constructor";
        Trace.trEntry(Trace.CONFIG, this, method);

        this.notifier = notifier;
        this.userRA = userRA;
        this.filename = RemoteFile;
        this.decoder = decoder;

        Trace.trExit(Trace.CONFIG, this, method);
    }

    /**
     * Tells the read process thread to cancel
     */

    public void cancel() {

        String method = "cancel";
        Trace.trEntry(Trace.CONFIG, this, method);

        this.cancel = true;
        while (!cancelled) {
            try {
                sleep(1000);
            } catch (Exception e) {
                // do nothing
            }
        }

        Trace.trExit(Trace.CONFIG, this, method);
    }

    public void run() {

        String method = "run";
        int loopCounter = 0;
        long sleepTimer = 2000;
        Trace.trEntry(Trace.CONFIG, this, method, "Monitoring file " + this.filename);
        try {
            // Polls every 2 seconds for the first 16 passes, then every 10 seconds. A cancel
            // request can wait for up to one sleep before the loop sees it.
            while (!cancel) {

                this.read();

                for (int i = this.linesProcessed; i < this.lines.size(); i++) {
                    notifier.addMessage(this.lines.get(i) + "\n");
                }
                this.linesProcessed = Math.max(this.linesProcessed, this.lines.size());

                try {
                    if (loopCounter > 15) {
                        sleepTimer = 10000;
                    } else {
                        loopCounter = loopCounter + 1;
                    }

                    if (!cancel) // If just set to cancel break out of loop and
                    // carry on with run.
                    {
                        sleep(sleepTimer);
                    }
                } catch (Exception e) {
                    Trace.trFFDC(Trace.CONFIG, this, method, e);
                }
            }
            // One more read after the cancel, so lines written between the last poll and the
            // cancel are still delivered.
            this.read();
            for (int i = this.linesProcessed; i < this.lines.size(); i++) {
                notifier.addMessage(this.lines.get(i) + "\n");
            }

        } catch (Exception e) {
            Trace.trFFDC(Trace.CONFIG, this, method, e);
        }
        // Always set, even after an exception, so a caller blocked in cancel is released.
        cancelled = true;

        Trace.trExit(Trace.CONFIG, this, method);
    }

    /**
     * Replaces lines with the current file contents. If the file is missing or cannot be read,
     * lines may be empty or partial and no exception escapes. The entry and exit trace is written
     * only once every 31 calls.
     */
    private void read() {
        String method = "read";
        boolean issueTrace = false;
        traceCount++;

        // Issue a trace only every 30 reads
        if (traceCount > 30) {
            Trace.trEntry(Trace.CONFIG, this, method);
            issueTrace = true;
            traceCount = 0;
        }

        lines = new ArrayList<String>();

        try {
            BufferedReader reader;
            
            if(decoder == null)
            {
            	// Default reader if no decoder is given
            	reader = new BufferedReader(userRA
                        .getFileReader(filename));
            }
            else
            {
            	// Specify a charset decoder
            	reader = new BufferedReader(userRA
                        .getFileReader(filename,decoder,userRA.getLineSeparator()));            	
            }
            
            String line = reader.readLine();
            

            Trace.trPrintf(Trace.CONFIG, this, method, "File " + this.filename + " now being read.");

            while (line != null) {
                
                lines.add(line);

                line = reader.readLine();
            }
            reader.close();
        } catch (FileNotFoundException fnfe) {
            Trace.trPrintf(Trace.CONFIG, this, method, "File " + this.filename + " not created yet.");
        } catch (IOException ioe) {
            Trace.trPrintf(Trace.CONFIG, this, method, "File " + this.filename + " not ready to be read yet");

        } catch (Exception e) {
            Trace.trFFDC(Trace.CONFIG, this, method, e);
        }
        if (issueTrace)
            Trace.trExit(Trace.CONFIG, this, method);
    }

}
