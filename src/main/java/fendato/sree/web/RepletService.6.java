package fendato.sree.web;

import fendato.report.LibManager;
import fendato.report.Paintable;
import fendato.report.ReportLog;
import fendato.report.StylePage;
import fendato.report.TableLens;
import fendato.report.internal.TablePaintable;
import fendato.report.script.ReportJavaScriptEngine;
import fendato.sree.AnalyticRepository;
import fendato.sree.HeadingTarget;
import fendato.sree.PageLocation;
import fendato.sree.RepletException;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.security.Permission;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetFolder;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.service.DataSourceRegistry;
import fendato.uql.service.QueryRegistry;
import fendato.util.AbstractIndexedStorage;
import fendato.util.Catalog;
import fendato.util.DataSpace;
import fendato.util.IndexedStorage;
import fendato.util.Tool;
import fendato.util.XMLSerializable;
import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RepletService extends WebService {
    private int processDestroyPendingReplet(RepletRequest repreq,
                                            ServiceRequest req,
                                            ServiceResponse res, String redirect)
            throws IOException {
        String rid = getRepletID(req);

        // Destroys only when the engine reports a negative page count. Otherwise nothing is
        // written and 3 is returned.
        if(engine.getPageCount(rid) < 0) {
            return processDestroy(repreq, req, res, redirect);
        }

        return 3;
    }

    /**
     * Process destroy.
     */
    private int processDestroy(RepletRequest repreq, ServiceRequest req,
                               ServiceResponse res, String redirect)
            throws IOException {
        String charset = SreeEnv.getProperty("html.character.encode", "UTF-8");
        res.setContentType("text/html");
        PrintWriter writer = getWriter(res);
        Catalog cat = Catalog.getCatalog(req.getPrincipal());
        String linkUri = req.getLinkURI();
        String servlet = repreq.getString("servlet");
        String qstr = null;
        Exception ex = null;

        try {
            String rid = getRepletID(req);

            // The close query string is fetched before destroy0, so the redirect still works if
            // destroy0 throws.
            qstr = (String) closeParams.get(rid);

            destroy0(rid);
        }
        catch(Exception exc) {
            // The failure is kept and reported inside the page, so the close page is still
            // rendered.
            ex = exc;
        }

        if(writer != null) {
            String url = SUtil.getURL(servlet);

            writer.println("<html><head>");
            writer.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" +
                    charset + "\">");

            writer.println("<LINK rel=\"stylesheet\" href=\"" + url +
                    "op=resource&name=theme%2Ecss&type=portal\">");
            writer.println("<LINK rel=\"stylesheet\" href=\"" + url +
                    "op=" + "resource&name=theme%2Ecss&type=portal&style=true&theme=true" + "\">");
            writer.println("<title>Close Report</title>");
            writer.println("<script language='JavaScript' src='" + url +
                    "op=Resource&name=" +
                    "/fendato/sree/internal/markup/encodeUtil.js'></script>\n");

            // With close parameters set, the page redirects to the link URI with that query.
            // Otherwise it shows the success message and restores the explorer layout.
            if(qstr != null) {
                writer.println("</head><body onload=\"window.location = '" +
                        linkUri + SUtil.getConcat(linkUri) + qstr + "';\">");
            }
            else {
                String replletTitle = SreeEnv.getProperty("html.repservlet.title",
                        "");
                // An empty configured title falls back to the catalog's "Report".
                if(replletTitle.equals(""))
                    replletTitle = cat.getString("Report");
                writer.println("</head><body bgcolor=white><center><b><br><font size=1>"
                        + cat.getString("viewer.replet.closeSuccess")
                        + "</font></b></center>");

                String id = HTMLUtil.getSessionID(req);
                String treeWidth = SreeEnv.getProperty("repository.tree.width", "25%");
                String currentPath = SUtil.getURL(linkUri);
                String scriptfile = currentPath + "op=Resource&name=" +
                        Tool.encodeURL("web/markup/explorer.js");
                String utilfile = currentPath + "op=Resource&name=" +
                        Tool.encodeURL("internal/markup/util.js");
                writer.println("<script src=\"" + utilfile + "\"></script>");
                writer.println("<script src=\"" + scriptfile + "\"></script>");

                // Each frame call sits in its own try/catch, so a missing frame does not stop the
                // rest. The window closes only when it is not inside a parent frame.
                writer.println("<script language='javascript'>try{" +
                        "getRoot(self).frames['listFrame" + id +
                        "'].hidetab(false);}catch(e){}" +
                        "try{  if(getRoot(self).isPortalPage == true) " +
                        "{getRoot(self).document.title = '" + replletTitle +
                        "';}}catch(e){}" + "try{hideExplorerFrame('" + id +
                        "');}catch(e){}" + "try{showNavigatorFrame('" + treeWidth +
                        "');}catch(e){}" + "if(window.parent == null || " +
                        "window.parent == window) " +
                        "{ window.close(); } </script>");
            }

            if(ex != null) {
                writer.println(getErrorMsg("Destroy failed: " + ex.toString()));
            }

            writer.println("</body></html>");
            writer.flush();
            writer.close();
        }

        return 3;
    }

    /**
     * Process deploy.
     */
    private int processDeploy(ServiceRequest req, ServiceResponse res)
            throws IOException, RepletException {
        Principal user = req.getPrincipal();
        Catalog cat = Catalog.getCatalog(user);
        String msg = cat.getString("viewer.replet.deploy.success");

        try {
            // Live deploy must be set to exactly "true". Any other value answers with the
            // "enabled" message without reading the upload.
            if(!SreeEnv.getProperty("replet.live.deploy", "false").equals("true")) {
                msg = cat.getString("viewer.replet.deploy.enabled");
                SreeLog.print(msg, 3);

                res.setContentType("text/html");
                PrintWriter writer = getWriter(res);
                writer.println(msg);
                writer.flush();
                writer.close();
                return 3;
            }

            File home = new File(SreeEnv.getProperty("sree.home"));
            if(!(home.exists()) || !home.isDirectory()) {
                throw new IOException("sree.home directory not valid: " + home);
            }

            // get post parameters
            String userid = Tool.byteDecode(req.getParameter("userid")); // userid of content
            String folder = Tool.byteDecode(req.getParameter("folder")); // parent folder of replet
            String name = Tool.byteDecode(req.getParameter("report")); // replet name
            String perm = req.getParameter("permission"); // permission
            boolean overwrite = "true".equals(req.getParameter("force")); // overwrite flag

            String replaceLib = req.getParameter("overwritefiles"); // overwrite existing files
            boolean overwrite2 = "true".equals(replaceLib);

            // folder, normalize it
            folder = folder.replace('\\', '/');
            if(folder.startsWith("/") && folder.length() > 1)
                folder = folder.substring(1);
            if(folder.endsWith("/") && folder.length() > 1)
                folder = folder.substring(0, folder.length() - 1);
            if(folder.length() == 0)
                folder = "/";

            RepletRegistry rrg = RepletRegistry.getRegistry();
            // At the root the replet path is just the name.
            String path = folder.equals("/") ? name : folder + "/" + name;

            DataSpace repository = DataSpace.getDataSpace();
            String storage = "templates";
            boolean success = true;
            String template = null;
            String fullTemplate = null;

            // Every check runs only while success holds, so the message of the first failing check
            // is the one returned.
            if(success && rrg.isFolder(path)) {
                success = false;
                msg = cat.getString("viewer.replet.deploy.dupfolder",
                        new Object[]{path});
            }
            // Deploy is refused if the folder or any ancestor is itself a registered replet.
            if(success && !checkDeployFolder(folder, rrg)) {
                success = false;
                msg = cat.getString("viewer.replet.deploy.dupreplet",
                        new Object[]{folder});
            }

            if(success && !engine.checkPermission(user, folder, 'w')) {
                success = false;
                msg = cat.getString("Access denied") + ": " + folder;
            }

            // Overwriting an existing replet also needs write permission on the replet, not only
            // on its folder.
            if(success && rrg.isReplet(path) &&
                    !engine.checkPermission(user, path, 'w')) {
                success = false;
                msg = cat.getString("Access denied") + ": " + path;
            }

            //check if duplicated viewsheet exist
            try {
                AssetRepository arg = AssetUtil.getAssetRepository(false);

                // If the folder exists, the replet path is checked against viewsheets. Otherwise
                // the folder name itself is, since it would be newly created.
                if(success && rrg.isFolder(folder) &&
                        SUtil.isDuplicatedViewsheet(arg, path,
                                userid)) {
                    success = false;
                    msg = cat.getString("em.viewsheet.duplicateName");
                }

                if(success && !rrg.isFolder(folder) &&
                        SUtil.isDuplicatedViewsheet(arg, folder,
                                userid)) {
                    success = false;
                    msg = cat.getString("designer.deploy.folderNameErr");
                }
            }
            catch(Exception e) {
                ReportLog.print(e, 4);
            }

            // An existing registry replet can be replaced only if its template starts with "/" and
            // force is "true". The old template name is reused only if it still exists in storage;
            // otherwise report.srt gets a fresh name.
            if(success && rrg.isReplet(path) && !rrg.isFile(path)) {
                String oldTemplate = rrg.getTemplate(path);

                if(oldTemplate != null && oldTemplate.startsWith("/")) {
                    if(!overwrite) {
                        msg = cat.getString("viewer.replet.deploy.exists", path);
                        success = false;
                    }
                    else {
                        // Dropping the leading "/" gives the storage-relative name, e.g.
                        // "/a/r.srt" becomes "a/r.srt".
                        String tn = oldTemplate.substring(1);

                        if(repository.exists(storage, tn)) {
                            fullTemplate = "/" + tn;
                            template = tn;
                        }
                    }
                }
                else {
                    msg = cat.getString("viewer.replet.deploy.notInTemplates", path);
                    success = false;
                }
            }

            // The registry is changed before any zip entry is read. rrg.save() runs only after
            // every entry has been processed.
            if(success) {
                // update registry
                if(!rrg.isReplet(path)) {
                    rrg.register(path, SUtil.getRepletClass(), "", "", "default", null, null);
                    rrg.setVisible(path, true);
                }
                else if(rrg.isReplet(path) && rrg.isFile(path)) {
                    rrg.removeReportFile(path);
                    rrg.register(path, SUtil.getRepletClass(), "", "", "default", null, null);
                    rrg.setVisible(path, true);
                }
                else {
                   rrg.setRepletClass(path, SUtil.getRepletClass());
                }

                // grant read, write and delete permission to the content user
                if("user".equals(perm)) {
                    String[] users = {userid};
                    Permission rm = new Permission();
                    rm.setReadUsers(users);
                    rm.setWriteUsers(users);
                    rm.setDeleteUsers(users);
                    engine.setPermission(user, path, rm);
                }

                // save files
                InputStream input = req.getInputStream();
                ZipInputStream zipinput =
                        new ZipInputStream(new BufferedInputStream(input));
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                Hashtable params = new Hashtable();
                ZipEntry entry;
                // Cleared so getIndexedStorage fetches the storage afresh for this deploy.
                istore = null;

                while((entry = zipinput.getNextEntry()) != null) {
                    String fname = entry.getName();
                    // Each entry is buffered whole in memory before it is dispatched by name.
                    bout.reset();
                    Tool.copyTo(zipinput, bout);
                    ByteArrayInputStream binput =
                            new ByteArrayInputStream(bout.toByteArray());

                    if(fname.equals("report.srt")) {
                        if(template == null) {
                            // A new template name is picked only when no reusable one was found
                            // above. For folder "a/b", fullTemplate becomes "/a/b/<idle name>" for
                            // the registry and template "a/b/<idle name>" for the storage call. At
                            // the root, gname is "" and the result is "/<idle name>".
                            String gname = folder.equals("/") ? "" : "/" + folder;
                            String fullname = storage + gname;
                            template = gname + "/" +
                                    SUtil.findIdleReportFileNameInSpace(fullname, name);
                            fullTemplate = template;
                            template = template.substring(1);
                        }

                        rrg.setTemplate(path, fullTemplate);

                        OutputStream out = null;

                        try {
                            out = repository.getOutputStream(storage, template);
                            String templateDir = storage;

                            // The template's directory is passed as TEMPLATES, e.g. "a/b/r.srt"
                            // gives "templates/a/b" and "r.srt" gives "templates". Later subreport
                            // entries resolve against it.
                            if(template.lastIndexOf("/") > 0) {
                                templateDir = storage + "/" +
                                        template.substring(0, template.lastIndexOf("/"));
                            }

                            params.put("TEMPLATES", templateDir);
                            Tool.copyTo(binput, out, params);
                        }
                        finally {
                            if(repository != null) {
                                repository.releaseOutputStream(out);
                            }
                        }
                    }
                    else if(fname.equals("datasource.xml")) {
                        DataSourceRegistry srg = DataSourceRegistry.getRegistry();
                        srg.load(binput, overwrite2);
                        srg.save();
                    }
                    else if(fname.equals("query.xml")) {
                        QueryRegistry queryRegistry = QueryRegistry.getRegistry();
                        queryRegistry.load(binput, overwrite2);
                        queryRegistry.save();
                    }
                    else if(fname.equals("stylereport.srl")) {
                        LibManager lmgr = LibManager.getManager();
                        lmgr.loadLibrary(binput, overwrite2);
                        lmgr.save();
                        // Scripts are reloaded after the library has been saved.
                        ReportJavaScriptEngine.reloadScript();
                    }
                    else if(fname.indexOf("__ASSET_") >= 0) {
                        IndexedStorage storage2 = getIndexedStorage();
                        fname = fname.substring(8);
                        Element root = Tool.parseXML(binput).getDocumentElement();
                        AssetEntry fentry = AssetEntry.createAssetEntry(fname);
                        XMLSerializable obj = null;

                        if(fentry.isFolder()) {
                            obj = AssetFolder.createAssetFolder(root);
                            AssetFolder oldfolder = (AssetFolder) storage2.getXMLSerializable(fname, false);
                            AssetFolder nfolder = (AssetFolder) obj;

                            // merge old and new folder, move old entries which
                            // are not saved in nfolder into nfolder
                            if(oldfolder != null && !nfolder.equals(oldfolder)) {
                                AssetEntry[] children = oldfolder.getEntries();

                                for(int i = 0; i < children.length; i++) {
                                    if(!nfolder.containsEntry(children[i])) {
                                        nfolder.addEntry(children[i]);
                                    }
                                }
                            }
                        }
                        else if(fentry.isWorksheet()) {
                            // only save if overwrite is true or doesn't exist
                            if(storage2.getXMLSerializable(fname, true) == null ||
                                    overwrite2) {
                                obj = new Worksheet();
                                ((Worksheet) obj).parseXML(root);
                            }
                        }

                        if(obj != null) {
                            storage2.putXMLSerializable(fname, obj);
                        }
                    }
                    else if(fname.indexOf("__SUBREPORT_") >= 0 &&
                            !hasParentSegment(fname)) {
                        int idx = fname.lastIndexOf("_");
                        String fpath = (String) params.get("TEMPLATES") +
                                File.separator + fname.substring(0, idx);
                        fname = fname.substring(idx + 1);
                        OutputStream out = null;

                        try {
                            // An existing subreport file is kept unless overwritefiles is "true".
                            if(!repository.exists(fpath, fname) || overwrite2) {
                                out = repository.getOutputStream(fpath, fname);
                                Tool.copyTo(binput, out, params);
                            }
                        }
                        finally {
                            repository.releaseOutputStream(out);
                        }
                    }
                }

                rrg.save();
            }
        }
        catch(Exception e) {
            SreeLog.print(e, 3);
            // The response echoes the exception message, except when its text contains
            // "password=": then only the exception class name is sent, so credentials in the
            // message never reach the client.
            msg = (e.toString().indexOf("password=") != -1) ? e.getClass().
                    getName() : e.getMessage();
        }

        // The outcome message, success or failure, is always written as the response body.
        res.setContentType("text/html");
        PrintWriter writer = getWriter(res);
        writer.println(msg);
        writer.flush();
        writer.close();

        return 3;
    }

    /**
     * Check if a path contains a parent directory segment.
     */
    private static boolean hasParentSegment(String name) {
        // Splits on both "/" and "\". "a/../b" is rejected, while "a..b" and "" are not.
        String[] segs = name.split("[/\\\\]");

        for(int i = 0; i < segs.length; i++) {
            if("..".equals(segs[i])) {
                return true;
            }
        }

        return false;
    }

    // Lazily get the indexed storage, cached until reset by a deploy.
    private IndexedStorage getIndexedStorage() throws Exception {
        if(istore == null) {
            istore = AbstractIndexedStorage.getIndexedStorage();
        }

        return istore;
    }

    /**
     * Check that neither the folder nor any of its ancestors is a replet.
     */
    private boolean checkDeployFolder(String folder, RepletRegistry registry) {
        // Walks up the ancestors: "a/b/c" checks "a/b/c", "a/b", then "a". A name without "/" ends
        // after checking itself.
        if(folder == null || folder.equals("/")) {
            return true;
        }

        if(registry.isReplet(folder)) {
            return false;
        }

        int index = folder.lastIndexOf("/");

        if(index >= 0) {
            return checkDeployFolder(folder.substring(0, index), registry);
        }

        return true;
    }

    /**
     * Get the sorted header names of the tables in a report.
     */
    private String[] getTableHeaderColNames(Object rid)
            throws IOException {
        PageLocation loc = new PageLocation();
        int pcount = engine.getPageCount(rid);
        StylePage pt = null;
        Properties props = new Properties();
        // The empty-string entry is always present, so the result is never empty.
        props.setProperty("", "");

        // A negative page count means the loop runs until getPage returns null.
        while(loc.getPageIndex() < pcount || pcount < 0) {
            if(loc.getPageIndex() != -1) {
                pt = engine.getPage(rid, loc.getPageIndex());

                if(pt == null) {
                    break;
                }
            }

            if(loc.getPaintableIndex() >= 0) {
                Paintable pt2 =
                        pt.getPaintable(loc.getPaintableIndex());

                if(pt2 instanceof TablePaintable) {
                    TableLens table =
                            ((TablePaintable) pt2).getTable();

                    // Header names come from row 0 across the table region's columns. Properties
                    // keys de-duplicate repeated names.
                    if(table.getHeaderRowCount() > 0) {
                        Rectangle r =
                                ((TablePaintable) pt2).getTableRegion();

                        for(int i = r.x; i < r.x + r.width; i++) {
                            Object obj = table.getObject(0, i);

                            if(obj != null) {
                                props.setProperty(obj.toString(), obj.toString());
                            }
                        }
                    }
                }
            }

            loc.setPaintableIndex(loc.getPaintableIndex() + 1);

            // After the last paintable of a page, the location moves to paintable 0 of the next
            // page.
            if(loc.getPaintableIndex() >= pt.getPaintableCount()) {
                loc.setPageIndex(loc.getPageIndex() + 1);
                loc.setPaintableIndex(0);
            }
        }

        String[] collection = new String[props.size()];
        Tool.qsort(props.values().toArray(collection), true);

        return collection;
    }

    ////////////////////////////////////////////////////////////////////////////

    private AnalyticRepository engine;
    private HashSet pendingSet = new HashSet();
    private Hashtable idMap = new Hashtable();
    private Hashtable heartbeatMap = new Hashtable();
    private Hashtable closeParams = new Hashtable();
    private IndexedStorage istore = null;

    /**
     * Set close parameters for a certain Replet.
     */
    public void setCloseParameters(Object repletId, String qstr) {
        closeParams.put(repletId, qstr);
    }

    /**
     * Add a replet id with its date.
     */
    public void addReplet(Object repletId, ServiceRequest req, Date id) {
        try {
            SetList list = SetList.getSetList(req.getRequestedSessionId());
            boolean portlet = "true".equals(req.getParameter("__portlet__"));
            String dname = req.getParameter("__dashboardname__");

            // The session's set list is locked while it is searched and changed. A portlet replet
            // joins the set of its dashboard, or starts a new set for it. Other replets are added
            // only if not already present.
            synchronized(list) {
                if(portlet) {
                    boolean flag = false;

                    for(int i = 0; i < list.size(); i++) {
                        if(list.isDashboard(i, dname)) {
                            list.addTo(i, repletId);
                            flag = true;
                            break;
                        }
                    }

                    if(!flag) {
                        list.add(repletId, dname);
                    }
                } // if does not contain elem, will add new set
                else if(!list.contains(repletId)) {
                    list.add(repletId);
                }
            }
        }
        catch(Throwable ex) {
            // Failures are logged only; the replet's date is still recorded below.
            SreeLog.print(ex, 4);
        }

        idMap.put(repletId, id);
    }

    /**
     * Set the pending state of a replet.
     */
    protected void setPending(Object repletId, boolean pending) {
        // notifyAll wakes threads waiting on pendingSet whenever the pending state changes.
        synchronized(pendingSet) {
            if(pending) {
                pendingSet.add(repletId);
            }
            else {
                pendingSet.remove(repletId);
            }

            pendingSet.notifyAll();
        }
    }

    /**
     * Check if a replet is pending.
     */
    protected boolean isPending(Object repletId) {
        return pendingSet.contains(repletId);
    }

    /**
     * Process heartbeat request.
     */
    private int processHeartBeat(ServiceRequest req) {
        String id = getRepletID(req, "ID");
        // Records the latest heartbeat time per replet ID. Unlike the other handlers, this one
        // returns 0.
        heartbeatMap.put(id, new Date());
        return 0;
    }

    /**
     * Process toc request.
     */
    private int processTOC(RepletRequest repreq, ServiceRequest req,
                           ServiceResponse res, String regname) throws Exception {
        // get post parameters
        String mode = req.getParameter("mode");
        int mod = 0;
        String uri = req.getLinkURI();
        int mode2;

        // A missing or non-numeric mode falls back to 0.
        try {
            mode2 = Integer.parseInt(mode);
        }
        catch(Exception ex) {
            mode2 = 0;
        }

        String repletId = getRepletID(req);
        String theme = SreeEnv.getProperty("html.tool.dialog.css",
                "%2Finetsoft%2Fsree%2Finternal%2Fmarkup%2Fdefault%2Ecss");
        String action = req.getParameter("action");
        Hashtable params = new Hashtable();
        params.put("cssUrl", theme);
        params.put("linkURI", uri + SUtil.getConcat(uri));
        params.put("ID", Tool.byteEncode(repletId));
        String target = req.getParameter("target");
        params.put("target", target == null ? "" : target);

        if(action == null) {
            HTMLUtil.copyTemplate("/fendato/sree/web/toc.html",
                    getWriter(res), params);
        }
        else if("getHeading".equals(action)) {
            InputStream input = req.getInputStream();
            Document doc = Tool.parseXML(input);
            HeadNode root = new HeadNode();
            root.parseXML(doc.getDocumentElement());

            HeadingTarget[] heads = engine.getHeadingTargets(repletId);
            // A null result from the engine is treated as no headings.
            if(heads == null) {
                heads = new HeadingTarget[0];
            }

            ArrayList list = new ArrayList();

            for(int i = 0; i < heads.length; i++) {
                String id = heads[i].getPath();

                // Headings whose path starts with "#" are left out of the table of contents.
                if(id.startsWith("#")) {
                    continue;
                }

                // Link to the heading's page and anchor, e.g.
                // "op=Page<regname>&ID=<id>&mode=0&pn=2#target5_3" for page 2, paintable 5, row 3.
                String path = "op=Page" + regname + "&ID=" +
                        Tool.byteEncode(repletId) + "&mode=" + mode2 + "&pn=" +
                        heads[i].getLocation().getPageIndex() + "#target" +
                        heads[i].getLocation().getPaintableIndex() +
                        "_" + heads[i].getLocation().getRow();
                HeadNode newChild = new HeadNode(id, path);

                // Only children of the requested node are returned, and each only once.
                if(root.isParent(newChild) && !list.contains(newChild)) {
                    list.add(newChild);
                }
            }

            HeadNode[] ret = new HeadNode[list.size()];
            list.toArray(ret);

            HTMLUtil.writeAJAXResult(ret, res);
        }

        return 3;
    }

}
