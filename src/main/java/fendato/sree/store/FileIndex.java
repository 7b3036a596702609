package fendato.sree.store;

import fendato.report.Common;
import fendato.util.KeyRing;
import fendato.util.ReportKey;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.SUtil;
import fendato.util.Tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * FileIndex is a hash map to map a report path and name to file name, and
 * it is stored in a file called fileindex.xml (cvsindex.xml for CVS storage).
 *
 */
public class FileIndex {

    /**
     * Get the file index for the current thread.
     */
    public static FileIndex getFileIndex() {
        // Any value other than "CVS" or "cvs" selects the plain file index instead of the CVS one.
        String engine = SreeEnv.getProperty("report.archive.storage", "CVS");
        boolean cvs = engine.equals("CVS") || engine.equals("cvs");
    	ReportKey reportKey = KeyRing.getKey();

    	// One index is cached per ReportKey from KeyRing, so each key sees its own index.
    	FileIndex index = (FileIndex) indexmap.get(reportKey);

    	try {
    	    if(index == null) {
                index = new FileIndex(cvs);
    		indexmap.put(reportKey, index);
    	    }
    	}
    	catch (Exception ex) {
    	    // If loading fails, null is returned and nothing is cached, so the next call tries
    	    // again.
    	    SreeLog.print(ex);
    	}

    	return index;
        }

	/**
	 * Always builds a new index and replaces the one cached for the current key. Any failure is
	 * logged and rethrown with only its message text.
	 */
	public static FileIndex getNewFileIndex(boolean cvs) throws Exception {
	    FileIndex index = null;
	    try {
		ReportKey key = KeyRing.getKey();

		index = new FileIndex(cvs);
		indexmap.put(key, index);
	    }catch (Throwable ex) {
		SreeLog.print(ex);
		throw new Exception(ex.toString());
	    }
	    return index;
    }

    /*
     * File Index for one SreeEnv
     */
    private FileIndex(boolean cvs) throws Exception {
	String path = SreeEnv.getPath("report.archive.root", ".");
	// dateFmt is static, so this sets GMT for every instance. All VersionInfo dates are read and
	// written in GMT.
	dateFmt.setTimeZone(TimeZone.getTimeZone("GMT"));
	this.cvs = cvs;

	if (cvs) {
            indexfile = path + File.separator + "cvsindex.xml";
        } else {
            indexfile = path + File.separator + "fileindex.xml";
        }

	String backup = indexfile + ".backup";

	// Loads from the index file or its backup when either exists. Otherwise an empty index file is
	// written.
	if((new File(indexfile).isFile() || (new File(backup).isFile()))) {
	    // restore the index file from its backup when only the backup exists
	    if(!(new File(indexfile).isFile()) && (new File(backup).isFile())) {
		if (!SUtil.fileCopy(backup, indexfile)) {
		    SreeLog.print (backup + " exists, copy tp " +indexfile+" fails...");
		    throw new IOException(backup + " exists, copy to" + indexfile + " fails...");
		}
	    }
	    InputStream input = null;
	    try {
		Common.lock (indexfile);
		setTimeStamp();
		input = SUtil.getInputStream(indexfile);
		Document doc = Tool.parseXML(input);
		NodeList nodes = null;

		if(doc != null) {
		    nodes = doc.getElementsByTagName("Report");
		}

		// A Report element with an empty name or path aborts the whole load. A document that could
		// not be parsed gives an empty index.
		for(int i = 0; nodes!=null && i<nodes.getLength(); i++) {
		    Element report = (Element)nodes.item(i);
		    String name = report.getAttribute("name");
		    String file = report.getAttribute("path");
		    String isFolder = report.getAttribute("folder");
		    String deleted = report.getAttribute("deleted");

		    if(name==null || name.length()==0) {
			throw new RuntimeException("Name missing from Index");
		    }

		    if(file==null || file.length()==0) {
			throw new RuntimeException("file missing from Index");
		    }

		    NodeList infoNodes =
			Tool.getChildNodesByTagName(report, "VersionInfo");

		    // save0 writes the versionInfo and archiveRule tags of VersionInfo and ArchiveRule.
		    if(infoNodes.getLength() == 0) {
			infoNodes = Tool.getChildNodesByTagName(report, "versionInfo");
		    }
		    int count = 0;
		    VersionInfo[] info = null;

		    if(infoNodes != null) {
			count = infoNodes.getLength();
			info = new VersionInfo[count];
		    }

		    for(int j=0; j<count; j++) {
			Element elem = (Element)infoNodes.item(j);
			String ver = Tool.getAttribute(elem, "version");
			String dateString = Tool.getAttribute(elem, "date");
			String note = Tool.getAttribute(elem, "type");
			boolean del = false;
			// Any value other than "true", ignoring case, counts as not deleted.
			if(Tool.getAttribute(elem, "deleted")!=null) {
			    del = new Boolean(Tool.getAttribute(elem, "deleted").trim()).booleanValue();
			}
			String comment = Tool.getValue(elem);
			// A date that does not match the format throws ParseException and aborts the load.
			Date date;

			// dateFmt is shared by the indexes of all report keys.
			synchronized(dateFmt) {
			    date = dateFmt.parse(dateString);
			}

			info[j] =
			    new VersionInfo(ver, date, note, del,
						(comment==null?"":comment));
		    }

		    // Reports with no VersionInfo children get no entry, so getVersionInfo returns null
		    // for them.
		    if(count!=0) {
			versionInfoMap.put(name, info);
		    }

		    NodeList ruleNodes =
			Tool.getChildNodesByTagName(report, "ArchiveRule");

		    if(ruleNodes.getLength() == 0) {
			ruleNodes = Tool.getChildNodesByTagName(report, "archiveRule");
		    }
		    Element ruleElem = null;

		    if(ruleNodes != null && ruleNodes.getLength()>0) {
			ruleElem = (Element) ruleNodes.item(0);
		    }

		    // Only the first ArchiveRule child is used. If no rule is created, the report goes
		    // into none of the maps.
		    ArchiveRule rule = ArchiveRule.createArchiveRule(ruleElem);

		    if(rule !=null) {
			Context context = new Context(file, rule);

			// deleted="true" goes only to the deleted maps. An empty value or "false" makes the
			// entry live. Any other value drops the entry.
			if(deleted!=null && deleted.length()!=0 && !deleted.equals("false")) {
			    if(deleted.equals("true")) {
				if(isFolder.equals("true")) {
				    deletedReportFolders.put(name, context);
				}
				else {
				    deletedReportMap.put(name, context);
				}
			    }
			}
			else {
			    // map holds every live entry, while reportMap and folderMap split those same
			    // entries by kind.
			    map.put(name, context);

			    if(isFolder.equals("true")) {
				folderMap.put(name, context);
			    }
			    else {
				reportMap.put(name, context);
			    }
			}
		    }
		}

	    }
	    finally {
		Common.unlock (indexfile);

		if(input != null) {
		    input.close();
		}
	    }
	}
	else {
	    save ();
	}
    }

    /**
     * Get the fileindex xml file name.
     */
    public String getIndexFile() {
	return indexfile;
    }

    /**
     * Get file name by report name.
     * @param name the name of a report.
     */
    public String get(String name) {
	// Reloads from disk first. A live entry wins over a deleted entry with the same name.
	refresh();

	if (map.containsKey (name)) {
	    Context context = (Context)map.get (name);
	    return context.getPath();
	}
	else if(deletedReportMap.containsKey (name)) {
	    Context context = (Context)deletedReportMap.get (name);
	    return context.getPath();
	}

	return null;
    }

    /**
     * Get the archive rule for a report.
     * @param name the name of a report.
     */
    public ArchiveRule getArchiveRule(String name) {
	refresh();

        if (name==null || name.length()==0) {
            return null;
        }

	if(map.containsKey(name)) {
	    Context context = (Context)map.get (name);
	    return context.getArchiveRule();
	}
	else if(deletedReportMap.containsKey(name)){
	    Context context = (Context)deletedReportMap.get (name);
	    return context.getArchiveRule();
	}

	return null;
    }

    /**
     * Add report to the index.
     * @param name the name of a report.
     * @param file the file name of the report.
     */
    public void put(String name, String file) {
	put(name, file, false);
    }

    /**
     * Add report to the index.
     * @param name the name of a report.
     * @param file the file name of the report.
     * @param isFolder whether the report is a folder.
     */
    public void put(String name, String file, boolean isFolder) {
	put(name, file, null, isFolder);
    }

    /**
     * Add report to the index.
     * @param name the name of a report.
     * @param rule the Archive Rule of the report.
     */
    public void put(String name, ArchiveRule rule) {
	// The name must already be a live entry. Its path is kept, only the rule is replaced, and the
	// kind is taken from reportMap.
	Context oldContext =(Context) map.get (name);
	String file = oldContext.getPath();

	if(isReport(name)) {
	    put(name, file, rule, false);
	}else {
	    put(name, file, rule, true);
	}
    }

    /**
     * Add report to the index.
     * @param name the name of a report.
     * @param file the file name of the report.
     * @param rule the Archive Rule of the report.
     */
    public void put(String name, String file, ArchiveRule rule, boolean isFolder) {
	// Changes stay in memory until save(). A refresh caused by a newer file on disk replaces them.
	// Deleted maps are left untouched.
	Context context = new Context(file, rule);
	map.put (name, context);

	if(isFolder) {
	    folderMap.put(name, context);
	}
	else {
	    reportMap.put(name, context);
	}
    }

    /**
     * Check if the input report name is exist.
     * @param name the name of a report.
     */
    public boolean isExist(String name){
	refresh();
	return map.containsKey(name);
    }

    /**
     * Delete a report from FileIndex.
     * @param name The report name.
     */
    public void remove(String name){
	// The name must be live, because Hashtable rejects a null value. An entry not in reportMap is
	// treated as a folder.
	Object obj = map.get(name);
	map.remove(name);

	if(isReport(name)){
	    deletedReportMap.put(name, obj);
	    reportMap.remove(name);
	}else {
	    deletedReportFolders.put(name, obj);
	    folderMap.remove(name);
	}
    }

    /**
     * Copies the live entry into the deleted map and keeps it live as well.
     */
    public void addToDeletedMap(String name) {
        Object obj = map.get(name);

        if(!isDeletedReport(name)) {
            deletedReportMap.put(name, obj);
        }
    }

    public void addToReportMap(String name) {
        map.get(name);

        // Makes a deleted report live again without removing it from deletedReportMap.
        if(name != null && !isReport(name)) {
            reportMap.put(name, deletedReportMap.get(name));
            map.put(name, deletedReportMap.get(name));
        }
    }

    public void unremove(String name) {
	String tmp = "";
	String parent = "";

	if(deletedReportMap.containsKey(name)) {
	    reportMap.put(name, deletedReportMap.get(name));
	    map.put(name, deletedReportMap.get(name));
	    deletedReportMap.remove(name);

	    String path = name;

	    // Walks up the ancestors and revives each deleted folder that is not live. For "a/b/r" it
	    // checks "a/b", then "a". Descendants of a revived folder stay deleted.
	    while(path.indexOf("/")>0) {
		parent = path.substring(0, path.lastIndexOf("/"));

		if(!folderMap.containsKey(parent) && deletedReportFolders.containsKey(parent)) {
		    folderMap.put(parent, deletedReportFolders.get(parent));
		    map.put(parent, deletedReportFolders.get(parent));
		    deletedReportFolders.remove(parent);
		}

		path = parent;
	    }

	    return;
	}

        if(!deletedReportFolders.containsKey(name)) {
	    return;
        }

	folderMap.put(name, deletedReportFolders.get(name));
	map.put(name, deletedReportFolders.get(name));
	deletedReportFolders.remove(name);

	String path = name;

	while(path.indexOf("/")>0) {
	    parent = path.substring(0, path.lastIndexOf("/"));

	    if(!folderMap.containsKey(parent) && deletedReportFolders.containsKey(parent)) {
		folderMap.put(parent, deletedReportFolders.get(parent));
		map.put(parent, deletedReportFolders.get(parent));
		deletedReportFolders.remove(parent);
	    }

	    path = parent;
	}
    }

    /**
     * Purge a report from FileIndex.
     * @param name the name of report.
     */
    public void removeP(String name) {
	// A deleted entry is purged from the deleted maps only. Otherwise the live entry is dropped
	// without passing through the deleted maps. Version info is kept either way.
	if(deletedReportMap.containsKey(name)) {
	    deletedReportMap.remove(name);
	    return;
	}

	if(deletedReportFolders.containsKey(name)) {
	    deletedReportFolders.remove(name);
	    return;
	}

	map.remove(name);

	if(isReport(name)){
	    reportMap.remove(name);
	}else {
	    folderMap.remove(name);
	}
    }

    /**
     * Save the index to xml file.
     */
    public synchronized void save() throws IOException {
	// Reloads any newer file first, so it is not silently overwritten.
	refresh();
	File file = new File(indexfile);

	if(!file.isFile()) {
	    // When the file does not exist yet, the path is rebuilt from the directory
	    // SUtil.verifyDirectory returns.
	    String path = SUtil.verifyDirectory(file.getParent(), ".");
	    indexfile = path + File.separator + file.getName();
	}

	Common.lock (indexfile);

	try {
	    save(new FileOutputStream(indexfile));
	    //create a backup of the index file
	    SUtil.fileCopy(indexfile, indexfile+".backup");
	}
	catch (Throwable ex) {
	    throw new IOException (ex.toString());
	}
	finally {
	    Common.unlock (indexfile);
	}
    }

    /**
     * Save the index to xml file.
     */
    public synchronized void save(OutputStream os) throws IOException {
	try {
	    PrintWriter output = new PrintWriter (
		new OutputStreamWriter (os, "UTF8"));

	    output.print ("<?xml version=\"1.0\"?>\n");
	    output.print ("<Index>\n");
	    output.println("<Version>4.4</Version>");

	    //write deleted XReportNode
	    save0(deletedReportMap, output, false, true);

	    //write deleted XFolderNode
	    save0(deletedReportFolders, output, true, true);

	    //write XReportNode
	    save0(reportMap, output, false, false);

	    //write XfolderNode
	    save0(folderMap, output, true, false);

	    output.print ("</Index>\n");
	    output.close();
	    os.close();
	    // Recording the new modification time here keeps this instance from reloading its own
	    // save.
	    setTimeStamp();
	}
	catch (Throwable ex) {
	    throw new IOException (ex.toString());
	}
    }

    private void setTimeStamp() {
	File file = new File(indexfile);
	timeStamp = file.lastModified();
    }

    // time stamp of the index file when it was last loaded or saved
    private long getTimeStamp() {
	return timeStamp;
    }

    /**
     * One Report element per entry. The folder and deleted flags come from which map is being
     * written. Version info is looked up by name, so a live entry and a deleted entry with the
     * same name write the same list.
     */
    private void save0(Hashtable map, PrintWriter output, boolean isFolder,
		       boolean isDeleted) {
	Enumeration reports = map.keys();

	while(reports.hasMoreElements()) {
	    String key = (String)reports.nextElement();
	    String path = ((Context)map.get(key)).getPath();
	    ArchiveRule rule = ((Context)map.get(key)).getArchiveRule();
	    output.print ("<Report name=\"" + Tool.escape(key)
			  + "\" folder=\"" + isFolder
			  + "\" deleted=\"" + isDeleted
			  + "\" path=\"" + Tool.escape(path) + "\"" + ">\n");
	    VersionInfo[] infolist = getVersionInfo(key);

	    for(int i=0; (infolist!=null && i<infolist.length); i++) {
		infolist[i].writeXML(output);
	    }

	    if(rule!=null) {
		rule.writeXML(output);
	    }

	    output.print ("</Report>\n");
	}
    }

    /**
     * Check if a folder in FileIndex is empty or not.
     * @param path the full path of a folder.
     */
    public boolean isFolderEmpty(String path){
        // Counts only live reports whose name lies under path at any depth. Folders and deleted
        // reports are ignored.
        refresh();
        Enumeration reports = reportMap.keys();

        while(reports.hasMoreElements()) {
            if(((String) reports.nextElement()).startsWith(path + "/")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Get all records with input folder's name and version.
     * @param name The name of a folder.
     */
    public Vector getReportNames(String name) {
        return getReportNames(name, false);
    }

    public Vector getReportNames(String name, boolean sub) {
	refresh();
	Vector v = new Vector();

	try {
	    Enumeration reports = reportMap.keys();

	    while(reports.hasMoreElements()) {
		String key = (String)reports.nextElement();
                int index = key.indexOf('/');
                // sub=false compares the text before the first '/', and sub=true the text before
                // the last '/'. For "a/b/r" these are "a" and "a/b".
                if(sub)
                  index = key.lastIndexOf('/');

		// A key without '/' throws here. The exception is logged and the names gathered so far are
		// returned.
		if(!key.substring(0, index).equals(name)) {
		    continue;
                }

		v.addElement(key);
	    }
	}
	catch(Exception ex) {
	    SreeLog.print( name + ": " + ex);
	}

	return v;
    }

    /**
     * Get VersionInfo of the report.
     * @param name The name of a report.
     */
    public VersionInfo[] getVersionInfo(String name) {
	if(name==null) {
	    return null;
	}

	// Returns the stored array itself, without a refresh.
	return (VersionInfo[])versionInfoMap.get(name);
    }

    /**
     * Remember the versionInfo of a report.
     * @param name The name of a report.
     * @param infolist The versionInfo of a report.
     */
    public void setVersionInfo(String name, VersionInfo[] infolist) {
	if(name == null) {
	    return;
	}

	// A null list removes the name's version info.
	if(infolist==null) {
	    versionInfoMap.remove(name);
	}
	else {
	    versionInfoMap.put(name, infolist);
	}
    }

    /**
     * Get all deleted records with input folder's name and version.
     * @param name The name of a folder.
     */
    public Vector getDeletedReportNames(String name) {
	refresh();
	Vector v = new Vector();

	try {
	    Enumeration reports = deletedReportMap.keys();

	    while(reports.hasMoreElements()) {
		String key = (String)reports.nextElement();

		if(!key.substring(0, key.indexOf('/')).equals(name)) {
		    continue;
		}

		v.addElement(key);
	    }
	}
        catch (Exception ex) {
	    SreeLog.print( name + ": " + ex);
	}

	return v;
    }

    /**
     * Returns an enumeration of the report names.
     * @return an enumeration of the report names.
     */
    public Enumeration getReportNames() {
	refresh();
	return reportMap.keys();
    }

    /**
     * Returns an enumeration of the Deleted report names.
     * @return an enumeration of the Deleted report names.
     */
    public Enumeration getDeletedReportNames() {
	refresh();
	return deletedReportMap.keys();
    }

    /**
     * Returns an enumeration of the report folders.
     * @return an enumeration of the report folders.
     */
    public Enumeration getFolderNames() {
	refresh();
	return folderMap.keys();
    }

    /**
     * Returns an enumeration of the Deleted report folders.
     * @return an enumeration of the Deleted report folders.
     */
    public Enumeration getDeletedFolderNames() {
	refresh();
	return deletedReportFolders.keys();
    }

    /**
     * Check if a record in FileIndex is a folder or not.
     * @param path The full path of a folder.
     */
    public boolean isFolder(String path) {
	refresh();
	// Deleted folders count here, whereas isReport counts only live reports.
	return folderMap.containsKey(path) || deletedReportFolders.containsKey(path);
    }

    /**
     * Check if a record in FileIndex is a report and not a folder
     * @param path The full path of a folder.
     */
    public boolean isReport(String path){
	refresh();
	return reportMap.containsKey(path);
    }

    /**
     * Check if a record in FileIndex is a report and not a folder
     * @param path The full path of a folder.
     */
    public boolean isDeletedReport(String path){
	refresh();
	return deletedReportMap.containsKey(path);
    }

    // reload the registered index when the index file changed on disk
    private synchronized void refresh() {
	// Does nothing when no index is registered for the current key. A missing file has
	// modification time 0, so it never triggers a reload.
	FileIndex index = (FileIndex)indexmap.get(KeyRing.getKey());

	if(index == null) {
	    return;
	}

	// keep the current data if the file cannot be reloaded
	if(new File(indexfile).lastModified()-getTimeStamp()>0) {
	    Hashtable tmpReportMap = (Hashtable)reportMap.clone();
	    Hashtable tmpFolderMap = (Hashtable)folderMap.clone();
	    Hashtable tmpDeletedReportMap = (Hashtable)deletedReportMap.clone();
	    Hashtable tmpDeletedReportFolders = (Hashtable)deletedReportFolders.clone();
	    Hashtable tmpMap = (Hashtable)map.clone();
	    Hashtable tmpversionInfoMap = (Hashtable)versionInfoMap.clone();
	    try {
		FileIndex loaded = new FileIndex(cvs);
		reportMap = loaded.reportMap;
		folderMap = loaded.folderMap;
		map = loaded.map;
		deletedReportMap = loaded.deletedReportMap;
		deletedReportFolders = loaded.deletedReportFolders;
		versionInfoMap = loaded.versionInfoMap;
	    }
	    catch(Throwable ex) {
		reportMap = tmpReportMap;
		folderMap = tmpFolderMap;
		map = tmpMap;
		deletedReportMap = tmpDeletedReportMap;
		deletedReportFolders = tmpDeletedReportFolders;
		versionInfoMap = tmpversionInfoMap;
	    }
	    setTimeStamp();
	}
    }

    // report name -> context of reports
    private Hashtable reportMap = new Hashtable();
    private Hashtable folderMap = new Hashtable();
    private Hashtable map = new Hashtable();
    // Record of from report name to file name.
    private Hashtable deletedReportMap = new Hashtable();
    private Hashtable deletedReportFolders = new Hashtable();
    // Map of report name to version information.
    private Hashtable versionInfoMap = new Hashtable();
    // The index file name.
    String indexfile;
    /**
     * Stays 0 until the first load or save, so any existing file counts as newer.
     */
    long timeStamp = 0;
    boolean cvs;
    // Map of <ReportKey, FileIndex>
    static Hashtable indexmap = new Hashtable();
    // Format of created date.
    final static SimpleDateFormat dateFmt =
	new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * An immutable path and rule pair. The same instance is shared by map and by reportMap or
     * folderMap.
     */
    static class Context {
	public Context(String path, ArchiveRule rule) {
	    this.path = path;
	    this.rule = rule;
	}

	public String getPath() {
	    return path;
	}

	public ArchiveRule getArchiveRule() {
	    return rule;
	}

	private String path;
	private ArchiveRule rule;
    }
}
