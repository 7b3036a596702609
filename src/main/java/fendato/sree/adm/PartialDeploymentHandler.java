/*
 * Serves the admin requests that export chosen report, data and dashboard assets into a jar and
 * import such a jar back. Export runs over several requests. Tree nodes are expanded through
 * child-node lookups, and the dependency closure is listed for the chosen entries. Deploy then
 * writes each asset plus a JarFileInfo.xml into a jar in the cache directory, and a later download
 * streams and deletes that jar. Import also spans requests: an upload unzips the jar into a fresh
 * cache folder, its header is read back, and the import step replays the files in jar order before
 * the folder is removed. The two flows pass file paths between requests only through session
 * attributes, and the nested entry classes shape the data source branch of the tree.
 */
package fendato.sree.adm;

import fendato.common.dep.BeanAsset;
import fendato.common.dep.DashboardAsset;
import fendato.common.dep.DataCycleAsset;
import fendato.common.dep.MetaReportAsset;
import fendato.common.dep.MetricAsset;
import fendato.common.dep.ParameterSheetAsset;
import fendato.common.dep.RepletAsset;
import fendato.common.dep.ScheduleTaskAsset;
import fendato.common.dep.ScriptAsset;
import fendato.common.dep.TableStyleAsset;
import fendato.common.dep.TargetAsset;
import fendato.common.dep.VSSnapshotAsset;
import fendato.common.dep.ViewsheetAsset;
import fendato.common.dep.VirtualPrivateModelAsset;
import fendato.common.dep.WorksheetAsset;
import fendato.common.dep.XAsset;
import fendato.common.dep.XAssetComparator;
import fendato.common.dep.XAssetConfig;
import fendato.common.dep.XAssetDependency;
import fendato.common.dep.XAssetUtil;
import fendato.common.dep.XDataSourceAsset;
import fendato.common.dep.XLogicalModelAsset;
import fendato.common.dep.XPartitionAsset;
import fendato.common.dep.XQueryAsset;
import fendato.report.LibManager;
import fendato.report.internal.binding.BindingTreeModel;
import fendato.sree.DefaultFolderEntry;
import fendato.sree.RepositoryEntry;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.FileUpload;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.HttpXMLSerializable;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.SourceEntry;
import fendato.sree.internal.StyleReportEntry;
import fendato.sree.security.SecurityEngine;
import fendato.sree.web.dashboard.DashboardRegistry;
import fendato.uql.XFactory;
import fendato.uql.XPrincipal;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.erm.VirtualPrivateModel;
import fendato.uql.erm.XDataModel;
import fendato.uql.erm.XPartition;
import fendato.util.Catalog;
import fendato.util.DataSpace;
import fendato.util.ICComparator;
import fendato.util.OrderedMap;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.swing.Icon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <tt>PartialDeploymentHandler</tt> handles admin requests for partial
 * deployment.
 */
public class PartialDeploymentHandler extends AdmHandler {

    /**
     * Process request.
     * @param request the http servlet request.
     * @param response the http servlet response.
     */
    public void process(HttpServletRequest request,
                        HttpServletResponse response)
    {
        // A fresh table is built on every call, so template values from an earlier request are not
        // carried over; the sub-handlers receive it as their dict argument.
        dict = new Hashtable();
        // The servlet address given to page templates comes from the replet.adm.servlet property,
        // and falls back to this request's own URI when the property is unset.
        String servlet = new String(SreeEnv.getProperty("replet.adm.servlet",
                request.getRequestURI()));
        dict.put("SERVLET", servlet);

        // op selects one of three flows; a value matching none of them falls through without
        // writing any response.
        String op = request.getParameter("op");

        try {
            if(op.equals("partialdeployment_import")) {
                processImport(request, response, dict);
            }
            else if(op.equals("partialdeployment_deploy")) {
                processDeploy(request, response, dict);
            }
            else if(op.equals("partialdeployment_getChildNodes")) {
                processGetChildNodes(request, response, dict);
            }
        }
        catch(Exception e) {
            // Failures from any flow end here and are logged. AJAX callers get the exception
            // serialized as their result, and page requests get an HTML error page showing its
            // message.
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
     * Process import modules action.
     * @param request the http servlet request.
     * @param response the http servlet response.
     * @param dict the hashtable for html elements.
     */
    private void processImport(final HttpServletRequest request,
                               HttpServletResponse response,
                               Hashtable dict)
        throws Exception
    {
        // The import page drives this method in a fixed order. No action shows the upload form,
        // setJarFile unpacks the jar, and getJarFileInfo reports its header. Then import or
        // clearCache consumes and removes the unpacked folder. Every later step depends on the
        // unzipFolderPath session attribute that setJarFile sets.
        String action = request.getParameter("action");

        if(action == null) {
            showPage("/fendato/sree/adm/markup/import_jar.html", response, dict);
            return;
        }
        else if(action.equals("setJarFile")) { // set jar file
            FileUpload upload = new FileUpload(request);
            byte[] data = upload.getFileData("jarFilePath");

            // A null result means the jarFilePath form field carried no file; the ERROR value is
            // script text the upload page runs to show the localized alert.
            if(data == null) {
                dict.put("ERROR", "alert('" + Catalog.getCatalog().getString(
                  "em.replet.uploadFile.noFile") + "')");
                showPage("/fendato/sree/adm/markup/import_jar.html", response, dict);
                return;
            }

            ByteArrayInputStream istream = new ByteArrayInputStream(data);
            JarInputStream jistream = new JarInputStream(istream);
            List assets = null;
            JarEntry jentry;

            // Each upload unpacks into its own folder under the cache directory, named with a
            // random UUID so concurrent uploads get separate folders; the delete clears the folder
            // should one of that name already exist.
            String unzipFolder = Tool.getCacheDirectory() + File.separator +
              "partialDeploymentJarUnzip" + UUID.randomUUID();
            Tool.deleteFile(new File(unzipFolder));
            // orders records file names in the order the jar lists them; the import step sorts by
            // this list so assets are replayed in the order deploy wrote them.
            ArrayList orders = new ArrayList();
            // The trailing separator makes the prefix test below demand a real child of the
            // folder, so a sibling whose name merely begins with the same text, such as the folder
            // name followed by extra characters, does not pass.
            String unzipRoot = new File(unzipFolder).getCanonicalPath() +
              File.separator;

            while((jentry = (JarEntry)jistream.getNextEntry()) != null) {
                // create folder if not exists
                String eName = jentry.getName();
                String path = unzipFolder + File.separator + eName;
                File nFile = new File(path);

                // skip entries that would end up outside the unzip folder
                if(!nFile.getCanonicalPath().startsWith(unzipRoot)) {
                    continue;
                }

                if(jentry.isDirectory()) {
                    nFile.mkdirs();
                }
                else {
                    // Parent folders are created on demand because a jar need not list directory
                    // entries before the files inside them.
                    if(!nFile.getParentFile().exists()) {
                        nFile.getParentFile().mkdirs();
                    }

                    // A name met again in the jar overwrites the file already unpacked but is not
                    // added to orders a second time; deleteOnExit removes any file still present
                    // when the JVM ends normally.
                    if(!nFile.exists()) {
                        nFile.createNewFile();
                        nFile.deleteOnExit();
                        // Only the last name segment is recorded, and the import step looks only
                        // at top-level files, so entries unpacked into jar subfolders are never
                        // imported.
                        orders.add(nFile.getName());
                    }

                    FileOutputStream nFStream = new FileOutputStream(nFile);
                    // Reading a JarInputStream stops at the end of the current entry, so the copy
                    // takes exactly this file's bytes before getNextEntry moves on.
                    Tool.copyTo(jistream, nFStream);
                    nFStream.close();
                }
            }

            jistream.close();

            // Replacing both attributes lets a new upload in the same session take over from the
            // previous one; the earlier unpacked folder is not deleted here.
            HttpSession session = request.getSession(true);
            session.removeAttribute("unzipFolderPath");
            session.setAttribute("unzipFolderPath", unzipFolder);
            session.removeAttribute("fileOrders");
            session.setAttribute("fileOrders", orders);

            // go to confirm page
            showPage("/fendato/sree/adm/markup/import_jar_confirm.html", response, dict);
        }
        else if(action.equals("getJarFileInfo")) {
            // Reads the header deploy wrote as JarFileInfo.xml and returns it to the page; the
            // file is deleted after parsing, so only the first call of this action finds it.
            HttpSession session = request.getSession(true);
            String unzipFolder = (String)session.getAttribute("unzipFolderPath");
            File file = new File(unzipFolder, "JarFileInfo.xml");
            Document doc = Tool.parseXML(new FileInputStream(file));
            Element elem = doc.getDocumentElement();
            PartialDeploymentJarInfo info = new PartialDeploymentJarInfo();
            info.parseXML(elem);
            Tool.deleteFile(file);
            writeAJAXResult(info, response);
        }
        else if(action.equals("import")) {
            // The overwriting flag reaches every asset through the config and also decides, below,
            // whether a special file may replace one already in the data space.
            DataSpace dataSpace = DataSpace.getDataSpace();
            boolean overwriting =
                "true".equalsIgnoreCase(request.getParameter("overwriting"));

            // get the data.
            HttpSession session = request.getSession(true);
            String unzipFolder = (String)session.getAttribute("unzipFolderPath");
            ArrayList order = (ArrayList) session.getAttribute("fileOrders");
            XAssetConfig config = new XAssetConfig();
            config.setOverwriting(overwriting);

            // listFiles returns only top-level entries of the unpacked folder; the sort puts them
            // back in jar order before anything is imported.
            File[] files = new File(unzipFolder).listFiles();

            if(files.length > 0) {
                Arrays.sort(files, new Comparator() {
                    public int compare(Object f1, Object f2) {
                        File file1 = (File)f1;
                        File file2 = (File)f2;
                        int result = 0;

                        // A file's position in the recorded order decides first, and indexOf gives
                        // -1 for a name not in the list, so such a file sorts ahead of listed
                        // ones. Ties, including every pair when the list is missing, fall back to
                        // the older modification time. With order [b.xml, a.xml], b.xml at 0 sorts
                        // before a.xml at 1.
                        if(order != null) {
                            result = order.indexOf(file1.getName())
                              - order.indexOf(file2.getName());
                        }

                        if(result == 0) {
                            result = new Long(file1.lastModified()).compareTo(
                                    new Long(file2.lastModified()));
                        }

                        return result;
                    }
                });
            }

            for(int i = 0; i < files.length; i++) {
                if(files[i].isDirectory()) {
                    continue;
                }

                // Jar entry names encode a folder separator as ^_^, so __TEMPLATE_sales^_^q1.srt
                // becomes __TEMPLATE_sales/q1.srt before the prefix tests.
                String fileName = Tool.replaceAll(files[i].getName(), "^_^", "/");

                // special files.
                if(fileName.startsWith("__")) {
                    String folder = null;
                    String itemName = null;

                    // Each substring offset equals its prefix length: __SUBREPORT_ has 12
                    // characters, so __SUBREPORT_head.srt yields head.srt in templates/subreports.
                    if(fileName.startsWith("__SUBREPORT_")) {
                        itemName = fileName.substring(12);
                        folder = "templates" + File.separator + "subreports";
                    }
                    else if(fileName.startsWith("__TEMPLATE_MYREPORTS_\'")) {
                        String tname = fileName.substring(
                            "__TEMPLATE_MYREPORTS_\'".length());
                        int index = tname.indexOf("\'");

                        if(index < 0) {
                            SreeLog.print(Catalog.getCatalog().getString(
                              "em.partialDeployment.myreport", fileName), SreeLog.ERROR);
                            continue;
                        }

                        String user = tname.substring(0, index);
                        itemName = tname.substring(index + 1);
                        folder = "portal/" + user + "/myreport";
                    }
                    else if(fileName.startsWith("__TEMPLATE_")) {
                        // __TEMPLATE_ has 11 characters and __REPORTFILE_ below has 13, so
                        // __TEMPLATE_sales/q1.srt yields sales/q1.srt in templates and
                        // __REPORTFILE_x.pdf yields x.pdf in ReportFiles.
                        itemName = fileName.substring(11);
                        folder = "templates";
                    }
                    else if(fileName.startsWith("__REPORTFILE_")) {
                        itemName = fileName.substring(13);
                        folder = "ReportFiles";
                    }

                    // A folder or item name containing a .. segment is skipped; the folder test
                    // also covers the user text taken from a my-report name.
                    if(folder != null && itemName != null &&
                       !hasParentSegment(folder) && !hasParentSegment(itemName))
                    {
                        // An existing item is kept unless overwriting was requested; a copy
                        // failure is logged and the loop moves on to the next file.
                        if(!dataSpace.exists(folder, itemName) || overwriting) {
                            OutputStream ostream = null;

                            try {
                                ostream = dataSpace.getOutputStream(folder, itemName);
                                FileInputStream fistream = new FileInputStream(files[i]);

                                try {
                                    Tool.copyTo(fistream, ostream);
                                }
                                finally {
                                    fistream.close();
                                }
                            }
                            catch(Exception ex) {
                                SreeLog.print(ex, SreeLog.ERROR);
                            }
                            finally {
                                // The stream is released whenever one was obtained, even if the
                                // copy failed, so each stream the data space handed out goes back
                                // to it.
                                if(ostream != null) {
                                    dataSpace.releaseOutputStream(ostream);
                                }
                            }
                        }
                    }
                }
                else {
                    // Asset files are named TYPE_identifier with the type ending at the first
                    // underscore, so WORKSHEET_x gives type WORKSHEET; a name with no underscore,
                    // such as JarFileInfo.xml, is skipped.
                    int index = fileName.indexOf("_");

                    if(index >= 0) {
                        String type = fileName.substring(0, index);

                        // The prefix must be a known asset type, and the asset built from the rest
                        // must report that same type, or the file is ignored.
                        if(!XAssetUtil.getXAssetTypes().contains(type)) {
                            continue;
                        }

                        XAsset element = XAssetUtil.createXAsset(
                            fileName.substring(index + 1));

                        if(element == null || !type.equals(element.getType()))
                        {
                            continue;
                        }

                        // A parse failure is logged per file, so one broken asset does not stop
                        // the rest from importing.
                        try {
                            element.parseContent(
                                new FileInputStream(files[i]), config);
                        }
                        catch(Exception ex) {
                            SreeLog.print(ex, SreeLog.ERROR);
                        }
                    }
                }
            }

            // The unpacked folder is removed once all files are processed; the session keeps the
            // old path, so another import needs a fresh setJarFile first.
            Tool.deleteFile(new File(unzipFolder));
            writeAJAXResult(null, response);
        }
        else if(action.equals("clearCache")) {
            // clearCache deletes the unpacked folder without importing anything.
            HttpSession session = request.getSession(true);
            String unzipFolder = (String)session.getAttribute("unzipFolderPath");
            Tool.deleteFile(new File(unzipFolder));
            writeAJAXResult(null, response);
        }
        else {
            // Any other action value is reported through the error handling in process.
            throw new Exception("Undefined action: " + action);
        }
    }

    /**
     * Process deploy modules action.
     * @param request the http servlet request.
     * @param response the http servlet response.
     * @param dict the hashtable for html elements.
     */
    private void processDeploy(HttpServletRequest request,
                               HttpServletResponse response, Hashtable dict)
        throws Exception
    {
        // No action renders the selection page with the two dashboard labels, and
        // getDependentAssets lists what the selection depends on. deploy builds the jar and
        // downloadJar sends it. downloadJar needs the zipFilePath session attribute that deploy
        // leaves behind.
        String action = request.getParameter("action");

        if(action == null) {
            dict.put("USER_DASHBOARD", USER_DASHBOARD);
            dict.put("GLOBAL_DASHBOARD", GLOBAL_DASHBOARD);
            showPage("/fendato/sree/adm/markup/partial_deployment.html",
                response, dict);
        }
        else if(action.equals("getDependentAssets")) {
            // The body is a 2D string array of selected tree entries in the column layout
            // getEntryAssets reads.
            Document doc = Tool.parseXML(request.getInputStream());
            Element elem2 = doc.getDocumentElement();
            String[][] array = Tool.parseArray2DXML(elem2);
            final List entryAssets = getEntryAssets(array);
            Iterator liter = entryAssets.iterator();
            final OrderedMap depAssetsMap = new OrderedMap();

            // For each selected asset the whole transitive dependency list is scanned. Depended
            // assets that are themselves selected, and replets whose path ends in .xgm, are left
            // out of the result.
            while(liter.hasNext()) {
                XAsset depAsset = (XAsset)liter.next();
                XAssetDependency[] dependencies =
                    getXAssetDependencies(depAsset);

                for(int i = 0; i < dependencies.length; i++) {
                    XAssetDependency dependency = dependencies[i];
                    XAsset depedAsset = dependency.getDependedXAsset();

                    if(entryAssets.contains(depedAsset)) {
                        continue;
                    }

                    // sub report not deployed
                    if(depedAsset instanceof RepletAsset &&
                       depedAsset.getPath().endsWith(".xgm")) {
                        continue;
                    }

                    // Keyed by the depended asset in first-seen order. values[0] joins the paths
                    // of the assets depending on it with commas, and values[1] joins the
                    // dependency descriptions with spaces. Because dependencies are transitive,
                    // the depending path may be an intermediate asset: if /a leads to /c and /c to
                    // B, B's row names /c.
                    if(depAssetsMap.containsKey(depedAsset)) {
                        String[] values = (String[])depAssetsMap.get(depedAsset);
                        values[0] = values[0] + ", " +
                            dependency.getDependingXAsset().getPath();
                        values[1] = values[1] + " " + dependency.toString();
                    }
                    else {
                        String[] values = new String[2];
                        values[0] = dependency.getDependingXAsset().getPath();
                        values[1] = dependency.toString();
                        depAssetsMap.put(depedAsset, values);
                    }
                }
            }

            // Written out only when writeAJAXResult serializes the response; parseXML does nothing
            // since this object is only ever written.
            XMLSerializable xmls = new XMLSerializable() {
                public void writeXML(PrintWriter writer) {
                    writer.write("<xml>");
                    Set set = depAssetsMap.keySet();
                    Iterator liter = set.iterator();

                    while(liter.hasNext()) {
                        XAsset asset = (XAsset)liter.next();
                        String[] values = (String[])depAssetsMap.get(asset);
                        writer.write("<row>");

                        // Each row has seven cells in a fixed order: a checked flag, the path, the
                        // type, the dependents, the owner, the dependency descriptions and the
                        // asset's text form.
                        for(int i = 0; i < 7; i++) {
                            String value = "";

                            if(i == 0) {
                                value = "true"; // checkbox
                            }
                            else if(i == 1) {
                                // The path is byte-encoded here and again with every cell below,
                                // so it is sent encoded twice while the other cells are encoded
                                // once.
                                value = Tool.byteEncode(asset.getPath());
                            }
                            else if(i == 2) {
                                value = asset.getType();
                            }
                            else if(i == 3) {
                                value = values[0];
                            }
                            else if(i == 4) {
                                value = asset.getUser();
                            }
                            else if(i == 5) {
                                value = values[1];
                            }
                            else if(i == 6) {
                                value = asset.toString();
                            }

                            // A null value, such as an asset without a user, is sent as an empty
                            // cell.
                            value = value == null ? "" : value;

                            writer.write("<cell><![CDATA[");
                            writer.write(Tool.byteEncode(value));
                            writer.write("]]></cell>");
                        }

                        writer.write("</row>");
                    }

                    writer.write("</xml>");
                }

                public void parseXML(Element elem3) throws Exception {}
            };

            writeAJAXResult(xmls, response);
        }
        else if(action.equals("deploy")) {
            deploy(request, response, dict);
        }
        else if(action.equals("downloadJar")) {
            // zipFilePath is set by deploy; the jar is streamed as an attachment and then deleted,
            // so each deployed jar can be downloaded once.
            HttpSession session = request.getSession(true);
            String zipFilePath = (String)session.getAttribute("zipFilePath");
            File file = new File(zipFilePath);
            String fname = file.getName();

            String brower = request.getHeader("USER-AGENT");

            // Internet Explorer agents get a URL-encoded file name, and other agents whose header
            // contains Mozilla get the UTF-8 bytes carried as ISO-8859-1 characters. The MSIE test
            // must stay first because that agent text also contains Mozilla.
            if(brower != null && brower.indexOf("MSIE") != -1) {
                fname = URLEncoder.encode(fname, "UTF8");
            }
            else if(brower != null && brower.indexOf("Mozilla") != -1) {
                fname = new String(fname.getBytes("UTF-8"),"iso8859-1");
            }

            // download this jar module
            response.setHeader("extension", "jar");
            response.setContentType("application/jar;charset=utf-8");
            response.setHeader ("Content-disposition", "attachment; filename=\"" + fname + "\"");
            response.setHeader("Cache-Control", "");
            response.setHeader("Pragma", "");
            OutputStream out = response.getOutputStream();
            FileInputStream fis = new FileInputStream(file);
            Tool.copyTo(fis, out);
            fis.close();
            out.close();
            Tool.deleteFile(file);
        }
        else {
            throw new Exception("Undefined action: " + action);
        }
    }

    /**
     * Process get child nodes action.
     * @param request the http servlet request.
     * @param response the http servlet response.
     * @param dict the hashtable for html elements.
     */
    private void processGetChildNodes(HttpServletRequest request,
                               HttpServletResponse response, Hashtable dict)
        throws Exception
    {
        // The body holds one parent node whose isRoot and type attributes decide which children to
        // build; the result is an array of EntryWrapper written back as XML.
        Document doc = Tool.parseXML(request.getInputStream());
        Element parent = (Element)doc.getFirstChild();
        boolean isRoot = "true".equalsIgnoreCase(
            Tool.getAttribute(parent, "isRoot"));
        EntryWrapper[] wrappers = null;
        Comparator comparator = null;

        // A root request returns six fixed top nodes: the library folder, the user and global
        // dashboard folders, the user repository folder, the repository root and the data source
        // root.
        if(isRoot) {
            wrappers = new EntryWrapper[6];
            wrappers[0] = new EntryWrapper(new StyleReportEntry(),
                STYLEREPORT_ENTRY);
            wrappers[1] = new EntryWrapper(
                new DashboardEntry(USER_DASHBOARD, true), DASHBOARD_ENTRY);
            wrappers[2] = new EntryWrapper(
                new DashboardEntry(GLOBAL_DASHBOARD, true), DASHBOARD_ENTRY);
            wrappers[3] = new EntryWrapper(
                new DefaultFolderEntry(USERS_FOLDER), REPOSITORY_ENTRY);
            wrappers[4] = new EntryWrapper(
                new DefaultFolderEntry("/"), REPOSITORY_ENTRY);
            wrappers[5] = new EntryWrapper(new SourceEntry(), SOURCE_ENTRY);
        }
        else {
            // type is the code an EntryWrapper wrote for this parent; a code not handled below
            // yields an empty array.
            int type = Integer.parseInt(Tool.getAttribute(parent, "type"));

            if(type == REPOSITORY_ENTRY) {
                Element elem1 = Tool.getChildNodeByTagName(parent, "entry");

                if(elem1 != null) {
                    Element elem2 = Tool.getChildNodeByTagName(elem1, "path");
                    String path = Tool.byteDecode(Tool.getValue(elem2));

                    // The localized User Repository label doubles as the path of the per-user
                    // folder, which expands to one My Reports folder per user, sorted by owner
                    // ignoring case.
                    if(path.equals(USERS_FOLDER)) {
                        String[] users = getUsers();
                        wrappers = new EntryWrapper[users.length];

                        for(int i = 0; i < wrappers.length; i++) {
                            wrappers[i] =
                                new EntryWrapper(new DefaultFolderEntry(
                                    "My Reports", users[i]), REPOSITORY_ENTRY);
                        }

                        comparator = new Comparator() {
                            public int compare(Object e1, Object e2) {
                                EntryWrapper wrapper1 = (EntryWrapper)e1;
                                EntryWrapper wrapper2 = (EntryWrapper)e2;

                                return ((DefaultFolderEntry)wrapper1.getEntry()).
                                    getOwner().compareToIgnoreCase(
                                    ((DefaultFolderEntry)wrapper2.getEntry()).
                                    getOwner());
                            }
                        };
                    }
                    else {
                        // repository entry type mask
                        int flags = 67;
                        // The owner element is optional; when it is absent, a null principal goes
                        // to getRepositoryEntries together with the path, an empty string and the
                        // mask above.
                        Element elem3 = Tool.getChildNodeByTagName(elem1, "owner");
                        XPrincipal owner = (elem3 == null) ?
                                null: new XPrincipal(Tool.byteDecode(
                                   Tool.getValue(elem3)));
                        RepositoryEntry[] entries = SUtil.getRepletRepository()
                            .getRepositoryEntries(path, owner, "", flags);
                        wrappers = new EntryWrapper[entries.length];

                        for(int i = 0; i < wrappers.length; i++) {
                            wrappers[i] =
                                new EntryWrapper(entries[i], REPOSITORY_ENTRY);
                        }
                    }
                }
            }
            else if(type == SOURCE_ENTRY) {
                // Source nodes arrive as a serialized SourceEntry, which createEntry turns into a
                // live tree folder; each child is wrapped back into a SourceEntry with encoding
                // switched on, as for the parent parsed here.
                Element elem1 = Tool.getChildNodeByTagName(parent, "sourceEntry");

                if(elem1 != null) {
                    SourceEntry entry = new SourceEntry();
                    entry.setEncoding(true);
                    entry.parseXML(elem1);
                    // createEntry must return a folder for any node expanded here, or the cast
                    // throws and the request ends in the error path of process.
                    BindingTreeModel.Folder entry2 =
                        (BindingTreeModel.Folder)createEntry(entry);
                    BindingTreeModel.Entry[] entries = entry2.getEntries();
                    SourceEntry[] entries2 = new SourceEntry[entries.length];
                    wrappers = new EntryWrapper[entries.length];

                    for(int i = 0; i < entries.length; i++) {
                        entries2[i] = new SourceEntry(entries[i]);
                        entries2[i].setEncoding(true);
                        wrappers[i] = new EntryWrapper(
                            entries2[i], SOURCE_ENTRY);
                    }

                    if(entry.getClassname().indexOf("$SRRootFolder") == -1) {
                        entry.setEntires(entries2);
                        entry.sort();
                    }
                }
            }
            else if(type == STYLEREPORT_ENTRY) {
                Element elem1 = Tool.getChildNodeByTagName(parent,
                    "StyleReportEntry");

                if(elem1 != null) {
                    LibManager lib = LibManager.getManager();
                    StyleReportEntry stylereport = new StyleReportEntry();
                    stylereport.parseXML(elem1);

                    // The library root lists five fixed folders, each carrying its own number, 1,
                    // 2, 4, 8 or 16; the leaves built below for a folder reuse that folder's
                    // number.
                    if(stylereport.isRoot()) {
                        wrappers = new EntryWrapper[5];
                        wrappers[0] =
                            new EntryWrapper(
                                new StyleReportEntry("Bean", 1, true, null),
                                STYLEREPORT_ENTRY);
                        wrappers[1] =
                            new EntryWrapper(
                                new StyleReportEntry("Meta Report", 2, true,
                                null),
                                STYLEREPORT_ENTRY);
                        wrappers[2] =
                            new EntryWrapper(
                                new StyleReportEntry("Parameter Sheet", 4, true,
                                null),
                                STYLEREPORT_ENTRY);
                        wrappers[3] =
                            new EntryWrapper(
                                new StyleReportEntry("Script", 8, true, null),
                                STYLEREPORT_ENTRY);
                        wrappers[4] =
                            new EntryWrapper(
                                new StyleReportEntry("Table Style", 16, true,
                                null),
                                STYLEREPORT_ENTRY);
                    }
                    else if(stylereport.isFolder() && stylereport.isBean()) {
                        // Each library folder lists its names from LibManager sorted with
                        // ICComparator and pairs each name with its stored comment; the other four
                        // folder branches follow the same pattern.
                        ArrayList list =
                            Collections.list(lib.getBeans());
                        Collections.sort(list, new ICComparator());
                        wrappers = new EntryWrapper[list.size()];

                        for(int i = 0; i < list.size(); i++) {
                            String name = (String)list.get(i);
                            String comment = lib.getBeanComment(name);
                            StyleReportEntry entry = new StyleReportEntry(
                                name, 1, false, comment);
                            wrappers[i] = new EntryWrapper(entry,
                                STYLEREPORT_ENTRY);
                        }
                    }
                    else if(stylereport.isFolder() && stylereport.isMetaReport()) {
                        ArrayList list =
                            Collections.list(lib.getMetaReports());
                        Collections.sort(list, new ICComparator());
                        wrappers = new EntryWrapper[list.size()];

                        for(int i = 0; i < list.size(); i++) {
                            String name = (String)list.get(i);
                            String comment = lib.getMetaReportComment(name);
                            StyleReportEntry entry = new StyleReportEntry(
                                name, 2, false, comment);
                            wrappers[i] = new EntryWrapper(entry,
                                STYLEREPORT_ENTRY);
                        }
                    }
                    else if(stylereport.isFolder() && stylereport.isParameterSheet()) {
                        ArrayList list =
                            Collections.list(lib.getParameterSheets());
                        Collections.sort(list, new ICComparator());
                        wrappers = new EntryWrapper[list.size()];

                        for(int i = 0; i < list.size(); i++) {
                            String name = (String)list.get(i);
                            String comment = lib.getParameterSheetComment(name);
                            StyleReportEntry entry = new StyleReportEntry(
                                name, 4, false, comment);
                            wrappers[i] =
                                new EntryWrapper(entry, STYLEREPORT_ENTRY);
                        }
                    }
                    else if(stylereport.isFolder() && stylereport.isScript()) {
                        ArrayList list =
                            Collections.list(lib.getScripts());
                        Collections.sort(list, new ICComparator());
                        wrappers = new EntryWrapper[list.size()];

                        for(int i = 0; i < list.size(); i++) {
                            String name = (String)list.get(i);
                            String comment = lib.getScriptComment(name);
                            StyleReportEntry entry = new StyleReportEntry(
                                name, 8, false, comment);
                            wrappers[i] = new EntryWrapper(entry,
                                STYLEREPORT_ENTRY);
                        }
                    }
                    else if(stylereport.isFolder() && stylereport.isTableStyle()) {
                        ArrayList list =
                            Collections.list(lib.getTableStyles());
                        Collections.sort(list, new ICComparator());
                        wrappers = new EntryWrapper[list.size()];

                        for(int i = 0; i < list.size(); i++) {
                            String name = (String)list.get(i);
                            String comment = lib.getTableStyleComment(name);
                            StyleReportEntry entry = new StyleReportEntry(
                                name, 16, false, comment);
                            wrappers[i] = new EntryWrapper(entry,
                                STYLEREPORT_ENTRY);
                        }
                    }
                }
            }
            else if(type == DASHBOARD_ENTRY) {
                // The dashboard node is rebuilt from its dashboardEntry child; its label and owner
                // decide whether registry names, user folders or one user's dashboards are listed.
                Element elem1 = Tool.getChildNodeByTagName(parent,
                    "dashboardEntry");
                DashboardEntry entry = new DashboardEntry();
                entry.parseXML(elem1);

                // Labels are compared with the localized folder names, so those names double as
                // identifiers. Global registry names lose their first __GLOBAL for display, so
                // Sales__GLOBAL is shown as Sales, and getEntryAssets appends the suffix again
                // when a row has no owner.
                if(entry.label.equals(GLOBAL_DASHBOARD)) {
                    DashboardRegistry reg = DashboardRegistry.getRegistry();
                    String[] names = reg.getDashboardNames();
                    wrappers = new EntryWrapper[names.length];

                    for(int i = 0; i < names.length; i++) {
                        String description =
                            reg.getDashboard(names[i]).getDescription();
                        String name1 = names[i].replaceFirst("__GLOBAL", "");
                        wrappers[i] = new EntryWrapper(
                            new DashboardEntry(name1, false, null, description),
                            DASHBOARD_ENTRY);
                    }
                }
                else if(entry.label.equals(USER_DASHBOARD)) {
                    // Without an owner the user folder expands to one folder per user, sorted by
                    // owner ignoring case; with an owner it lists that user's dashboards, whose
                    // names are kept as stored.
                    if(entry.owner == null) {
                        String[] users = getUsers();
                        wrappers = new EntryWrapper[users.length];

                        for(int i = 0; i < wrappers.length; i++) {
                            wrappers[i] = new EntryWrapper(
                                new DashboardEntry(USER_DASHBOARD, true, users[i]),
                                DASHBOARD_ENTRY);
                        }

                        comparator = new Comparator() {
                            public int compare(Object e1, Object e2) {
                                EntryWrapper wrapper1 = (EntryWrapper)e1;
                                EntryWrapper wrapper2 = (EntryWrapper)e2;
                                String owner1 = ((DashboardEntry)wrapper1.getEntry()).owner;
                                String owner2 = ((DashboardEntry)wrapper2.getEntry()).owner;

                                return owner1.compareToIgnoreCase(owner2);
                            }
                        };
                    }
                    else {
                        DashboardRegistry reg =
                            DashboardRegistry.getRegistry(entry.owner);
                        String[] names = reg.getDashboardNames();
                        wrappers = new EntryWrapper[names.length];

                        for(int i = 0; i < wrappers.length; i++) {
                            String description =
                                reg.getDashboard(names[i]).getDescription();
                            String name1 = names[i];
                            wrappers[i] = new EntryWrapper(
                                new DashboardEntry(name1, false, entry.owner,
                                                   description),
                                DASHBOARD_ENTRY);
                        }
                    }
                }
            }
            else {
                // An unknown type yields no children instead of an error.
                wrappers = new EntryWrapper[0];
            }
        }

        // With a null comparator Arrays.sort falls back to EntryWrapper.compareTo, which orders by
        // the wrapped entries when both are Comparable.
        Arrays.sort(wrappers, comparator);
        writeAJAXResult(wrappers, response);
    }

    /**
     * Deploy partial deployment jar file.
     * @param request the http servlet request.
     * @param response the http servlet response.
     * @param dict the hashtable for html elements.
     */
    private void deploy(HttpServletRequest request, 
                        HttpServletResponse response, Hashtable dict)
        throws Exception
    {
        // The body carries the jar name, the overwriting flag, the selected entries and the
        // dependent asset rows, each in its own child element.
        Document doc = Tool.parseXML(request.getInputStream());
        Element root = doc.getDocumentElement();
        Element elem = Tool.getChildNodeByTagName(root, "name");
        String name = Tool.byteDecode(Tool.getValue(elem));
        final Timestamp date = new Timestamp(System.currentTimeMillis());
        elem = Tool.getChildNodeByTagName(root, "overwriting");
        final boolean overwriting =
            "true".equalsIgnoreCase(Tool.getValue(elem));
        elem = Tool.getChildNodeByTagName(root, "entries");
        String[][] selectedEntries = Tool.parseArray2DXML(elem);
        elem = Tool.getChildNodeByTagName(root, "assets");
        String[][] dependentAssets = Tool.parseArray2DXML(elem);

        // create jar info
        PartialDeploymentJarInfo info = new PartialDeploymentJarInfo();
        // The info object keeps the very arrays passed in, so the __GLOBAL suffix getEntryAssets
        // adds to dashboard rows also appears in the saved JarFileInfo.xml.
        info.setName(name);
        info.setDeploymentDate(date);
        info.setOverwriting(overwriting);
        info.setSelectedEntries(selectedEntries);
        info.setDependentAssets(dependentAssets);

        // Dependencies are collected only for the selected entries, not for the dependent rows
        // added below; this list is what the comparator orders by.
        List assets = getEntryAssets(selectedEntries);
        List dependences = new ArrayList();

        for(int i = 0; i < assets.size(); i++) {
            XAsset depAsset = (XAsset)assets.get(i);
            XAssetDependency[] dependencies = getXAssetDependencies(depAsset);

            for(int j = 0; j < dependencies.length; j++) {
                dependences.add(dependencies[j]);
            }
        }

        // make assets
        for(int i = 0; i < dependentAssets.length; i++) {
            // Dependent rows are read as column 0 identifier, column 1 type and column 3 user.
            String type = dependentAssets[i][1];
            String ident = dependentAssets[i][0];
            String user = dependentAssets[i][3];
            assets.add(getXAsset(type, ident, user));
        }

        // The sort fixes the order assets are written into the jar, which is the order the import
        // side records in fileOrders and replays.
        Collections.sort(assets, new XAssetComparator(dependences));

        // tmp dest jar
        String jarName = name + ".jar";

        // The name must be a bare file name: for the name reports/q1, jarName reports/q1.jar has
        // getName q1.jar, the two differ, and the deploy is refused.
        if(!new File(jarName).getName().equals(jarName)) {
            throw new Exception("Invalid jar name: " + name);
        }

        // A jar of the same name already in the cache directory is truncated and overwritten by
        // FileOutputStream.
        File file = new File(Tool.getCacheDirectory(),
            jarName);
        JarOutputStream jostream = new JarOutputStream(new FileOutputStream(file));

        try {
            // first, write all the assets into jar
            for(int i = 0; i < assets.size(); i++) {
                XAsset asset = (XAsset)assets.get(i);
                asset.writeContent(jostream);
            }

            // write jar info into jar file
            JarEntry jentry = new JarEntry("JarFileInfo.xml");
            // The header entry is written last, after every asset. info.save closes its writer and
            // with it the jar stream, so the close in finally covers failures that happen before
            // that point.
            jostream.putNextEntry(jentry);
            info.save(jostream);
        }
        finally {
            jostream.close();
        }

        // Only the jar's path is kept; downloadJar reads it on a later request, and another deploy
        // in the same session replaces it.
        HttpSession session = request.getSession(true);
        session.removeAttribute("zipFilePath");
        session.setAttribute("zipFilePath", file.getPath());
        writeAJAXResult(null, response);
    }

    private List getEntryAssets(String[][] entries) {
        // Column 0 of each row names the kind, matched ignoring case, column 1 the identifier and
        // column 3 the owner. The text __NULL__ in column 3 means no owner, and rows of an
        // unlisted kind are dropped.
        List assets = new ArrayList();

        for(int i = 0; i < entries.length; i++) {
            String assetType = null;
            if("replet".equalsIgnoreCase(entries[i][0])) {
                assetType = "REPLET";
            }
            else if("viewsheet".equalsIgnoreCase(entries[i][0])) {
                assetType = "VIEWSHEET";
            }
            else if("snapshot".equalsIgnoreCase(entries[i][0])) {
                assetType = "VSSNAPSHOT";
            }
            else if("query".equalsIgnoreCase(entries[i][0])) {
                assetType = "XQUERY";
            }
            else if("datasource".equalsIgnoreCase(entries[i][0])) {
                assetType = "XDATASOURCE";
            }
            else if("logicalmodel".equalsIgnoreCase(entries[i][0])) {
                assetType = "XLOGICALMODEL";
            }
            else if("physicalview".equalsIgnoreCase(entries[i][0])) {
                assetType = "XPARTITION";
            }
            else if("vpm".equalsIgnoreCase(entries[i][0])) {
                assetType = "VPM";
            }
            else if("worksheet".equalsIgnoreCase(entries[i][0])) {
                assetType = "WORKSHEET";
            }
            else if("bean".equalsIgnoreCase(entries[i][0])) {
                assetType = "BEAN";
            }
            else if("metareport".equalsIgnoreCase(entries[i][0])) {
                assetType = "METAREPORT";
            }
            else if("parametersheet".equalsIgnoreCase(entries[i][0])) {
                assetType = "PARAMETERSHEET";
            }
            else if("script".equalsIgnoreCase(entries[i][0])) {
                assetType = "SCRIPT";
            }
            else if("tablestyle".equalsIgnoreCase(entries[i][0])) {
                assetType = "TABLESTYLE";
            }
            else if("dashboard".equalsIgnoreCase(entries[i][0])) {
                assetType = "DASHBOARD";

                // Only a null owner column, not the __NULL__ text, marks a global dashboard, whose
                // identifier then gets the __GLOBAL suffix: Sales becomes Sales__GLOBAL. The row
                // is changed in place, so the caller's array holds the new name.
                if(entries[i][3] == null) {
                    entries[i][1] = entries[i][1] + "__GLOBAL";
                }
            }

            if(assetType != null) {
                String owner = "__NULL__".equals(entries[i][3]) ?
                    null : entries[i][3];
                XAsset asset = getXAsset(assetType, entries[i][1], owner);
                assets.add(asset);
            }
        }

        return assets;
    }

    private XAsset getXAsset(String type, String ident, String user) {
        // Builds an empty asset of the named type and lets it parse its identifier and user; a
        // type not listed here returns null.
        XAsset asset = null;

        if("REPLET".equals(type)) {
            asset = new RepletAsset();
        }
        else if("XQUERY".equals(type)) {
            asset = new XQueryAsset();
        }
        else if("XDATASOURCE".equals(type)) {
            asset = new XDataSourceAsset();
        }
        else if("XLOGICALMODEL".equals(type)) {
            asset = new XLogicalModelAsset();
        }
        else if("XPARTITION".equals(type)) {
            asset = new XPartitionAsset();
        }
        else if("VPM".equals(type)) {
            asset = new VirtualPrivateModelAsset();
        }
        else if("WORKSHEET".equals(type)) {
            asset = new WorksheetAsset();
        }
        else if("VIEWSHEET".equals(type)) {
            asset = new ViewsheetAsset();
        }
        else if("VSSNAPSHOT".equals(type)) {
            asset = new VSSnapshotAsset();
        }
        else if("DASHBOARD".equals(type)) {
            asset = new DashboardAsset();
        }
        else if("METRIC".equals(type)) {
            asset = new MetricAsset();
        }
        else if("METAREPORT".equals(type)) {
            asset = new MetaReportAsset();
        }
        else if("TABLESTYLE".equals(type)) {
            asset = new TableStyleAsset();
        }
        else if("SCRIPT".equals(type)) {
            asset = new ScriptAsset();
        }
        else if("BEAN".equals(type)) {
            asset = new BeanAsset();
        }
        else if("PARAMETERSHEET".equals(type)) {
            asset = new ParameterSheetAsset();
        }
        else if("SCHEDULETASK".equals(type)) {
            asset = new ScheduleTaskAsset();
        }
        else if("DATACYCLE".equals(type)) {
            asset = new DataCycleAsset();
        }
        else if("TARGET".equals(type)) {
            asset = new TargetAsset();
        }

        if(asset != null) {
            asset.parseIdentifier(ident, user);
        }

        return asset;
    }

    private XAssetDependency[] getXAssetDependencies(XAsset asset) {
        // Returns each dependency reachable from the asset, collected depth first, or an empty
        // array for a null asset.
        if(asset != null) {
            List list = new ArrayList();
            getXAssetDependencies(asset, list);
            return (XAssetDependency[])
                list.toArray(new XAssetDependency[list.size()]);
        }

        return new XAssetDependency[0];
    }

    private void getXAssetDependencies(XAsset asset, List list) {
        // A dependency not yet in the list is added before recursing into its depended asset, so
        // shared or circular links are followed once and the recursion ends. For A to B to C the
        // list holds A to B, then B to C.
        XAssetDependency[] dependencies = asset.getDependencies();

        for(int i = 0; i < dependencies.length; i++) {
            XAssetDependency dependency = dependencies[i];
            XAsset depedAsset = dependency.getDependedXAsset();

            if(!list.contains(dependency)) {
                list.add(dependency);
                getXAssetDependencies(depedAsset, list);
            }
        }
    }

    private BindingTreeModel.Entry createEntry(final SourceEntry srcEntry) {
        // Picks the tree entry from markers in the source entry's class name; every branch works
        // through this handler's single SecurityController.
        final BindingTreeModel model =
            getSecurityController().getBindingTreeModel();
        BindingTreeModel.Entry entry = null;

        if(srcEntry.getClassname().indexOf("$DatasourceRoot") != -1) {
            entry = getSecurityController().new DatasourceRoot();
        }
        else if(srcEntry.getClassname().indexOf("$DataModelFolder") != -1) {
            entry = new DataModelFolder(srcEntry.getName());
        }
        else if(srcEntry.getClassname().indexOf("$SRRootFolder") != -1 ||
                srcEntry.getClassname().equals("null") ||
                srcEntry.getClassname() == null)
        {
            // The source root becomes a variant whose children are a Users Worksheet asset folder
            // followed by the asset roots and data source roots of the normal list; any other kind
            // of child is dropped.
            entry = getSecurityController().new SRRootFolder() {
                public BindingTreeModel.Entry[] getEntries() {
                    BindingTreeModel.Entry[] entires = super.getEntries();
                    // users worksheet folder, scope 4, type 1
                    AssetEntry assetEntry = new AssetEntry(
                        4, 1, USERS_WORKSHEET, null);
                    BindingTreeModel.AssetFolder assetfolder = model.new AssetFolder(assetEntry);
                    Vector v = new Vector();
                    v.add(assetfolder);

                    for(int i = 0; i < entires.length; i++) {
                        if(entires[i] instanceof BindingTreeModel.AssetRoot ||
                           entires[i] instanceof
                           SecurityController.DatasourceRoot) {
                            v.add(entires[i]);
                        }
                    }

                    return (BindingTreeModel.Entry[])v.toArray(
                        new BindingTreeModel.Entry[v.size()]);
                }
            };
        }
        else {
            model.refresh();
            // srcEntry is resolved against the refreshed model, and the kind of entry returned
            // decides which wrapper is used below.
            BindingTreeModel.Entry newEntry = srcEntry.getEntry(model);

            if(newEntry instanceof BindingTreeModel.AssetFolder) {
                final AssetEntry assetEntry = ((BindingTreeModel.AssetFolder)newEntry).getAssetEntry();

                // User-scope asset folders are wrapped so their children come straight from the
                // asset repository. The Users Worksheet folder expands to one user root per user,
                // labelled with the user name and given a folder icon. Any other such folder lists
                // its entries read with the r argument and the mask below, as the folder's own
                // user.
                if(assetEntry.getScope() == AssetRepository.USER_SCOPE) {
                    entry = model.new AssetFolder(assetEntry) {
                        public BindingTreeModel.Entry[] getEntries() {
                            BindingTreeModel.Entry entry[] =
                                new BindingTreeModel.Entry[0];

                            if(USERS_WORKSHEET.equals(assetEntry.getPath())) {
                                String[] users = getUsers();
                                entry = new BindingTreeModel.Entry[users.length];

                                for(int i = 0; i < entry.length; i++) {
                                    XPrincipal owner = new XPrincipal(users[i]);
                                    AssetEntry userRoot = AssetEntry.createUserRoot(owner);
                                    BindingTreeModel.AssetFolder folder =
                                        model.new AssetFolder(userRoot);
                                    folder.setLabel(owner.getName());
                                    folder.setIconPath("/fendato/report/design/" +
                                      "composition/images/folder.gif");
                                    entry[i] = folder;
                                }
                            }
                            else {
                                // asset entry type mask
                                int flags = 3;
                                AssetRepository engine =
                                    AssetUtil.getAssetRepository(false);
                                XPrincipal owner =
                                        new XPrincipal(assetEntry.getUser());
                                AssetEntry[] entries;

                                // A listing failure is logged, and the folder shows no children
                                // because entry still holds the empty array.
                                try {
                                    entries = engine.getEntries(assetEntry,
                                        owner, "r", flags);
                                    entry = new BindingTreeModel.Entry[entries.length];

                                    for(int i = 0; i < entry.length; i++) {
                                        entry[i] = entries[i].isFolder() ?
                                            model.new AssetFolder(entries[i]) :
                                            model.new AssetData(entries[i]);
                                    }
                                }
                                catch(Exception e) {
                                    SreeLog.print(e, SreeLog.ERROR);
                                }
                            }

                            return entry;
                        }
                    };

                    return entry;
                }
            }

            // Data source folders are replaced by DeploymentDataSourceFolder so they show only a
            // data model folder; any other resolved entry is returned as is.
            if(newEntry instanceof BindingTreeModel.DataSourceFolder) {
                String name = ((BindingTreeModel.DataSourceFolder)newEntry).getName();
                entry = new DeploymentDataSourceFolder(name);
            }
            else {
                entry = newEntry;
            }
        }

        return entry;
    }

    private SecurityController getSecurityController() {
        // Created on first use and then reused for this handler's lifetime, so every nested entry
        // class works through the same controller.
        if(scontroller == null) {
            scontroller = new SecurityController();
        }

        return scontroller;
    }

    private String[] getUsers() {
        // Without a security provider, or if listing users throws, the single name anonymous is
        // returned; otherwise the provider's users come back sorted with Tool.qsort.
        String[] users = new String[] { "anonymous" };

        try {
            SecurityEngine engine = SecurityEngine.getSecurity();

            if(engine.getSecurityProvider() != null) {
                users = engine.getUsers();
                Tool.qsort(users, true);
            }
        }
        catch(Exception exc) {
            SreeLog.print(exc, SreeLog.ERROR);
        }

        return users;
    }

    private static boolean hasParentSegment(String path) {
        // Splits on both slash kinds and looks for an exact .. segment: a/../b and ..\x are
        // caught, while a..b and ... are not.
        String[] parts = path.split("[/\\\\]");

        for(int i = 0; i < parts.length; i++) {
            if("..".equals(parts[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * <tt>DeploymentDataSourceFolder</tt> represents a folder to
     * store all the data sources.
     */
    private class DeploymentDataSourceFolder extends
        BindingTreeModel.DataSourceFolder
    {
        /**
         * Constructor.
         */
        public DeploymentDataSourceFolder(String name) {
            // The qualified super call is needed because the superclass is an inner class of the
            // binding tree model, so the model must be given as its outer instance.
            getSecurityController().getBindingTreeModel().super(name);
        }

        /**
         * Add only the data model folder of this data source.
         */
        protected void processModel(List list) throws Exception {
            // Replaces the normal model listing with a single DataModelFolder for this data
            // source, whose children that class builds.
            DataModelFolder entries = new DataModelFolder(getName());
            list.add(entries);
        }
    }

    /**
     * <tt>DataModelFolder</tt> represents a folder for data model.
     */
    private class DataModelFolder extends BindingTreeModel.Folder {
        /**
         * Constructor.
         */
        public DataModelFolder(String name) {
            // As above, the inner superclass takes the binding tree model as outer instance; name
            // is the data source whose model this folder lists.
            getSecurityController().getBindingTreeModel().super();
            this.name = name;
        }

        /**
         * Get the children of this folder.
         * @return the children.
         */
        public BindingTreeModel.Entry[] getEntries() {
            try {
                List list = new ArrayList();

                // Children come in a fixed order: logical models, then partitions, then virtual
                // private models of the named data source. A missing model gives an empty array,
                // and any exception is logged and also gives an empty array.
                XDataModel model = XFactory.getRepository().getDataModel(name);

                if(model != null) {
                    Enumeration lmEnum = model.getLogicalModelNames();

                    while(lmEnum.hasMoreElements()) {
                        String lmodel = (String) lmEnum.nextElement();
                        list.add(
                        getSecurityController().getBindingTreeModel().new LogicalModelEntry(lmodel, name));
                    }

                    Enumeration partEnum = model.getPartitions();

                    while(partEnum.hasMoreElements()) {
                        XPartition part = (XPartition) partEnum.nextElement();
                        list.add(new XPartitionEntry(part.getName(), name));
                    }

                    Enumeration vpmEnum = model.getVirtualPrivateModels();

                    while(vpmEnum.hasMoreElements()) {
                        VirtualPrivateModel vpm =
                            (VirtualPrivateModel) vpmEnum.nextElement();
                        list.add(new VPMEntry(vpm.getName(), name));
                    }
                }

                BindingTreeModel.Entry[] all = new BindingTreeModel.Entry[list.size()];
                list.toArray(all);
                return all;
            }
            catch(Exception ex) {
                SreeLog.print(ex, SreeLog.ERROR);
                return new BindingTreeModel.Entry[0];
            }
        }

        /**
         * Get the parent of this entry.
         * @return the parent of this entry.
         */
        public BindingTreeModel.Entry getParent() {
            // A new DataSourceFolder is built on each call instead of keeping the folder that
            // created this one.
            return getSecurityController().getBindingTreeModel().new DataSourceFolder(name);
        }

        /**
         * Get the source name of this entry.
         * @return the source name of this entry.
         */
        public String getName() {
            return name;
        }

        public String getLabel() {
            // The label is the localized Data Model text, not the data source name that getName
            // returns.
            return Catalog.getCatalog().getString("Data Model");
        }

        /**
         * Get the icon of this datanode.
         * @return the icon of this datanode.
         */
        public Icon getIcon() {
            return null;
        }

        /**
         * Get the icon path of this datanode.
         */
        public String getIconPath() {
            return "/fendato/uql/builder/images/model.gif";
        }

        /**
         * Get the index score.
         * @return the index score for sorting.
         */
        public int score() {
            // This folder scores 0 while the partition and VPM entries score 1.
            return 0;
        }

        private String name;
    }

    /**
     * <tt>XPartitionEntry</tt> represents a xpartition.
     */
    private class XPartitionEntry extends BindingTreeModel.Entry {
        /**
         * Constructor with specified name and data source.
         */
        public XPartitionEntry(String name, String dataSource) {
            // name is the partition and dataSource the data source owning it; getParent builds a
            // DataModelFolder for that data source again on each call.
            getSecurityController().getBindingTreeModel().super();
            this.name = name;
            this.dataSource = dataSource;
        }

        /**
         * Get the parent of this entry.
         * @return the parent of this entry.
         */
        public BindingTreeModel.Entry getParent() {
            return new DataModelFolder(dataSource);
        }

        /**
         * Get the source name of this entry.
         * @return the source name of this entry.
         */
        public String getName() {
            return name;
        }

        /**
         * Get the type of this entry.
         * @return the partition type.
         */
        public int getType() {
            return PARTITION;
        }

        /**
         * Get the data source this entry refers to.
         * @return the data source name.
         */
        public String getDataSource() {
            return dataSource;
        }

        /**
         * Get the description as tip.
         */
        public String getDescription() {
            // The description is looked up afresh on each call; an empty string is returned for a
            // missing model, a missing partition or any error.
            try {
                XDataModel model =
                    XFactory.getRepository().getDataModel(dataSource);

                if(model == null) {
                    return "";
                }

                XPartition part = model.getPartition(name);

                if(part == null) {
                    return "";
                }

                return part.getDescription();
            }
            catch(Exception ex) {
                SreeLog.print(ex, SreeLog.ERROR);
                return "";
            }
        }

        /**
         * Get the icon of this datanode.
         * @return the icon of this datanode.
         */
        public Icon getIcon() {
            return null;
        }

        /**
         * Get the icon path of this datanode.
         */
        public String getIconPath() {
            return "/fendato/uql/builder/images/partition.gif";
        }

        /**
         * Get the index score.
         * @return the index score for sorting.
         */
        public int score() {
            return 1;
        }

        private String name;
        private String dataSource;
    }

    /**
     * <tt>VPMEntry</tt> represents a vpm.
     */
    private class VPMEntry extends BindingTreeModel.Entry {
        /**
         * Constructor with specified name and data source.
         */
        public VPMEntry(String name, String dataSource) {
            // name is the virtual private model and dataSource the data source owning it;
            // getParent builds a DataModelFolder for that data source on each call.
            getSecurityController().getBindingTreeModel().super();
            this.name = name;
            this.dataSource = dataSource;
        }

        /**
         * Get the parent of this entry.
         * @return the parent of this entry.
         */
        public BindingTreeModel.Entry getParent() {
            return new DataModelFolder(dataSource);
        }

        /**
         * Get the source name of this entry.
         * @return the source name of this entry.
         */
        public String getName() {
            return name;
        }

        /**
         * Get the type of this entry.
         * @return the vpm type.
         */
        public int getType() {
            return VPM;
        }

        /**
         * Get the data source this entry refers to.
         * @return the data source name.
         */
        public String getDataSource() {
            return dataSource;
        }

        /**
         * Get the description as tip.
         */
        public String getDescription() {
            // The description is looked up afresh on each call; an empty string is returned for a
            // missing model, a missing VPM or any error.
            try {
                XDataModel model =
                    XFactory.getRepository().getDataModel(dataSource);

                if(model == null) {
                    return "";
                }

                VirtualPrivateModel vpm = model.getVirtualPrivateModel(name);

                if(vpm == null) {
                    return "";
                }

                return vpm.getDescription();
            }
            catch(Exception ex) {
                SreeLog.print(ex, SreeLog.ERROR);
                return "";
            }
        }

        /**
         * Get the icon of this datanode.
         * @return the icon of this datanode.
         */
        public Icon getIcon() {
            return null;
        }

        /**
         * Get the icon path of this datanode.
         */
        public String getIconPath() {
            return "/fendato/uql/builder/images/vpm.gif";
        }

        /**
         * Get the index score.
         * @return the index score for sorting.
         */
        public int score() {
            return 1;
        }

        private String name;
        private String dataSource;
    }

    /**
     * <tt>PartialDeploymentJarInfo</tt> represents a jar information which can
     * be represent of xml file.
     */
    private class PartialDeploymentJarInfo implements XMLSerializable {
        /**
         * Constructor.
         */
        public PartialDeploymentJarInfo() {
            // Holds a jar's header: deploy fills it and saves it as JarFileInfo.xml inside the
            // jar, and getJarFileInfo parses it back and sends it to the page.
            super();
        }

        /**
         * Get the name of this jar.
         */
        public String getName() {
            return name;
        }

        /**
         * Set the name of this jar.
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * Get the deployment date.
         */
        public Timestamp getDeploymentDate() {
            return deploymentDate;
        }

        /**
         * Set the deployment date.
         */
        public void setDeploymentDate(Timestamp date) {
            this.deploymentDate = date;
        }

        /**
         * Is overwriting deployed files.
         */
        public boolean isOverwriting() {
            return overwriting;
        }

        /**
         * Set overwriting deployed files.
         */
        public void setOverwriting(boolean b) {
            this.overwriting= b;
        }

        /**
         * Set the partial deployment selected entries.
         */
        public void setSelectedEntries(String[][] selectedEntries) {
            this.selectedEntries = selectedEntries;
        }

        /**
         * Get the partial deployment selected entries.
         */
        public String[][] getSelectedEntries() {
            return selectedEntries;
        }

        /**
         * Set the partial deployment dependent assets.
         */
        public void setDependentAssets(String[][] dependentAssets) {
            this.dependentAssets = dependentAssets;
        }

        /**
         * Get the partial deployment dependent assets.
         */
        public String[][] getDependentAssets() {
            return dependentAssets;
        }

        /**
         * Write this partial deployment jar information into an output
         * stream.
         */
        public void save(OutputStream output) throws IOException {
            // The declaration names UTF-8 to match the writer's encoding; closing the writer also
            // closes the output stream it wraps.
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(
                output, "UTF-8"));
            writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writeXML(writer);
            writer.close();
        }

        /**
         * Write this partial deployment jar information into a
         * <code>PrintWriter</code>.
         * @param writer the specified <code>PrintWriter</code>.
         */
        public void writeXML(PrintWriter writer) {
            // parseXML finds each child by tag name, so the element order here does not need to
            // match its reading order. The date is written with Tool.getDataString and read back
            // with Tool.getData as a timeInstant.
            writer.println("<jarinfo>");
            writer.println("<name>" + Tool.escape(name) + "</name>");
            writer.println("<deploymentDate>" + Tool.getDataString(deploymentDate) + "</deploymentDate>");
            // write selected entries
            writer.println("<entries>");
            Tool.writeArray2DXML(writer, selectedEntries);
            writer.println("</entries>");
            // write dependent assets
            writer.println("<assets>");
            Tool.writeArray2DXML(writer, dependentAssets);
            writer.println("</assets>");
            writer.println("<overwriting>" + overwriting + "</overwriting>");
            writer.println("</jarinfo>");

            // The flush matters when writeXML is called directly with a writer it does not close.
            writer.flush();
        }

        /**
         * Read this partial deployment jar information from a dom node.
         * @param tag the specified dom node.
         */
        public void parseXML(Element tag) throws Exception {
            Element elem = Tool.getChildNodeByTagName(tag, "name");
            name = Tool.getValue(elem);
            elem = Tool.getChildNodeByTagName(tag, "overwriting");
            // Only the text true, in any letter case, sets overwriting.
            overwriting = "true".equalsIgnoreCase(Tool.getValue(elem));
            elem = Tool.getChildNodeByTagName(tag, "deploymentDate");
            deploymentDate =
                (Timestamp) Tool.getData("timeInstant", Tool.getValue(elem));
            // read entries
            elem = Tool.getChildNodeByTagName(tag, "entries");
            selectedEntries = Tool.parseArray2DXML(elem);
            // read assets
            elem = Tool.getChildNodeByTagName(tag, "assets");
            dependentAssets = Tool.parseArray2DXML(elem);
        }

        // instance fields.
        private Timestamp deploymentDate;
        private boolean overwriting;
        private String name;
        private String[][] selectedEntries;
        private String[][] dependentAssets;
    }

    /**
     * Describes one node of the dashboard tree, either a folder or a dashboard, with an optional
     * owner and description. It is serialized as a dashboardEntry element with byte-encoded
     * attributes that parseXML decodes, and entries sort by label ignoring case.
     */
    public static class DashboardEntry implements XMLSerializable, Comparable {
        public DashboardEntry() {
            super();
        }

        public DashboardEntry(String label, boolean isFolder) {
            this(label, isFolder, null);
        }

        public DashboardEntry(String label, boolean isFolder, String owner) {
            this(label, isFolder, owner, null);
        }

        public DashboardEntry(String label, boolean isFolder, String owner,
                              String description)
        {
            this();

            this.label = label;
            this.isFolder = isFolder;
            this.owner = owner;
            this.description = description;
        }

        public void parseXML(Element tag) throws Exception {
            // Attributes absent from the element leave owner and description untouched, so a fresh
            // entry keeps them null, matching writeXML, which omits them when null.
            String isFolder0 = Tool.getAttribute(tag, "isFolder");
            this.isFolder = "true".equalsIgnoreCase(isFolder0);
            label = Tool.byteDecode(Tool.getAttribute(tag, "label"));

            String oval = Tool.getAttribute(tag, "owner");

            if(oval != null) {
                owner = Tool.byteDecode(oval);
            }

            String desval = Tool.getAttribute(tag, "description");

            if(desval != null) {
                description = Tool.byteDecode(desval);
            }
        }

        public void writeXML(PrintWriter writer) {
            writer.print("<dashboardEntry isFolder=\"");
            writer.print(isFolder);
            writer.print("\" label=\"");
            writer.print(Tool.byteEncode(label));
            writer.print("\"");

            if(owner != null) {
                writer.print(" owner=\"");
                writer.print(Tool.byteEncode(owner));
                writer.print("\"");
            }

            if(description != null) {
                writer.print(" description=\"");
                writer.print(Tool.byteEncode(description));
                writer.print("\"");
            }

            writer.println("></dashboardEntry>");
        }

        @Override
        public int compareTo(Object obj) {
            // This entry counts as greater than any object that is not a DashboardEntry.
            if(!(obj instanceof DashboardEntry)) {
                return 1;
            }

            DashboardEntry entry2 = (DashboardEntry)obj;
            // The sort property is read on every comparison. Ascending or none gives factor 1 and
            // any other value gives -1, so under Descending the label b sorts before a.
            String orderStr = SreeEnv.getProperty("repository.tree.sort", "Ascending");
            int orderVal = ((orderStr.equals("Ascending") || orderStr.equals("none")) ? 1 : -1);
            return label.compareToIgnoreCase(entry2.label) * orderVal;
        }

        private String label;
        private String owner;
        private String description;
        private boolean isFolder;
    }

    /**
     * <tt>EntryWrapper</tt> represents a wrapper to wrap the entries.
     */
    private class EntryWrapper implements XMLSerializable, Comparable {
        /**
         * Constructor.
         */
        public EntryWrapper() {
            // Wraps nothing, with type -1, until parseXML fills in both.
            this(null, -1);
        }

        /**
         * Constructor.
         */
        public EntryWrapper(XMLSerializable entry, int type) {
            // type is one of the entry codes at the end of this class; it travels in the type
            // attribute of entryNode, and processGetChildNodes reads it back to choose how to
            // expand the node.
            this.entry = entry;
            this.type = type;
        }

        /**
         * Check whether this wrapper has no entry.
         * @return <tt>true</tt> if no entry is wrapped, <tt>false</tt> otherwise.
         */
        public boolean isRoot() {
            return entry == null;
        }

        /**
         * Get the wrapped entry.
         *
         * @return the wrapped entry.
         */
        public XMLSerializable getEntry() {
            return entry;
        }

        /**
         * Write the entry into a XML file.
         */
        public void writeXML(PrintWriter writer) {
            // Writes the wrapped entry's own XML inside an entryNode element whose isRoot tells
            // whether an entry is wrapped.
            writer.print("<entryNode isRoot=\"");
            writer.print(isRoot());
            writer.print("\" type=\"");
            writer.print(type);
            writer.println("\">");
            entry.writeXML(writer);
            writer.println("</entryNode>");
        }

        /**
         * Parse the xml element.
         */
        public void parseXML(Element elem) throws Exception {
            // The REPOSITORY_ENTRY branch reads path and owner attributes from the entry child,
            // while SOURCE_ENTRY and STYLEREPORT_ENTRY create empty entries. In each case the
            // entry then parses the whole entryNode element, not its child.
            String root = Tool.getAttribute(elem, "isRoot");
            this.root = "true".equalsIgnoreCase(root);
            String type = Tool.getAttribute(elem, "type");
            this.type = Integer.parseInt(type);

            if(this.type == SOURCE_ENTRY) {
                entry = new SourceEntry();
                ((HttpXMLSerializable)entry).setEncoding(true);
                Tool.getChildNodeByTagName(elem, "sourceEntry");
            }
            else if(this.type == REPOSITORY_ENTRY) {
                Element entryElem = Tool.getChildNodeByTagName(elem, "entry");
                String path = Tool.getAttribute(entryElem, "path");
                String owner = Tool.getAttribute(entryElem, "owner");
                entry = new DefaultFolderEntry(path, owner);
            }
            else if(this.type == STYLEREPORT_ENTRY) {
                Tool.getChildNodeByTagName(elem, "StyleReportEntry");
                entry = new StyleReportEntry();
            }

            entry.parseXML(elem);
        }

        @Override
        public int compareTo(Object obj) {
            // Two wrapped entries that are both Comparable decide the order; any other pair
            // compares as 1.
            if(obj instanceof EntryWrapper) {
                EntryWrapper entry2 = (EntryWrapper)obj;
                XMLSerializable entry3 = entry2.getEntry();

                if(this.entry instanceof Comparable &&
                   entry3 instanceof Comparable)
                {
                    return ((Comparable)this.entry).compareTo(
                        (Comparable)entry3);
                }
            }

            return 1;
        }

        // root entry flag.
        private boolean root = true;
        private XMLSerializable entry;
        private int type = -1;
    }

    /**
     * PARTITION and VPM are the getType codes returned by the two nested entry classes above.
     */
    private static int PARTITION = 9;
    private static int VPM = 10;
    /**
     * Localized labels resolved once when the class loads; besides naming tree nodes, they are
     * compared with incoming labels and paths, so they also act as identifiers.
     */
    private static String GLOBAL_DASHBOARD =
        Catalog.getCatalog().getString("Global Dashboard");
    private static String USER_DASHBOARD =
        Catalog.getCatalog().getString("User Dashboard");
    private static String USERS_FOLDER =
        Catalog.getCatalog().getString("User Repository");
    private static String USERS_WORKSHEET =
        Catalog.getCatalog().getString("Users Worksheet");
    /**
     * Node type codes written into each EntryWrapper's type attribute and read back by
     * processGetChildNodes and EntryWrapper.parseXML.
     */
    private static int REPOSITORY_ENTRY = 1;
    private static int SOURCE_ENTRY = 2;
    private static int STYLEREPORT_ENTRY = 3;
    private static int DASHBOARD_ENTRY = 4;

    // instance fields.
    private Hashtable dict;
    /**
     * Built lazily by getSecurityController and then shared by every tree entry this handler
     * creates.
     */
    private SecurityController scontroller;
}
