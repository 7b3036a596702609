/*
 * Appends migration messages and stack traces to a log file and can echo them to standard error,
 * using static state that is set up on first use. Every print method calls init first. Its first
 * run opens the file in append mode, writes a timestamped header and fixes the stderr flag.
 * setLogFile and setStderr override the log.migrator.file and log.output.stderr properties, but
 * only if called before the first print.
 */
package fendato.report.io.crystal;

import fendato.report.ReportEnv;
import fendato.report.ReportLog;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

public class MigratorLog {
    public static void print(String msg) {
        init();
        print(msg, stderr);
    }

    public static void print(String msg, boolean toStderr) {
        init();

        if(toStderr) {
            System.err.println(msg);
        }

        // Skipped when init could not open the file, which leaves at most the stderr echo.
        if(writer != null) {
            writer.println(msg);
            writer.flush();
        }
    }

    public static void print(Throwable th) {
        init();
        print(th, stderr);
    }

    public static void print(Throwable th, boolean toStderr) {
        init();

        if(toStderr) {
            ReportLog.print(th, ReportLog.ERROR);
        }

        if(writer != null) {
            th.printStackTrace(writer);
            writer.flush();
        }
    }

    /**
     * Open the log file and read the stderr setting on first use.
     */
    private static void init() {
        if(!inited) {
            // Set first so the nested print calls below return from init at once instead of
            // recursing. They run while stderr is still false, so the header goes only to the
            // file. If opening the file throws, the warning is logged, the stderr setting is never
            // read and stderr stays false.
            inited = true;

            try {
                String file;

                if(logFile != null && logFile.length() > 0) {
                    file = logFile;
                } else {
                    file = ReportEnv.getProperty("log.migrator.file",
                                                 "migrator.log");
                }

                writer = new PrintWriter(new FileOutputStream(file, true));
                print("");
                print("===============" + "LogTime: " +
                      new Date() + "===============");
                print("NOTE!!! Due to Crystal's bug, all bold information in the fonts can't be read out.");

                if(strStderr != null && strStderr.length() > 0) {
                    stderr = strStderr.equalsIgnoreCase("true");
                } else {
                    stderr = ReportEnv.getProperty("log.output.stderr",
                                                   "true").equalsIgnoreCase("true");
                }
            } catch(Throwable ex) {
                ReportLog.print(ex, ReportLog.WARNING);
            }
        }
    }

    static String logFile = null;
    static String strStderr = null;

    public static void setLogFile(String file) {
        logFile = file;
    }

    public static void setStderr(String stderr) {
        strStderr = stderr;
    }

    static boolean inited = false;
    static boolean stderr = false;
    static PrintWriter writer = null;
}
