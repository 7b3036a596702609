/*
 * Administers a report store: creating and removing folders, removing and restoring reports,
 * querying entries, and setting up the directories the store needs on disk. Folder, undelete and
 * lookup calls fetch the shared index through FileIndex.getFileIndex() on each call. Calls that
 * change the index save it before returning. Report removal and version listing go to the
 * DefaultVersionedArchive built in the constructor. Failures in changing calls are logged and
 * rethrown as ArchiveException, while the isFolder, isReport and getArchiveRule queries log and
 * return false or null. configCVSStorage builds a local CVS repository, seeds its admin files from
 * the string fields, and then points the store root's CVS control files at that repository.
 */
package fendato.sree.store.gui;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.SUtil;
import fendato.sree.store.ArchiveException;
import fendato.sree.store.ArchiveRule;
import fendato.sree.store.DefaultVersionedArchive;
import fendato.sree.store.FileIndex;
import fendato.sree.store.ReportArchive;
import fendato.sree.store.VersionInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Holds the report archive and the text of the CVS admin files as instance state; the
 * configuration methods write to disk only through makeDirectory, overwrite and createFile.
 */
public class DefaultStoreAdmin implements StoreAdmin
{
    public DefaultStoreAdmin()  {
	// getVersions casts this field to DefaultVersionedArchive, so assigning any other
	// ReportArchive here would make that call throw ClassCastException.
	archive = new DefaultVersionedArchive();
    }

    /**
     * create a new folder
     */
    public boolean newFolder(String file, ArchiveRule rule)
					throws ArchiveException {
	try {
	    FileIndex index = FileIndex.getFileIndex();
	    // The parent is resolved by getParentPath to the nearest enclosing path the index reports
	    // as a folder, or to the archive root. The index is saved right after, so the new entry is
	    // written out before true is returned.
	    index.put(file, getParentPath(index, file), rule, true);
	    index.save();
	    return true;
	}
	catch(Exception e) {
	    SreeLog.print("Adding folder:"
				    + file + " fails:" + e);
	    // Only the log line carries the original exception's text; the thrown ArchiveException has
	    // a fixed message and no cause attached.
	    throw new ArchiveException("Adding folder:" + file + " fails.");
	}
    }

    /**
     * remove a folder
     */
    public boolean removeFolder(String folder) throws ArchiveException {
	try  {
	    FileIndex index = FileIndex.getFileIndex();
	    // Only an empty folder is removed, by passing a null version to removeReport. A non-empty
	    // folder falls out of the try and reaches the throw below.
	    if(index.isFolderEmpty(folder)) {
		return removeReport(folder, null);
	    }
	}
	catch(Exception e) {
	    // Any failure inside the try returns false instead of throwing, including an
	    // ArchiveException thrown by removeReport. The "not empty" exception is thrown outside the
	    // try, so this catch never swallows it.
	    return false;
	}

	throw new ArchiveException("Folder: " + folder
				    + " is not empty!");
    }

    /**
     * remove report
     */
    public boolean removeReport(String fileName, String version)
					throws ArchiveException  {
	try {
	    // version may be null, as when removeFolder calls this; the archive's remove decides what
	    // a null version means.
	    return archive.remove(fileName, version);
	}
	catch(Exception ex) {
	    SreeLog.print(ex);
	    throw new ArchiveException("Remove report: " + fileName
				+ ", version: "  + version + " fails");
	}
    }

    /**
     * remove report
     */
    public boolean removeReport(String fileName, boolean checkFolder)
					throws ArchiveException  {
	try {
	    // The archive's result is not used, so this returns true whenever remove completes without
	    // an exception.
	    archive.remove(fileName, checkFolder);
	    return true;
	}
	catch(Exception ex) {
	    SreeLog.print(ex);
	    throw new ArchiveException("Remove report: " + fileName
							+ " fails.");
	}
    }

    /**
     * undelete a removed report
     */
    public boolean unremoveReport(String fileName)
					throws ArchiveException {
	try {
	    FileIndex index = FileIndex.getFileIndex();
	    // The entry is restored in the index and the index is saved at once; true is returned only
	    // after both steps succeed.
	    index.unremove(fileName);
	    index.save();
	    return true;
	}
	catch(Exception ex) {
	    SreeLog.print("Undelete report: " + fileName
					+ " fails: " + ex);
	    throw new ArchiveException("Undelete report: " + fileName +
				       " fails.");
	}
    }

    /**
     * get the archive rule associated with given descriptor
     */
    public ArchiveRule getArchiveRule(String descriptor)  {
	try {
	    // Returns null both when no rule is found and when reading the index fails, so callers
	    // must handle null.
	    return FileIndex.getFileIndex().getArchiveRule(descriptor);
	}
	catch(Exception ex) {
	    SreeLog.print(ex);
	    return null;
	}
    }

    // get parent path
    private String getParentPath(FileIndex index, String child) {
	// Backslashes are turned into '/' first, so Windows-style and Unix-style paths split the same
	// way.
	String str = child.replace('\\', '/');
	int pos = str.lastIndexOf('/');

	// With no '/' in the path, the parent is "", which goes straight to the root. Example:
	// "sales/2020/q1" gives pos 10 and parent "sales/2020".
	String parent = (pos == -1) ? "" : str.substring(0, pos);
	// When the property is unset, the root defaults to ".", and a parent equal to it ends the
	// search.
	String root = SreeEnv.getProperty("report.archive.root", ".");

	if(parent != null && !parent.equals("") && !parent.equals(root)) {
	    if(index.isFolder(parent)) {
		// Returns the value the index stores for that folder path, not the parent string itself.
		return index.get(parent);
	    }

	    // If the direct parent is not a folder in the index, the search moves one level up.
	    // Example: for "sales/2020/q1", if "sales/2020" is not a folder, this retries with
	    // "sales/2020", whose parent is "sales". Each step drops at least the last segment, so the
	    // recursion ends.
	    return getParentPath(index, parent);
	}

	return root;
    }

    /**
     * check if a path represent a folder
     */
    public boolean isFolder(String path) {
	try  {
	    // Read failures are logged and reported as "not a folder".
	    return FileIndex.getFileIndex().isFolder(path);
	}
	catch(Exception ex) {
	    SreeLog.print(ex);
	    return false;
	}
    }

    /**
     * check if a path represent a report
     */
    public boolean isReport(String path) {
	try  {
	    // Read failures are logged and reported as "not a report".
	    return FileIndex.getFileIndex().isReport(path);
	}
	catch(Exception ex) {
	    SreeLog.print(ex);
	    return false;
	}
    }

    /**
     * get version informations
     * @param descriptor the report name
     * @return array of VersionInfo objs
     */
    public VersionInfo[] getVersions(String descriptor) {
	// Unlike the other queries there is no catch here, so errors from the archive reach the
	// caller.
	return ((DefaultVersionedArchive)archive).getVersions(descriptor);
    }

    /**
     * Only a null argument falls back to its property; an empty string is rejected as it is. The
     * repository path is checked only when isCVS is true. So verifyConfig(null, false, null)
     * passes whenever report.archive.root names an existing directory.
     */
    boolean verifyConfig(String root, boolean isCVS, String cvs) {
	if(root == null) {
	    root = SreeEnv.getProperty("report.archive.root");
	}

	if(root == null || root.equals("") || !new File(root).isDirectory()) {
	    return false;
	}

	if(cvs == null) {
	    cvs = SreeEnv.getProperty("report.archive.CVSRepository");
	}

	if(isCVS && (cvs == null || cvs.equals("") || !new File(cvs).isDirectory())) {
	    return false;
	}

	return true;
    }


    /**
     * config the CVS storage
     */
    public void configCVSStorage() throws Exception {
	// step 1. get the path from config file
	String pathRoot =
	    SreeEnv.getPath("report.archive.root", "." + File.separator + "store");
	// Both paths have defaults under the current directory, "store" for the root and "cvsroot" for
	// the repository.
	String pathCVS  =
	    SreeEnv.getPath("report.archive.CVSRepository",
			    "." + File.separator + "cvsroot");

	if(pathCVS == null) {
	    SreeLog.print("report.archive.CVSRepository property is null!");
	    throw new Exception("report.archive.root property is null!");
	}

	if(pathRoot == null) {
	    SreeLog.print("report.archive.root property is null!");
	    throw new Exception("report.archive.root property is null!");
	}

	// Made absolute so that the Repository and Root files written below record a full path and not
	// one relative to the working directory.
	pathCVS = new File(pathCVS).getAbsolutePath();

	// step 2. verify directories CVS and CVSROOT
	makeDirectory(pathCVS);
	// The repository needs its own CVS control directory and a CVSROOT admin directory before any
	// file can be written into them.
	makeDirectory(pathCVS + sep + "CVS");
	makeDirectory(pathCVS + sep + "CVSROOT");
	// overwrite returns true only when it has just written the file, which happens when the file
	// is missing or no line in it starts with the given text. Example: a Root file already holding
	// ":local:" plus pathCVS yields false and is left as it is.
	boolean rflag =  overwrite(pathCVS + sep + "CVS" + sep + "Repository", pathCVS);
	// The Root file gets the ":local:" access-method prefix, while Repository gets the bare path.
	boolean rflag1 = overwrite(pathCVS + sep + "CVS" + sep + "Root", ":local:" + pathCVS);

	// step 3. create file in CVS directory if any file has been overwritten
	if(rflag || rflag1) {
	    // Step 3 runs when either control file was rewritten. createFile truncates, so every admin
	    // file below is then replaced with the built-in text, even if it was edited by hand. When
	    // neither file changed, the admin files are not touched.
	    createFile(pathCVS + sep + "CVS" + sep + "Entries", "");
	    createFile(pathCVS + sep + "CVSROOT" + sep + ".#checkoutlist",
		       checkoutlist);
	    createFile(pathCVS + sep + "CVSROOT" + sep + ".#commitinfo",
		       commitinfo);
	    createFile(pathCVS + sep + "CVSROOT" + sep + ".#config",
		       config);
	    // The ".#" copy of cvswrappers takes the cvswrappers_ text, whose sample line is commented
	    // out, while the plain cvswrappers file further down gets the variant with active binary
	    // entries.
	    createFile(pathCVS + sep + "CVSROOT" + sep + ".#cvswrappers",
		       cvswrappers_);
	    createFile(pathCVS + sep + "CVSROOT" + sep + ".#editinfo",
		       editinfo);
	    createFile(pathCVS + sep + "CVSROOT" + sep + ".#loginfo",
		       loginfo);
	    createFile(pathCVS + sep + "CVSROOT" + sep + ".#modules",
		       modules);
	    createFile(pathCVS + sep + "CVSROOT" + sep + ".#notify",
		       notify);
	    createFile(pathCVS + sep + "CVSROOT" + sep + ".#rcsinfo",
		       rcsinfo);
	    createFile(pathCVS + sep + "CVSROOT" + sep + ".#taginfo",
		       taginfo);
	    createFile(pathCVS + sep + "CVSROOT" + sep + ".#verifymsg",
		       verifymsg);

            // The same texts are written again without the ".#" prefix. Only history is written
            // without a ".#" partner.
            createFile(pathCVS + sep + "CVSROOT" + sep + "checkoutlist",
		       checkoutlist);
	    createFile(pathCVS + sep + "CVSROOT" + sep + "commitinfo",
		       commitinfo);
	    createFile(pathCVS + sep + "CVSROOT" + sep + "config",
		       config);
	    createFile(pathCVS + sep + "CVSROOT" + sep + "cvswrappers",
		       cvswrappers);
	    createFile(pathCVS + sep + "CVSROOT" + sep + "editinfo",
		       editinfo);
	    // history is written as a single newline, not left empty.
	    createFile(pathCVS + sep + "CVSROOT" + sep + "history",
		       history);
	    createFile(pathCVS + sep + "CVSROOT" + sep + "loginfo",
		       loginfo);
	    createFile(pathCVS + sep + "CVSROOT" + sep + "modules",
		       modules);
	    createFile(pathCVS + sep + "CVSROOT" + sep + "notify",
		       notify);
	    createFile(pathCVS + sep + "CVSROOT" + sep + "rcsinfo",
		       rcsinfo);
	    createFile(pathCVS + sep + "CVSROOT" + sep + "taginfo",
		       taginfo);
	    createFile(pathCVS + sep + "CVSROOT" + sep + "verifymsg",
		       verifymsg);
	}

	// create the store directory
	makeDirectory(pathRoot);

	// step 4. create CVS directory and entry file for report store
	makeDirectory(pathRoot + sep + "CVS");

	// The flags are reused for the store root. Its CVS/Repository and CVS/Root point at the same
	// repository as above, so the store acts as a working directory of that repository.
	rflag = overwrite(pathRoot + sep + "CVS" + sep + "Repository",  pathCVS);
	rflag1 = overwrite(pathRoot + sep + "CVS" + sep + "Root", ":local:" + pathCVS);

	// Entries is reset to empty only when one of the store's control files was just written, so an
	// already configured store keeps its entries.
	if(rflag || rflag1) {
	    createFile(pathRoot + sep + "CVS" + sep + "Entries", "");
	}
    }

    /**
     * config the file system storage
     */
    public void configFileSystemStorage() throws Exception  {
	// Only the store root directory is created; no CVS files are involved, and a null path is
	// rejected before anything is made.
	String pathRoot = SreeEnv.getPath("report.archive.root",
	  "." + File.separator + "store");

	if(pathRoot == null) {
	    SreeLog.print("report.archive.root property is null!");
	    throw new Exception("report.archive.root property is null!");
	}

	makeDirectory(pathRoot);
    }

    // Create a directory
    private void makeDirectory(String dir) throws IOException {
	try {
	    // An existing regular file at this path is rejected, because a directory cannot be created
	    // over it.
	    if(new File(dir).isFile()) {
		throw new IOException(dir + " is an existing file name," +
				    " creating new directory fails...");
	    }

	    // using verifyDirectory instead of calling mkdir
	    SUtil.verifyDirectory(dir, ".");
	}
	catch(Exception ex) {
	    // Every failure, including the one above, is rethrown as an IOException that keeps only
	    // the original exception's text.
	    throw new IOException(ex.toString());
	}
    }


    // Write the first line to a file unless a line already starts with it
    private boolean overwrite(String path, String first) throws IOException {
	File file;
	String str = null;

	file = new File(path);

	try {
	    if(file.isDirectory()) {
		throw new IOException(path + " is a directory...");
	    }

	    // A missing file is created holding exactly the given text, which counts as a write.
	    if(!file.exists()) {	// see if file already exists
		createFile(path, first);// create the file if not
		return true;
	    }

	    BufferedReader reader = new BufferedReader(new InputStreamReader(
						       new FileInputStream(file)
						       ));

	    try {
		// The text is matched against the start of each line, so a line that merely begins with
		// the text also counts as a match and stops the rewrite.
		while((str = reader.readLine()) != null)
		    if(str.startsWith(first)){
			return false;	// don't overwrite existing repository
		    }
	    }
	    finally {
		// The reader is closed in finally before any rewrite, so the file is no longer held open
		// when createFile replaces it.
		reader.close();
	    }

	    // No matching line was found, so the whole file is replaced by the single given text and
	    // any earlier content is lost.
	    createFile(path, first);	// create the file if not found
	    return true;
	}
	catch(Exception ex) {
	    // A directory at the path, a read error or a write error all end up here and are rethrown
	    // as IOException.
	    throw new IOException(ex.toString());
	}
    }

    // Create a file with a content
    private void createFile(String fileName, String value) throws IOException {
	try {
	    // FileOutputStream truncates an existing file, so the file ends up holding only value,
	    // with no trailing newline added.
	    FileOutputStream stream = new FileOutputStream(fileName);
	    try {
		// getBytes() uses the platform default charset; the texts written here are plain ASCII
		// comments and paths.
		stream.write(value.getBytes());	// write the value to the file
	    }
	    finally {
		// Closed in finally so the handle is released even when the write fails.
		stream.close();
	    }
	}
	catch(Exception ex) {
	    throw new IOException(ex.toString());
	}
    }


    //-------Contents of all text files in CVSROOT directory-----------------//

    String cvswrappers_ =
	"# This file affects handling of files based on their names.\n" +
	"#\n" +
	"# The -t/-f options allow one to treat directories of files\n" +
	"# as a single file, or to transform a file in other ways on\n" +
	"# its way in and out of CVS.\n" +
	"#\n" +
	"# The -m option specifies whether CVS attempts to merge files.\n" +
	"#\n" +
	"# The -k option specifies keyword expansion (e.g. -kb for binary).\n"+
	"#\n" +
	"# Format of wrapper file ($CVSROOT/CVSROOT/cvswrappers or .cvswrappers)\n"
	+"#\n" +
	"#  wildcard\t[option value][option value]...\n" +
	"#\n" +
	"#  where option is one of\n" +
	"#  -f\t\tfrom cvs filter\t\tvalue: path to filter\n" +
	"#  -t\t\tto cvs filter\t\tvalue: path to filter\n" +
	"\n" +
	"#  -m\t\tupdate methodology\tvalue: MERGE or COPY\n" +
	"#  -k\t\texpansion mode\t\tvalue: b, o, kkv, &c\n" +
	"#\n" +
	"#  and value is a single-quote delimited value.\n" +
	"# For example:\n" +
	"#*.gif -k 'b'";

    /**
     * Written to both CVSROOT/commitinfo and CVSROOT/.#commitinfo when the repository is set up.
     */
    String commitinfo =
	"# The \"commitinfo\" file is used to control pre-commit checks.\n" +
	"# The filter on the right is invoked with the repository and a list\n" +
	"# of files to check.  A non-zero exit of the filter program will\n" +
	"# cause the commit to be aborted.\n" +
	"#\n" +
	"# The first entry on a line is a regular expression which is tested\n"+
	"# against the directory that the change is being committed to, relative\n"+
	"# to the $CVSROOT.  For the first match that is found, then the remainder\n"+
	"# of the line is the name of the filter to run.\n" +
	"#\n" +
	"# If the repository name does not match any of the regular expressions in this\n"+
	"# file, the \"DEFAULT\" line is used, if it is specified.\n" +
	"#\n" +
	"# If the name \"ALL\" appears as a regular expression it is always used\n" +
	"# in addition to the first matching regex or \"DEFAULT\".\n";

    /**
     * The only admin text with active lines: each listed extension gets "-k 'b'", so those files
     * are handled as binary. This text goes to the plain cvswrappers file only.
     */
    String cvswrappers =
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
	"#  wildcard\t[option value][option value]...\n" +
	"#\n" +
	"#  where option is one of\n" +
	"#  -f\t\tfrom cvs filter\t\tvalue: path to filter\n" +
	"#  -t\t\tto cvs filter\t\tvalue: path to filter\n" +
	"\n" +
	"#  -m\t\tupdate methodology\tvalue: MERGE or COPY\n" +
	"#  -k\t\texpansion mode\t\tvalue: b, o, kkv, &c\n" +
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

    /**
     * Has no ".#" counterpart in configCVSStorage.
     */
    String history = "\n";

    /**
     * Consists only of comment lines, so the seeded modules file defines no modules.
     */
    String modules =
	"# Three different line formats are valid:\n" +
	"#\tkey\t-a    aliases...\n" +
	"#\tkey [options] directory\n" +
	"#\tkey [options] directory files...\n" +
	"#\n" +
	"# Where \"options\" are composed of:\n" +
	"#\t-i prog\t\tRun \"prog\" on \"cvs commit\" from top-level of module.\n" +
	"#\t-o prog\t\tRun \"prog\" on \"cvs checkout\" of module.\n" +
	"#\t-e prog\t\tRun \"prog\" on \"cvs export\" of module.\n" +
	"#\t-t prog\t\tRun \"prog\" on \"cvs rtag\" of module.\n" +
	"#\t-u prog\t\tRun \"prog\" on \"cvs update\" of module.\n" +
	"#\t-d dir\t\tPlace module in directory \"dir\" instead of module name.\n" +
	"#\t-l\t\tTop-level directory only -- do not recurse.\n" +
	"#\n" +
	"# NOTE:  If you change any of the \"Run\" options above, you'll have to\n" +
	"# release and re-checkout any working directories of these modules.\n" +
	"#\n" +
	"# And \"directory\" is a path to a directory relative to $CVSROOT.\n" +
	"#\n" +
	"# The \"-a\" option specifies an alias.  An alias is interpreted as if\n" +
	"# everything on the right of the \"-a\" had been typed on the command line.\n"+
	"#\n" +
	"# You can encode a module within a module by using the special '&'\n" +
	"# character to interpose another module into the current module.  This\n"+
	"# can be useful for creating a module that consists of many directories\n"+
	"# spread out over the entire source repository.";

    String rcsinfo =
	"# The \"rcsinfo\" file is used to control templates with which the editor\n" +
	"# is invoked on commit and import.\n" +
	"#\n" +
	"# The first entry on a line is a regular expression which is tested\n" +
	"# against the directory that the change is being made to, relative to the\n"+
	"# $CVSROOT.  For the first match that is found, then the remainder of the\n"+
	"# line is the name of the file that contains the template.\n" +
	"#\n" +
	"# If the repository name does not match any of the regular expressions in this\n"+
	"# file, the \"DEFAULT\" line is used, if it is specified.\n" +
	"#\n" +
	"# If the name \"ALL\" appears as a regular expression it is always used\n" +
	"# in addition to the first matching regex or \"DEFAULT\".";

    /**
     * The text here is the same as editinfo below.
     */
    String verifymsg =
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

    /**
     * Comment lines only, so no extra files are listed for checkout.
     */
    String checkoutlist =
	"# The \"checkoutlist\" file is used to support additional version controlled\n"+
	"# administrative files in $CVSROOT/CVSROOT, such as template files.\n" +
	"#\n" +
	"# The first entry on a line is a filename which will be checked out from\n" +
	"# the corresponding RCS file in the $CVSROOT/CVSROOT directory.\n" +
	"# The remainder of the line is an error message to use if the file cannot\n"+
	"# be checked out.\n" +
	"#\n" +
	"# File format:\n" +
	"#\n" +
	"#\t[<whitespace>]<filename><whitespace><error message><end-of-line>\n" +
	"#\n" +
	"# comment lines begin with '#'";

    /**
     * Every setting is commented out, so the repository keeps the CVS defaults.
     */
    String config =
	"# Set this to \"no\" if pserver shouldn't check system users/passwords\n" +
	"#SystemAuth=no\n" +
	"\n" +
	"# Set `PreservePermissions' to `yes' to save file status information\n"+
	"# in the repository.\n" +
	"#PreservePermissions=no\n" +
	"\n" +
	"# Set `TopLevelAdmin' to `yes' to create a CVS directory at the top\n" +
	"# level of the new working directory when using the `cvs checkout'\n" +
	"# command.\n" +
	"#TopLevelAdmin=no";

    String editinfo =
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

    /**
     * Both DEFAULT examples are commented out, so no log filter is active after setup.
     */
    String loginfo =
	"# The \"loginfo\" file controls where \"cvs commit\" log information\n" +
	"# is sent.  The first entry on a line is a regular expression which must match\n"+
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
	"#DEFAULT (echo \"\"; id; echo %s; date; cat) >> $CVSROOT/CVSROOT/commitlog\n"+
	"# or\n" +
	"#DEFAULT (echo \"\"; id; echo %{sVv}; date; cat) >> $CVSROOT/CVSROOT/commitlog";

    /**
     * The ALL example is commented out, so no notification filter is set.
     */
    String notify =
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

    /**
     * No filter line is active, so no pre-tag check runs after setup.
     */
    String taginfo =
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
     * Joins every path built in the configuration methods, so the paths use the host's separator.
     */
    final static String sep = File.separator;
    /**
     * Set once in the constructor and used by the removal methods and getVersions.
     */
    ReportArchive archive;
    FileIndex index = null;
}
