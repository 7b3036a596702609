package fendato.sree.store.port;

import fendato.util.GroupedThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Vector;

/**
 * Storage implementation that keeps files in a CVS repository.
 */
public class CVSStorage implements Storage {
	/**
	 * The step for version number of each commit.
	 */
	private final static int VERSION_STEP = 10;

	/**
	 * Constructor for creating a cvs storage.
	 * @param res the location of the cvs repository.
	 * @param workpath the location of the cvs work path.
	 */
	public CVSStorage(String res, String workpath) throws Exception {
		if (res == null || workpath == null) {
			throw new Exception("Error: CVSStorage workpath or repository is null");
		}

		this.workpath = workpath;
		workdir = new File(workpath);
		workdir.mkdirs();

		File repository = new File(res);

		//verify if cvs command can be executed
		if(verifyCVSExecutingPath() == false) {
			throw new Exception("Can not execute cvs command!");
		}

		// An existing directory becomes a :local: root. Otherwise res is used as the CVS root
		// string, and the repository is the text after its last colon, e.g. ":ext:host:/repo"
		// gives "/repo".
		if(repository.isDirectory()) {
			this.res=":local:"+repository.getCanonicalPath();
			configCVS(repository.getCanonicalPath(), this.res);
		}
		else {
			this.res=res;
			configCVS(res.substring(res.lastIndexOf(":") + 1), this.res);
		}
	}

	/**
	 * Add a folder to the cvs repository, if the folder exists, do nothing.
	 */
	public void addFolder(String path) throws IOException {
		mkDirs(path, true);
	}

	/**
	 * Check out a file from the cvs repository.
	 * <pre>command:<p>
	 * mkdirs path;
	 * cvs update -A path;
	 * </pre>
	 */
	public File checkOutFile(String path, String version) throws IOException {
		File file = new File(workpath + sep + path);

		//clear the file before update
		file.delete();

		//get directories for this path
		if (!mkDirs(path, false)) {
			throw new IOException("Can not add directories to cvs for " + path);
		}

		String[] upCommand;
		// With no version, -A clears sticky tags and fetches the head; otherwise -r fetches that
		// revision.
		if (version == null) {
			upCommand = new String[]{"cvs", "-d", res, "up", "-A", path};
		}
		else {
			upCommand = new String[]{"cvs", "-d", res, "up", "-r", version, path};
		}

		//update
		if (!ce.exec(upCommand, workdir)) {
			return null;
		}

		if (ce.getExitValue() == 0) {
			if (file.exists() && file.isFile()) {
				return file;
			}

			System.out.println("Error:CVSStorage--File \"" + file
				+ "\\ version " + version
				+ " you want is not in the CVS system,"
				+" it can't be checked out");
			return null;
		}

		String errormsg = getErrorMsg(ce.getErrorInfo());

		System.out.println("Error:CVSStorage--checkout path" + path
		  + ":error" + errormsg);

		return null;
	}

	/**
	 * Add a new file to the cvs storage.
	 * <p>
	 * <pre>command: <p>
	 * mkdirs path;
	 * cvs add path;
	 * cvs update -A path;(if file already exsits)
	 * cvs commit path; (commit the file)
	 * return value
	 * </pre>
	 * @return null if error happen when add or commit, return the version number
	 * of the file if add and commit successfully.
	 */
	public String addFile(String path) {
		if(path == null || "/".equals(path)) {
			System.out.println("Error:CVSStorage can not add null or '/'");
		}

		File file = new File(workpath + sep + path);

		//verify if it is file
		if(file.isDirectory()) {
			System.out.println("Error:CVSStorage can not add file " + path
				+ ". It is a directory");
		}

		//get directories for this file
		if(!mkDirs(path, false)) {
			System.out.println("Error:CVSStorage can not make directories for"
							   +"  " + path);
			return null;
		}

		// -kb adds the file as binary, so CVS does no keyword expansion or line-ending conversion.
		String[] addCommand = {"cvs", "-d", res, "add", "-kb", path};

		//add this file
		if (!ce.exec(addCommand, workdir)) {
			return null;
		}

		String errormsg = getErrorMsg(ce.getErrorInfo());

		//the add succeeded if cvs asks for a commit, or if the file
		//already exists and can be updated.
		boolean addError = true;
		if(errormsg.indexOf("use 'cvs commit' to add this file permanently") != -1) {
			addError = false;
		}
		else if(errormsg.indexOf("already exists, with version number") != -1) {
			// The file is already versioned, so the working copy is brought to the head before
			// committing.
			String[] updateCommand = {"cvs", "-d", res, "update", "-A", path};

			//the file already exists, so we need to update it
			if (!ce.exec(updateCommand, workdir)) {
				return null;
			}

			if (ce.getExitValue() == 0) {
				addError = false;
			}
			else {
				errormsg = getErrorMsg(ce.getErrorInfo());
			}
		}

		if(addError) {
			System.out.println("Error:CVSStorage add " + path
							   + " :error " + errormsg);
			return null;
		}

		//command for committing the file
		String[] commitCommand = {"cvs", "-d", res, "commit", "-m", TAG, path};

		//commit the file
		if (!ce.exec(commitCommand, workdir)) {
			return null;
		}

		//commit error
		if (ce.getExitValue() != 0) {
			errormsg = getErrorMsg(ce.getErrorInfo());

			System.out.println("Error:CVSStorage commit " + path
							   + " :error " + errormsg);
			return null;
		}

		String version = null;
		String[] error = ce.getInputInfo();

		//get version number for committed
		for (int i = 0, length = error.length; i < length; i++) {
			int index = error[i].indexOf("revision");

			if (index >= 0) {
				int end = error[i].indexOf(';');

				if (end > index + 10) {
					version = error[i].substring(index + 10, end);
					break;
				}
				else if (end == -1) {
					version = error[i].substring(index + 10).trim();
					break;
				}
			}
		}

		// Output mentioning "delete" is not treated as a committed revision.
		if(version == null || version.indexOf("delete") != -1) {
			return null;
		}

		return version;
	}

	/**
	 * Configure cvs to make it availabel for following command,
	 * else excute cvs command will get error.
	 */
	private void configCVS(String wrepository, String wroot) throws IOException {
		// Writes CVS/Repository and CVS/Root by hand so workpath acts as a checked-out working
		// copy without running cvs checkout.
		File cvsF = new File(workpath + File.separator + "CVS");

		//init work directory and repository directory
		workdir.mkdirs();
		cvsF.mkdirs();

		if(!workdir.isDirectory() || !cvsF.isDirectory()) {
			throw new IOException("Error: CVSStorage can not make " +
								  "cvs work directory!");
		}

		boolean boo = overwrite(workpath + sep + "CVS" + sep + "Repository",
							wrepository);
		// overwrite() is called before && so the Root file is written even when Repository was
		// already current. Entries is reset only when both were rewritten.
		boo = (overwrite(workpath + sep + "CVS" + sep + "Root", wroot) && boo);

		//create Entries file if repository and root are updated.
		if(boo) {
			createFile(workpath + sep + "CVS" + sep + "Entries", "");
		}
	}

	/**
	 * Returns false if some line of the file already starts with obj. Otherwise replaces the whole
	 * file with obj and returns true.
	 */
	private boolean overwrite(String file, String obj) throws IOException{
		File REFile = new File(file);

		try {
			String line;
			BufferedReader READER;

			if(REFile.isDirectory()) {
				throw new IOException(file+" is a directory...");
			}

			if(!REFile.exists()){
				createFile(file, obj);
				return true;
			}

			READER = new BufferedReader(new InputStreamReader(
				new FileInputStream(REFile)));

			while((line=READER.readLine())!=null) {
				if(line.startsWith(obj)) {
					READER.close();
					return false;
				}
			}

			READER.close();
			createFile(file, obj);
		}
		catch (Exception e) {
			throw new IOException(e.toString());
		}

		return true;
	}

	private void createFile(String file, String obj) throws IOException{
		FileOutputStream fout;

		try {
			fout = new FileOutputStream(file);
			// Written in the platform default charset, with no trailing newline.
			fout.write(obj.getBytes());
			fout.close();
		}
		catch(Exception e) {
			throw new IOException(e.toString());
		}
	}

	/**
	 * Verify if the cvs command can be executed.
	 */
	private boolean verifyCVSExecutingPath() throws Exception {
		//execute cvs -version
		String[] command = { "cvs", "-version" };

		ce.exec(command, workdir);

		if (ce.getExitValue() != 0) {
			String errormsg = getErrorMsg(ce.getErrorInfo());

			System.out.println("Error:CVSStorage verifyCVSExecutingPath "
				+" :error " + errormsg);

			return false;
		}

		return true;
	}
	/**
	 * Make sure the directories of the path exist and are added to cvs.
	 * If any one of directory of the path is not added to the cvs,
	 * this method will add the directory to cvs.
	 * @param isPath indicate path is the path for a directory.
	 */
	private boolean mkDirs(String path, boolean isPath){
		if (path == null) {
			return false;
		}

		// A file path without "/" lies at the top of the work area and needs no directories.
		if (path.equals("/") || (path.indexOf("/") == -1 && !isPath)) {
			return true;
		}

		if (!isPath) {
			// Strips the file name, e.g. "a/b/c.srt" becomes "a/b".
			path = path.substring(0, path.lastIndexOf("/"));
		}

		File DIR = new File(workpath + sep + path);

		//make directories if necessary
		DIR.mkdirs();

		if(!DIR.exists()) {
			return false;
		}

		String[] command = {"cvs", "-d", res, "add", path};

		if (!ce.exec(command, workdir)) {
			return false;
		}

		// If cvs add fails, the parent is added first, recursively, and the add is retried once.
		// The recursion stops at a path with no "/".
		if (ce.getExitValue() != 0) {
			// if the parent directory is not added yet,
			// add it first and then try again.
			if(path.lastIndexOf("/") != -1 && mkDirs(path.substring(0,
				path.lastIndexOf("/")), true)) {
				// if add successfully , add the top level again.
				if (!ce.exec(command, workdir)) {
					return false;
				}
				else if (ce.getExitValue() == 0) {
					return true;
				}
			}

			return false;
		}

		return true;
	}

	/**
	 * Return the command executed by this subProcess.
	 */
	private String getCommand(String[] command) {
		StringBuffer result = new StringBuffer();

		// get command
		for (int i = 0; i < command.length; i++) {
			result.append(" " + command[i] + " ");
		}

		return result.toString();
	}

	/**
	 * Get Version of commited file.
	 */
	private String getVersion(Process subProcess) throws IOException {
		BufferedReader rdr = new BufferedReader(new InputStreamReader(
			subProcess.getInputStream()));

		String line;
		String version = null;

		try {
			// find verion number
			while ((line = rdr.readLine()) != null) {
				int index = line.indexOf("revision");
				if (index >= 0) {
					int end = line.indexOf(';');
					if (end > index + 10) {
						version = line.substring(index + 10, end);
						return version;
					}
					else if (end == -1) {
						version = line.substring(index + 10).trim();
						return version;
					}
				}
			}
		}
		catch (IOException e) {
			throw new IOException(
				"Error: CVSStorage can not get commit version" + e.toString());
		}
		finally {
			try {
				rdr.close();
			}
			catch (IOException ign) {
			}
		}

		return version;
	}

	/**
	 * This class is a class for executing a cvs command and return result.
	 */
	class CommandExecutor {
		/**
		 * execute a command in a working directory.
		 *
		 * @return if command is executed, return true, else , return false.
		 */
		public boolean exec(String[] command, File workdir) {
			try{
				Process subProcess;
				ReadStream errorRS;
				ReadStream inputRS;

				// empty the output info
				error.setLength(0);
				input.setLength(0);
				// stdout and stderr are drained on separate threads so the process cannot block on
				// a full pipe. Each join waits up to 60 seconds; waitFor() has no limit.
				subProcess = Runtime.getRuntime().exec(command, null, workdir);
				errorRS = new ReadStream(error, subProcess.getErrorStream());
				inputRS = new ReadStream(input, subProcess.getInputStream());
				errorRS.start();
				inputRS.start();
				errorRS.join(60 * 1000);

				if (inputRS.isAlive()) {
					inputRS.join(60 * 1000);
				}

				// true only means the command ran. Callers must still check getExitValue().
				existValue = subProcess.waitFor();
				subProcess.getOutputStream().close();
				return true;
			}
			catch(Exception e) {
				e.printStackTrace();
			}

			return false;
		}

		/**
		 * Get the input info of command execution
		 */
		public String[] getInputInfo() {
			return split(input.toString(), '\n');
		}

		/**
		 * Get the error info of command execution
		 */
		public String[] getErrorInfo() {
			return split(error.toString(), '\n');
		}

		/**
		 * Get exit value
		 */
		public int getExitValue() {
			return existValue;
		}

		/**
		 * Split a string into a string array with spcial token.
		 */
		private String[] split(String msg, char token) {
			List list = new Vector();

			int index = -1;

			while ((index = msg.indexOf(token)) >= 0) {
				list.add(msg.substring(0, index));
				msg = msg.substring(index + 1);
			}

			String[] split = new String[list.size()];
			list.toArray(split);
			return split;
		}

		/**
		 * This class is Thread, and need to be run as thread.
		 */
		private class ReadStream extends GroupedThread {
			public ReadStream(StringBuffer buf, InputStream in) {
				reader=new BufferedReader(new InputStreamReader(in));
				buffer = buf;
			}

			public void run() {
				String linestr;

				try {
					while((linestr = reader.readLine()) != null){
						buffer.append(linestr + '\n');
					}
				}
				catch(Exception e) {
				}
				finally {
					try {
						reader.close();
					}
					catch(Exception e) {
					}
				}
			}

			BufferedReader reader;
			StringBuffer buffer;
		}

		private int existValue;
		private StringBuffer error = new StringBuffer();
		private StringBuffer input = new StringBuffer();
	}

	/**
	 * Find error msg from cvs return message.
	 *
	 * @return the error message, if there is no error msg, return null.
	 */
	private String getErrorMsg(String[] errArray) {
		// Returns the first line that matches any known pattern, or null when none does.
		for (String msg : errArray) {
			// there is a version 1789 in the
			// repository which is not modified from the trunk version 1799.
			if (msg.indexOf("there is a version") != -1) {
				return msg;
			}

			// cvs: cvs.exe [add aborted]: '<file>' already exists,
			// with version number ...
			if (msg.indexOf("already exists, with version number") != -1) {
				return msg;
			}

			if (msg.indexOf("No such file or directory") != -1) {
				return msg;
			}

			// command:
			// cvs add -kb /work_dir/public/.srapp/testmod/AbcformTest.srq
			// output:
			// cvs server: scheduling file `testmod/AbcformTest.srq' for addition
			// cvs server: use 'cvs commit' to add this file permanently
			// error:
			// cvs server: cannot find module `/work_dir/public/.srapp/eclipse.sr'
			// - ignored
			// cvs server: nothing known about testmod/AbcformTest.srq
			if (msg.indexOf("use 'cvs commit' to add this file permanently")
				!= -1) {
				return msg;
			}

			if (msg.indexOf("cannot find module") != -1) {
				return msg;
			}

			if (msg.indexOf("has already been entered") != -1) {
				return msg;
			}

			if (msg.indexOf("nothing known about") != -1) {
				return msg;
			}

			if (msg.indexOf("already exists") != -1) {
				return msg;
			}

			if (msg.indexOf("[add aborted]") != -1
				|| msg.indexOf("[update aborted]") != -1) {
				return msg;
			}
		}

		return null;
	}

	private final static String sep = File.separator;
	private final static String TAG = "--fendato--";

	private String res;
	private File workdir;
	private String workpath = null;

	/**
	 * Shared by every command. Each exec() clears the previous output, so results must be read
	 * before the next command runs.
	 */
	CommandExecutor ce = new CommandExecutor();
}
