/*
 * Serves the admin pages and AJAX calls for browsing and editing the shared DataSpace store: a
 * folder tree, folder and file detail pages, and add, rename, upload, download and delete actions.
 * process picks a handler from the "op" parameter, and most handlers branch again on "action",
 * where a missing action renders an HTML template and a named action changes the store. Paths
 * inside the store are relative and slash-separated, with null or "/" for the root, and each path
 * from a request passes checkPath before the store is touched. Tree nodes travel to and from the
 * browser as the XML form of the nested Node class.
 */
package fendato.sree.adm;

import fendato.report.io.Builder;
import fendato.report.io.ExportType;
import fendato.sree.SreeLog;
import fendato.sree.internal.FileUpload;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.XMLContainer;
import fendato.util.Catalog;
import fendato.util.DataSpace;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.beans.PropertyChangeEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

import org.w3c.dom.Element;

public class DataSpaceHandler extends AdmHandler {
    public DataSpaceHandler() {
	// Registering this handler as its own listener lets propertyChange replace the cached store
	// when the data space type changes.
	space = DataSpace.getDataSpace();
	addPropertyChangeListener(this);
    }

    public void propertyChange(PropertyChangeEvent event) {
	// Only the "dataspace.type" property is acted on, and the store is fetched again because a new
	// type yields a different DataSpace instance.
	if(event.getPropertyName().equals("dataspace.type")) {
	    space = DataSpace.getDataSpace();
	}
    }

    public void process(HttpServletRequest request,
	HttpServletResponse response) {
	Hashtable params = new Hashtable();
	params.put("SERVLET", request.getRequestURI());
	// An op that is missing or matches no branch writes nothing to the response.
	String op = request.getParameter("op");

	try {
	    if("dataspace_tab".equals(op)) {
                showPage("/fendato/sree/adm/markup/dataspace_tab.html",
		  response, params);
	    }
	    else if("dataspace_tree".equals(op)) {
		processDataspaceTreePage(request, response, params);
	    }
	    else if("dataspace_folder".equals(op)) {
		processDataspaceFolderPage(request, response, params);
	    }
	    else if("dataspace_file".equals(op)) {
		processDataspaceFilePage(request, response, params);
	    }
	    else if("dataspace_addfolder".equals(op)) {
		processDataspaceAddFolderPage(request, response, params);
	    }
	    else if("dataspace_addfile".equals(op)) {
		processDataspaceAddFilePage(request, response, params);
	    }
	}
	catch(Exception e) {
	    SreeLog.print(e, SreeLog.ERROR);

	    if(isAJAXRequest(request)) {
		writeAJAXResult(e, response);
	    }
	    else {
		HTMLUtil.showError(e.getMessage(), response);
	    }
	}
    }

    /**
     * Process data space tree
     */
    private void processDataspaceTreePage(HttpServletRequest request,
					  HttpServletResponse response,
					  Hashtable params) throws Exception {
	String action = request.getParameter("action");

	if(action == null) {
	    showPage("/fendato/sree/adm/markup/dataspace_tree.html",
		     response, params);

	    return;
	}

	// The request body is the XML of the node being expanded, read back through Node.parseXML, and
	// the reply is its children as Node XML.
	if("getSubNodes".equals(action)) {
	    Node pnode = new Node();
	    pnode.parseXML(Tool.parseXML(request.getInputStream()).getDocumentElement());

	    writeAJAXResult(getSubNodes(pnode), response);
	}
    }

    /**
     * Process folder dispatch
     */
    private void processDataspaceFolderPage(HttpServletRequest request,
					    HttpServletResponse response,
					    Hashtable params) throws Exception {
	String action = request.getParameter("action");

	if(action == null) {
	    String path = Tool.byteDecode(request.getParameter("path"));
	    String name = Tool.byteDecode(request.getParameter("name"));
	    params.put("path", path);
	    params.put("name", name);

	    // The root arrives as "/" but the store's list method takes null for the root, so "/" is
	    // mapped to null here.
	    String ppath = path.equals("/") ? null : path;

	    // A folder with any entries cannot be deleted, so the template gets a disabled attribute
	    // for its delete button; the root also loses rename and save below.
	    if(space.list(ppath).length != 0) {
		params.put("disableDelete", "disabled='true'");
	    }

	    if(ppath == null) {
		params.put("disableRename", "disabled='true'");
		params.put("disableSave", "disabled='true'");
	    }

            showPage("/fendato/sree/adm/markup/dataspace_folder.html",
		          response, params);
	}
	else if("save".equals(action)) {
	    processSaveFolder(request, response, params);
	}
	else if("delete".equals(action)) {
	    deleteFile(request, response, params);
	}
	else if("getParentNode".equals(action)) {
	    String path = request.getParameter("path");
	    writeAJAXResult(getParentNode(path), response);
	}
    }

    /**
     * Process file dispatch
     */
    private void processDataspaceFilePage(HttpServletRequest request,
					  HttpServletResponse response,
					  Hashtable params) throws Exception {
	String action = request.getParameter("action");

	if(action == null) {
	    String path = Tool.byteDecode(request.getParameter("path"));
	    String name = Tool.byteDecode(request.getParameter("name"));
	    params.put("path", path);
	    params.put("name", name);
	    // "nname" starts equal to "name" so the form's new-name field shows the current name;
	    // processCommit renames only when the two differ.
	    params.put("nname", name);
	    params.put("path", path);
	    showFilePage(request, response, params);
	}
	else if("commit".equals(action)) {
	    processCommit(request, response, params);
	}
	else if("delete".equals(action)) {
	    deleteFile(request, response, params);
	}
	else if("download".equals(action)) {
	    downloadFile(request, response, params);
	}
    }

    private void deleteFile(HttpServletRequest request,
	HttpServletResponse response, Hashtable params) throws Exception {
	// The same delete serves files and folders, since both the file and folder dispatchers call
	// it; a null result reports success.
	String path = Tool.byteDecode(request.getParameter("path"));
	checkPath(path);
	space.delete(null, path);

	writeAJAXResult(null, response);
    }

    private void downloadFile(HttpServletRequest request,
	HttpServletResponse response, Hashtable params) throws Exception {
	String path = Tool.byteDecode(request.getParameter("path"));
	String name = Tool.byteDecode(request.getParameter("name"));
	checkPath(path);
	InputStream in = null;
	OutputStream out = response.getOutputStream();
	String mimeType = "application/octet-stream";
	String extension = "";

	// The extension is taken after the last dot only when the name has a dot past its first
	// character, so ".xls" leaves it empty while "sales.HTML_BUNDLE" gives "HTML_BUNDLE", which
	// becomes "html" with type "text/html".
	if(name.indexOf(".") > 0) {
	    extension = name.substring(name.lastIndexOf(".") + 1, name.length());
	}

	if("HTML_BUNDLE".equalsIgnoreCase(extension) ||
	    "HTML_BUNDLE_NO_PAGINATION".equalsIgnoreCase(extension)) {
	    extension = "html";
	    mimeType = "text/html";
	}
	else if("ZIP".equalsIgnoreCase(extension)) {
	    mimeType = "application/zip";
	}
	else if("XLS".equalsIgnoreCase(extension)) {
	    mimeType = "application/x-excel";
	}
	else {
	    // Other extensions go through the report Builder; when it knows an export type, both the
	    // sent extension and the MIME type come from that type, otherwise the file stays
	    // application/octet-stream.
	    ExportType expType =
		Builder.getExportType(Builder.getType(extension));

	    if(expType != null) {
		extension = expType.getExtension();
		mimeType = expType.getMimeType();
	    }
	}

	response.setHeader("extension", extension);

	if(HTMLUtil.isIE(request)) {
	    response.setHeader("Content-disposition",
		"attachment; filename=" + SUtil.encodeURL(name, "utf-8"));
	    String requestUrl = HttpUtils.getRequestURL(request).toString();
	    // clear the caching headers for IE downloads
	    response.setHeader("Cache-Control", "");

	    if(requestUrl.toLowerCase().startsWith("https:")) {
		response.setHeader("Pragma", "");
	    }
	}
	else {
	    response.setHeader("Content-disposition",
		"attachment; filename*=utf-8'en-us'" + 	SUtil.encodeURL(name, "utf-8"));
	}
	try {
	    in = space.getInputStream(null, path);
	    response.setContentType(mimeType);
	    int len = in.available();
	    ByteArrayOutputStream bout = null;

	    // When available() reports zero, the length is unknown, so the whole content is buffered
	    // in memory first to learn its size for the Content-Length header.
	    if(len == 0) {
		bout = new ByteArrayOutputStream();
		Tool.copyTo(in, bout);
		len = bout.size();
	    }

	    response.setContentLength(len);

	    if(bout != null) {
		Tool.copyTo(new ByteArrayInputStream(bout.toByteArray()), out);
	    }
	    else {
		Tool.copyTo(in, out);
	    }

	    out.close();
	}
	finally {
	    // The input stream is handed back to the store even when copying fails.
	    space.releaseInputStream(in);
	}
    }

    /**
     * Process add folder dispatch
     */
    private void processDataspaceAddFolderPage(HttpServletRequest request,
					 HttpServletResponse response,
					 Hashtable params) throws Exception {
	String action = request.getParameter("action");

	if(action == null) {
	    java.util.List folders = new ArrayList();
	    // "/" heads the list to stand for the root, followed by every folder path that getFolders
	    // finds.
	    folders.add("/");

	    // walk directories
	    getFolders(null, folders);

	    String[] temps = new String[folders.size()];
	    folders.toArray(temps);
	    params.put("folders", temps);
	    params.put("ppath", Tool.byteDecode(request.getParameter("ppath")));

            showPage("/fendato/sree/adm/markup/dataspace_addfolder.html",
		response, params);
	}
	else if("addSave".equals(action)) {
	    String path = Tool.byteDecode(request.getParameter("path"));
	    checkPath(path);

	    // An existing entry at the path is reported as a catalog message instead of being
	    // overwritten; a null result means the folder was made.
	    if(space.exists(null, path)) {
		writeAJAXResult(catalog.getString("common.alreadyExists"),
		    response);
		return;
	    }

	    space.makeDirectory(path);
	    writeAJAXResult(null, response);
	}
    }

    /**
     * Process add file dispatch
     */
    private void processDataspaceAddFilePage(HttpServletRequest request,
					  HttpServletResponse response,
					  Hashtable params) throws Exception {
	final String action = request.getParameter("action");

	if(action == null) {
	    showAddFilePage(request, response, params);
	}
	else if("addSave".equals(action)) {
	    // The upload form is multipart, so parameters are read through FileUpload rather than from
	    // the request itself.
	    final FileUpload fileup = new FileUpload(request);
	    final String ppath = Tool.byteDecode(fileup.getParameter("ppath"));
	    final String name = Tool.byteDecode(fileup.getParameter("name"));
	    // The file path is joined from parent and name, with the root adding no prefix: ppath "/"
	    // and name "a.csv" give "a.csv", ppath "reports" gives "reports/a.csv".
	    final String path = (ppath.equals("/") ? "" : ppath + "/") + name;
	    checkPath(path);

	    params.put("name", name);
	    params.put("ppath", ppath);

	    String errmsg = null;

	    if(space.exists(null, path)) {
		errmsg = catalog.getString("common.alreadyExists");
	    }
	    else {
		// put the uploaded file into data space
		OutputStream output = null;

		try {
		    output = space.getOutputStream(null, path);

		    if(fileup.getFileData("upload") != null) {
			byte[] values = fileup.getFileData("upload");
			ByteArrayInputStream byteArrayInput = new ByteArrayInputStream(values);

			try {
			    Tool.fileCopy(byteArrayInput, output);
			}
			catch(Exception ex) {
			    errmsg = ex.getMessage();
			    SreeLog.print(ex, SreeLog.ERROR);
			}
			finally {
			    byteArrayInput.close();
			}
		    }
		}
		finally {
		    // The output stream is released to the store whether or not the copy succeeded.
		    space.releaseOutputStream(output);
		}
	    }

	    // On failure the add form is shown again with an alert; on success the new file's page is
	    // shown with a flag telling the page to refresh the tree.
	    if(errmsg != null) {
		params.put("ERROR", "<script>alert(\"" + errmsg + "\");</script>");
		showAddFilePage(request, response, params);
	    }
	    else {
		params.put("needrefresh", "true");
		params.put("path", path);
		showFilePage(request, response, params);
	    }
	}
    }

    private void showAddFilePage(HttpServletRequest request,
				 HttpServletResponse response,
				 Hashtable params) throws Exception {
	// create a folder list for selection
	java.util.List folders = new ArrayList();
	folders.add("/");

	// walk directories
	getFolders(null, folders);

	String[] temps = new String[folders.size()];
	folders.toArray(temps);
	params.put("folders", temps);

	// A ppath already set by the add-save step is kept, so the form reopens on the folder the user
	// chose.
	if(params.get("ppath") == null) {
	    params.put("ppath", Tool.byteDecode(request.getParameter("ppath")));
	}

        showPage("/fendato/sree/adm/markup/dataspace_addfile.html",
		 response, params);
    }

    /**
     * Get a node's sub nodes.
     */
    private Node[] getSubNodes(Node pnode) throws Exception {
	// A ROOT node lists the store's top level by passing a null parent path, matching what list
	// and getPath expect for the root.
	String parentPath = pnode.type == Node.ROOT ? null : pnode.path;
	checkPath(parentPath);
	String[] files = space.list(parentPath);
	files = sortEntry(parentPath, files); // sort
	ArrayList nodes = new ArrayList();

	for(int i = 0; i < files.length; i++) {
	    String file = files[i];
	    String path = getPath(parentPath, file);
	    // Each child's type comes from isDirectory on its full path, so the tree knows which nodes
	    // can be expanded.
	    int type = space.isDirectory(path) ? Node.FOLDER : Node.FILE;

	    nodes.add(new Node(path, file, type));
	}

	Node[] arr = new Node[nodes.size()];
	nodes.toArray(arr);
	// Entries come back with folders first, in the order sortEntry gives.
	return arr;
    }

    /**
     * Make sure a data space path does not refer to a parent folder.
     */
    private static void checkPath(String path) {
	if(path != null) {
	    // The path is split on both forward and back slashes and any ".." segment, even with
	    // spaces around it, is rejected: "a/../b" throws, while "a/..b" passes; a null path is the
	    // root and always passes.
	    String[] parts = path.split("[/\\\\]");

	    for(int i = 0; i < parts.length; i++) {
		if("..".equals(parts[i].trim())) {
		    throw new IllegalArgumentException("Invalid path");
		}
	    }
	}
    }

    private String getPath(String parentPath, String file) {
	// For example, parent "reports" and file "a.csv" give "reports/a.csv", and a null parent gives
	// just "a.csv".
	return (parentPath == null ? "" : (parentPath + "/")) + file;
    }

    private void showFilePage(HttpServletRequest request,
			      HttpServletResponse response,
			      Hashtable params) throws Exception {
	String lmt = "";
	String path = (String) params.get("path");
	// The last-modified time is always read from the store, but it is only put into the page when
	// the caller has not already set "lmt".
	lmt = Tool.formatDateTime(new Date(space.getLastModified(null, path)));

        if(params.get("lmt") == null) {
            params.put("lmt", lmt);
        }

        showPage("/fendato/sree/adm/markup/dataspace_file.html", response, params);
    }

    /**
     * Sort directory and file entry.
     */
    private String[] sortEntry(String ppath, String[] entries) throws Exception {
        List dpath = new ArrayList();
	List fpath = new ArrayList();

	for(int i = 0; i < entries.length; i++) {
	    String entry = entries[i];
	    String path = getPath(ppath, entry);

	    // Each entry is tested against the store with its full path, since the listing holds bare
	    // names.
	    if(space.isDirectory(path)) {
		dpath.add(entry);
	    }
	    else {
	        fpath.add(entry);
	    }
	}

	String[] dcontent = new String[dpath.size()];
	String[] fcontent = new String[fpath.size()];

	for(int i = 0; i < dpath.size(); i++) {
	    dcontent[i] = (String) dpath.get(i);
	}

	for(int i = 0; i < fpath.size(); i++) {
	    fcontent[i] = (String) fpath.get(i);
	}

	// sort directory and file entry separately.
	Tool.qsort(dcontent, true);
	Tool.qsort(fcontent, true);

	// merge the two arrays, the file entries follow the directory entries
	return (String[]) Tool.mergeArray(dcontent, fcontent);
    }

    private void processSaveFolder(HttpServletRequest request,
				   HttpServletResponse response,
				   Hashtable params) throws Exception {
	XMLContainer container = createContainer(request);
	String path = (String) container.get("path");
	String name = (String) container.get("name");
	String nname = (String) container.get("nname");
	checkPath(path);

	if(!name.equals(nname)) {
	    // The new path replaces the last occurrence of the old name, so path "reports/q1" renamed
	    // from "q1" to "q2" becomes "reports/q2"; the result must pass checkPath too.
	    String npath = path.substring(0, path.lastIndexOf(name)) + nname;
	    checkPath(npath);

	    if(!space.rename(path, npath)) {
		// A failed rename reports a general message, which is swapped for the "rename1" message
		// when the target name is already taken.
		String emsg = Catalog.getCatalog().getString("adm.dataspace.rename", name, nname);

		if(space.exists(null, npath)) {
		    emsg = Catalog.getCatalog().getString(
		            "adm.dataspace.rename1", name, nname);
		}

		writeAJAXResult(emsg, response);
		return;
	    }
	}

	writeAJAXResult(null, response);
    }

    private void processCommit(HttpServletRequest request,
			       HttpServletResponse response,
			       Hashtable params) throws Exception {
	FileUpload upload = new FileUpload(request);
	String path = Tool.byteDecode(upload.getParameter("path"));
	String name = Tool.byteDecode(upload.getParameter("name"));
	String nname = Tool.byteDecode(upload.getParameter("nname"));
	String errmsg = null;
	checkPath(path);

	// The rename runs before any content upload, and after it succeeds path and name switch to the
	// new values so the upload writes to the renamed file.
	if(!nname.equals(name)) { // rename
	    String npath = path.substring(0, path.lastIndexOf(name)) + nname;
	    checkPath(npath);

	    if(!space.rename(path, npath)) {
		errmsg = Catalog.getCatalog().getString("adm.dataspace.rename", name, nname);

		if(space.exists(null, npath)) {
		    errmsg = Catalog.getCatalog().getString(
			"adm.dataspace.rename1", name, nname);
		}
	    }
	    else {
		// refresh the tree
		path = npath;
		name = nname;
		params.put("needrefresh", "true");
	    }
	}

	// New content is written only when no rename error occurred and the form carried an "upload"
	// file part.
	if(errmsg == null && upload.getFileData("upload") != null) {
	    byte[] values = upload.getFileData("upload");
	    ByteArrayInputStream byteArrayInput = new ByteArrayInputStream(values);
	    OutputStream output = space.getOutputStream(null, path);

	    try {
		Tool.fileCopy(byteArrayInput, output);
	    }
	    catch(Exception ex) {
		errmsg = ex.getMessage();
		SreeLog.print(ex, SreeLog.ERROR);
	    }
	    finally {
		byteArrayInput.close();
		space.releaseOutputStream(output);
	    }
	}

	params.put("name", name);
	params.put("nname", nname == null ? name : nname);
	params.put("path", path);

	if(errmsg != null) {
	    // The error text goes into a double-quoted script string, so it is escaped first.
	    params.put("ERROR", "<script>alert(\"" + escapeScript(errmsg) + "\");</script>");
	}

	showFilePage(request, response, params);
    }

    /**
     * Escape a text for use in a quoted script string inside a page.
     */
    private static String escapeScript(String str) {
	StringBuilder buf = new StringBuilder();

	for(int i = 0; i < str.length(); i++) {
	    char c = str.charAt(i);

	    if(c == '\\' || c == '"' || c == '\'') {
		buf.append('\\').append(c);
	    }
	    else if(c == '<' || c == '>' || c == '&' || c < 0x20) {
		buf.append(String.format("\\u%04x", (int) c));
	    }
	    else {
		buf.append(c);
	    }
	}

	return buf.toString();
    }

    private Node getParentNode(String spath) {
	// A path with no slash gives a ROOT node named by the catalog's "Data Space" text with an
	// empty path; otherwise "a/b" gives a FOLDER node named "b" with path "/a/b".
	int pos = spath.indexOf("/");
	String name = Catalog.getCatalog().getString("Data Space");
	int type = Node.ROOT;
	String path = "";

	if(pos != -1) {
	    name = spath.substring(spath.lastIndexOf("/") + 1);
	    path = path + "/" + spath;
	    type = Node.FOLDER;
	}

	return new Node(path, name, type);
    }

    /**
     * Walk directories
     */
    private void getFolders(String parent, java.util.List folders)
	throws Exception {
        // The walk is depth-first and adds each folder before its subfolders, so folders "a",
        // "a/b" and "c" come out in that order, as root-relative paths without a leading slash.
        String temps[] = space.list(parent);

	for(int i = 0; i < temps.length; i++) {
	    String path = (parent == null ? "" : (parent + "/")) + temps[i];

	    if(space.isDirectory(path)) {
		folders.add(path);
		getFolders(path, folders);
	    }
	}
    }

    /**
     * Replaced by propertyChange when the data space type changes, so every method reads it at
     * call time.
     */
    private DataSpace space = null;
    private Catalog catalog = Catalog.getCatalog();

    /**
     * Models one tree node as sent to and read from the browser; ROOT marks the top node, whose
     * path is not used for listing.
     */
    private static class Node implements XMLSerializable {
	public static final int ROOT = -1;
	public static final int FILE = 0;
	public static final int FOLDER = 1;
	String path; // path for retrieving content
	String name; // name displayed on tree node
	int type;	// ROOT, FILE or FOLDER

	public Node() {
	}

	public Node(String path, String name, int type) {
	    this.path = path;
	    this.name = name;
	    this.type = type;
	}

	/**
	 * Path and name are byte-encoded before going into CDATA sections, and parseXML decodes them,
	 * so the two methods must stay symmetric.
	 */
	public void writeXML(PrintWriter writer) {
	    writer.print("<node><path><![CDATA[" + Tool.byteEncode(path) +
		"]]></path><name><![CDATA[" + Tool.byteEncode(name)
		+ "]]></name><type>" + type + "</type></node>");
	}

	public void parseXML(Element elem) throws Exception {
	    path = Tool.byteDecode(Tool.getValue(Tool.getChildNodeByTagName(
		elem, "path")));
	    name = Tool.byteDecode(Tool.getValue(Tool.getChildNodeByTagName(
		elem, "name")));

	    // A missing or non-numeric type falls back to FILE.
	    try {
		type = Integer.parseInt(Tool.getValue(
		    Tool.getChildNodeByTagName(elem, "type")));
	    }
	    catch(Exception ex) {
		type = FILE;
	    }
	}
    }
}
