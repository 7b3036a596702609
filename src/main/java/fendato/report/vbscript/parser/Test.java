/*
 * Drives a translation test run: main checks that args[0] names a file listing script files, opens
 * TestCases.log, and hands that BufferedWriter to a TestDelegate installed as the ReportLog
 * delegate, so logged messages go to the same file. It then runs TestCases on args[0] against a
 * StyleSheet set to script language 2, and closes the writer. markStart and markEnd write to the
 * shared static writer, so they work only after main has opened it, and markEnd needs markStart to
 * have set start first.
 */
package fendato.report.vbscript.parser;

import fendato.report.ReportSheet;
import fendato.report.StyleSheet;
import fendato.report.internal.ReportLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

/**
 * This class is used to test the changes for the translator.
 * The class executes using the files specified in args[0] and writes
 * its output to TestCases.log.
 */

public class Test {

    static File file = null;
    static BufferedWriter writer = null;
    static Date start = null;
    static Date end = null;

    /**
     * Test Driver.  Executes the appropriate test suite
     */
    public static void main(String[] args) {
        new Test();
	TestDelegate del = new TestDelegate();
        // A missing or empty argument prints the usage text and exits with status 0.
        if(args.length==0 || args[0].equals("")) {
            System.out.println("Usage: fendato.report.vbscript.parser.Test [args...]\n\nwhere args[0] = path/name of file containing a list of valid script file names.");
            System.exit(0);
        }

	try {
            file = new File("TestCases.log");
	    writer = new BufferedWriter(new FileWriter(file));
	}
	catch(Exception exc) {
	    exc.printStackTrace();
	    System.exit(0);
	}
	del.setWriter(writer);
	ReportLog.setDelegate(del);

        ReportSheet report = new StyleSheet();
        report.setScriptLanguage(2);
        TestCases runner = new TestCases();
        runner.setReportSheet(report);
        runner.execute(args[0]);

        try {
	    if(writer!=null) {
		writer.close();
                new TestLog();
	    }
        }
        catch(Exception exc) {
            exc.printStackTrace();
            System.exit(0);
        }
    }

    public static void markStart() {
        start = new Date();
	try {
            writer.write("<<< Test Start: " + start.toString() + " >>>\n");
	}
	catch(Exception exc) { 
	    exc.printStackTrace();
	    System.exit(0);
	}
    }

    public static void markEnd() {
        end = new Date();
        // Elapsed milliseconds become seconds with at most two decimals: 1234 ms gives 1.234,
        // printed as 1.23.
        long duration = end.getTime() - start.getTime();
        float dura = ((float) duration)/1000.0F;
        NumberFormat nf = new DecimalFormat("0.##");
	try {
            writer.write("\n<<< Test End: " + end.toString() + " >>>\n");
            writer.write("\n<<< Test Duration: " + nf.format(dura) + " seconds >>>");
	}
        catch(Exception exc) {
            exc.printStackTrace();
            System.exit(0);
        }
    }
}
