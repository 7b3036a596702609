package fendato.sree.adm;

import fendato.report.internal.Util;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.store.ArchiveEngine;
import fendato.sree.store.ArchiveException;
import fendato.sree.store.ArchiveIdentity;
import fendato.sree.store.ArchiveRule;
import fendato.sree.store.DataStorage;
import fendato.sree.store.ReportArchive;
import fendato.sree.store.VersionInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * DefaultStoreAdmin provides some methods to help to set up report
 * storage by CVS archive
 */
public class DefaultStoreAdmin
{
	// default cvswrappers file content
	static final String cvswrappers =
		"# This file affects handling of files based on their names.\n" +
		"#\n" +
		"# The -t/-f options allow one to treat directories of files\n" +
		"# as a single file, or to transform a file in other ways on\n" +
		"# its way in and out of CVS.\n" +
		"#\n" +
		"# The -m option specifies whether CVS attempts to merge files.\n" +
		"#\n" +
		"# The -k option specifies keyword expansion (e.g. -kb for binary).\n" +
		"#\n" +
		"# Format of wrapper file ($CVSROOT/CVSROOT/cvswrappers or .cvswrappers)\n" +
		"#\n" +
		"#  wildcard [option value][option value]...\n" +
		"#\n" +
		"#  where option is one of\n" +
		"#  -f      from cvs filter      value: path to filter\n" +
		"#  -t      to cvs filter     value: path to filter\n" +
		"\n" +
		"#  -m      update methodology   value: MERGE or COPY\n" +
		"#  -k      expansion mode    value: b, o, kkv, &c\n" +
		"#\n" +
		"#  and value is a single-quote delimited value.\n" +
		"# For example:\n" +
		"*.gif -k 'b'\n" +
		"*.class -k 'b'\n" +
		"*.dat -k 'b'\n" +
		"*.dll -k 'b'\n" +
		"*.doc -k 'b'\n" +
		"*.ear -k 'b'\n" +
		"*.exe -k 'b'\n" +
		"*.ico -k 'b'\n" +
		"*.jar -k 'b'\n" +
		"*.jpg -k 'b'\n" +
		"*.ldb -k 'b'\n" +
		"*.mdb -k 'b'\n" +
		"*.obj -k 'b'\n" +
		"*.pdf -k 'b'\n" +
		"*.ve2 -k 'b'\n" +
		"*.zip -k 'b'\n" +
		"*.vep -k 'b'";

	// default commitinfo file template
	static final String commitinfo =
		"# The \"commitinfo\" file is used to control pre-commit checks.\n" +
		"# The filter on the right is invoked with the repository and a list\n" +
		"# of files to check.  A non-zero exit of the filter program will\n" +
		"# cause the commit to be aborted.\n" +
		"#\n" +
		"# The first entry on a line is a regular expression which is tested\n" +
		"# against the directory that the change is being committed to, relative\n" +
		"# to the $CVSROOT.  For the first match that is found, then the remainder\n" +
		"# of the line is the name of the filter to run.\n" +
		"#\n" +
		"# If the repository name does not match any of the regular expressions in this\n" +
		"# file, the \"DEFAULT\" line is used, if it is specified.\n" +
		"#\n" +
		"# If the name \"ALL\" appears as a regular expression it is always used\n" +
		"# in addition to the first matching regex or \"DEFAULT\".\n";

	// default cvswrappers file template
	static final String cvswrappers_ =
		"# This file affects handling of files based on their names.\n" +
		"#\n" +
		"# The -t/-f options allow one to treat directories of files\n" +
		"# as a single file, or to transform a file in other ways on\n" +
		"# its way in and out of CVS.\n" +
		"#\n" +
		"# The -m option specifies whether CVS attempts to merge files.\n" +
		"#\n" +
		"# The -k option specifies keyword expansion (e.g. -kb for binary).\n" +
		"#\n" +
		"# Format of wrapper file ($CVSROOT/CVSROOT/cvswrappers or .cvswrappers)\n" +
		"#\n" +
		"#  wildcard [option value][option value]...\n" +
		"#\n" +
		"#  where option is one of\n" +
		"#  -f      from cvs filter      value: path to filter\n" +
		"#  -t      to cvs filter     value: path to filter\n" +
		"\n" +
		"#  -m      update methodology   value: MERGE or COPY\n" +
		"#  -k      expansion mode    value: b, o, kkv, &c\n" +
		"#\n" +
		"#  and value is a single-quote delimited value.\n" +
		"# For example:\n" +
		"#*.gif -k 'b'";

	// default modules file template
	static final String modules =
		"# Three different line formats are valid:\n" +
		"# key   -a    aliases...\n" +
		"#   key [options] directory\n" +
		"# key [options] directory files...\n" +
		"#\n" +
		"# Where \"options\" are composed of:\n" +
		"# -i prog     Run \"prog\" on \"cvs commit\" from top-level of module.\n" +
		"# -o prog     Run \"prog\" on \"cvs checkout\" of module.\n" +
		"# -e prog     Run \"prog\" on \"cvs export\" of module.\n" +
		"# -t prog     Run \"prog\" on \"cvs rtag\" of module.\n" +
		"# -u prog     Run \"prog\" on \"cvs update\" of module.\n" +
		"# -d dir      Place module in directory \"dir\" instead of module name.\n" +
		"# -l    Top-level directory only -- do not recurse.\n" +
		"#\n" +
		"# NOTE:  If you change any of the \"Run\" options above, you'll have to\n" +
		"# release and re-checkout any working directories of these modules.\n" +
		"#\n" +
		"# And \"directory\" is a path to a directory relative to $CVSROOT.\n" +
		"#\n" +
		"# The \"-a\" option specifies an alias.  An alias is interpreted as if\n" +
		"# everything on the right of the \"-a\" had been typed on the command line.\n" +
		"#\n" +
		"# You can encode a module within a module by using the special '&'\n" +
		"# character to interpose another module into the current module.  This\n" +
		"# can be useful for creating a module that consists of many directories\n" +
		"# spread out over the entire source repository.";

	// default rcsinfo file template
	static final String rcsinfo =
		"# The \"rcsinfo\" file is used to control templates with which the editor\n" +
		"# is invoked on commit and import.\n" +
		"#\n" +
		"# The first entry on a line is a regular expression which is tested\n" +
		"# against the directory that the change is being made to, relative to the\n" +
		"# $CVSROOT.  For the first match that is found, then the remainder of the\n" +
		"# line is the name of the file that contains the template.\n" +
		"#\n" +
		"# If the repository name does not match any of the regular expressions in this\n" +
		"# file, the \"DEFAULT\" line is used, if it is specified.\n" +
		"#\n" +
		"# If the name \"ALL\" appears as a regular expression it is always used\n" +
		"# in addition to the first matching regex or \"DEFAULT\".";

	// default verifymsg file template
	static final String verifymsg =
		"# The \"verifymsg\" file is used to allow verification of logging\n" +
		"# information.  It works best when a template (as specified in the\n" +
		"# rcsinfo file) is provided for the logging procedure.  Given a\n" +
		"# template with locations for, a bug-id number, a list of people who\n" +
		"# reviewed the code before it can be checked in, and an external\n" +
		"# process to catalog the differences that were code reviewed, the\n" +
		"# following test can be applied to the code:\n" +
		"#\n" +
		"#   Making sure that the entered bug-id number is correct.\n" +
		"#   Validating that the code that was reviewed is indeed the code being\n" +
		"#       checked in (using the bug-id number or a seperate review\n" +
		"#       number to identify this particular code set.).\n" +
		"#\n" +
		"# If any of the above test failed, then the commit would be aborted.\n" +
		"#\n" +
		"# Actions such as mailing a copy of the report to each reviewer are\n" +
		"# better handled by an entry in the loginfo file.\n" +
		"#\n" +
		"# One thing that should be noted is the the ALL keyword is not\n" +
		"# supported.  There can be only one entry that matches a given\n" +
		"# repository.";

	// default checkoutlist file template
	static final String checkoutlist =
		"# The \"checkoutlist\" file is used to support additional version controlled\n" +
		"# administrative files in $CVSROOT/CVSROOT, such as template files.\n" +
		"#\n" +
		"# The first entry on a line is a filename which will be checked out from\n" +
		"# the corresponding RCS file in the $CVSROOT/CVSROOT directory.\n" +
		"# The remainder of the line is an error message to use if the file cannot\n" +
		"# be checked out.\n" +
		"#\n" +
		"# File format:\n" +
		"#\n" +
		"# [<whitespace>]<filename><whitespace><error message><end-of-line>\n" +
		"#\n" +
		"# comment lines begin with '#'";

	// default config file template
	static final String config =
		"# Set this to \"no\" if pserver shouldn't check system users/passwords\n" +
		"#SystemAuth=no\n" +
		"\n" +
		"# Set `PreservePermissions' to `yes' to save file status information\n" +
		"# in the repository.\n" +
		"#PreservePermissions=no\n" +
		"\n" +
		"# Set `TopLevelAdmin' to `yes' to create a CVS directory at the top\n" +
		"# level of the new working directory when using the `cvs checkout'\n" +
		"# command.\n" +
		"#TopLevelAdmin=no";

	// default editinfo file template
	static final String editinfo =
		"# The \"editinfo\" file is used to allow verification of logging\n" +
		"# information.  It works best when a template (as specified in the\n" +
		"# rcsinfo file) is provided for the logging procedure.  Given a\n" +
		"# template with locations for, a bug-id number, a list of people who\n" +
		"# reviewed the code before it can be checked in, and an external\n" +
		"# process to catalog the differences that were code reviewed, the\n" +
		"# following test can be applied to the code:\n" +
		"#\n" +
		"#   Making sure that the entered bug-id number is correct.\n" +
		"#   Validating that the code that was reviewed is indeed the code being\n" +
		"#       checked in (using the bug-id number or a seperate review\n" +
		"#       number to identify this particular code set.).\n" +
		"#\n" +
		"# If any of the above test failed, then the commit would be aborted.\n" +
		"#\n" +
		"# Actions such as mailing a copy of the report to each reviewer are\n" +
		"# better handled by an entry in the loginfo file.\n" +
		"#\n" +
		"# One thing that should be noted is the the ALL keyword is not\n" +
		"# supported.  There can be only one entry that matches a given\n" +
		"# repository.";

	// default loginfo file template
	static final String loginfo =
		"# The \"loginfo\" file controls where \"cvs commit\" log information\n" +
		"# is sent.  The first entry on a line is a regular expression which must match\n" +
		"# the directory that the change is being made to, relative to the\n" +
		"# $CVSROOT.  If a match is found, then the remainder of the line is a filter\n" +
		"# program that should expect log information on its standard input.\n" +
		"#\n" +
		"# If the repository name does not match any of the regular expressions in this\n" +
		"# file, the \"DEFAULT\" line is used, if it is specified.\n" +
		"#\n" +
		"# If the name ALL appears as a regular expression it is always used\n" +
		"# in addition to the first matching regex or DEFAULT.\n" +
		"#\n" +
		"# You may specify a format string as part of the\n" +
		"# filter.  The string is composed of a `%' followed\n" +
		"# by a single format character, or followed by a set of format\n" +
		"# characters surrounded by `{' and `}' as separators.  The format\n" +
		"# characters are:\n" +
		"#\n" +
		"#   s = file name\n" +
		"#   V = old version number (pre-checkin)\n" +
		"#   v = new version number (post-checkin)\n" +
		"#\n" +
		"# For example:\n" +
		"#DEFAULT (echo \"\"; id; echo %s; date; cat) >> $CVSROOT/CVSROOT/commitlog\n" +
		"# or\n" +
		"#DEFAULT (echo \"\"; id; echo %{sVv}; date; cat) >> $CVSROOT/CVSROOT/commitlog";

	// default notify file template
	static final String notify =
		"# The \"notify\" file controls where notifications from watches set by\n" +
		"# \"cvs watch add\" or \"cvs edit\" are sent.  The first entry on a line is\n" +
		"# a regular expression which is tested against the directory that the\n" +
		"# change is being made to, relative to the $CVSROOT.  If it matches,\n" +
		"# then the remainder of the line is a filter program that should contain\n" +
		"# one occurrence of %s for the user to notify, and information on its\n" +
		"# standard input.\n" +
		"#\n" +
		"# \"ALL\" or \"DEFAULT\" can be used in place of the regular expression.\n" +
		"#\n" +
		"# For example:\n" +
		"#ALL mail %s -s \"CVS notification\"";

	// default history file template
	static final String history =
		"\n";

	// default taginfo file template
	static final String taginfo =
		"# The \"taginfo\" file is used to control pre-tag checks.\n" +
		"# The filter on the right is invoked with the following arguments:\n" +
		"#\n" +
		"# $1 -- tagname\n" +
		"# $2 -- operation \"add\" for tag, \"mov\" for tag -F, and \"del\" for tag -d\n" +
		"# $3 -- repository\n" +
		"# $4->  file revision [file revision ...]\n" +
		"#\n" +
		"# A non-zero exit of the filter program will cause the tag to be aborted.\n" +
		"#\n" +
		"# The first entry on a line is a regular expression which is tested\n" +
		"# against the directory that the change is being committed to, relative\n" +
		"# to the $CVSROOT.  For the first match that is found, then the remainder\n" +
		"# of the line is the name of the filter to run.\n" +
		"#\n" +
		"# If the repository name does not match any of the regular expressions in this\n" +
		"# file, the \"DEFAULT\" line is used, if it is specified.\n" +
		"#\n" +
		"# If the name \"ALL\" appears as a regular expression it is always used\n" +
		"# in addition to the first matching regex or \"DEFAULT\".";

	/**
	 * Construct a DefaultStoreAdmin.
	 */
	public DefaultStoreAdmin() {
		// determine if by default cvs is used
		String store = SreeEnv.getProperty("report.archive.storage", "CVS");

		boolean isCVS = store.equals("CVS") || store.equals("cvs");
	}

	/**
	 * Verify the configured CVS config values.
	 * @param root root directory of the report archive.
	 * @param global not used.
	 * @param configure the CVS repository location.
	 * @return true if ok, otherwise false.
	 */
	boolean verifyConfig(String root, boolean global, String configure) {
		// A null root falls back to the configured archive root.
		if(root == null) {
			root = SreeEnv.getProperty("report.archive.root");
		}

		// A missing or empty root fails the check.
		if(root == null || root.equals("")) {
			return false;
		}

		File rootFile = new File(root);

		// The root must be an existing directory. A plain file or a nonexistent path fails the
		// check.
		if(!rootFile.isDirectory()) {
			return false;
		}

		if(configure == null) {
			configure = SreeEnv.getProperty("report.archive.CVSRepository");
		}

		// The result depends only on root.
		return true;
	}

	/**
	 * Set up CVS repository. Creates the CVS and CVSROOT directories and
	 * writes the CVS/Repository and CVS/Root files. If either of those files
	 * had to be written, the administrative files are (re)created as well.
	 *
	 * @param root String the root directory of the repository, or null to
	 *             use the report.archive.CVSRepository property.
	 * @exception Exception if it cannot create the required files, or the
	 *            the name of the repository directory is null.
	 */
	public static void configCVSRepository(String root) throws Exception {
		// A null argument falls back to the configured repository location.
		if (root == null) {
			root = SreeEnv.getPath("report.archive.CVSRepository");
		}

		if(root == null) {
			SreeLog.print("report.archive.CVSRepository property is null!", SreeLog.ERROR);

			throw new Exception("report.archive.root property is null!");
		}

		// The absolute form is what gets written into CVS/Repository and CVS/Root, so a relative
		// argument such as "cvs" is stored as its full path under the working directory.
		root = new File(root).getAbsolutePath();

		// Order matters: root must exist before its CVS and CVSROOT subdirectories, and both
		// before any file is written into them. Each call fails if a plain file already has that
		// name.
		makeDirectory(root);
		makeDirectory(root + sep + "CVS");
		makeDirectory(root + sep + "CVSROOT");

		// overwrite returns true only when the file was missing or had no line starting with the
		// given text. Example: for root "/data/cvs", CVS/Repository must hold "/data/cvs" and
		// CVS/Root must hold ":local:/data/cvs".
		boolean modify0 = overwrite(root + sep + "CVS" + sep + "Repository", root);
		boolean modify1 = overwrite(root + sep + "CVS" + sep + "Root", ":local:" + root);

		// Both overwrite calls are made before the results are combined, so CVS/Root is still
		// checked and written even when CVS/Repository already reported a change.
		boolean modify = modify0 || modify1;

		// When both files already match, nothing below runs and existing administrative files,
		// history included, are left as they are. Otherwise every file below is truncated and
		// replaced with its template.
		if(modify) {
			createFile(root + sep + "CVS" + sep + "Entries", "");
			// Each administrative file is written twice, once under a ".#" name and once under its
			// plain name, with the same text except for cvswrappers.
			createFile(root + sep + "CVSROOT" + sep + ".#checkoutlist",
				checkoutlist);
			createFile(root + sep + "CVSROOT" + sep + ".#commitinfo",
				commitinfo);
			createFile(root + sep + "CVSROOT" + sep + ".#config",
				config);
			createFile(root + sep + "CVSROOT" + sep + ".#cvswrappers",
				cvswrappers_);
			createFile(root + sep + "CVSROOT" + sep + ".#editinfo",
				editinfo);
			createFile(root + sep + "CVSROOT" + sep + ".#loginfo",
				loginfo);
			createFile(root + sep + "CVSROOT" + sep + ".#modules",
				modules);
			createFile(root + sep + "CVSROOT" + sep + ".#notify",
				notify);
			createFile(root + sep + "CVSROOT" + sep + ".#rcsinfo",
				rcsinfo);
			createFile(root + sep + "CVSROOT" + sep + ".#taginfo",
				taginfo);
			createFile(root + sep + "CVSROOT" + sep + ".#verifymsg",
				verifymsg);

			// the following are latest copies;
			createFile(root + sep + "CVSROOT" + sep + "checkoutlist",
				checkoutlist);
			createFile(root + sep + "CVSROOT" + sep + "commitinfo", commitinfo);

			createFile(root + sep + "CVSROOT" + sep + "config", config);
			// The plain cvswrappers gets the version with active binary (-k 'b') patterns, while
			// ".#cvswrappers" above got the template whose only pattern is commented out.
			createFile(root + sep + "CVSROOT" + sep + "cvswrappers", cvswrappers);
			createFile(root + sep + "CVSROOT" + sep + "editinfo", editinfo);
			// history has no ".#" copy and is reset to a single newline every time this block
			// runs.
			createFile(root + sep + "CVSROOT" + sep + "history", history);
			createFile(root + sep + "CVSROOT" + sep + "loginfo", loginfo);
			createFile(root + sep + "CVSROOT" + sep + "modules", modules);
			createFile(root + sep + "CVSROOT" + sep + "notify", notify);
			createFile(root + sep + "CVSROOT" + sep + "rcsinfo", rcsinfo);
			createFile(root + sep + "CVSROOT" + sep + "taginfo", taginfo);
			createFile(root + sep + "CVSROOT" + sep + "verifymsg", verifymsg);
		}
	}

	/**
	 * Check if the class can be instantiated as a ReportArchive or
	 * a DataStorage.
	 * @return true if ok, otherwise false.
	 */
	public boolean verifyCustomArchive(String customClass) {
		// A null name returns false without loading anything.
		if(customClass == null) {
			return false;
		}

		Object obj = null;

		try {
			// The class needs an accessible no-argument constructor. A class that loads but is not
			// a ReportArchive raises ClassCastException, which is swallowed so the DataStorage
			// check below still runs.
			obj = (ReportArchive) Class.forName(customClass).newInstance();
		}
		catch(Exception e) { }

		if(obj != null) {
			obj = null;
		}
		else {
			try {
				// The class is instantiated again here, so its constructor runs a second time for
				// a class that is a DataStorage but not a ReportArchive.
				obj = (DataStorage) Class.forName(customClass).newInstance();
			}
			catch(Exception ex) { }

			if(obj != null) {
				obj = null;
			}
			else {
				// Reached only when neither cast succeeded. A missing class, a missing constructor
				// or a throwing constructor all end here.
				return false;
			}
		}

		return true;
	}

	/**
	 * cvs executable path is installed.
	 * @return true if ok, otherwise false;
	 */
	public boolean verifyCVSExecutingPath(String localPath) throws Exception {
		// The path must not contain whitespace, since Runtime.exec splits this single string on
		// whitespace into the command and its arguments.
		String fullPath = localPath + " " + "-version";
		Process process = Runtime.getRuntime().exec(fullPath);

		// waitFor blocks until the process exits, and only exit code 0 counts as installed. If the
		// executable cannot be started, exec throws and the exception propagates instead of
		// returning false.
		if(process.waitFor() == 0) {
			return true;
		}

		return false;
	}

	/**
	 * Create a file in specified path
	 * @param fullPath, full name of file (include directory).
	 */
	private static void createFile(String fullPath, String contents)
		throws IOException {
		try {
			// An existing file at this path is truncated, not appended to.
			FileOutputStream stream = new FileOutputStream(fullPath);

			try {
				// The text is encoded with the platform default charset. An empty string, as used for
				// CVS/Entries, produces a zero-length file.
				stream.write(contents.getBytes());
			}
			finally {
				stream.close();
			}
		}
		catch(Exception ex) {
			throw new IOException(ex.toString());
		}
	}

	/**
	 * Create a directory in specified path, if a file with the same name
	 * already exists, an exception will raise.
	 * @param fullPath, full path name of the creating directory.
	 * @exception IOException, if the directory cannot be created.
	 */
	private static void makeDirectory(String fullPath)
		throws IOException {
		try {
			File file = new File(fullPath);

			// A plain file at the path is rejected up front with a message naming it.
			if(file.isFile()) {
				throw new IOException(fullPath + " is an existing file name," +
					" creating new directory fails...");
			}

			Util.verifyDirectory(fullPath, ".");
		}
		catch(Exception ex) {
				// Any failure is rewrapped as an IOException carrying only the original's text.
				throw new IOException(ex.toString());
		}
	}

	/**
	 * Overwrite a file with the given content, unless the file already
	 * contains a line starting with the given content.
	 * @param filePath full path name of file
	 * @param content the given content to be found in the file
	 * @return true if the file is written.
	 * @exception IOException if a io-error happens.
	 */
	private static boolean overwrite(String filePath, String content)
		throws IOException {
		File modifyingFile = new File(filePath);

		try {
			// A directory at the path is rejected before any read or write is attempted.
			if(modifyingFile.isDirectory()) {
				throw new IOException(filePath + " is a directory...");
			}

			// A missing file counts as a change and is created with the content as its only text.
			if(!modifyingFile.exists()) {
				createFile(filePath, content);

				return true;
			}

			// look for a line starting with content, if none, rewrite the file.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(modifyingFile)));
			String line = null;

			// The test is a prefix match on each line. An empty file has no line, so it is always
			// rewritten.
			try {
				while((line = reader.readLine()) != null) {
					if(line.startsWith(content)) {
						return false;
					}
				}
			}
			finally {
				reader.close();
			}

			// The whole file is replaced rather than appended to, so any other lines it held are
			// dropped.
			createFile(filePath, content);

			return true;
		}
		catch(Exception ex) {
			// Every failure, including the directory check above, reaches the caller as an
			// IOException carrying only the original's text.
			throw new IOException(ex.toString());
		}
	}

	/**
	 * Set up the archive on the file system under a root folder and make it
	 * the current one.
	 */
	public void configFileSystemStorage(String root) throws Exception {
		new File(root).mkdirs();
		SreeEnv.setProperty("report.archive.storage", "file");
		SreeEnv.setProperty("report.archive.root", root);
		SreeEnv.save();
		ArchiveEngine.clear();
	}

	/**
	 * Set up the archive in a CVS repository, checked out under a root
	 * folder, and make it the current one.
	 */
	public void configCVSStorage(String root, String repository) throws Exception {
		new File(root).mkdirs();
		SreeEnv.setProperty("report.archive.storage", "cvs");
		SreeEnv.setProperty("report.archive.root", root);
		SreeEnv.setProperty("report.archive.CVSRepository", repository);
		configCVSRepository(repository);
		SreeEnv.save();
		ArchiveEngine.clear();
	}

	/**
	 * Get the archived reports of all folders, not those in the trash can.
	 */
	public Vector getReportNames() throws Exception {
		ReportArchive archive = ArchiveEngine.getReportArchive();
		Vector names = new Vector();
		addAll(names, archive.getFiles("/", false));
		Vector folders = getFolderNames();

		for(int i = 0; i < folders.size(); i++) {
			addAll(names, archive.getFiles((String) folders.get(i), false));
		}

		return names;
	}

	/**
	 * Get the archive folders, nested ones included, not those in the trash
	 * can.
	 */
	public Vector getFolderNames() throws Exception {
		ReportArchive archive = ArchiveEngine.getReportArchive();
		Vector names = new Vector();
		addAll(names, archive.getFolders("/", false));

		for(int i = 0; i < names.size(); i++) {
			addAll(names, archive.getFolders((String) names.get(i), false));
		}

		return names;
	}

	/**
	 * Check if a folder holds no report and no folder.
	 */
	public boolean isFolderEmpty(String folder) {
		try {
			ReportArchive archive = ArchiveEngine.getReportArchive();
			String[] files = archive.getFiles(folder, false);
			String[] folders = archive.getFolders(folder, false);
			return (files == null || files.length == 0) &&
				(folders == null || folders.length == 0);
		}
		catch(Exception ex) {
			SreeLog.print(ex, SreeLog.ERROR);
			return false;
		}
	}

	/**
	 * Add a folder with an archive rule (null for none).
	 * @return false if the folder exists or can't be made.
	 */
	public boolean newFolder(String folder, ArchiveRule rule) throws ArchiveException {
		try {
			ReportArchive archive = ArchiveEngine.getReportArchive();

			if(archive.folderExists(folder) || !archive.mountFolder(folder)) {
				return false;
			}

			archive.setArchiveRule(folder, rule);
			return true;
		}
		catch(Exception ex) {
			throw new ArchiveException("Add folder " + folder + ": " + ex);
		}
	}

	/**
	 * Rename a folder and set its archive rule.
	 */
	public boolean editFolder(String oldName, String newName, ArchiveRule rule)
		throws ArchiveException
	{
		try {
			ReportArchive archive = ArchiveEngine.getReportArchive();

			if(oldName != null && oldName.length() > 0 && !oldName.equals(newName)) {
				if(!archive.changeFolder(newName, oldName)) {
					return false;
				}

				archive.setArchiveRule(oldName, null);
			}

			archive.setArchiveRule(newName, rule);
			return true;
		}
		catch(Exception ex) {
			throw new ArchiveException("Edit folder " + oldName + ": " + ex);
		}
	}

	/**
	 * Get the archive rule of a folder or report, null if it has none.
	 */
	public ArchiveRule getArchiveRule(String path) {
		try {
			return ArchiveEngine.getReportArchive().getArchiveRule(path);
		}
		catch(Exception ex) {
			SreeLog.print(ex, SreeLog.ERROR);
			return null;
		}
	}

	/**
	 * Get the versions of a report.
	 */
	public VersionInfo[] getVersions(String report) throws Exception {
		return ArchiveEngine.getReportArchive().getVersions(report, false);
	}

	/**
	 * Move a report, or a version of it (all for null), to the trash can.
	 */
	public boolean removeReport(String report, String version) throws Exception {
		ReportArchive archive = ArchiveEngine.getReportArchive();
		return archive.removeFile(report, getVersion(archive, version), false);
	}

	/**
	 * Get the version a report is kept under in the trash can: a report of a
	 * non-versioned archive is kept as version 1.1.
	 */
	private static String getVersion(ReportArchive archive, String version) {
		return version == null && !archive.isVersioned() ? "1.1" : version;
	}

	/**
	 * Delete a report (all its versions), from the trash can if asked.
	 * @param permanent true to delete it for good, false to move it to the
	 * trash can.
	 */
	public boolean removeReport(String report, boolean permanent) throws Exception {
		ReportArchive archive = ArchiveEngine.getReportArchive();
		return archive.removeFile(report, permanent ? null : getVersion(archive, null),
			permanent);
	}

	/**
	 * Delete a version of a report (all for null) for good.
	 */
	public boolean removeReportP(String report, String version) throws Exception {
		return ArchiveEngine.getReportArchive().removeFile(report, version, true);
	}

	/**
	 * Move a folder to the trash can.
	 */
	public boolean removeFolder(String folder) throws Exception {
		return ArchiveEngine.getReportArchive().removeFolder(folder, false);
	}

	/**
	 * Delete a folder for good.
	 */
	public boolean removeFolderP(String folder) throws Exception {
		return ArchiveEngine.getReportArchive().removeFolder(folder, true);
	}

	/**
	 * Take a report (all its versions) or a folder out of the trash can.
	 */
	public boolean unremoveReport(String path) throws Exception {
		ReportArchive archive = ArchiveEngine.getReportArchive();
		return isRemovedFolder(archive, path) ? archive.unremoveFolder(path) :
			archive.unremoveFile(path, getVersion(archive, null));
	}

	/**
	 * Take a version of a report out of the trash can.
	 */
	public boolean unremoveReport(String report, String version) throws Exception {
		return ArchiveEngine.getReportArchive().unremoveFile(report, version);
	}

	/**
	 * Get the reports and folders in the trash can.
	 */
	public Vector getAllDeletedNames() throws Exception {
		Vector names = getRemovedPaths(ArchiveEngine.getReportArchive().getRemovedFiles(), null);
		names.addAll(getDeletedFolderNames());
		return names;
	}

	/**
	 * Get the reports of a folder in the trash can.
	 */
	public Vector getDeletedReportNames(String folder) throws Exception {
		return getRemovedPaths(ArchiveEngine.getReportArchive().getRemovedFiles(),
			folder == null ? "" : folder);
	}

	/**
	 * Get the folders in the trash can.
	 */
	public Vector getDeletedFolderNames() throws Exception {
		return getRemovedPaths(ArchiveEngine.getReportArchive().getRemovedFolders(), null);
	}

	/**
	 * Get the distinct paths of removed entries, of those directly in a
	 * folder if one is given ("" for the top).
	 */
	private static Vector getRemovedPaths(ArchiveIdentity[] ids, String folder) {
		Vector names = new Vector();

		for(int i = 0; ids != null && i < ids.length; i++) {
			String path = ids[i].getPath();
			int idx = path.lastIndexOf('/');
			String parent = idx < 0 ? "" : path.substring(0, idx);

			if((folder == null || folder.equals(parent)) && !names.contains(path)) {
				names.add(path);
			}
		}

		return names;
	}

	private static boolean isRemovedFolder(ReportArchive archive, String path) {
		ArchiveIdentity[] ids = archive.getRemovedFolders();

		for(int i = 0; ids != null && i < ids.length; i++) {
			if(ids[i].getPath().equals(path)) {
				return true;
			}
		}

		return false;
	}

	private static void addAll(Vector names, String[] arr) {
		for(int i = 0; arr != null && i < arr.length; i++) {
			if(!names.contains(arr[i])) {
				names.add(arr[i]);
			}
		}
	}

	/**
	 * This is the platform separator used for every path built in this class.
	 */
	static final String sep = File.separator;
}
