/*
 * Sends ReportLog message text to a BufferedWriter held in a static field, so setWriter must run
 * before print(String); write failures are only printed.
 */
package fendato.report.vbscript.parser;

import fendato.report.internal.ReportLog;

import java.io.BufferedWriter;

public class TestDelegate implements ReportLog.Delegate {

    static BufferedWriter writer = null;

    public void setWriter(BufferedWriter bw) {
        writer = bw;
    }

    public void print(Throwable ex) {

    }

    public void print(String msg) {
        try {
	    writer.write(msg);
        }
        catch(Exception exc) {
            exc.printStackTrace();
        }
    }
}
