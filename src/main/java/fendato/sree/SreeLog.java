/*
 * Sends log messages and throwables either to a configured delegate or, when their level reaches
 * the threshold, to standard error and a print writer. On the first print, the instance configures
 * itself from SreeEnv properties (output file, stderr flag, detail level, delegate class), so
 * SreeEnv properties must be readable by then. SreeEnv.init ends by calling init here, which
 * installs the shared instance. Each print bumps a counter; every MAX_COUNT+1 prints the log file
 * size is checked, and an oversized file is copied into a logs directory and emptied.
 */
package fendato.sree;

import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.sree.internal.SUtil;
import fendato.uql.XPrincipal;
import fendato.util.GroupedThread;
import fendato.util.Tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Date;

/**
 * SreeLog provides logging messages functionality to sree framework. The message
 * can be printed to different output according to the configuration and the message
 * level.
 */
public class SreeLog extends ReportLog {
    /**
     * Print an error message.
     * @param msg message.
     * @param level printing level.
     */
    protected synchronized void printMessage(String msg, int level) {
		// try to init if first time called
		initInstance();
		// Size is checked on every call, but the file is looked at only when the counter passes
		// MAX_COUNT.
		checkSize();

		// With a delegate, the message goes to it at any level, and neither stderr nor the writer
		// gets it.
		if(delegate != null) {
	    	delegate.print(msg, level);
		}
		else if(level >= this.level) {
	    	// The pattern arguments are the message at index 0, the level name at index 1 and the
	    	// date at index 2; level indexes levelNames, so it must stay inside that array.
	    	Object[] args = { msg, levelNames[level], new Date() };
	    	String str = MessageFormat.format(format, args);

	    	if(stderr) {
				System.err.println(str);
			}

	    	if(writer != null) {
				writer.println(str);
				writer.flush();
	    	}
		}
    }

    /**
     * Print a throwable.
     * @param e exception.
     * @param level printing level.
     */
    public synchronized void printError(Throwable e, int level) {
		// try to init if first time called
		initInstance();
		checkSize();

		// show group info
		Thread th = Thread.currentThread();
		// Collects the thread's non-null records and the user, comma-separated, e.g. records r1
		// and null plus user admin give "Context:r1, user:admin".
		StringBuffer ctx = new StringBuffer();
		
		if(th instanceof GroupedThread) {
	    	int count = ((GroupedThread) th).getRecordCount();

	    	for(int i = 0; i < count; i++) {
				Object val = ((GroupedThread) th).getRecord(i);

				if(val != null) {
		    		if(ctx.length() > 0) {
						ctx.append(',');
						ctx.append(' ');
		    		}

		    		ctx.append(val);
				}
	    	}
	    	
	    	XPrincipal principal = (XPrincipal) ((GroupedThread) th).getPrincipal();
	    	
	    	if(principal != null) {
	    		if(ctx.length() > 0) {
	    			ctx.append(',');
	    			ctx.append(' ');
	    		}
	    		
	    		ctx.append("user:" + principal.getName());
	    	}
		}
		
		if(ctx.length() > 0) {
			ctx.insert(0, "Context:");
		}

		if(delegate != null) {
			if(ctx.length() > 0) {
				// The context goes to the delegate as its own DEBUG message before the throwable.
				delegate.print(ctx.toString(), DEBUG);
			}

			delegate.print(e, level);
		}
		else if(level >= this.level) {
	    	Object[] args = { e.getMessage(), levelNames[level], new Date() };
	    	String str = MessageFormat.format(format, args);

	    	if(stderr) {
	    		// Context lines are written only when the threshold is 1 or lower.
	    		if(ctx.length() > 0 && this.level <= 1) {
	    			System.err.println(ctx.toString());
	    		}
	    		
				System.err.println(str);
				e.printStackTrace();
			}

	    	if(writer != null) {
	    		if(ctx.length() > 0 && this.level <= 1) {
	    			writer.println(ctx.toString());
		    	}

				writer.println(str);
				e.printStackTrace(writer);
				writer.flush();
	    	}

	    	// The grouped thread's own stack is added after the exception trace.
	    	if(th instanceof GroupedThread) {
	    		if(stderr) {
					StackTraceElement[] stacks = ((GroupedThread) th).getStackTrace();

					for(int i = 0; i < stacks.length; i++) {
		    			System.err.println("\tat " + stacks[i]);
					}
	    		}

	    		if(writer != null) {
					StackTraceElement[] stacks = ((GroupedThread) th).getStackTrace();

					for(int i = 0; i < stacks.length; i++) {
		    			writer.println("\tat " + stacks[i]);
					}

	    			writer.flush();
	    		}
	    	}
		}

		// Follows the SQLException chain recursively, logging each next exception at the same
		// level.
		if(e instanceof SQLException) {
	    	SQLException sqle =
		    ((SQLException) e).getNextException();

	    	if(sqle != null) {
				printError(sqle, level);
	    	}
		}
    }

    /**
     * Set if print message to standard err.
     */
    public static void setStdErr(boolean stderr) {
		((SreeLog) getLog()).setUseStdErr(stderr);
    }

    /**
     * Set a PrintWriter to print the log.
     */
    public static void setWriter(PrintWriter writer) {
		((SreeLog) getLog()).setUseWriter(writer);
    }

    private synchronized void setUseStdErr(boolean stderr) {
		this.stderr = stderr;
    }
	
    private synchronized void setUseWriter(PrintWriter writer) {
		initInstance();

		// Only the writer opened from log.output.file is closed when it is replaced; a writer
		// handed in by a caller is never closed here. Calling initInstance first stops a later
		// lazy init from overwriting the new writer.
		if(this.writer != null && this.writer == fileWriter && writer != fileWriter) {
			this.writer.close();
		}

		this.writer = writer;
    }

    /**
     * Initialize SreeLog.
     */
    static synchronized void init() {
		// Installs a SreeLog as the shared log only if another kind is in place.
		if(!(getLog() instanceof SreeLog)) {
	    	ReportLog.setLog(new SreeLog());
		}

		checkSize0();
    }

    /**
     * Sree log needs to initialize after sree env.
     */
    private void initInstance() {
		if(!inited) {
	    	// Set before configuring, so a failure is not retried; any exception skips the
	    	// remaining settings, e.g. a non-numeric log.detail.level leaves the delegate
	    	// unloaded.
	    	inited = true;

	    	try {
				String log = SUtil.verifyLog(SreeEnv.getProperty("log.output.file", "sree.log"), "sree.log");
				System.err.println("Writing Sree log to: " + log);
				// The file is opened for appending, so earlier runs' output is kept.
				writer = fileWriter = new PrintWriter(new FileOutputStream(log, true));

				String out = SreeEnv.getProperty("log.output.stderr", "true");
				stderr = out.equalsIgnoreCase("true");

				String str = SreeEnv.getProperty("log.detail.level", "2");
				int level = Integer.parseInt(str);
				setThresholdLevel(level);

				String delegateStr = SreeEnv.getProperty("log.delegate.class");
				
				if(delegateStr != null && delegateStr.length() > 0) {
					Class<?> delegateCls = Class.forName(delegateStr);
					ReportLog.Delegate delegate = (ReportLog.Delegate) delegateCls.newInstance();
					setLogDelegate(delegate);
				}

				String msg = "Acme " + ReportSheet.getVersion() +
					" build " + Tool.getBuildNumber() + " started at " + new Date();
				System.err.println(msg);
				writer.println(msg);
	    	} catch(Throwable ex) {
				ex.printStackTrace();
	    	}
		}
    }

    /**
     * Dispose the report log.
     */
    public static void dispose() {
    	ReportLog log = getLog();
    	
    	if(log instanceof SreeLog) {
    		((SreeLog) log).disposeLog();
    	}
    }

    /**
     * After this the writer is null, so later messages reach only stderr or the delegate.
     */
    private synchronized void disposeLog() {
    	// a log never opened is not opened by a later message either
    	inited = true;

    	if(writer != null) {
    		writer.flush();
    		writer.close();
    		writer = null;
    	}
    }
    
    private void checkSize() {
		count ++;

		if(count > MAX_COUNT) {
	    	checkSize0();
	    	count = 0;
		}
    }

	private static void checkSize0() {
		
		String logFile = SUtil.verifyLog(SreeEnv.getProperty("log.output.file", "sree.log"), "sree.log");
		
		try {
			File file = new File(logFile);
			long logFileLimit = Long.parseLong(SreeEnv.getProperty("report.log.max", "1024"));

			// The limit is in kilobytes: the default 1024 allows 1,048,576 bytes before a backup.
			if(file.length() > logFileLimit * 1024L) {
				createLogBakFile();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	private static synchronized void createLogBakFile() {
		String logFile = Tool.replaceAll(SUtil.verifyLog(SreeEnv.getProperty("log.output.file", "sree.log"), "sree.log"), "/", File.separator);
		String logDir = logFile.substring(0, logFile.lastIndexOf(File.separator)) + File.separator + "logs";
		
		if((new File(logDir)).exists() == false) (new File(logDir)).mkdirs();

		int i = 0;
		java.sql.Date now = new java.sql.Date(System.currentTimeMillis());
		// java.sql.Date prints as year-month-day, so backups are named per day, with -1, -2 and so
		// on appended until a free name is found.
		String filePath = logDir + File.separator + "sree." + now + ".log";
		
		while((new File(filePath)).exists()) {
			i++;
			filePath = logDir + File.separator + "sree." + now + "-" + i + ".log";
		}
		
		File bakFile = new File(filePath);
		
		try {
			File src = new File(logFile);
			FileInputStream fis = new FileInputStream(src);
			FileOutputStream fos = null;

			try {
				fos = new FileOutputStream(bakFile);
				Tool.copyTo(fis, fos);
			}
			finally {
				fis.close();

				if(fos != null) {
					fos.close();
				}
			}
			
			// Reopening the source without append empties it, now that the copy holds its content.
			fos = new FileOutputStream(src, false);
			byte[] b = new byte[]{};
			fos.write(b);
			fos.close();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}

    private int count = 0;
    private boolean inited = false;
    private boolean stderr = false;
    private PrintWriter writer = null;
    /**
     * Marks the writer this class opened itself, so setUseWriter knows which one it may close.
     */
    private PrintWriter fileWriter = null;
    /**
     * Static and not final, so the print interval between size checks is shared by every instance.
     */
    static int MAX_COUNT = 10000;
}
