package fendato.sree.internal;

import fendato.sree.SreeLog;
import fendato.util.GroupedThread;
import fendato.util.Tool;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * CommandExecutor execute the specified command in a separate process
 * and save the command outputs.
 * 
 */

public class CommandExecutor {
	/**
	 * Constructor.
	 * @param cmd the command and arguments.
	 * @param workdir the work directory.
	 */
	public CommandExecutor(String cmd, File workdir) {
		// The string is split on whitespace into the program name and its arguments.
		this.cmd = cmd.trim().split("\\s+");
		this.workdir = workdir;
	}

	/**
	 * Constructor.
	 * @param cmd the command and arguments.
	 * @param workdir the work directory.
	 */
	public CommandExecutor(String[] cmd, File workdir) {
		this.cmd = cmd;
		this.workdir = workdir;
	}

	/**
	 * Execute the command.
	 */
	public void exec() throws IOException {
		// Clearing the buffers keeps a repeated exec from mixing in output of an earlier run.
		error.setLength(0);
		input.setLength(0);
		
		// A null environment makes the child inherit this process's environment; a null work
		// directory uses the current one.
		Process process = Runtime.getRuntime().exec(cmd, null, this.workdir);
		// Both output streams are drained on their own threads so the child does not block on a
		// full pipe.
		ReadStream serror = new ReadStream(error, process.getErrorStream());
		ReadStream sinput = new ReadStream(input, process.getInputStream());

		serror.start();
		sinput.start();

		try {
			// Each reader is waited on for up to 60 seconds before waiting for the process to
			// exit.
			serror.join(60000L);

			if(sinput.isAlive()) {
				sinput.join(60000L);
			}

			exitValue = process.waitFor();
			process.getOutputStream().close();
		}
		catch(InterruptedException ex) {
			throw new IOException(ex.toString());
		}
	}

	/**
	 * Get the input info array. Each element in the array is a line
	 * of text.
	 */
	public String[] getInputInfo() {
		// Each stored line ends with a newline, so splitting on "\n" gives one element per line.
		return Tool.split(input.toString(), "\n");
	}

	/**
	 * Get the error info array. Each element in the array is a line
	 * of text.
	 */
	public String[] getErrorInfo() {
		return Tool.split(error.toString(), "\n");
	}

	/**
	 * Get input info.
	 */
	public String getInput() {
		return input.toString();
	}

	/**
	 * Get error info.
	 */
	public String getError() {
		return error.toString();
	}

	/**
	 * Get the exit code of the process.
	 */
	public int getExitValue() {
		return exitValue;
	}

	private class ReadStream extends GroupedThread  {
		public ReadStream(StringBuffer buf, InputStream in) {
			this.reader = new BufferedReader(new InputStreamReader(in));
			this.buffer = buf;
		}

		public void run() {
			String line = null;

			try {
				while((line = this.reader.readLine()) != null) {
					// Every line is also logged as it is read.
					SreeLog.print(line, SreeLog.TRACE);
					this.buffer.append(line + '\n');
				}
			}
			catch(IOException ex) {
				SreeLog.print(ex, SreeLog.ERROR);
			}
			finally {
				try {
					this.reader.close();
				}
				catch(IOException ex) {
					SreeLog.print(ex, SreeLog.ERROR);
				}
			}
		}

		BufferedReader reader;
		StringBuffer buffer;
	}

	private String[] cmd = null;
	private File workdir = null;
	private int exitValue;
	private StringBuffer error = new StringBuffer();
	private StringBuffer input = new StringBuffer();
}
