/*
 * Runs the report viewer's web requests: one instance per administrative key dispatches each
 * request by its "op" parameter to a handler. The handlers create replets through the
 * AnalyticRepository engine, show parameter dialogs, generate and page through reports, export,
 * print or mail them, search them, deploy uploaded archives and serve cached images. Request
 * threads and pool tasks share per-replet state: idMap holds the last access time, and pendingSet
 * holds the replets still generating and is also the monitor that waiters block on. processRequest
 * calls checkTimeout before anything else, so expired or excess reports are purged, then builds a
 * RepletRequest from the HTTP parameters and dispatches it. A new replet is added with addReplet
 * and marked pending before generate runs, generation and the first-page load run in the shared
 * ThreadPool, and showPage serves a retrying loading page for as long as the replet is still
 * pending.
 */
package fendato.sree.web;

import fendato.report.LibManager;
import fendato.report.Paintable;
import fendato.report.ReportLog;
import fendato.report.StylePage;
import fendato.report.TableLens;
import fendato.report.XSessionManager;
import fendato.report.event.SectionSelectionEvent;
import fendato.report.event.SelectionEvent;
import fendato.report.internal.Common;
import fendato.report.internal.FieldPainter;
import fendato.report.internal.PainterPaintable;
import fendato.report.internal.TablePaintable;
import fendato.report.internal.Util;
import fendato.report.io.Builder;
import fendato.report.io.ExportType;
import fendato.report.io.HTMLGenerator;
import fendato.report.pdf.PDF3Generator;
import fendato.report.script.ReportJavaScriptEngine;
import fendato.sree.AnalyticRepository;
import fendato.sree.HeadingTarget;
import fendato.sree.PageLocation;
import fendato.sree.RepletCommand;
import fendato.sree.RepletContext;
import fendato.sree.RepletEngine;
import fendato.sree.RepletException;
import fendato.sree.RepletParameters;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRequest;
import fendato.sree.SearchCondition;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.UserEnv;
import fendato.sree.ViewerAction;
import fendato.sree.event.RepletMenuEvent;
import fendato.sree.event.RequestEvent;
import fendato.sree.internal.AnalyticEngine;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.RepletPages;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.SearchInfo;
import fendato.sree.internal.SmartRepository;
import fendato.sree.internal.XMLContainer;
import fendato.sree.portal.PortalThemesManager;
import fendato.sree.security.Permission;
import fendato.sree.security.SRPrincipal;
import fendato.sree.security.SRSecurityException;
import fendato.sree.store.ReportDataDescriptor;
import fendato.sree.web.portlet.PortletCache;
import fendato.uql.VariableTable;
import fendato.uql.XFactory;
import fendato.uql.XQuery;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetFolder;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.schema.UserVariable;
import fendato.uql.schema.XVariable;
import fendato.uql.service.DataSourceRegistry;
import fendato.uql.service.QueryRegistry;
import fendato.util.AbstractIndexedStorage;
import fendato.util.Catalog;
import fendato.util.DataSpace;
import fendato.util.IndexedStorage;
import fendato.util.KeyRing;
import fendato.util.ReportKey;
import fendato.util.ThreadPool;
import fendato.util.Tool;
import fendato.util.XMLSerializable;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringBufferInputStream;
import java.io.StringWriter;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.security.Principal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.swing.AbstractAction;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * RepletService generates replets and outputs their pages.
 */
public class RepletService extends WebService {
    /**
     * One service per administrative ReportKey. Hashtable reads are synchronized on their own, so
     * getRepletService reads without the lock and only takes the lock on serviceMap to create the
     * instance.
     */
    private static Hashtable serviceMap = new Hashtable();
    /**
     * Parameter names that createRequest0 leaves out of a replet request when its last flag is
     * false. The constructor fills it, and subclasses may read it.
     */
    protected HashSet requestKeywords = null;
    /**
     * The report engine behind every handler. It is normally a SmartRepository over the configured
     * replet repository; the constructor falls back to a local AnalyticEngine when that cannot be
     * built.
     */
    private AnalyticRepository engine;
    /**
     * Replet IDs whose generation or first-page load has not finished. The set is also the
     * monitor: setPending, destroy and the generation runnable call notifyAll whenever an ID
     * leaves it, and generate waits on it.
     */
    private HashSet pendingSet = new HashSet(); // ID
    /**
     * Last access time per replet ID. A missing entry makes isExpired true, and
     * cleanExpiredReports destroys entries older than the session timeout unless a recent
     * heartbeat protects them.
     */
    private Hashtable idMap = new Hashtable(); // ID -> Date
    /**
     * Time of the latest client heartbeat per replet. An entry newer than three minutes keeps
     * cleanExpiredReports from destroying that replet, however old its idMap time is.
     */
    private Hashtable heartbeatMap = new Hashtable(); // ID -> Date
    /**
     * Archive name per replet ID for replets opened through processReport. The presence of an
     * entry is what isArchived, showPage and getPageGenerator treat as "archived".
     */
    private Hashtable archiveIdMap = new Hashtable();
    /**
     * Page location of the last find hit per replet. processFind and processFindNext update it;
     * processClearFind and destroy remove it.
     */
    private Hashtable lastSearchMap = new Hashtable();
    /**
     * Last SearchCondition per replet, built by processFind and reused by processFindNext to
     * continue from lastSearchMap.
     */
    private Hashtable lastCondMap = new Hashtable();
    /**
     * SearchInfo of the last find per replet. getLastSearchInfo hands it to each page generator,
     * and processClearFind clears it.
     */
    private Hashtable lastInfoMap = new Hashtable();
    /**
     * Holds "<ID>export" while an op=export request is running, so getExportStatus can report
     * whether it has finished. Every access synchronizes on the set itself.
     */
    private HashSet exportSet = new HashSet();
    /**
     * Query string per replet that processDestroy redirects to after destroying it, set through
     * setCloseParameters.
     */
    private Hashtable closeParams = new Hashtable();
    /**
     * Images produced for HTML export, keyed by name. processImage serves them, and checkTimeout
     * clears expired ones.
     */
    private ImageCache imageCache = new ImageCache();
    /**
     * Number of loading pages served since the last timeout check. showPage uses it to lengthen
     * the retry interval, and checkTimeout resets it to zero. It is shared by all requests without
     * locking.
     */
    private int retryCnt = 0;
    /**
     * Time of the last cleanup run, used to throttle checkTimeout to once every 10 seconds.
     */
    private long lastCheckTimeout;
    /**
     * A static pool shared by every instance. It runs background report generation and first-page
     * loads so that request threads can return a loading page.
     */
    private static ThreadPool threadPool = new ThreadPool(10, "RepletService");

    /**
     * Protected so callers go through getRepletService, which keeps one instance per key.
     */
    protected RepletService() {
        try {
            // Any failure while wrapping the repository, including errors and not only exceptions,
            // switches this service to a local engine instead of failing construction.
            engine = new SmartRepository(SUtil.getRepletRepository());
        }
        catch (Throwable ex) {
            SreeLog.print(ex, SreeLog.ERROR);
            SreeLog.print("Repository initialization error,\nusing local engine!",
                SreeLog.ERROR);
            // The local AnalyticEngine must be initialized with init() before the handlers use it.
            engine = new AnalyticEngine();
            ((AnalyticEngine) engine).init();
        }

        // These names are framework control values (operation, replet ID, page number, output
        // type, optional-element list), not report parameters.
        requestKeywords = new HashSet();
        requestKeywords.add("op");
        requestKeywords.add("ID");
        requestKeywords.add("pn");
        requestKeywords.add("outtype");
        requestKeywords.add("__FENDATO_OPTIONAL_ELEMENTS__");

        // Renames the shared static pool each time an instance is built. The name is the same
        // every time.
        threadPool.setName("RepletService");
    }

    /**
     * Get the service instance.
     */
    public static RepletService getRepletService() {
        // The service is looked up by the administrative key, so callers with the same key share
        // one instance and all of its per-replet maps.
        ReportKey key = KeyRing.getAdministrativeKey();
        RepletService service = (RepletService) serviceMap.get(key);

        if(service == null) {
            synchronized(serviceMap) {
                // The second lookup under the lock keeps two threads that both missed the first
                // read from creating two services for the same key.
                if((service = (RepletService) serviceMap.get(key)) == null) {
                    service = new RepletService();
                    serviceMap.put(key, service);
                }
            }
        }

        return service;
    }

    /**
     * Process request.
     * @param request the service request.
     * @param response the service response.
     * @return the result code.
     */
    @Override
    public int processRequest(ServiceRequest request, ServiceResponse response)
        throws RepletException {
        // Cleanup runs before dispatch, at most once every 10 seconds, so expired reports are gone
        // before this request can touch them.
        checkTimeout(request);

        String op = request.getParameter("op");
        Catalog catalog = Catalog.getCatalog(request.getPrincipal());

        // An ad hoc request outside refresh gets its modes from dataMode. "NoData" sets mode 1 and
        // rmode 1, and null or "LiveMode" sets mode 1 and rmode 2. Any other value leaves both
        // unchanged, and rmode 1 later disables the parameter sheet in processReplet.
        if(!"refresh".equalsIgnoreCase(op) &&
           "true".equals(request.getParameter("adhoc"))) {
            if("NoData".equals(request.getParameter("dataMode"))) {
                request.setParameter("mode", "1");
                request.setParameter("rmode", "1");
            }
            else if(request.getParameter("dataMode") == null ||
                    "LiveMode".equals(request.getParameter("dataMode"))) {
                request.setParameter("mode", "1");
                request.setParameter("rmode", "2");
            }
        }

        // The true flag copies every parameter, control keywords included, into the replet request
        // used by most handlers.
        RepletRequest repletRequest =
            createRequest("dhtmlservice", request, response, true);

        // Builds the "&uPageID=<uPID>" suffix that is passed to the handlers as their last string
        // argument. For example, uPID "p7" gives "&uPageID=p7", and a missing or empty uPID gives
        // "".
        String uPID = request.getParameter("uPID");
        String query = (uPID == null || uPID.equals("")) ? "" :
        "&" + "uPageID" + "=" + uPID;

        // Stays 2 when no branch below matches the operation.
        int res = 2;

        try {
            // Heartbeats only stamp heartbeatMap and return at once, without the replet work
            // below.
            if(op.equalsIgnoreCase("heartbeat")) {
                return processHeartBeat(request);
            }
            else if(op.equalsIgnoreCase("replet") ||
                    op.equalsIgnoreCase("repletpdf") ||
                    op.equalsIgnoreCase("request")) {
                // For "repletpdf" the output type is forced to PDF. For "replet" and "request" an
                // empty outtype becomes REPORT, and an explicit outtype is kept.
                if(op.toLowerCase().endsWith("pdf")) {
                    repletRequest.setParameter("outtype", "PDF");
                }
                else if("".equals(repletRequest.getString("outtype"))) {
                    repletRequest.setParameter("outtype", "REPORT");
                }

                // "request" goes through the parameter dialog path; "replet" and "repletpdf"
                // create a new replet.
                if(op.equalsIgnoreCase("request")) {
                    res = processRepletRequest(
                        repletRequest, request, response, query);
                }
                else {
                    res = processReplet(
                        repletRequest, request, response, query);
                }
            }
            else if(op.equalsIgnoreCase("generate")) {
                if(repletRequest.getString("outtype").equals("")) {
                    repletRequest.setParameter("outtype", "REPORT");
                }

                res = processGenerate(repletRequest, request, response, query);
            }
            else if(op.equalsIgnoreCase("refresh")) {
                // A refresh with create=true first serves an iframe page whose URL repeats every
                // parameter, now with create=false and shouldCreate=true. That follow-up request
                // comes back here, restores create=true from shouldCreate and runs processRefresh.
                if("true".equals(request.getParameter("create"))) {
                    request.setParameter("create", "false");
                    request.setParameter("shouldCreate", "true");
                    res = processIFrameReport(request, response, "refresh");
                }
                else {
                    if("true".equals(request.getParameter("shouldCreate"))) {
                        request.setParameter("create", "true");
                    }

                    res = processRefresh(repletRequest, request, response, query);
                }
            }
            else if(op.equalsIgnoreCase("page")) {
                res = processPage(repletRequest, request, response, query);
            }
            else if(op.equalsIgnoreCase("destroyPendingReplet")) {
                res = processDestroyPendingReplet(
                    repletRequest, request, response, query);
            }
            else if(op.equalsIgnoreCase("destroy")) {
                res = processDestroy(repletRequest, request, response, query);
            }
            else if(op.equalsIgnoreCase("deploy")) {
                res = processDeploy(request, response);
            }
            else if(op.equalsIgnoreCase("toc")) {
                res = processTOC(repletRequest, request, response, query);
            }
            else if(op.equalsIgnoreCase("pdf") ||
                    op.equalsIgnoreCase("pdf2") ||
                    op.equalsIgnoreCase("export")) {
                // "pdf" sets format PDF and "pdf2" sets format PDF2. "export" keeps any format the
                // client gave and falls back to RTF.
                if(op.equalsIgnoreCase("pdf")) {
                    repletRequest.setParameter("format", "PDF");
                }
                else if(op.equalsIgnoreCase("pdf2")) {
                    repletRequest.setParameter("format", "PDF2");
                }
                else if("".equals(repletRequest.getString("format"))) {
                    repletRequest.setParameter("format", "RTF");
                }

                // The marker added before the export and removed after it is what getExportStatus
                // polls. destroy also removes the marker.
                if(op.equalsIgnoreCase("export")) {
                    synchronized(exportSet) {
                        exportSet.add(request.getParameter("ID") + "export");
                    }

                    res = processExport(repletRequest, request, response, query);

                    synchronized(exportSet) {
                        exportSet.remove(request.getParameter("ID") + "export");
                    }
                }
                else {
                    res = processExport(repletRequest, request, response, query);
                }
            }
            else if(op.equalsIgnoreCase("report")) {
                res = processReport(repletRequest, request, response, query);
            }
            else if(op.equalsIgnoreCase("pdfresource")) {
                res = processPDFResource(repletRequest, request, response, query);
            }
            else if(op.equalsIgnoreCase("menuevent")) {
                res = processMenuEvent(repletRequest, request, response, query);
            }
            else if(op.equalsIgnoreCase("selectionevent")) {
                res = processSelectionEvent(
                    repletRequest, request, response, query);
            }
            else if(op.equalsIgnoreCase("find")) {
                res = processFind(repletRequest, request, response, query);
            }
            else if(op.equalsIgnoreCase("clearfind")) {
                res = processClearFind(repletRequest, request, response, query);
            }
            else if(op.equalsIgnoreCase("findnext")) {
                res = processFindNext(repletRequest, request, response, query);
            }
            else if(op.equalsIgnoreCase("mail")) {
                res = processMail(repletRequest, request, response, query);
            }
            else if(op.equalsIgnoreCase("previewprint")) {
                res = processPreviewPrint(
                    repletRequest, request, response, query);
            }
            else if(op.equalsIgnoreCase("print")) {
                res = processPrint(repletRequest, request, response, query);
            }
            else if(op.equalsIgnoreCase("prefind")) {
                res = processPrefind(repletRequest, request, response, query);
            }
            else if(op.equalsIgnoreCase("ImageFile")) {
                res = processImage(repletRequest, request, response, query);
            }
            else if(op.equalsIgnoreCase("frameeditor") ||
                op.equalsIgnoreCase("framereplet") ||
                op.equalsIgnoreCase("framereport")) {
                res = processIFrame(repletRequest, request, response, query);
            }
            else if(op.equalsIgnoreCase("flashMovie")) {
                res = processFlashMovie(repletRequest, request, response, query);
            }
            else if(op.equalsIgnoreCase("drill")) {
                res = processDrill(request, response, query);
            }
            else if(op.equalsIgnoreCase("checkDateFormat")) {
                res = processCheckDateFormat(request, response);
            }
            else if(op.equalsIgnoreCase("checkExportStatus")) {
                res = getExportStatus(request, response);
            }
            else if(op.equalsIgnoreCase("saveinarchive")) {
                res = processSaveInArchive(request, response);
            }
        }
        catch(RepletException rex) {
            // A datasource connection failure is recognized by its message text. For example,
            // "Failed to connect to datasource [orders]!" yields dsName "orders" and a login
            // dialog for it. If no bracketed name can be taken, the method falls through and
            // returns res.
            String msg = rex.getMessage();

            if(msg != null && msg.endsWith("]!") &&
                   msg.indexOf("Failed to connect to datasource") >= 0) {
                String dsName = null;
                // A fresh request is built because the failed one may have been changed by the
                // handler.
                RepletRequest newRequest =
                    createRequest("dhtmlservice", request, response, true);

                uPID = request.getParameter("uPID");
                query = (uPID == null || uPID.equals("")) ? "" :
                "&" + "uPageID" + "=" + uPID;

                int idx = msg.indexOf("[");

                if(idx > 0) {
                    dsName = msg.substring(idx + 1, msg.indexOf("]")).trim();

                    if(!dsName.equals("")) {
                        return processDbConnection(newRequest, request,
                            response, query, dsName);
                    }
                }
            }
            else {
                // Every other RepletException is logged at its own level and passed on to the
                // caller.
                SreeLog.print(rex, rex.getLogLevel());
                throw rex;
            }
        }
        catch(SRSecurityException ssrex) {
            // Security failures reach the caller as RepletException.
            throw new RepletException(ssrex);
        }
        catch(Throwable t) {
            SreeLog.print(t, SreeLog.INFO);

            String msg = t.getMessage();

            // A message equal to the localized sessions-exceeded text is answered with a page
            // instead of an exception, returning 1.
            if(msg != null &&
                msg.equals(catalog.getString("common.sessionsExceed"))) {
                DHTMLPage page = new DHTMLPage(request.getLinkURI());
                handleExceedSessions(page, t);
                response.setDHTMLPage(page);
                return 1;
            }

            throw new RepletException(t);
        }

        return res;
    }

    /**
     * Check if this service supports an operation.
     */
    @Override
    public boolean supportsOperation(String name) {
        // Arrays.binarySearch needs opCodes sorted. The lowercase lookup matches case variants
        // such as "PDF" to "pdf", and the exact lookup matches the mixed-case "ImageFile" entry.
        return Arrays.binarySearch(opCodes, name.toLowerCase()) >= 0 ||
            Arrays.binarySearch(opCodes, name) >= 0;
    }

    /**
     * Save the report in the archive through the pages of a SaveInArchivePage,
     * kept in the client's session from the first page (no action) on.
     */
    private int processSaveInArchive(ServiceRequest req, ServiceResponse res) {
        // The page object is kept as a request attribute across the dialog's steps. A new one is
        // made when none exists or when the request carries no action, which is the first step.
        SaveInArchivePage page =
            (SaveInArchivePage) req.getAttribute("__SaveInArchivePage__");

        if(page == null || req.getParameter("action") == null) {
            page = new SaveInArchivePage(engine, req.getPrincipal(), getRepletID(req));
            req.setAttribute("__SaveInArchivePage__", page);
        }

        page.process(req, res);
        // Code 3 follows the convention used throughout this class: callers set a DHTML page only
        // for other codes, so 3 marks a response the handler already wrote.
        return 3;
    }

    private void destroy0(Object uid) {
        // Only hands the ID to the DHTMLService instance. The maps of this service are cleared by
        // destroy(uid), which this method does not call itself.
        DHTMLService.getDHTMLService().destroy(uid);
    }

    /**
     * Destroy the data associated with the unique identifier.
     * @param uid the unique identifier of data.
     */
    @Override
    public void destroy(Object uid) {
        // Every per-replet map of this service forgets the ID, so isExpired becomes true for it.
        idMap.remove(uid);
        heartbeatMap.remove(uid);
        archiveIdMap.remove(uid);
        lastSearchMap.remove(uid);
        lastCondMap.remove(uid);
        lastInfoMap.remove(uid);
        previousURLMap.remove(uid);

        synchronized(exportSet) {
            exportSet.remove(uid + "export");
        }

        // notifyAll wakes any generate call waiting for this ID to leave pendingSet, so destroying
        // a pending replet does not leave a request thread blocked.
        synchronized(pendingSet) {
            pendingSet.remove(uid);
            pendingSet.notifyAll();
        }

        closeParams.remove(uid);
    }

    /**
     * Get the replet id of the request.
     */
    public String getRepletID(ServiceRequest request) {
        // Reads and decodes the ID parameter, then calls touch, which can throw when the report is
        // not in this session's list.
        String repletID = getRepletID(request, "ID");

        touch(request, repletID);
        return repletID;
    }

    /**
     * A null ID is ignored; an empty ID still goes through the checks.
     */
    public void touch(ServiceRequest request, String repletID) {
        if(repletID == null) {
            return;
        }

        // The time is refreshed only when an entry exists, so an expired replet is not revived by
        // being accessed.
        if(idMap.get(repletID) != null) {
            idMap.put(repletID, new Date());
        }

        // Moving the ID to the end of the session's SetList marks it most recently used, so
        // cleanExcessReports drops the oldest sets first.
        SetList list = SetList.getSetList(request.getRequestedSessionId());
        boolean moved = true;

        if(list != null) {
            synchronized(list) {
                moved = list.moveToEnd(repletID);
            }
        }

        // When the session has a list that does not hold the ID, the ID is accepted only if the
        // engine reports zero pages. Any other count, or a failure to read the count, throws
        // "Report accessed in wrong session". A session with no list leaves moved true and passes.
        if(!moved) {
            try {
                if(engine.getPageCount(repletID) == 0) {
                    return;
                }
            }
            catch(Exception ex) {
                SreeLog.print(ex, SreeLog.TRACE);
            }
            throw new RuntimeException("Report accessed in wrong session: " +
                repletID);
        }
    }

    /**
     * Get the replet id of the request.
     */
    public String getRepletID(ServiceRequest request, String name) {
        String repletID = request.getParameter(name);

        // Only the ID and reportID parameters are byte-decoded. A missing value becomes "", so
        // this method never returns null.
        if(name.equals("ID") || name.equals("reportID")) {
            repletID = Tool.byteDecode(repletID);
        }

        return repletID == null ? "" : repletID;
    }

    private int getExportStatus(ServiceRequest request,
                                ServiceResponse response) {
        // Reads the "repletId" parameter as sent, without decoding, and reports finished whenever
        // no "<id>export" marker is present, including for IDs that never exported.
        String repletID = request.getParameter("repletId");
        boolean finished;

        synchronized(exportSet) {
            finished = !exportSet.contains(repletID + "export");
        }

        XMLContainer xml = new XMLContainer();
        xml.put("isFinished", String.valueOf(finished));
        HTMLUtil.writeAJAXResult(xml, response);

        return 3;
    }

    /**
     * Remove the expired reports.
     */
    protected void cleanExpiredReports(ServiceRequest request, long tm) {
        // htm is the cutoff for heartbeats, three minutes before now, while tm is the cutoff for
        // access times.
        Enumeration enumeration = idMap.keys();
        long htm = System.currentTimeMillis() - 180 * 1000; // 3 minutes

        while(enumeration.hasMoreElements()) {
            boolean clean = false;
            String key = (String) enumeration.nextElement();
            Date date = (Date) idMap.get(key);
            Date date2 = (Date) heartbeatMap.get(key);

            // heartbeat check
            if(date2 != null && date2.getTime() >= htm) {
                continue;
            }

            // A replet with no access date, or one older than tm, is destroyed. For example, with
            // the default 900000 ms timeout, a report last accessed 16 minutes ago with no
            // heartbeat in the last 3 minutes is destroyed.
            clean = date == null || date.getTime() < tm;

            if(clean) {
                destroy0(key);
                // The ID is removed from the SetList of the current request's session id.
                SetList.remove(request.getRequestedSessionId(), key);
            }
        }
    }

    /**
     * Runs only when the session has a SetList and maxReports is above zero; zero or less disables
     * the limit.
     */
    protected void cleanExcessReports(ServiceRequest request, int maxReports) {
        SetList list = SetList.getSetList(request.getRequestedSessionId());

        if(list == null) {
            return;
        }

        synchronized(list) {
            if(list != null && maxReports > 0) {
                // Each entry of the list is a set of IDs, and portlet dashboards group several IDs
                // in one set. While there are more sets than allowed, every ID in the oldest set
                // is destroyed and the set is dropped. For example, a limit of 5 with 7 sets
                // removes sets 0 and 1.
                while(list.size() > maxReports) {
                    Set ids = list.get(0);

                    for(Iterator it = ids.iterator(); it.hasNext(); ) {
                        String id = (String) it.next();
                        destroy0(id);
                        SreeLog.print("Destroy report due to number of reports more " +
                            "than maximum reports per user: " +
                            id + " " + list, SreeLog.WARNING);
                    }

                    list.remove(0);
                }
            }
        }
    }

    /**
     * Check timeout periodically.
     */
    public void checkTimeout(ServiceRequest request) {
        // Called on every request but does its work at most once every 10 seconds.
        long now = System.currentTimeMillis();

        // check at most every 10 seconds
        if(now < lastCheckTimeout + 10 * 1000) {
            return;
        }

        String pid = Tool.byteDecode(request.getParameter("previousID"));

        // When a hyperlink leaves a report, that report's heartbeat is dropped so it can expire on
        // its access time. This only happens on requests that pass the throttle.
        if("true".equalsIgnoreCase(request.getParameter("isHyperlink")) &&
           pid != null) {
            heartbeatMap.remove(pid);
        }

        // The timestamp is set before cleaning, so concurrent requests within the next 10 seconds
        // skip cleanup while this one runs it.
        lastCheckTimeout = now;
        retryCnt = 0;

        String key = "html.session.timeout";
        // The session timeout in milliseconds defaults to 15 minutes. A non-numeric property value
        // throws from Long.parseLong before the guarded block.
        String value = SreeEnv.getProperty(key, "900000"); // 15 min
        long timeout = Long.parseLong(value);
        long expiredTime = now - timeout;

        key = "html.session.max.report";
        // The maximum number of report sets per session defaults to 5.
        value = SreeEnv.getProperty(key, "5");

        int max = Integer.parseInt(value);

        // A cleanup failure is logged and does not fail the request that triggered it.
        try {
            cleanExpiredReports(request, expiredTime);
            cleanExcessReports(request, max);
            imageCache.cleanExpiredImages();
        }
        catch(Throwable t) {
            SreeLog.print(t, SreeLog.ERROR);
        }
    }

    /**
     * Checks whether the replet with specified id has expired.
     * @param id the specified replet id.
     * @return <code>true</code> if the replet has already expired,
     * <code>false</code> otherwise.
     */
    public boolean isExpired(String id) {
        // A null ID is never expired. Any other ID without an idMap entry is, including IDs that
        // were never added.
        return (id == null) ? false : idMap.get(id) == null;
    }

    /**
     * Process a replet request.
     * @param request the direct request.
     * @param servReq the HTTP request.
     * @param servRep the HTTP response.
     * @param query the query string.
     * @return the result code.
     */
    private int processReplet(RepletRequest request, ServiceRequest servReq,
                              ServiceResponse servRep, String query)
        throws IOException, RepletException, SRSecurityException {
        // create=true selects the pregenerating variant of replet creation.
        return processReplet(request, servReq, servRep,
            query, "true".equals(servReq.getParameter("create")));
    }
   /**
    * The decoded previousURL per replet, passed to each page generator by getPageGenerator and
    * removed by destroy.
    */
   private Hashtable previousURLMap = new Hashtable<>();

   /**
    * Process a replet request.
    */
   private int processReplet(RepletRequest rrequest, ServiceRequest request,
			     ServiceResponse response, String op,
			     boolean pregen)
      throws IOException, RepletException, SRSecurityException {
      String link = request.getLinkURI();
      getResourceURI(link);
      DHTMLPage page = new DHTMLPage(link, request);
      // The name from getRepletName is byte-decoded here before use.
      String repletName = getRepletName(request, rrequest);
      repletName = Tool.byteDecode(repletName);
      Catalog catalog = Catalog.getCatalog(request.getPrincipal());
      // Runs the query named by the "query" parameter, if any, and copies column values of its
      // first data row into request parameters. A "url" parameter instead turns the request into a
      // web drill page.
      Hashtable formParameters = createSubQueryParameters(request);
      Enumeration keys = formParameters.keys();

      if(request.getParameter("url") != null) {
         showWebPage(request, response, page, formParameters);
         return 1;
      }

      while(keys.hasMoreElements()) {
	 String key = (String) keys.nextElement();
	 request.setParameter(key, (String) formParameters.get(key));
      }

      response.setContentType("text/html");

      if(repletName != null) {
	 try {
	    String outType = rrequest.getString("outtype");
	    // The options passed to createReplet are one value higher when pregenerating, and
	    // scorecard or dashboard requests also set bit 0x2000.
	    int options = pregen ? 2001 : 2000;

	    if("true".equals(
		rrequest.getParameter("_FENDATO_SCORECARD_")) ||
	         "true".equals(rrequest.getParameter(
			   "isdashboard")))
	       options |= 0x2000;

            // Repository names are looked up without a leading slash, so "/Sales/Q1" becomes
            // "Sales/Q1".
            if(repletName.startsWith("/")) {
               repletName = repletName.substring(1);
            }

	    Object id = null;
	    
	    try {
	       id = engine.createReplet(repletName, request.getPrincipal(), options);
	    }
	    catch(Exception ex) {
	       // An AJAX caller gets the creation failure written as its result, and the failure is
	       // still rethrown to the outer handler.
	       if(HTMLUtil.isAJAXRequest(request)) {
		  HTMLUtil.writeAJAXResult(ex, response);
	       }
	       
	       throw ex;
	    }

	    // The replet ID is recorded on the response before any of the branches below can return.
	    response.setRepletId(id);

	    boolean isReset = false;
	    String reset = request.getParameter("resetReplet");
	    boolean disableParameterSheet = false;

	    // resetReplet=true resets the replet and rewrites the flag to "reset" in both requests, so
	    // the saved-parameter check below and later requests see that a reset happened.
	    if("true".equals(request.getParameter("resetReplet"))) {
	       engine.resetReplet(id);
	       request.setParameter("resetReplet", "reset");
	       rrequest.setParameter("resetReplet", "reset");
	       isReset = true;
	    }

	    // rmode defaults to 2 when absent or not numeric. rmode 1 and disableParameterSheet=true
	    // both switch the parameter sheet off.
	    int rmode = 2;

	    try {
	       rmode = Integer.parseInt(request.getParameter("rmode"));
	    }
	    catch(Exception ex) {
	    }

	    if("true".equals(request.getParameter("disableParameterSheet")) ||
	       rmode == 1) {
	       engine.disableParameterSheet(id);
               disableParameterSheet = true;
            }

	    // Pregenerated and bursting reports skip reading their create parameters. params stays
	    // null and the request goes straight to generate.
	    boolean pregenerated =
	       "true".equals(engine.getReportProperty(
		  id, "Pregenerated"));
            boolean bursting =
               "true".equals(engine.getReportProperty(
                  id, "Bursting"));
	    RepletParameters params = (pregenerated || bursting) ? null :
	       engine.getRepletParameters(id, "create");

	    // This AJAX probe reports the replet name, whether it has a parameter sheet and, without a
	    // sheet, a comma list of parameter names with hidden ones in grey italics. The replet
	    // created for the probe is then destroyed. For example, a visible "a" and a hidden "b"
	    // give "a, <i style='color:gray'>b</i>".
	    if("getRepletParameters".equals(request.getParameter("action"))) {
	       boolean containsSheet = engine.containsParameterSheet(id);
	       StringBuffer paramsTip = new StringBuffer();

	       if(!containsSheet && params != null) {
		  for(int i = 0; i < params.getParameterCount(); i++) {
		     RepletParameters.Parameter tmpParam = params.getParameter(i);
		  
		     if(!tmpParam.isVisible()) {
			paramsTip.append("<i style='color:gray'>" +
			   tmpParam.getName() + "</i>");
		     }
		     else {
			paramsTip.append(tmpParam.getName());
		     }
		  
		     if(i < params.getParameterCount() - 1) {
			paramsTip.append(", ");
		     }
		  }
	       }
	       
	       XMLContainer result = new XMLContainer();
	       
	       result.put("name", repletName);
	       result.put("containsSheet", "" + containsSheet);
	       result.put("paramsTip", paramsTip.toString());
	       HTMLUtil.writeAJAXResult(result, response);
	       engine.destroy(id, 2000);
	       return 1;
	    }

	    // get the last use replet parameters
	    RepletContext rctx = engine.getRepletContext(id);
	    RepletRequest defaultRequest = 
		rctx == null ? null : rctx.getDefaultRequest();
	    String saveParameters = 
		defaultRequest == null ? "" : 
		defaultRequest.getString("__savedParameter__");

	    // When the last saved default request is marked __savedParameter__=true, the sheet is
	    // disabled so the saved values are used. A reset in this or the current request keeps the
	    // sheet.
	    if("true".equalsIgnoreCase(saveParameters) && !isReset &&
	       !"reset".equals(reset)) {
	       engine.disableParameterSheet(id);
	    }
	    
	    params = checkParameters(params, request);
	    // add the replet to cached replet set
	    addReplet(id, request, new Date());

            String previousURL = request.getParameter("previousURL");

            if(previousURL != null) {
               previousURLMap.put(id, Tool.byteDecode(previousURL));
            }

	    // The replet must be pending before generate runs, because generate only starts background
	    // generation for IDs in pendingSet.
	    setPending(id, true);

	    // The dialog is skipped when the sheet is disabled, when there are no parameters, or when
	    // no parameter is visible and either a request name was given or there is no dialog HTML.
	    // For example, zero visible parameters and no dialog HTML lead straight to generate.
	    if(disableParameterSheet || params == null ||
	       (params.getVisibleParameterCount() <= 0 &&
		(!rrequest.getString("req").equals(
		    "") || params.getRequestDialogHTML() == null))) {
	       return generate(id, rrequest, request, response, outType,
			       op, pregen ? 1 : 0, pregen);
	    }

	    // The dialog window defaults to 550 by 400 when the parameters give no size.
	    Dimension dim = params.getRequestDialogHTMLSize();

	    if(dim == null) {
	       dim = new Dimension(550, 400);
	    }

	    // The current values are passed to the dialog window as URL-encoded "&name=value" pairs.
	    Hashtable values = getParameterValues(params, request);
	    StringBuffer parameters = new StringBuffer();
	    keys = values.keys();
	    
	    while(keys.hasMoreElements()) {
	       Object key = keys.nextElement();
	       Object value = values.get(key);
	       parameters.append("&" + key + "=" + 
				 Tool.encodeURL(value.toString()));
	    }

	    // The html.param.targetframe property becomes a quoted window name; otherwise the dialog
	    // opens in a window named after this one (self.name).
	    String frame = SreeEnv.getProperty("html.param.targetframe");
	    frame = (frame != null && frame.length() != 0) ?
	       ("'"+frame+"'") : "self.name";
          String oldTarget = request.getParameter("target");
          
          // Without a target parameter, an unnamed window gets a generated name "w<millis>" so the
          // dialog can post back to it by name. A given target is escaped for a single-quoted
          // script string.
          if(oldTarget == null) {
             page.writeScript(
                "if(window.name == '') " +
                "window.name='w" + System.currentTimeMillis() + "';");
             page.writeScript("var target = window.name;");
          }
          else {
             // escape the request value for use in a script string
             String safeTarget = oldTarget.replace("\\", "\\\\")
                .replace("'", "\\'").replace("<", "\\x3c");
             page.writeScript("var target = '" + safeTarget + "';");
          }

	    // The URL uses "op=Request" followed by the suffix argument, so "&uPageID=p7" gives
	    // "op=Request&uPageID=p7". The byte-encoded ID and req=create follow, and the target is
	    // taken from the script variable at run time.
	    page.writeScript(
	       "var win = window.open('" +
	       escapeScriptString(link + SUtil.getConcat(link) +
	       "op=Request" + op + "&outtype=" + outType) +
	       "&ID=" + Tool.byteEncode(id.toString()) + "&req=create&target='" +
	       "+target+'" + parameters + "', " + frame + ", '" +
	       "width=" + dim.getWidth() + ",height=" + dim.getHeight() +
	       ",screenX=100," + "screenY=50,toolbar=no,menubar=no," +
	       "scrollbars=yes,resizable=yes');\n");
	    page.setParamRedirect(true);
	 }
	 catch(SRSecurityException e) {
	    throw e;
	 }
	 catch(Throwable exc) {
	    // Non-security failures are logged. A sessions-exceeded message gets a page; anything else
	    // is rethrown as a RepletException.
	    SreeLog.print(exc, SreeLog.ERROR);
	    String excMsg = exc.getMessage();

	    if(excMsg != null && excMsg.equals(catalog.getString("common.sessionsExceed"))) {
	       handleExceedSessions(page, exc);
	       response.setDHTMLPage(page);
               return 1;
	    }

	    if(exc instanceof RepletException) {
	       throw (RepletException) exc;
	    }
	    else {
	       throw new RepletException(exc);
	    }
	 }
      }
      else {
	 // A missing replet name produces an error page instead of an exception.
	 String msg = catalog.getString(
	    "viewer.repletService.repletNameMissing");

	 page.writeBody(getErrorMsg(msg));
      }

      response.setDHTMLPage(page);
      return 1;
   }

   /**
    * Process a replet request.
    */
   private int processRepletRequest(RepletRequest rrequest,
				    ServiceRequest request,
				    ServiceResponse response, String op)
      throws IOException, RepletException, SRSecurityException {
      String outType = rrequest.getString("outtype");
      String id = getRepletID(request);
      String reqName = rrequest.getString("req");
      RepletParameters params = null;
      String s = request.getParameter("mode");
      // mode defaults to 0 and rmode to 2 when the parameters are missing or not numeric.
      int mode, rmode = 2;

      try {
	 mode = Integer.parseInt(s);
      }
      catch(Exception ex) {
	 mode = 0;
      }

      try {
	 rmode = Integer.parseInt(request.getParameter("rmode"));
      }
      catch(Exception ex) {
      }

      // A request named "__user_action__<id>" takes its parameters from the viewer action with
      // that ID. The parameters are cloned so renaming the request does not change the action's
      // own copy. If no action matches, params ends up null.
      if(reqName.startsWith("__user_action__")) {
	 String name = reqName.substring(
	    "__user_action__".length());
	 // get the viewer action params
	 ViewerAction[] actions = getViewerActions(id);

	 for(int i = 0; i < actions.length; i++) {
	    RepletParameters tparams = actions[i].getParameters();
            String aid = SUtil.getViewerActionID(actions[i]);

	    if(tparams != null && name.equals(aid)) {
	       params = (RepletParameters) tparams.clone();
	       params.setRequestName(
		  "__user_action__" + Tool.byteEncode(name));
	       break;
	    }

	    params = null;
	 }
      }
      else if("create".equals(reqName)) {
         // The create parameters come from the replet context rather than from
         // engine.getRepletParameters.
         RepletContext ctx = engine.getRepletContext(id);
         params = ctx.getRepletParameters("create");
      }
      else {
	 params = engine.getRepletParameters(id, reqName);
      }

      params = checkParameters(params, request);

      // With nothing to ask for, the request falls back to processReplet, which creates a replet
      // from the request's name.
      if(params == null || (params.getVisibleParameterCount() <= 0 &&
          params.getRequestDialogHTML() == null)) {
         return processReplet(rrequest, request, response, op);
      }

      // rmode 2 shows the dialog. Any other rmode generates at once with the request's current
      // values.
      if(rmode == 2) {
	 return showRequestDialog(id, params, request, response, outType, op,
	                          mode);
      }
      else {
	 return processGenerate(rrequest, request, response, op);
      }
   }

   /**
    * Show the request dialog.
    */
   private int showRequestDialog(Object id, RepletParameters params,
				 ServiceRequest request,
				 ServiceResponse response, String outType,
				 String op, int mode) {
      // Uses "Generate" as the op value that the dialog form posts back.
      return showRequestDialog(id, params, request, response, outType, op,
	 mode, "Generate");
   }

   /**
    * Show the request dialog.
    */
   public int showRequestDialog(Object id, RepletParameters params,
				 ServiceRequest request,
				 ServiceResponse response,
				 String outType,
				 String op,
				 int mode, 
				 String action) {
      // Passes an empty Properties, so the dialog gets no extra hidden fields.
      return showRequestDialog(
         id, params, request, response, outType, op, mode, action, 
         new Properties());
   }

   /**
    * Escape a value for use inside a single-quoted script string.
    */
   private static String escapeScriptString(String value) {
      // A null value returns null. Backslashes are doubled first so the escapes added afterwards
      // are not doubled again. '<' becomes \x3c so a value cannot close a script block; for
      // example "a'b</" becomes "a\'b\x3c/".
      if(value == null) {
         return null;
      }

      return value.replace("\\", "\\\\").replace("'", "\\'")
         .replace("\"", "\\\"").replace("<", "\\x3c")
         .replace("\n", "\\n").replace("\r", "\\r");
   }

	/**
	 * Show request dialog.
	 * @param repletId the replet identifier.
	 */
	public int showRequestDialog(Object repletId,
		RepletParameters rparams, ServiceRequest req, ServiceResponse res,
		String outType, String pageName, int mode, String op,
		Properties userProp) {
		Principal user = req.getPrincipal();
		// The principal must be an SRPrincipal, since its locale property picks the date formats
		// below.
		String locale = ((SRPrincipal) user).getProperty("locale");
		Locale loc = Catalog.parseLocale(locale);
		Catalog catalog = Catalog.getCatalog(user);
		DHTMLPage page = new DHTMLPage(req.getLinkURI(), req);

		String target = req.getParameter("target");
		String wizard = req.getParameter("create");
		String printName = req.getParameter("pn");
		String uri = req.getLinkURI();
		String resourceURI = getResourceURI(uri);

		// Dialog HTML is used in one of three ways. Text with '<', '>' and "<body" is a complete
		// template; markup without "<body" is appended inside the generated form; anything else is
		// a classpath resource path, and a missing resource falls back to the generated dialog.
		String tmp = rparams.getRequestDialogHTML();
		String extra = "";

		// if tmp is null or is not suitable html, use default template
		InputStream template = null;
		Hashtable table = new Hashtable();
		String defaultRes = getResourceURI(uri);
		// Kept for the parameter.html template further down. The custom template branch replaces
		// the table, so it does not get this entry.
		table.put("resourceURI", defaultRes + SUtil.getConcat(defaultRes));

		if (tmp != null) {
			// check if tmp is a html text

			// HTML contains '<' & '>'
			if (tmp.indexOf('<') >= 0 && tmp.indexOf('>') >= 0) {
				// HTML contains '<body'
				if (tmp.toLowerCase().indexOf("<body") >= 0)
					template = new StringBufferInputStream(tmp);
				// parameterDialogHTML is a additional html segment, insert into default template
				else
					extra = tmp;
			}
			// if it's not a html, try to open it as a resource
			else {
				try {
					template = getClass().getResourceAsStream(tmp);
					if (template == null) {
						SreeLog.print("Resource not found: " + tmp +
							", use default request dialog", SreeLog.ERROR);
					}
				}
				// something goes wrong, use default template.
				catch (Exception ex) {
					SreeLog.print(ex, SreeLog.ERROR);
				}
			}
		}

		// The target comes from the request, then from the sree.adhoc.target property, then
		// "_opener". A literal "null" counts as missing at each step.
		if (target == null || target.equals("null")) {
			target = userProp.getProperty("sree.adhoc.target");

			if (target == null || target.equals("null"))
				target = "_opener";
		}

		// Removed so the property is not written again as a hidden input by the userProp loop
		// below.
		userProp.remove("sree.adhoc.target");

		// template available, use it and return
		if (template != null) {
			// A custom template is filled with the replet ID, page ID, request name, target, mode
			// and print name, and the method returns 3. If that fails, the error is logged and the
			// generated dialog below is used instead.
			try {
				table = new Hashtable();
				table.put("servlet.uri", uri);
				table.put("replet.id", repletId);
				table.put("tagpage.id", PageGenerator.getUserID(pageName));
				table.put("request.name", rparams.getRequestName());
				table.put("request.target", encodeHTML(target));
				table.put("replet.mode", mode + "");
				if (printName != null)
					table.put("replet.pn", encodeHTML(printName));
				PrintWriter writer = getWriter(res);
				res.setContentType("text/html");
				HTMLUtil.copyTemplate(template, writer, table);
				writer.flush();
				writer.close();
				template.close();
				return 3;
			} catch (Exception ex) {
				SreeLog.print(ex, SreeLog.ERROR);
			}
		}

		// grab the userId of this page from Form <pageName>
		String uPageID = "";
		// The page ID is the text after the first "=", so "&uPageID=p7" gives "p7". An empty name
		// stays empty, and a name without "=" is used whole, because indexOf returns -1.
		if("".equals(pageName)) {
			uPageID = pageName;
		}
		else {
			uPageID = pageName.substring(pageName.indexOf("=") + 1);
		}

		// The configured stylesheet is used only when it exists as a classpath resource; otherwise
		// the default stylesheet is linked.
		String cssName = SreeEnv.getProperty("html.parameter.dialog.css", "");
		URL url = getClass().getResource(cssName);
		if(cssName.length() > 0 && url != null) {
			page.writeImports("<link rel=\"stylesheet\" href=\"" + resourceURI + SUtil.getConcat(resourceURI) +
				"op=ResourceFile&name=" + cssName + "\" type=\"text/css\">");
		}
		else {
			page.writeImports("<link rel=\"stylesheet\" href=\"" + resourceURI + SUtil.getConcat(resourceURI) +
				"op=ResourceFile&name=" + "%2Ffendato%2Fsree%2Finternal%2Fmarkup%2F" + "paraDefault%2Ecss\" type=\"text/css\">");
		}

		page.writeImports("<script language=\"JavaScript\" src=\"" + resourceURI +
			SUtil.getConcat(resourceURI) + "op=ResourceFile&name=" +
			"%2Ffendato%2Fanalytic%2Fweb%2F" + "toolbar%2Ejs\"></script>");
		page.writeImports("<script language=\"JavaScript\" src=\"" + resourceURI +
			SUtil.getConcat(resourceURI) + "op=ResourceFile&name=" +
			"%2Ffendato%2Fsree%2Finternal%2Fmarkup%2F" + "util%2Ejs\"></script>");
		page.writeImports("<script language=\"JavaScript\" src=\"" + resourceURI +
			SUtil.getConcat(resourceURI) + "op=ResourceFile&name=" +
			"%2Ffendato%2Fsree%2Finternal%2Fmarkup%2F" + "jscomponent%2Ejs\"></script>");

		boolean hasDateTime = false;
		String reqName = null;
		// The form name carries the report prefix so that several dialogs on one page get distinct
		// forms.
		if(req.getReportPrefix() != null) {
			reqName = req.getReportPrefix() + "request";
		}
		else {
			reqName = "request";
		}

		// onsubmit returns false, so the form is only posted by script calls to form.submit(),
		// after the values have been encoded.
		page.writeBody("<FORM name=\"" + reqName + "\" action=\"" + uri + "\" method=\"POST\" target=\"" + encodeHTML(target) + "\" onsubmit='return false;'>");
		page.writeBody("<INPUT type=hidden name=uPageID value=\"" + encodeHTML(uPageID) + "\">\n");
		page.writeBody("<INPUT type=hidden name=ID value=\"" + Tool.byteEncode(repletId.toString()) + "\">\n");
		page.writeBody("<INPUT type=hidden name=req value=\"" + rparams.getRequestName() + "\">");
		page.writeBody("<INPUT type=hidden name=op value=" + op + ">\n");
		page.writeBody("<INPUT type=hidden name='mode' value='" + mode + "'>\n");
		page.writeBody("<INPUT type=hidden name=outtype value=\"" + encodeHTML(outType) + "\">\n");
		page.writeBody("<INPUT type=hidden name='pn' value='" + encodeHTML(String.valueOf(req.getParameter("pn"))) + "'>\n");
		// This marker tells fixRepletRequest that the values came from this form, so unchecked
		// boolean parameters, which browsers do not send, become FALSE.
		page.writeBody("<INPUT type=hidden name='__PARAMETER_DIALOG__' value='true'>\n");

		// Extra properties, such as pn, adhoc and elemid from processRefresh, ride along as hidden
		// inputs with byte-encoded names and values.
		Enumeration keys = userProp.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = userProp.getProperty(key);
			key = Tool.byteEncode(key);
			value = Tool.byteEncode(value);
			page.writeBody("<INPUT type=hidden name='" + key + "' value='" + value + "'>\n");
		}

		// The current values are also written as hidden inputs before the visible fields.
		Hashtable parameters = getParameterValues(rparams, req);
		keys = parameters.keys();
		while(keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = parameters.get(key);
			page.writeBody("<INPUT type=hidden name='" + key + "' value='" + value + "'>\n");
		}

		page.writeBody("<TABLE BORDER=0 CELLSPACING=10>\n");
		page.writeImports("<script language='JavaScript' src='" +
			resourceURI + SUtil.getConcat(resourceURI) + "op=resource&name=%2Ffendato%2Fsree%2Finternal" +
			"%2Fmarkup%2FencodeUtil%2Ejs'></script>");
		page.writeScript("\nvar servlet = '" + resourceURI + "';\n");

		// pressing Enter is the same as clicking OK, unless a text area
		// has focus; then the keydown is ignored so the text area gets
		// the carriage return
		page.writeScript("isTextAreaFocus = \"false\"; \n");
		// The generated keydown handler submits on Enter through okClicked unless the textarea
		// focus flag is "true".
		page.writeScript("function keydown(event) {\n");
		page.writeScript("   var ievent = new IEvent(event);\n");
		page.writeScript("   var keycode = ievent.keyCode;\n");
		page.writeScript("   var form = ievent.src.form;\n");
		page.writeScript("   if(keycode == \"13\" && ");
		page.writeScript("      isTextAreaFocus == \"false\" && ");
		page.writeScript("      okClicked(form.name)){ \n");
		page.writeScript("      form.submit();\n");
		page.writeScript("   }\n");
		page.writeScript("}\n");
		page.writeScript("document.onkeydown = keydown;\n");


		// replace value of form.elements[i] by its byte Encode string
		page.writeScript("function byteEncodeValues(formName) {\n");
		// Only text inputs are encoded. A field whose id is "<name>:Decimal" must first pass
		// isValidJavaDouble, otherwise the script alerts and returns without submitting. For
		// example, name "amt" has id "amt:Decimal", where 'Decimal' starts at index 4, which is 3
		// + 1.
		page.writeScript("var form = Element.get(formName);\n");
		page.writeScript("var count = form.length;\n");
		page.writeScript("for(var i = 0; i < count; i++) {\n");
		// decimal values are validated before they are encoded
		page.writeScript("   var formObj = form.elements[i];\n");
		page.writeScript("   var formType = formObj.type;\n");
		page.writeScript("   if(formType == 'text') {\n");
		page.writeScript("   var str = formObj.value;\n");
		page.writeScript("   var name = formObj.name;\n");
		page.writeScript("   var textID = formObj.id;\n");
		page.writeScript("   if(textID.indexOf(name) == 0 && textID.lastIndexOf('Decimal') == name.length + 1 && !isValidJavaDouble(str)){;\n");
		page.writeScript("   alert(\"" + catalog.getString("Data Format Error") + ": \" + str)\n");
		page.writeScript("   formObj.focus();return;}\n");
		page.writeScript("      formObj.value = byteEncode(str);\n");
		page.writeScript("   }\n");
		page.writeScript("}\n");
		page.writeScript("form.submit();\n");
		page.writeScript("}\n");

		// Hidden parameters get no field. The label is the alias, or the parameter name when there
		// is no alias.
		for (int i = 0; i < rparams.getParameterCount(); i++) {
			RepletParameters.Parameter parameter = rparams.getParameter(i);
			String label = parameter.getAlias();

			if (!parameter.isVisible()) {
				continue;
			}

			if (label == null) {
				label = parameter.name;
			}

			// Field names are byte-encoded here, and the request side decodes them.
			String name = Tool.byteEncode(parameter.name);
			page.writeBody("<TR>");

			// Only parameters with a DecimalFormat get the ":Decimal" id that the client
			// validation looks for. A default value is shown through the parameter's format when
			// it has one.
			if (parameter instanceof RepletParameters.SimpleParameter) {
				Object value = ((RepletParameters.SimpleParameter) parameter).defaultValue;
				Format format = ((RepletParameters.SimpleParameter) parameter).format;
				String id="";
				// the id marks decimal fields, used for validation on form submit

				if(format!=null&&format instanceof DecimalFormat)
				{
					if(((DecimalFormat)format).getMaximumFractionDigits()>=0)
					id= name + ":Decimal";
				}
				page.writeBody("<TD ALIGN=RIGHT>" + label + "</TD>");
				page.writeBody("<TD><INPUT type=text name=\"" + name + "\"");
				page.writeBody(" id=\"" + id + "\"");

				if (value != null) {
					if (format == null) {
						page.writeBody(" value=\"" + value.toString() + "\"");
					}
					else {
						page.writeBody(" value=\"" + format.format(value) + "\"");
					}
				}

				page.writeBody(">\n</TD>");
			}
			else if (parameter instanceof RepletParameters.TextAreaParameter) {
				RepletParameters.TextAreaParameter tparameter = (RepletParameters.TextAreaParameter)
					parameter;
				String value = tparameter.defaultValue;
				page.writeBody("<TD ALIGN=RIGHT>" + label + "</TD>");
				page.writeBody("<TD><TEXTAREA name=\"" + name + "\" rows=\"" +
					tparameter.rows + "\" cols=\"" + tparameter.cols + "\"");
				// isTextAreaFocus is true while input is in the textarea,
				// so the keydown handler ignores the carriage return
				page.writeBody(" onFocus='javascript:isTextAreaFocus=\"true\"'");
				page.writeBody(" onBlur='javascript:isTextAreaFocus=\"false\"'> \n");
				if (value != null) {
					page.writeBody(value);
				}
				page.writeBody("</TEXTAREA></TD>");
			}
			else if (parameter instanceof RepletParameters.PasswordParameter) {
				Object value = parameter.getDefaultValue();
				page.writeBody("<TD ALIGN=RIGHT>" + label + "</TD>");
				page.writeBody("<TD><INPUT type=password name=\"" + name + "\"");

				if (value != null) {
					page.writeBody(" value=\"" + value + "\"");
				}

				page.writeBody(">\n</TD>");
			}
			else if (parameter instanceof RepletParameters.BooleanParameter) {
				page.writeBody("<TD></TD>");
				page.writeBody("<TD><INPUT type=checkbox name=\"" + name +
					"\" value=\"" + name + "\"");

				if (((RepletParameters.BooleanParameter) parameter).defaultValue) {
					page.writeBody(" checked=true");
				}

				page.writeBody(" onclick=\"javascript: this.value=this.checked;\">\n" +
					label + "</TD>");
			}
			else if (parameter instanceof RepletParameters.ChoiceParameter) {
				page.writeBody("<TD ALIGN=RIGHT>" + label + "</TD>");
				Object[] choices = ((RepletParameters.ChoiceParameter) parameter).choices;
				Object[] values = ((RepletParameters.ChoiceParameter) parameter).values;
				Object value = ((RepletParameters.ChoiceParameter) parameter).defaultValue;
				StringBuffer buf = new StringBuffer();
				boolean shortList = true;

				for (int j = 0; choices != null && j < choices.length; j++) {
					shortList = shortList && choices[j].toString().length() < 12;
					buf.append("<OPTION value=\"" +
						Tool.byteEncode(Tool.encodeParameter(values[j])) + "\" " +
						(((value == null && j == 0) || (value != null &&
						Tool.compare(value, values[j], true) == 0)) ?
						"selected" : "") +
						">\n" + choices[j] + "</OPTION>");
				}

				// Option values are encoded with Tool.encodeParameter and then byte-encoded, and
				// findObject maps them back after submission.
				page.writeBody("<TD><SELECT name=\"" + name + "\" " +
					(shortList ? "style=\"width:250px\"" : "") + ">\n");
				page.writeBody(buf.toString());
				page.writeBody("</SELECT></TD>");
			}
			else if (parameter instanceof RepletParameters.ListParameter) {
				page.writeBody("<TD ALIGN=RIGHT>" + label + "</TD>");
				Object[] choices = ((RepletParameters.ListParameter) parameter).choices;
				Object[] values = ((RepletParameters.ListParameter) parameter).values;
				Object[] value = ((RepletParameters.ListParameter) parameter).defaultValue;

				boolean[] selected = (choices != null) ? new boolean[choices.length] : null;
				StringBuffer buf = new StringBuffer();
				boolean shortList = true;

				for (int j = 0; values != null && j < values.length; j++) {
					selected[j] = false;

					for (int k = 0; value != null && k < value.length; k++) {
						if (Tool.compare(value[k], values[j], true) == 0) {
							selected[j] = true;
							break;
						}
					}
				}

				for (int j = 0; choices != null && j < choices.length; j++) {
					shortList = shortList && choices[j].toString().length() < 12;
					buf.append("<OPTION value=\"" +
						Tool.byteEncode(Tool.encodeParameter(values[j])) + "\" " +
						(selected[j] ? "selected" : "") +
						">\n" + choices[j] + "</OPTION>");
				}

				page.writeBody("<TD><SELECT multiple name=\"" + name +
					"\" size=6 " + (shortList ? "style=\"width:250px\"" : "") + ">");
				page.writeBody(buf.toString());
				page.writeBody("</SELECT></TD>");
			}
			else if (parameter instanceof RepletParameters.RadioParameter) {
				page.writeBody("<TD colspan=2>" + label + "</TD></TR><TR>");
				page.writeBody("<TD colspan=2><TABLE border=0 width='100%'><TR>");
				Object[] choices = ((RepletParameters.RadioParameter) parameter).choices;
				Object[] values = ((RepletParameters.RadioParameter) parameter).values;
				Object value = ((RepletParameters.RadioParameter) parameter).defaultValue;

				for (int j = 0; choices != null && j < choices.length; j++) {
					if (j % 3 == 0) page.writeBody("</TR><TR>");
					boolean c = (value == null && j == 0) || (value != null &&
						Tool.compare(value, values[j], true) == 0);
					page.writeBody("<TD><INPUT type=radio " + (c ? "checked " : "") +
						"name=\"" + name + "\" value=\"" +
						Tool.byteEncode(Tool.encodeParameter(values[j])) + "\">");
					page.writeBody(choices[j] + "</TD>");
				}

				page.writeBody("</TR></TABLE></TD>");
			}
			else if (parameter instanceof RepletParameters.OptionParameter) {
				page.writeBody("<TD colspan=2>" + label + "</TD></TR><TR>");
				Object[] choices = ((RepletParameters.OptionParameter) parameter).choices;
				Object[] values = ((RepletParameters.OptionParameter) parameter).values;
				Object[] value = ((RepletParameters.OptionParameter) parameter).defaultValue;

				boolean[] selected = (choices != null) ? new boolean[choices.length] : null;

				for (int j = 0; values != null && j < values.length; j++) {
					selected[j] = false;

					for (int k = 0; value != null && k < value.length; k++) {
						if (Tool.compare(value[k], values[j], true) == 0) {
							selected[j] = true;
							break;
						}
					}
				}

				page.writeBody("<TD colspan=2><TABLE border=0 width='100%'><TR>");

				for (int j = 0; choices != null && j < choices.length; j++) {
					if (j % 3 == 0) page.writeBody("</TR><TR>");
					page.writeBody("<TD><INPUT type=checkbox " +
						(selected[j] ? "checked " : "") + "name=\"" + name +
						"\" value=\"" +
						Tool.byteEncode(Tool.encodeParameter(values[j]) + "") + "\">\n");
					page.writeBody(choices[j] + "</TD>");
				}

				page.writeBody("</TR></TABLE></TD>");
			}
			else if (parameter instanceof RepletParameters.DateParameter ||
				parameter instanceof RepletParameters.DateTimeParameter ||
				parameter instanceof RepletParameters.TimeParameter)
			{
				page.writeBody("<TD ALIGN=RIGHT>" + label + "</TD>");
				SimpleDateFormat format = null;
				Format hformat;
				Date value = null;
				String tformat = null;
				String fname = name;
				String dttype = "Date";
				String prefix = "";

				if (parameter instanceof RepletParameters.DateParameter) {
					try {
						// A report-level format property takes precedence. A failure reading it is
						// logged and the locale default is used.
						String reportFormat = engine.getReportProperty(repletId,
							"date.format");

						if (reportFormat != null && !"".equals(reportFormat)) {
							format = Tool.createDateFormat(reportFormat, loc);
						}
					}
					catch (Exception ex) {
						SreeLog.print(ex, SreeLog.ERROR);
					}

					format = (format == null) ? Tool.getDateFormat(loc) : format;
					hformat = Tool.createDateFormat("yyyy-MM-dd");
					dttype = "Date";
					value = ((RepletParameters.DateParameter) parameter).defaultValue;
					tformat = format.toPattern().trim();

					StringBuffer buf = new StringBuffer();
					buf.append("Date,");
					// tmp is reused for the calendar's "Date,'<pattern>'" argument, built with
					// Tool.toConstantInJavaScript.
					buf.append(Tool.toConstantInJavaScript(tformat, "'"));

					tmp = buf.toString();

					hasDateTime = true;
					// Only date values carry the "^DATE^" prefix in their hidden field. Date-time
					// and time values get an empty prefix.
					prefix = "^DATE^";
				}
				else if (parameter instanceof RepletParameters.DateTimeParameter) {
					try {
						String reportFormat = engine.getReportProperty(repletId,
							"date.time.format");

						if (reportFormat != null && !"".equals(reportFormat)) {
							format = Tool.createDateFormat(reportFormat, loc);
						}
					}
					catch (Exception ex) {
						SreeLog.print(ex, SreeLog.ERROR);
					}

					format = (format == null) ? Tool.getDateTimeFormat(loc) : format;
					hformat = Tool.createDateFormat("yyyy-MM-dd HH:mm:ss");
					dttype = "DateTime";
					value = ((RepletParameters.DateTimeParameter) parameter).defaultValue;
					tformat = format.toPattern().trim();

					StringBuffer buf = new StringBuffer();
					buf.append("DateTime,");
					buf.append(Tool.toConstantInJavaScript(tformat, "'"));
					tmp = buf.toString();
				}
				else {
					try {
						String reportFormat = engine.getReportProperty(repletId, "time.format");

						if (reportFormat != null && !"".equals(reportFormat)) {
							format = Tool.createDateFormat(reportFormat, loc);
						}
					}
					catch (Exception ex) {
						SreeLog.print(ex, SreeLog.ERROR);
					}

					format = (format == null) ? Tool.getTimeFormat(loc) : format;
					hformat = Tool.createDateFormat("HH:mm:ss");
					dttype = "Time";
					value = ((RepletParameters.TimeParameter) parameter).defaultValue;
					tformat = format.toPattern().trim();

					StringBuffer buf = new StringBuffer();
					buf.append("Time,");
					buf.append(Tool.toConstantInJavaScript(tformat, "'"));
					tmp = buf.toString();

					prefix = "";
				}

				// With no default value, the field starts at the current time.
				value = (value != null) ? value : (new Date());
				tformat = format.toPattern().trim();
				String hformatStr = ((SimpleDateFormat) hformat).toPattern().trim();
				hasDateTime = true;

				// The hidden value uses the fixed pattern, for example yyyy-MM-dd for a date
				// parameter, while the visible text uses the report's or the locale's pattern.
				page.writeBody("<TD><INPUT type=hidden name=\"" + fname + "\" value='" +
					prefix + hformat.format(value) + "'>");

				page.writeBody("<INPUT type=text name=\"" + name + "_display" +
					"\" value=\"" + format.format(value) + "\" title=\"" + tformat + "\">");

				page.writeBody("<INPUT type=hidden name=\"" + name + "_dttype\" value=\"" + dttype + "\">");
				page.writeBody("<INPUT type=hidden name=\"" + name + "_hformat\" value=\"" + hformatStr + "\">");
				page.writeBody("<INPUT type=hidden name=\"" + name + "_tformat\" value=\"" + tformat + "\"></TD>");

				// The calendar scripts are written once for each date-like field.
				String browserCheck = getResourceURI("internal/markup/browserCheck.js");
				page.writeBody("<script language=\"JavaScript\" src=\"" + resourceURI +
					SUtil.getConcat(resourceURI) + "op=Resource&name=" + browserCheck + "\">" +
					"</script>\n");
				String jsFile = getResourceURI("internal/markup/tool.js");
				page.writeBody("<script language=\"JavaScript\" src=\"" + resourceURI +
					SUtil.getConcat(resourceURI) + "op=Resource&name=" + jsFile + "\">" +
					"</script>\n");
				jsFile = getResourceURI("internal/markup/util.js");
				page.writeBody("<script language='JavaScript' src='" + resourceURI + SUtil.getConcat(resourceURI) + "op=Resource&name=" + jsFile + "'></script>\n");
				String dtFormat = getResourceURI("internal/markup/dateformatCheck.js");
				page.writeBody("<script language=\"JavaScript\" src=\"" + resourceURI +
					SUtil.getConcat(resourceURI) + "op=Resource&name=" + dtFormat + "\">" +
					"</script>\n");
				page.writeBody("<script language=\"JavaScript\" src=\"" + resourceURI +
					SUtil.getConcat(resourceURI) + "op=Resource&name=web%2fcalendar.js\">" +
					"</script>\n");

				page.writeBody("<TD><IMG style='cursor:hand' align=top border=0 " +
					"src=\"" + resourceURI + SUtil.getConcat(resourceURI) +
					"op=Resource&name=web%2fimages%2fcalendar.gif\" " +
					"alt='" + tformat + "' title='" + tformat +
					"' onclick=\"javascript:showCalendar('" + fname + "','" + resourceURI +

					"','" +
					tmp +
					"', null, null, true)\">\n</TD>");
			}
		}

		page.writeBody("</TR><TR><TD></TD></TR>");


		page.writeBody("<TR><TD colspan=2><CENTER><input type=button value=\"" +
			catalog.getString("OK") + "\" onClick=\"okClicked('" + reqName +
			"')\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<input " +
			"type=button value=\"" + catalog.getString("Cancel") +
			"\" onClick=\"cancelClicked('" + reqName + "')\">" + "</CENTER>" +
			"\n</TD></TR>");
		page.writeBody("</TABLE>" + extra + "</FORM>");
		page.writeBody("<script>");
		page.writeBody("var target = '" + encodeJS(target) + "';");
		// wizard is written as a bare script value only when it is null or a literal true, false,
		// null or integer. Anything else is quoted and encoded, so create="true" gives "var wizard
		// = true;" and create="x" gives "var wizard = 'x';".
		page.writeBody("var wizard = " +
			((wizard == null || wizard.matches("true|false|null|-?\\d+")) ?
			wizard : "'" + encodeJS(wizard) + "'") + ";");
		page.writeBody("var mode = " + mode + ";");
		// Cancel posts op=destroy when the dialog is not a wizard, or mode is 1, and the target is
		// this window. Otherwise it closes the root window.
		page.writeBody("function cancelClicked(formID) {");
		page.writeBody("  if((!wizard || mode == 1) && (target == self.name ||");
		page.writeBody("      target == \"_self\")) {");
		page.writeBody("document.forms[formID].elements['op'].value='destroy';document.forms[formID].submit();");
		page.writeBody("  } else {");
		page.writeBody("    getRoot(self).window.close();");
		page.writeBody("  }");
		page.writeBody("}");

		// With date fields on the form, okClicked must pass verifyDateFormat before encoding and
		// submitting.
		if (hasDateTime) {
			page.writeBody("function okClicked(formName) {");
			page.writeBody("   if(!verifyDateFormat(formName)) {");
			page.writeBody("      return false;");
			page.writeBody("   }");
			page.writeBody("   byteEncodeValues(formName);");
			page.writeBody("   if(target != self.name) {");
			page.writeBody("      window.setTimeout('window.close()', 500);");
			page.writeBody("   }");
			page.writeBody("   return true;");
			page.writeBody("}");
			page.writeBody("</script>");
		}
		else {
			page.writeBody("function okClicked(formName) {");
			page.writeBody("   byteEncodeValues(formName);");
			page.writeBody("   if(target != self.name) {");
			page.writeBody("      window.setTimeout('window.close()', 500);");
			page.writeBody("   }");
			page.writeBody("}");
			page.writeBody("</script>");
		}

		// When the response supports resources, the generated header, imports, script and body are
		// wrapped in the parameter.html template, and the method returns 3. If the template is
		// missing or writing fails, the DHTML page is used and the method returns 1.
		if (res.isResourceSupported()) {
			try {
				RepletContext context = engine.getRepletContext(repletId);
				String path = context.getName();
				String desc = context.getDescription();
				String title = context.getAlias();

				// Without an alias, the title is the last path segment, so "Sales/Q1" gives "Q1".
				if(path != null && (title == null || title.equals(""))) {
					title = path.substring(path.lastIndexOf('/') + 1);
				}

				String pdialog = SreeEnv.getProperty("html.parameter.dialog",
					"/fendato/sree/web/parameter.html");
				InputStream stream = getClass().getResourceAsStream(pdialog);

				if(stream == null) {
					SreeLog.print("Resource not found: " + pdialog +
						", use default request dialog", SreeLog.ERROR);
				}

				if (stream != null) {
					if(title != null)
						table.put("report.title", catalog.getString(title));

					if(desc != null)
						table.put("report.description", desc.replaceAll("\n", "<br>"));

					cssName = SreeEnv.getProperty("html.parameter.dialog.css", "");
					url = getClass().getResource(cssName);
					if(cssName.length() > 0 && url != null) {
						table.put("parameter.css", "<link rel=\"stylesheet\" href=\"" + resourceURI + SUtil.getConcat(resourceURI) +
							"op=ResourceFile&name=" + cssName + "\" type=\"text/css\">");
					}
					else {
						table.put("parameter.css", "<link rel=\"stylesheet\" href=\"" + resourceURI + SUtil.getConcat(resourceURI) +
							"op=ResourceFile&name=" + "%2Ffendato%2Fsree%2Finternal%2Fmarkup%2F" + "paraDefault%2Ecss\" type=\"text/css\">");
					}

					table.put("report.parameters", page.getHeader() + "\n" +
						page.getImports() + "\n<script language=\"JavaScript\">" +
						page.getScript() + "</script>\n" + page.getBody());

					try {
						PrintWriter writer = getWriter(res);
						res.setContentType("text/html");
						HTMLUtil.copyTemplate(stream, writer, table);
						writer.flush();
						writer.close();
					}
					finally {
						stream.close();
					}

					return 3;
				}
			} catch (Exception ex) {
				SreeLog.print(ex, SreeLog.ERROR);
			}
		}

		res.setDHTMLPage(page);
		return 1;
	}

	/**
	 * Encode a string for use as HTML text or attribute value.
	 */
	private static String encodeHTML(String str) {
		// A null input returns null. Each of the five markup characters becomes its entity, so
		// "a<b" becomes "a&lt;b".
		if(str == null) {
			return null;
		}

		StringBuffer buf = new StringBuffer();

		for(int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);

			switch(c) {
			case '&': buf.append("&amp;"); break;
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '"': buf.append("&quot;"); break;
			case '\'': buf.append("&#39;"); break;
			default: buf.append(c);
			}
		}

		return buf.toString();
	}

	/**
	 * Encode a string for use inside a JavaScript string literal.
	 */
	private static String encodeJS(String str) {
		if(str == null) {
			return "";
		}

		StringBuffer buf = new StringBuffer();

		for(int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);

			if(c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' ||
				c == '&' || c < 0x20)
			{
				String hex = Integer.toHexString(c);
				buf.append("\\u");

				for(int j = hex.length(); j < 4; j++) {
					buf.append('0');
				}

				buf.append(hex);
			}
			else {
				buf.append(c);
			}
		}

		return buf.toString();
	}

   /**
    * Check and convert date values between locale specific and default
    * formats, writing the result as an AJAX response.
    */
   private int processCheckDateFormat(ServiceRequest req,
                                      ServiceResponse response)
      throws Exception
   {
      Locale locale = Catalog.parseLocale(((SRPrincipal)req.getPrincipal()).getProperty("locale"));
      InputStream inputStream = req.getInputStream();
      // The request body is XML whose first child holds the values as an XMLContainer.
      Element root = (Element) Tool.parseXML(inputStream).getFirstChild();
      XMLContainer xmlContainer = XMLContainer.createXMLContainer(root);
      XMLContainer result = new XMLContainer();
      String val = req.getParameter("action");
      // verifyForm checks "count" entries. Each display value is parsed in its own pattern and
      // user locale, and is accepted only if formatting the result gives back exactly the same
      // text. Accepted values are returned in the fixed pattern for their type.
      if ("verifyForm".equals(val)) {
         String exMsg = null;
         int loopCnt = 0;
         String countValue = (String) xmlContainer.get("count");
         loopCnt = countValue == null ? 0 : Integer.parseInt(countValue);

         for (int i = 0; i < loopCnt; i++) {
            String dateType = (String) xmlContainer.get("dateType" + i);
            String strDate = (String) xmlContainer.get("displayValue" + i);
            String targetFormat = (String) xmlContainer.get("specFormat" + i);
            String defaultFormat = "Time".equals(dateType) ? "HH:mm:ss" :
               "Date".equals(dateType) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
            String formattedDate = null;
            boolean isError = false;

            try {
               SimpleDateFormat targetSDF = Tool.createDateFormat(targetFormat, locale);
               Date date = targetSDF.parse(strDate);
               String dateStr = targetSDF.format(date);

               // This round trip rejects text the parser accepted leniently. For example, with
               // pattern "MM" a one-digit month formats back zero-padded, the texts differ, and
               // the entry is an error.
               if (!dateStr.equals(strDate)) {
                  isError = true;
               }
               else {
                  SimpleDateFormat defaultSDF = Tool.createDateFormat(defaultFormat);
                  formattedDate = defaultSDF.format(date);
               }
            }
            catch (Exception e) {
               SreeLog.print(e, SreeLog.WARNING);
               isError = true;
            }

            // The first bad entry stops the loop, and a localized message with an example in the
            // expected pattern is written instead of the results.
            if (isError) {
               Catalog catalog = Catalog.getCatalog();
               String note2 = catalog.getString(
                  "viewer.replet.wrongDateFmt.note2", targetFormat);
               SimpleDateFormat csvdf =
                  Tool.createDateFormat(targetFormat, locale);
               String fmt = csvdf.format(new Date());
               note2 += " E.g: " + fmt;
               exMsg = catalog.getString("viewer.replet.wrongDateFmt.note3",
                  xmlContainer.get("id" + i)) + "\n" + note2;
               break;
            }
            else {
               result.put("id" + i, (String) xmlContainer.get("id" + i));
               result.put("result" + i, formattedDate);
            }
         }

         if (exMsg == null) {
            HTMLUtil.writeAJAXResult(result, response);
         }
         else {
            HTMLUtil.writeAJAXResult(exMsg, response);
         }
      }
      else if("setLocale".equals(val)) {
         String format = (String) xmlContainer.get("format");
         String value = (String) xmlContainer.get("value");
         String newValue = "";

         try {
            Date date = Tool.createDateFormat(format, Locale.ENGLISH).parse(value);
            newValue = Tool.createDateFormat(format, locale).format(date);
         }
         catch(Exception e) {
         }

         result.put("result", newValue);
         HTMLUtil.writeAJAXResult(result, response);
      }
      else if("removeLocale".equals(val)) {
         String format = (String) xmlContainer.get("format");
         String value = (String) xmlContainer.get("value");
         String newValue = "";

         try {
            Date date = Tool.createDateFormat(format, locale).parse(value);
            newValue = Tool.createDateFormat(format, Locale.ENGLISH).format(date);
         }
         catch(Exception e) {
         }

         result.put("result", newValue);
         HTMLUtil.writeAJAXResult(result, response);
      }
      else if("formatToDefault".equals(val)) {
         String defaultFormat = (String) xmlContainer.get("defaultFmt");
         String format = (String) xmlContainer.get("format");
         String value = (String) xmlContainer.get("value");
         String newValue = "";

         try {
            Date date = Tool.createDateFormat(format, Locale.ENGLISH).parse(value);
            newValue = Tool.createDateFormat(defaultFormat, Locale.ENGLISH).format(date);
         }
         catch(Exception e) {
         }

         result.put("result", newValue);
         HTMLUtil.writeAJAXResult(result, response);
      }
      else if("formatToSpecific".equals(val)) {
         String defaultFormat = (String) xmlContainer.get("defaultFmt");
         String format = (String) xmlContainer.get("format");
         String value = (String) xmlContainer.get("value");
         String newValue = "";

         try {
            Date date = Tool.createDateFormat(defaultFormat, Locale.ENGLISH).parse(value);
            newValue = Tool.createDateFormat(format, Locale.ENGLISH).format(date);
         }
         catch(Exception e) {
         }

         result.put("result", newValue);
         HTMLUtil.writeAJAXResult(result, response);
      }

      return 1;
   }

   /**
    * Generate the response, with the last flag of the full form set to false.
    */
   protected int generate(Object id, RepletRequest repletRequest,
                          ServiceRequest req, ServiceResponse response,
                          String type, String browser, int user)
      throws IOException, RemoteException
   {
      // Passes false for the last flag, so pages are not marked as a new report.
      return generate(id, repletRequest, req, response, type, browser, user, false);
   }

   /**
    * Replace the string parameters of the request with their type specific
    * parameter values.
    */
   private int fixRepletRequest(RepletParameters info, ServiceRequest req,
                                RepletRequest srcRequest, RepletRequest request, Map unknownList,
                                DHTMLPage page, int result)
   {
      // reportPath is the raw "req" parameter. "<req>.<name>" decoded is the key format of the
      // optional-parameter map.
      String reportPath = req.getParameter("req");
      // A post from the generated dialog or from a parameter sheet counts as a form submission.
      boolean formSubmit = "true".equals(req.getParameter("__PARAMETER_DIALOG__")) ||
         req.getParameter("__FENDATO_PARAMETER_SHEET__") != null;

      for(int i = 0; i < info.getParameterCount(); i++) {
         RepletParameters.Parameter parameter = info.getParameter(i);
         String text = srcRequest.getString(parameter.name);
         Object param = srcRequest.getParameter(parameter.name);

         // An optional parameter the client left out is explicitly set to null instead of keeping
         // a default.
         if(unknownList.containsKey(Tool.byteDecode(reportPath + "." +
                parameter.name)) && param == null)
         {
            request.setParameter(parameter.name, null);
            continue;
         }

         // For a parameter that was not sent, a hidden one gets its default unless the target
         // already has it, and a boolean one becomes FALSE on form submissions.
         if(param == null) {
            if(!parameter.isVisible() && !request.contains(parameter.name)) {
               request.setParameter(parameter.name, parameter.getDefaultValue());
            }

            if(parameter instanceof RepletParameters.BooleanParameter && formSubmit) {
               request.setParameter(parameter.name, Boolean.FALSE); // default
            }

            continue;
         }

         // Values that are already typed objects are passed through. List and option parameters
         // get a single value wrapped in a one-element array.
         if(!(param instanceof String)) {
            if((parameter instanceof RepletParameters.ListParameter ||
                    parameter instanceof RepletParameters.OptionParameter) &&
               !(param instanceof Object[]))
            {
               request.setParameter(parameter.name, new Object[] { param });
            }
            else {
               request.setParameter(parameter.name, param);
            }

            continue;
         }

         if(parameter instanceof RepletParameters.SimpleParameter) {
            RepletParameters.SimpleParameter sprm = (RepletParameters.SimpleParameter) parameter;
            try {
               // An empty string becomes null. A parse error writes "Format error" to the page and
               // returns 1 at once, skipping the remaining parameters.
               param = (param != null && !param.equals("")) ?
                  sprm.parse(param.toString()) : null;
               request.setParameter(parameter.name, param);
            }
            catch(Throwable ex) {
               SreeLog.print(ex, SreeLog.ERROR);
               result = 1;
               page.writeBody(getErrorMsg("Format error: " + escapeHTML(text)));
               return result;
            }
         }
         else if(parameter instanceof RepletParameters.PasswordParameter ||
            parameter instanceof RepletParameters.TextAreaParameter)
         {
            request.setParameter(parameter.name, text == null ? "" : text);
         }
         else if(parameter instanceof RepletParameters.BooleanParameter) {
            boolean b = param != null &&
               param.toString().equalsIgnoreCase("true");
            request.setParameter(parameter.name, new Boolean(b));
         }
         else if(parameter instanceof RepletParameters.ChoiceParameter) {
            if(param != null) {
               Object[] values = ((RepletParameters.ChoiceParameter) parameter).values;
               request.setParameter(parameter.name,
                                    findObject(text, values));
            }
         }
         else if(parameter instanceof RepletParameters.ListParameter) {
            Object[] arr = new Object[0];

            if(text != null) {
               // Multi-value parameters read every submitted value, byte-decode each and map it
               // through findObject.
               String[] s = req.getParameterValues(parameter.name);

               if(s != null) {
                  arr = new Object[s.length];
               }

               Object[] values = ((RepletParameters.ListParameter) parameter).values;

               for(int j = 0; j < arr.length; j++) {
                  s[j] = Tool.byteDecode(s[j]);
                  arr[j] = findObject(s[j], values);
               }
            }

            request.setParameter(parameter.name, arr);
         }
         else if(parameter instanceof RepletParameters.RadioParameter) {
            if(text != null) {
               Object[] values = ((RepletParameters.RadioParameter) parameter).values;
               request.setParameter(parameter.name,
                                    findObject(text, values));
            }
         }
         else if(parameter instanceof RepletParameters.OptionParameter) {
            Object[] arr = new Object[0];

            if(text != null) {
               String[] s = req.getParameterValues(parameter.name);

               if(s != null) {
                  arr = new Object[s.length];
               }

               Object[] values = ((RepletParameters.OptionParameter) parameter).values;

               for(int j = 0; j < arr.length; j++) {
                  s[j] = Tool.byteDecode(s[j]);
                  arr[j] = findObject(s[j], values);
               }
            }

            request.setParameter(parameter.name, arr);
         }
         else if(parameter instanceof RepletParameters.DateParameter) {
            // An empty date text leaves the parameter unchanged. Otherwise Tool.parseDate's result
            // is stored as a java.sql.Date.
            if(text.length() > 0) {
               try {
                  Date date = Tool.parseDate(text);
                  request.setParameter(parameter.name, new java.sql.Date(date.getTime()));
               }
               catch(Throwable ex) {
                  SreeLog.print(ex, SreeLog.ERROR);
                  result = 1;
                  page.writeBody(getErrorMsg("Format error: " + escapeHTML(text)));
                  return result;
               }
            }
         }
         else if(parameter instanceof RepletParameters.DateTimeParameter) {
            if(text.length() > 0) {
               try {
                  Date date = Tool.parseDateTime(text);
                  // Date-times are stored as Timestamp and times as java.sql.Time, with the same
                  // error handling as dates.
                  request.setParameter(parameter.name, new Timestamp(date.getTime()));
               }
               catch(Throwable ex) {
                  SreeLog.print(ex, SreeLog.ERROR);
                  result = 1;
                  page.writeBody(getErrorMsg("Format error: " + escapeHTML(text)));
                  return result;
               }
            }
         }
         else if(parameter instanceof RepletParameters.TimeParameter) {
            if(text.length() > 0) {
               try {
                  Date date = Tool.parseTime(text);
                  request.setParameter(parameter.name, new Time(date.getTime()));
               }
               catch(Throwable ex) {
                  SreeLog.print(ex, SreeLog.ERROR);
                  result = 1;
                  page.writeBody(getErrorMsg("Format error: " + escapeHTML(text)));
                  return result;
               }
            }
         }
      }

      return result;
   }

   /**
    * Encode the HTML special characters of a plain text value.
    */
   private static String escapeHTML(String str) {
      // String.valueOf turns null into the text "null" before escaping.
      String s = String.valueOf(str);
      StringBuilder sb = new StringBuilder(s.length());

      for(int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);

         switch(c) {
         case '&': sb.append("&amp;"); break;
         case '<': sb.append("&lt;"); break;
         case '>': sb.append("&gt;"); break;
         case '"': sb.append("&quot;"); break;
         case '\'': sb.append("&#39;"); break;
         default: sb.append(c);
         }
      }

      return sb.toString();
   }

  /**
   * Generate the page requested by the client.
   */
  protected int generate(Object id, RepletRequest generateReq,
    ServiceRequest req, ServiceResponse res, String format,
    String outliner, int mode, boolean isReport)
    throws RemoteException, IOException
  {
    String uri = req.getLinkURI();
    DHTMLPage page = new DHTMLPage(uri, req);
    int ret = 2;
    String request_name = null;
    RepletRequest rq = generateReq;

    // The request name is the text after the last comma of the decoded "req". For example,
    // "a,b,create" gives "create", and a missing "req" gives "create". Because l must be above 0,
    // ",x" keeps the whole string.
    String szReq = Tool.byteDecode(req.getParameter("req"));

    if (szReq == null) {
      request_name = "create";
    }
    else {
      int l = szReq.lastIndexOf(",");
      request_name = (l > 0) ? szReq.substring(l + 1) : szReq;
    }

    int rmode = 2;

    // mode and rmode are read from the request only when the replet has no parameter sheet.
    // Otherwise the mode argument stands and rmode stays 2.
    if (!engine.isParameterSheet(id)) {
      try {
        mode = Integer.parseInt(req.getParameter("mode"));
      }
      catch (Exception e) {
      }

      try {
        rmode = Integer.parseInt(req.getParameter("rmode"));
      }
      catch (Exception e) {
      }
    }

    // get the parameters for this Replet
    RepletParameters parameters = engine.getRepletParameters(id, request_name);

    // remember when the replet was last accessed
    idMap.put(id, new Date());

    // build the request for the Replet
    if (parameters != null && parameters.getParameterCount() > 0) {
      // have parameters, first build a repletRequest
      rq = createRequest(request_name, req, res, false);

      // set the parameters
      String repletName = req.getParameter("req");

      // check optional parameters
      Map optParameters = getOptionalParameterMap(req);

      // When the request has parameters, rq is a fresh request built without the control keywords.
      // Every value of the incoming request is then laid over it. Names the incoming request
      // contains are always copied, and other non-null values are copied except empty optional
      // ones. The same block also stamps the replet's access time.
      for (Enumeration names = generateReq.getParameterNames();
        names.hasMoreElements();)
      {
        String name = (String) names.nextElement();
        Object obj = generateReq.getParameter(name);
        boolean optional = optParameters.containsKey(
          Tool.byteDecode(repletName + "." + name));

        if (generateReq.contains(name)) {
          rq.setParameter(name, obj);
        }
        else if (obj != null) {
          // skip empty optional parameter
          if (optional && "".equals(obj)) {
            continue;
          }

          rq.setParameter(name, obj);
        }
      }

      // fixRepletRequest converts the string values to typed values. A format error sets ret to 1
      // and writes the error, and processing continues.
      ret = fixRepletRequest(parameters, req, generateReq, rq, optParameters,
        page, ret);
    }
    else {
      // Without parameters, the incoming request is used as it is, renamed to the request name.
      rq.setRequestName(request_name);
    }

    // This action only works with a local RepletEngine. It installs a listener that writes a
    // parameter-collection page instead of showing the report; any other engine gets a null AJAX
    // result.
    if ("creationRepletParameters".equals(req.getParameter("__action__"))) {
      AnalyticRepository anaRepo = null;

      try {
        anaRepo = SUtil.getRepletRepository();
      }
      catch (Exception ex) {
        //do nothing
      }

      if (!(anaRepo instanceof RepletEngine)) {
        HTMLUtil.writeAJAXResult(null, res);
        return 1;
      }

      RepletEngine engine = (RepletEngine)anaRepo;
      engine.setActionListener(id, new TaskParamActionListener(req, res, rq, engine));
    }

    // pass the service request and response to the replet (of this process: they don't travel)
    if (isLocalEngine()) {
      // The service request and response are passed only to an engine in this process, which can
      // use them.
      rq.setParameter("__service_request__", req);
      rq.setParameter("__service_response__", res);
    }

    String dashboard = Tool.byteDecode(req.getParameter("isdashboard"));
    dashboard = dashboard == null ? "false" : dashboard;

    if (rq != null) {
      rq.setParameter("Dashboard.Replet", dashboard);
    }

    try {
      boolean generated = false;
      Object commandObj = null;
      final RepletRequest oldRequest = rq;
      boolean[] flag = new boolean[] {false};

      // For a pending replet, generation runs in the pool. Values from the request are copied into
      // finals first so the runnable does not depend on the request object.
      if (pendingSet.contains(id)) {
        // process request for the first page
        final String szServiceURI = uri;
        final int iRMode1 = rmode;
        final int iRet = ret;
        final boolean[] onLoadCmd = flag;
        final Properties sOpts = createProperties(req);
        final boolean forceTable = req.isForceTable();
        final boolean isFrameSupported = req.isFrameSupported();
        final boolean isFloatToolbarSupported = req.isFloatToolbarSupported();
        final boolean isForcePDFPopup = req.isForcePDFPopup();
        final Principal p = req.getPrincipal();

        // generate the replet
        ThreadPool.ContextRunnable runnable = new ThreadPool.ContextRunnable() {
          // The runnable generates the replet and loads page 0, so the first page is ready when
          // the loading page retries.
          public void run() {
            try {
              addRecord(getReportTitle(id));
              engine.generateReplet2(id, oldRequest, iRMode1);
              engine.getPage(id, 0);
            }
            catch (Throwable t) {
              // A RepletException carrying a RepletCommand is an on-load command, not an error. It
              // sets the flag and builds the on-load page into the shared page. Other failures
              // build an error page.
              if (t instanceof RepletException && ((RepletException) t).getInfo() instanceof RepletCommand) {
                onLoadCmd[0] = true;
                RepletCommand cmd = (RepletCommand) (((RepletException) t).getInfo());
                processOnLoad(id, 0, cmd, sOpts,
                  outliner, 0, p, page, szServiceURI, forceTable, isFrameSupported, isFloatToolbarSupported, isForcePDFPopup);
              }
              else {
                SreeLog.print(t, SreeLog.ERROR);
                try {
                  RepletContext context = engine.getRepletContext(id);
                  String name = (context == null) ? (String) id : context.getName();
                  page.setReportTitle(Catalog.getCatalog().getString("Report Error"));

                  handleRepletError(page, name, t);
                }
                catch (Exception ex) {
                  SreeLog.print(ex, SreeLog.ERROR);
                }
              }
            }

            // remove the id from pendingSet
            synchronized (pendingSet) {
              // Whatever happened, the ID leaves pendingSet and waiters are woken.
              pendingSet.remove(id);
              pendingSet.notifyAll();
            }
          }

          // The ContextRunnable methods store the principal, the administrative flag and the
          // record list that ThreadPool reads. Records are prefixed "report:".
          public void setPrincipal(Principal user) {
            this.user = user;
          }

          public Principal getPrincipal() {
            return user;
          }

          public void setAdministrative(boolean b) {
            this.admin = b;
          }

          public boolean isAdministrative() {
            return admin;
          }

          public void addRecord(String record) {
            records.add("report:" + record);
          }

          public Object getRecord(int index) {
            return records.size() == 0 ? null : records.get(index);
          }

          public int getRecordCount() {
            return records.size();
          }

          public void removeRecords() {
            records.clear();
          }

          private Principal user;
          private boolean admin;
          private ArrayList<String> records = new ArrayList<>();
        };
        threadPool.add(runnable);

        // If the on-load flag is already set, this thread waits until generation ends. Otherwise
        // it waits at most 500 ms, so a quick report can be shown at once instead of a loading
        // page.
        try {
          synchronized (pendingSet) {
            if (flag[0]) {
              while (pendingSet.contains(id)) {
                pendingSet.wait();
              }

              ret = 1;
            }
            else {
              pendingSet.wait(500);
            }
          }
        }
        catch (Throwable tr) {
          SreeLog.print(tr, SreeLog.ERROR);
        }

        // A replet still pending here makes showPage return the loading page.
        if (pendingSet.contains(id)) {
          SreeLog.print("Report is not ready! " + id, SreeLog.DEBUG);
        }

        // An error page built by the runnable is returned as it is.
        if (page.isErrorPage()) {
          res.setDHTMLPage(page);
          return 1;
        }

        // For report output, page 0 is shown now, or the loading page while generation continues.
        if (!flag[0] && (format == null || format.length() == 0 ||
          format.equalsIgnoreCase("Report")))
        {
          ret = showPage(req, id, 0, createProperties(req), outliner, req.getPrincipal(), mode, page, uri,
            req.isForceTable(), req.isFrameSupported(),
            req.isFloatToolbarSupported(),
            req.isForcePDFPopup(), null, isReport);
          generated = true;
        }
      }

      if (!generated && !flag[0]) {
        // Non-report formats wait, without a time limit, until generation has finished before
        // exporting.
        if (format != null && format.length() > 0 &&
          !format.equalsIgnoreCase("Report"))
        {
          // other formats
          synchronized (pendingSet) {
            // wait until the report generation finished
            while (pendingSet.contains(id)) {
              try {
                pendingSet.wait();
              }
              catch (Throwable tr) {
                SreeLog.print(tr, SreeLog.ERROR);
              }
            }
          }

          if (format.equalsIgnoreCase("PDF")) {
            // With the default "embed" setting and a user agent that SUtil.isIE matches, the PDF
            // is embedded through an op=Export&format=PDF2 link. Otherwise it is streamed here.
            if (SreeEnv.getProperty("pdf.output.attachment", "embed").equalsIgnoreCase("embed") &&
              SUtil.isIE(req.getUserAgent()))
            {
              page.writeStyles("#popupContainer {visibility:hidden;}\n#popupMask {visibility:hidden;}\n#divEmbedded {position: absolute; left:0px; top:0px ;width=100%; height=100%; z-index:0;}");
              page.setReportTitle(getReportTitle(id));


              page.writeBodyTag("<BODY>");
              page.writeBody("<div id=\"divEmbedded\">\n<embed width=100% height=100% fullscreen=yes src=\"" +
                uri + SUtil.getConcat(uri) + "op=Export" + "&format=PDF2&ID=" + Tool.byteEncode(id.toString()) + "\"></div>");

              ret = 1;
            }
            else {
              int p = showPDF(req, res, id, null);
              // After a direct PDF or export stream the replet is destroyed and forgotten, so
              // these formats use the replet once.
              engine.destroy(id, 2000);
              idMap.remove(id);
              return p;
            }
          }
          else {
            int p = showExport(req, res, id, format, true, null, uri);
            engine.destroy(id, 2000);
            idMap.remove(id);
            return p;
          }
        }
        else {
          // handle the request event
          RepletCommand command = engine.handleEvent(id,
            new RequestEvent("", rq));

          // The replet may have been destroyed while the event was handled; the method then
          // returns 3 without writing a page.
          if (isExpired(id.toString())) {
            return 3;
          }

          // A lone ShowReplet command aimed at "self" restarts processReplet for the named replet
          // in this same response.
          if (command != null && command.getCommandCount() == 1 &&
            command.getCommand(0) instanceof RepletCommand.ShowReplet)
          {
            RepletCommand.ShowReplet showReplet = (RepletCommand.ShowReplet)
              command.getCommand(0);

            if (showReplet.getTargetFrame() != null &&
              showReplet.getTargetFrame().equalsIgnoreCase("self"))
            {
              RepletRequest rreq = showReplet.getRepletRequest();
              rreq = rreq == null ? new RepletRequest("create") : rreq;
              rreq.setParameter("sree.name", showReplet.getRepletName());
              req.setParameter("req", "create");
              return processReplet(rreq, req, res, outliner);
            }
          }

          // process the returned command
          Properties sOpts = createProperties(req);
          String act = req.getParameter("__action__");

          if (act != null) {
            sOpts.put("__action__", act);
          }

          // Any other returned command is turned into on-load script by process, with the client's
          // __action__ passed along.
          ret = process(id, 0, command, sOpts, outliner, mode,
            req.getPrincipal(), page, uri, req.isForceTable(),
            req.isFrameSupported(),
            req.isFloatToolbarSupported(),
            req.isForcePDFPopup());
        }
      }

      // The access time is stamped again after the work, so long generations do not count toward
      // expiry.
      idMap.put(id, new Date());

      if (ret != 3) {
        res.setContentType("text/html");
        res.setDHTMLPage(page);
      }
    }
    catch (Throwable t) {
      // Broken pipes, which usually come from a closed client connection, are logged only at debug
      // level. Every failure still gets an error page.
      if (Tool.isBrokenPipeException(t)) {
        SreeLog.print(t, SreeLog.DEBUG);
      }
      else {
        SreeLog.print(t, SreeLog.ERROR);
      }

      RepletContext context = engine.getRepletContext(id);
      String name = (context != null) ? context.getName() : id + "";
      page.setReportTitle(Catalog.getCatalog().getString("Report Error"));

      handleRepletError(page, name, t);
      res.setDHTMLPage(page);
      ret = 1;
    }

    return ret;
  }

  /**
   * Returns the first key whose text equals id, or id itself when none does. For example, values
   * {1, 2} with text "2" give the Integer 2, and text "9" gives "9".
   */
  private static Object findObject(String id, Object[] keys) {
    // find the actual id by the id string
    for (int i = 0; i < keys.length; i++) {
      if (keys[i] != null && keys[i].toString().equals(id)) {
        return keys[i];
      }
    }

    return id;
  }

  // process OnLoad command in same state
  private int processOnLoad(
    final Object id, final int state, RepletCommand cmd,
    Properties sOpts, final String targetFrame, final int rmode,
    final Principal p, final DHTMLPage page, final String uri,
    final boolean forceTable, final boolean isFrameSupported,
    final boolean isFloatToolbarSupported,
    final boolean isForcePDFPopup)
  {
    try {
      // A missing command, or one holding Refresh, regenerates the replet first. The Refresh entry
      // is removed so it is not turned into on-load script.
      if (cmd == null || cmd.getCommand(RepletCommand.Refresh.class) != null) {
        engine.generateReplet(id, null);

        if (cmd != null) {
          cmd.removeCommand(RepletCommand.Refresh.class);
        }
      }

      PageGenerator pageGen = getPageGenerator(id, state, sOpts, targetFrame, rmode, p, uri, forceTable, isFrameSupported, isFloatToolbarSupported, isForcePDFPopup, page);

      if (pageGen != null) {
        // The remaining command becomes the page's on-load script, and the generator writes an
        // on-load page.
        String onload = pageGen.getCommand(cmd);

        page.writeOnLoadScript(onload + "\n");
        pageGen.generateOnLoadPage(page);
      }
      else {
        page.setReportTitle(Catalog.getCatalog().getString("Report Error"));
        RepletException err = new RepletException(
          Catalog.getCatalog().getString("designer.common.invalidPageFound") + ": " + id);
        handleRepletError(page, id.toString(), err);
      }
    }
    catch (Throwable ex) {
      SreeLog.print(ex, SreeLog.ERROR);
      page.writeBody(getErrorMsg("Failed to generate page: " + state));
    }

    // Always returns 1, including when an error page was written.
    return 1;
  }

  /**
   * Get the viewer action list.
   */
  private ViewerAction[] getViewerActions(Object id) {
    // Never returns null: a missing context, missing actions or a lookup failure all give an empty
    // array.
    ViewerAction[] actions = new ViewerAction[0];

    try {
      ViewerAction[] viewerActions = null;
      RepletContext context = engine.getRepletContext(id);

      if (context != null) {
        viewerActions = context.getViewerActions();

        if (viewerActions != null) {
          actions = viewerActions;
        }
      }

    }
    catch (Exception ex) {
      SreeLog.print(ex, SreeLog.WARNING);
    }

    return actions;
  }

  /**
   * Generate a specified page.
   */
  private int processGenerate(RepletRequest req, ServiceRequest sreq,
                              ServiceResponse sres, String outliner) throws IOException
  {
    String id = getRepletID(sreq);
    String req2 = req.getString("outtype");
    int pn = 0;
    int ret = -1;
    int mode = 0;
    String spn = sreq.getParameter("pn");

    // mode is read from the request only when the replet has no parameter sheet.
    if (!engine.isParameterSheet(id)) {
      try {
        mode = Integer.parseInt(sreq.getParameter("mode"));
      }
      catch (Exception ex) {
      }
    }

    if (spn != null) {
      try {
        pn = Integer.parseInt(spn);
      }
      catch (NumberFormatException ex2) {
        pn = 0;
      }
    }

    // When a page number above 0 is given, processPage also runs. Its page and result replace
    // those of generate.
    ret = generate(id, req, sreq, sres, req2, outliner, mode);

    if (pn > 0) {
      // request page too
      ret = processPage(req, sreq, sres, outliner);
    }

    return ret;
  }

  /**
   * Refresh the report.
   */
  private int processRefresh(RepletRequest req, ServiceRequest sreq,
     ServiceResponse sres, String outliner)
     throws IOException, RepletException
  {
    // don't generate replet if expired
    if (isExpired(getRepletID(sreq, "ID"))) {
      // Expiry is checked before the ID lookup that touches it, so a timed-out replet is reported,
      // not regenerated.
      expiredResponse(req, sres);
      return 3;
    }

    String id = getRepletID(sreq);
    int pn = 0;

    try {
      pn = Integer.parseInt(sreq.getParameter("pn"));
    }
    catch (Exception ex) {
      pn = 0;
    }

    String adhoc = sreq.getParameter("adhoc");
    String elemId = Tool.byteDecode(sreq.getParameter("elemid"));
    String req2 = sreq.getParameter("req");
    String create = sreq.getParameter("create");
    String refresh = sreq.getParameter("refresh");
    Principal principal = sreq.getPrincipal();
    int mode = 0;
    int rmode = 2;
    DHTMLPage page;

    try {
      mode = Integer.parseInt(sreq.getParameter("mode"));
    }
    catch (Exception ex) {
      // ignore
    }

    try {
      rmode = Integer.parseInt(sreq.getParameter("rmode"));
    }
    catch (Exception ex) {
      // ignore
    }

    // A submission from the ad hoc dialog posts req=adhoc, which renames the request so the dialog
    // is not shown again below.
    if ("adhoc".equals(req2)) {
      req.setRequestName("adhoc");
    }

    int ret = -1;
    int state = pn;
    String uri = sreq.getLinkURI();
    page = new DHTMLPage(uri, sreq);

    // Unless refresh is "false", an ad hoc refresh with rmode 2 and visible ad hoc parameters
    // shows a "Refresh" dialog. Its hidden pn, adhoc, elemid and target fields bring the
    // submission back to this method.
    if (!"false".equals(refresh) && "true".equals(adhoc) && rmode == 2) {
      RepletParameters parameters = engine.getRepletParameters(id, "adhoc");

      parameters = checkParameters(parameters, sreq);

      if (!"adhoc".equals(req.getRequestName()) &&
        parameters != null && parameters.getVisibleParameterCount() > 0)
      {
        Properties sopts = new Properties();
        sopts.setProperty("pn", pn + "");
        sopts.setProperty("adhoc", adhoc);
        sopts.setProperty("sree.adhoc.target", "_self");

        if (elemId != null) {
          sopts.setProperty("elemid", elemId);
        }

        return showRequestDialog(id, parameters, sreq, sres, "REPORT",
          outliner, mode, "Refresh", sopts);
      }
    }

    RepletParameters parameters = engine.getRepletParameters(id, "adhoc");

    if (parameters != null) {
      // Converts the ad hoc values in place, with the same request as source and target. Its
      // result code is ignored here.
      fixRepletRequest(parameters, sreq, req, req, new HashMap(), page, ret);
    }

    RepletCommand command = null;
    // Only ad hoc submissions and create requests pass their values to generation. Otherwise the
    // replet regenerates with a null request.
    RepletRequest rq = ("adhoc".equals(req.getRequestName()) || "true".equals(create)) ? req : null;

    if (!"false".equals(refresh)) {
      // With rmode 2 and mode not 2, the request tells the replet to clear its ad hoc request.
      if (rmode == 2 && mode != 2 && rq != null) {
        rq.setParameter("__FENDATO_CLEAR_ADHOC_REQUEST__", new Boolean(rmode == 2));
      }

      if ("true".equals(adhoc) && rq == null) {
        rq = new RepletRequest("empty");
      }

      // A pregenerated report is always refreshed with an empty request flagged
      // pregenerated_refresh.
      if ("true".equals(engine.getReportProperty(id, "Pregenerated"))) {
        rq = new RepletRequest("empty");
        rq.setParameter("pregenerated_refresh", "true");
      }

      try {
        // The replet is marked pending before generation. A RepletException carrying a command is
        // kept for on-load handling; any other one clears pending and is rethrown.
        setPending(id, true);
        engine.generateReplet2(id, rq, rmode);
      }
      catch (RepletException ex) {
        if (ex.getInfo() instanceof RepletCommand) {
          command = (RepletCommand) ex.getInfo();
        }
        else {
          setPending(id, false);
          throw ex;
        }
      }
    }

    // generate the first page in the background
    Runnable run = new Runnable() {
      // The background task loads page 0 and then clears pending, which is what ends the pending
      // state for a refresh.
      public void run() {
        try {
          engine.getPage(id, 0);
        }
        catch (Exception ex) {
          SreeLog.print(ex, SreeLog.ERROR);
        }

        setPending(id, false);
      }
    };

    threadPool.add(run);

    // Only a finished replet, or an on-load command, gets its page number clamped to the available
    // pages.
    if (!isPending(id) || command != null) {
      int pages = engine.getPageCount(id);

      if (state != 0) {
        // wait briefly for the requested page to become available
        for (int i = 0;
          pages <= 0 && -pages < state + 1 && i < 10;
          i++, pages = engine.getPageCount(id))
        {
          // When a later page was asked for and the count is not positive, the loop polls up to 10
          // times, 100 ms apart, while the absolute count is still too small.
          try {
            Thread.sleep(100);
          }
          catch (Exception ex) {
          }
        }
      }

      // The page is clamped to the absolute count minus one. For example, a count of -3 and a
      // requested page 5 give page 2.
      state = Math.min(state, Math.max(Math.abs(pages) - 1, 0));
    }

    if (command != null) {
      // processOnLoad returns 1, which becomes the result code.
      state = processOnLoad(id, state, command, createProperties(sreq),
        outliner, 0, principal, page, uri, sreq.isForceTable(),
        sreq.isFrameSupported(),
        sreq.isFloatToolbarSupported(),
        sreq.isForcePDFPopup());
    }
    else {
      state = showPage(sreq, id, state, createProperties(sreq), outliner,
        principal, mode, page, uri, sreq.isForceTable(),
        sreq.isFrameSupported(),
        sreq.isFloatToolbarSupported(),
        sreq.isForcePDFPopup(), elemId,
        "true".equals(create));
    }

    if (state != 3) {
      sres.setDHTMLPage(page);
    }

    return state;
  }

  // get report title.
  private String getReportTitle(Object id) {
    // The title is the ID up to its last '@', then up to the last '.' before that. For example,
    // "folder/Sales.rpt@x1" gives "folder/Sales". An ID without '@', or with '@' first, is used
    // whole.
    String title = id.toString();
    int idx = title.lastIndexOf('@');

    if (idx > 0) {
      title = title.substring(0, idx);
      int idx2 = title.lastIndexOf('.');

      if (idx2 > 0) {
        title = title.substring(0, idx2);
      }
    }

    String alias = null;
    RepletContext context;

    try {
      context = engine.getRepletContext(id);
    }
    catch (Exception e) {
      SreeLog.print(e, SreeLog.ERROR);
      return title;
    }

    // A non-empty alias from the context replaces the derived title. A null or empty alias, or a
    // failed context lookup, keeps the derived one.
    alias = (context == null) ? "" : context.getAlias();

    if (alias == null) {
      return title;
    }
    else {
      return ("".equals(alias)) ? title : alias;
    }
  }

  /**
   * Get page content of a particular page.
   */
  int processPage(RepletRequest req, ServiceRequest sreq,
    ServiceResponse sres, String outliner) throws IOException
  {
    // don't generate replet if expired
    if (isExpired(getRepletID(sreq, "ID"))) {
      // A timed-out replet gets the expiry page, and the method returns 3.
      expiredResponse(req, sres);
      return 3;
    }

    String action = sreq.getParameter("mode");
    String offset = sreq.getParameter("scrollOffset");
    DHTMLPage page = new DHTMLPage(sreq.getLinkURI(), sreq);
    int state = -1;
    int mode = 0;

    try {
      mode = Integer.parseInt(action);
    }
    catch (Exception ex) {
      mode = 0;
    }

    String id = getRepletID(sreq);

    if (id == null) {
      page.writeBody(getErrorMsg("ID missing from request"));
      state = 1;
    }
    else {
      sres.setRepletId(id);
      Principal principal = sreq.getPrincipal();

      // only a numeric offset is written into the script
      if (offset != null && offset.matches("-?\\d+(\\.\\d+)?")) {
        // Only numbers such as "120" or "-3.5" reach the script, so the offset cannot inject other
        // text.
        page.writeOnLoadScript("this.scrollTo(0, " + offset + ");");
      }

      // get the page number
      String spn = sreq.getParameter("pn");
      // "pn" is zero-based, while the fallback "pn1" is one-based and reduced by one, so pn1=3
      // shows page 2. With neither parameter an error page is shown.
      int pn = 0;

      if (spn == null) {
        spn = sreq.getParameter("pn1");

        if (spn == null) {
          page.writeBody(getErrorMsg("Page number missing from request"));
          state = 1;
        }
        else {
          pn = Integer.parseInt(spn) - 1;
        }
      }
      else {
        pn = Integer.parseInt(spn);
      }

      int pages = engine.getPageCount(id);

      // make sure pn will not cause page exception
      if (pages > 0 && pn >= pages) {
        // A page past the end is clamped to the last page, using the absolute value of a negative
        // count. For example, 4 pages and pn 9 give pn 3.
        pn = pages - 1;
      }
      else if (pages < 0 && pn > -pages) {
        pn = -pages - 1;
      }

      if (state < 0) {
        state = showPage(sreq, id, pn, createProperties(sreq), outliner, sreq.getPrincipal(), mode, page, sreq.getLinkURI(),
            sreq.isForceTable(), sreq.isFrameSupported(), sreq.isFloatToolbarSupported(), sreq.isForcePDFPopup(), null);
      }
    }

    if (state != 3) {
      sres.setDHTMLPage(page);
    }

    return state;
  }
    private int processDestroyPendingReplet(RepletRequest repreq,
                                            ServiceRequest req,
                                            ServiceResponse res, String redirect)
            throws IOException {
        String rid = getRepletID(req);

        // Only destroys the replet while the engine reports a negative page count. Otherwise it
        // returns 3 without writing anything.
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
        // the page's close button sends no servlet: the links go to this servlet
        String servlet = repreq.contains("servlet") ? repreq.getString("servlet") : linkUri;
        String qstr = null;
        Exception ex = null;

        try {
            String rid = getRepletID(req);

            // The close query string is read before destroy0, which drops it along with the
            // replet's other state.
            qstr = (String) closeParams.get(rid);

            destroy0(rid);
        }
        catch(Exception exc) {
            ex = exc;
        }

        if(writer != null) {
            String url = encodeHTML(SUtil.getURL(servlet));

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

            // With a close query string, the page redirects there on load. Otherwise it shows a
            // closed message and scripts that restore the explorer frames and close a top-level
            // window.
            if(qstr != null) {
                writer.println("</head><body onload=\"window.location = '" +
                        linkUri + SUtil.getConcat(linkUri) + qstr + "';\">");
            }
            else {
                String replletTitle = SreeEnv.getProperty("html.repservlet.title",
                        "");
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

            // A failure to destroy is appended to the page instead of being thrown.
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
            // Live deployment is off unless replet.live.deploy is "true". When it is off, the
            // caller gets the notice and nothing is changed.
            if(!SreeEnv.getProperty("replet.live.deploy", "false").equals("true")) {
                msg = cat.getString("viewer.replet.deploy.enabled");
                SreeLog.print(msg, SreeLog.WARNING);

                res.setContentType("text/html");
                PrintWriter writer = getWriter(res);
                writer.println(msg);
                writer.flush();
                writer.close();
                return 3;
            }

            // sree.home must name an existing directory.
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
            String path = folder.equals("/") ? name : folder + "/" + name;

            DataSpace repository = DataSpace.getDataSpace();
            String storage = "templates";
            boolean success = true;
            String template = null;
            String fullTemplate = null;

            // Each check runs only while success is still true, so the first failure's message is
            // the one returned. A ".." segment in the target path is refused before anything else.
            if(success && hasParentSegment(folder + "/" + name)) {
                success = false;
                msg = cat.getString("Access denied") + ": " + path;
            }

            if(success && rrg.isFolder(path)) {
                success = false;
                msg = cat.getString("viewer.replet.deploy.dupfolder",
                        new Object[]{path});
            }
            // No ancestor of the target folder may itself be a replet.
            if(success && !checkDeployFolder(folder, rrg)) {
                success = false;
                msg = cat.getString("viewer.replet.deploy.dupreplet",
                        new Object[]{folder});
            }

            if(success && !engine.checkPermission(user, folder, 'w')) {
                success = false;
                msg = cat.getString("Access denied") + ": " + folder;
            }

            // Overwriting an existing replet also needs write permission on the replet itself.
            if(success && rrg.isReplet(path) &&
                    !engine.checkPermission(user, path, 'w')) {
                success = false;
                msg = cat.getString("Access denied") + ": " + path;
            }

            //check if duplicated viewsheet exist
            try {
                // A viewsheet with the same path, or with the folder's path when the folder does
                // not exist, blocks the deploy. A failure of this check is only logged.
                AssetRepository arg = AssetUtil.getAssetRepository(false);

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
                ReportLog.print(e, ReportLog.ERROR);
            }

            // An existing replet may only be redeployed when its template is stored under
            // templates, which the leading "/" marks, and the force flag is set. The old template
            // name is reused only when that file still exists.
            if(success && rrg.isReplet(path) && !rrg.isFile(path)) {
                String oldTemplate = rrg.getTemplate(path);

                if(oldTemplate != null && oldTemplate.startsWith("/")) {
                    if(!overwrite) {
                        msg = cat.getString("viewer.replet.deploy.exists", path);
                        success = false;
                    }
                    else {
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

            if(success) {
                // update registry
                if(!rrg.isReplet(path)) {
                    // A new path is registered and made visible. A file-based replet is
                    // re-registered as a template replet, and an existing template replet only
                    // gets its class updated.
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
                    // With permission "user", the content user gets read, write and delete on the
                    // new path.
                    String[] users = {userid};
                    Permission rm = new Permission();
                    rm.setReadUsers(users);
                    rm.setWriteUsers(users);
                    rm.setDeleteUsers(users);
                    engine.setPermission(user, path, rm);
                }

                // save files
                InputStream input = req.getInputStream();
                // The request body is a zip, and each entry is handled by its name. bout is reset
                // and reused for every entry.
                ZipInputStream zipinput =
                        new ZipInputStream(new BufferedInputStream(input));
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                Hashtable params = new Hashtable();
                ZipEntry entry;
                // Clearing the cached storage makes getIndexedStorage fetch a fresh one for this
                // deploy.
                istore = null;

                while((entry = zipinput.getNextEntry()) != null) {
                    String fname = entry.getName();
                    bout.reset();
                    Tool.copyTo(zipinput, bout);
                    ByteArrayInputStream binput =
                            new ByteArrayInputStream(bout.toByteArray());

                    if(fname.equals("report.srt")) {
                        // Without a reused template, a free file name is chosen in the folder's
                        // template directory. Folder "/" gives "/<name>" and "a/b" gives
                        // "/a/b/<name>"; fullTemplate keeps the leading slash and template drops
                        // it.
                        if(template == null) {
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

                            if(template.lastIndexOf("/") > 0) {
                                templateDir = storage + "/" +
                                        template.substring(0, template.lastIndexOf("/"));
                            }

                            // TEMPLATES, the directory of the written template, is passed to
                            // Tool.copyTo and later locates subreports. report.srt must therefore
                            // come before any __SUBREPORT_ entry in the zip, otherwise the lookup
                            // yields null.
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
                        // Datasource, query and library entries are merged into their registries,
                        // replacing existing items only when overwritefiles is "true", and saved
                        // at once.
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
                        ReportJavaScriptEngine.reloadScript();
                    }
                    else if(fname.indexOf("__ASSET_") >= 0) {
                        IndexedStorage storage2 = getIndexedStorage();
                        // The asset entry name is what follows the first 8 characters, the length
                        // of the "__ASSET_" prefix.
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
                                // A deployed folder keeps the entries of the existing folder that
                                // it does not list itself.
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
                                // A worksheet is written only when none exists or when overwrite
                                // is allowed.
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
                        // The name is split at its last "_". The front part becomes a directory
                        // under TEMPLATES and the rest the file name, so "__SUBREPORT_sub_a.srt"
                        // writes "a.srt" into "<TEMPLATES>/__SUBREPORT_sub". Existing files are
                        // kept unless overwrite is allowed.
                        int idx = fname.lastIndexOf("_");
                        String fpath = (String) params.get("TEMPLATES") +
                                File.separator + fname.substring(0, idx);
                        fname = fname.substring(idx + 1);
                        OutputStream out = null;

                        try {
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

                // The registry is saved only after every entry has been processed.
                rrg.save();
            }
        }
        catch(Exception e) {
            SreeLog.print(e, SreeLog.WARNING);
            // When the exception text contains "password=", only the class name is sent back, so
            // that setting is not echoed to the client.
            msg = (e.toString().indexOf("password=") != -1) ? e.getClass().
                    getName() : e.getMessage();
        }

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
        // Splits on both slash kinds and matches whole segments only: "a/../b" is true and "a..b"
        // is false.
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
        // The storage is fetched once and kept until processDeploy clears it.
        if(istore == null) {
            istore = AbstractIndexedStorage.getIndexedStorage();
        }

        return istore;
    }

    /**
     * Check that neither the folder nor any of its ancestors is a replet.
     */
    private boolean checkDeployFolder(String folder, RepletRegistry registry) {
        // Walks up the path, so "a/b/c" checks "a/b/c", then "a/b", then "a". Any replet among
        // them fails the folder, and the root always passes.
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
        // The "" entry is seeded on purpose, so the sorted result always starts with an empty
        // name. For example, headers "Region" and "Amount" give ["", "Amount", "Region"].
        props.setProperty("", "");

        // With a negative page count, the loop runs until getPage returns null instead of stopping
        // at a count.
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

                    // Only tables with a header row count, and only the cells of row 0 inside the
                    // table region are collected.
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

            // Steps to the next paintable, and to paintable 0 of the next page after the last one
            // on a page.
            loc.setPaintableIndex(loc.getPaintableIndex() + 1);

            if(loc.getPaintableIndex() >= pt.getPaintableCount()) {
                loc.setPageIndex(loc.getPageIndex() + 1);
                loc.setPaintableIndex(0);
            }
        }

        String[] collection = new String[props.size()];
        Tool.qsort(props.values().toArray(collection), true);

        return collection;
    }
    /**
     * Cached indexed storage for asset entries during a deploy; see getIndexedStorage.
     */
    private IndexedStorage istore = null;

    /**
     * Set close parameters for a certain Replet.
     */
    public void setCloseParameters(Object repletId, String qstr) {
        // processDestroy redirects to this query string when the replet is closed.
        closeParams.put(repletId, qstr);
    }

    /**
     * Add a replet id with its date.
     */
    public void addReplet(Object repletId, ServiceRequest req, Date id) {
        try {
            SetList list = SetList.getSetList(req.getRequestedSessionId());
            // A portlet request adds the ID to the first set tagged with its dashboard name, or
            // starts a new tagged set. This is how dashboards share one set in cleanExcessReports.
            // Other requests add a new set only when the ID is not listed yet.
            boolean portlet = "true".equals(req.getParameter("__portlet__"));
            String dname = req.getParameter("__dashboardname__");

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
            // A failure here, such as a session without a SetList, is logged, and the access time
            // is still recorded.
            SreeLog.print(ex, SreeLog.ERROR);
        }

        idMap.put(repletId, id);
    }

    /**
     * Set the pending state of a replet.
     */
    protected void setPending(Object repletId, boolean pending) {
        // Every change notifies waiters, so threads in generate recheck their ID.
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
        // Reads without the lock, so the answer can be out of date by the time the caller uses it.
        return pendingSet.contains(repletId);
    }

    /**
     * Process heartbeat request.
     */
    private int processHeartBeat(ServiceRequest req) {
        // Reads the ID without touch, so a heartbeat neither refreshes idMap nor runs the session
        // check. It only keeps the replet from expiring for three minutes.
        String id = getRepletID(req, "ID");
        // Records the latest heartbeat time per replet ID; the answer has no body.
        heartbeatMap.put(id, new Date());
        return 3;
    }

    /**
     * Process toc request.
     */
    private int processTOC(RepletRequest repreq, ServiceRequest req,
                           ServiceResponse res, String regname) throws Exception {
        // get post parameters
        String mode = req.getParameter("mode");
        // mode falls back to 0 when absent or not numeric.
        int mod = 0;
        String uri = req.getLinkURI();
        int mode2;

        try {
            mode2 = Integer.parseInt(mode);
        }
        catch(Exception ex) {
            mode2 = 0;
        }

        String repletId = getRepletID(req);
        String theme = SreeEnv.getProperty("html.tool.dialog.css",
                "%2Ffendato%2Fsree%2Finternal%2Fmarkup%2Fdefault%2Ecss");
        String action = req.getParameter("action");
        Hashtable params = new Hashtable();
        params.put("cssUrl", theme);
        params.put("linkURI", uri + SUtil.getConcat(uri));
        params.put("ID", Tool.byteEncode(repletId));
        String target = req.getParameter("target");
        params.put("target", target == null ? "" : target);

        // Without an action the TOC page template is returned. With "getHeading", the body names a
        // heading path and the reply lists that path's direct child headings.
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
            if(heads == null) {
                heads = new HeadingTarget[0];
            }

            ArrayList list = new ArrayList();

            for(int i = 0; i < heads.length; i++) {
                String id = heads[i].getPath();

                // Headings whose path starts with "#" are left out.
                if(id.startsWith("#")) {
                    continue;
                }

                // Each link opens the heading's page and jumps to the "#target<paintable>_<row>"
                // anchor. The suffix argument follows "op=Page", as in "op=Page&uPageID=p7".
                String path = "op=Page" + regname + "&ID=" +
                        Tool.byteEncode(repletId) + "&mode=" + mode2 + "&pn=" +
                        heads[i].getLocation().getPageIndex() + "#target" +
                        heads[i].getLocation().getPaintableIndex() +
                        "_" + heads[i].getLocation().getRow();
                HeadNode newChild = new HeadNode(id, path);

                // Only direct children are kept, and HeadNode equality on path removes duplicates.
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
   /**
    * Serializes PDF resource output, so only one PDF resource streams at a time in this service.
    */
   private Object pdfResourceLock = new String("pdfResourceLock");
   // search operators, indexed by the operator number sent from the find page
   private static final int[] compareOps = {1031, 1032, 11, 9, 10, 514, 516, 257, 259, 261, 262};
   
   /**
    * A heading path with the link that opens it, serialized as a <node> element for the TOC's AJAX
    * reply.
    */
   class HeadNode implements XMLSerializable {		
	   public HeadNode() {
      }
	   
	   public HeadNode(String path, String op) {
         this.path = path;
         this.op = op;
	   }
	   
      /**
       * Only the path is read from the request. op is set only by the two-argument constructor.
       */
      public void parseXML(Element tag) throws Exception {
         path = Tool.getValue(Tool.getChildNodeByTagName(tag, "path"));
         path = Tool.byteDecode(path);
      }
	
	   public void writeXML(PrintWriter writer) {
	      writer.println("<node><path><![CDATA[" + Tool.byteEncode(path));
	      writer.println("]]></path><op><![CDATA[" + Tool.byteEncode(op));
	      writer.println("]]></op></node>");
	   }
	   
	   /**
	    * The root "/" accepts paths with no "/". Any other node accepts paths that start with its
	    * own, differ from it, and have no "/" after the character following its length. For
	    * example, "A" accepts "A/B" but not "A/B/C".
	    */
	   private boolean isParent(HeadNode node) {
	      if(path.equals("/")) {
	         return node.path.indexOf("/") == -1;
	      }
	      else {
	         return node.path.startsWith(path) && !path.equals(node.path) &&
	            node.path.indexOf("/", path.length() + 1) == -1;
	      }
	   }
	   
	   /**
	    * Equality and hash depend only on the path.
	    */
	   public int hashCode() {
	      return path.hashCode();
	   }
	   
	   public boolean equals(Object obj) {
	      if(obj instanceof HeadNode) {
	         return Tool.equals(path, ((HeadNode) obj).path);
	      }
	      return false;
	   }
	   
	   String path;
	   String op = null;
   }
   
   // process and show the commands from the client.
   private int processExport(RepletRequest orep, ServiceRequest req,
                             ServiceResponse res, String servletName)
      throws Exception {
      // A timed-out replet gets the expiry page, and the method returns 3.
      if(isExpired(getRepletID(req, "ID"))) {
         expiredResponse(orep, res);
         return 3;
      }
      
      String repletID = getRepletID(req);
      String format = orep.getString("format");
      String pagesToExport = req.getParameter("pages");
      Vector pages = null;
      
      // "all" or a missing value exports every page. "current" exports currPage minus one.
      // "select" parses a one-based range list, so "1,3-5" gives pages 0, 2, 3 and 4.
      if(pagesToExport != null && !pagesToExport.equals("all")) {
         if(pagesToExport.equals("current")) {
            String currPage = req.getParameter("currPage");
            pages = new Vector(1);
            pages.add(new Integer(Integer.parseInt(currPage)-1));
         }
         else if(pagesToExport.equals("select")) {
            String range = req.getParameter("range");
            pages = new Vector();
            String[] pageFields = Tool.split(range, ',');
            
            for(int i = 0; i < pageFields.length; i++) {
               int index = pageFields[i].indexOf('-');
               
               if(index < 0) {
                  pageFields[i] = pageFields[i].trim();
                  pages.add(new Integer(Integer.parseInt(pageFields[i])-1));
               }
               else {
                  String lower = pageFields[i].substring(0, index);
                  String upper = pageFields[i].substring(index+1);
                  lower = lower.trim();
                  upper = upper.trim();
                  int l = Integer.parseInt(lower) - 1;
                  int u = Integer.parseInt(upper) - 1;
                  
                  for(; l <= u; l++) {
                     pages.add(new Integer(l));
                  }
               }
            }
         }
      }
      
      // PDF and PDF2 both go through showPDF. Every other format is exported through showExport.
      if(format.equalsIgnoreCase("pdf")) {
         return showPDF(req, res, repletID, pages);
      }
      else if(format.equalsIgnoreCase("pdf2")) {
         return showPDF(req, res, repletID, pages);
      }
      else {
         String uri = req.getLinkURI();
         return showExport(req, res, repletID, format, true, pages, uri);
      }

   }
   
   // show the report named in the request
   private int processReport(RepletRequest orep, ServiceRequest req,
                             ServiceResponse res, String servletName)
      throws IOException, RepletException {
      String archiveName = Tool.byteDecode(req.getParameter("name"));
      // The version defaults to "1.1".
      String version = req.getParameter("version");
      String uri = req.getLinkURI();
      DHTMLPage page = new DHTMLPage(uri, req);
      int status = 3;
      int mode = 0;
      
      if(version == null) {
         version = "1.1";
      }
      
      String reportName =
         (String) engine.getArchiveReport(archiveName, version, req.getPrincipal());
      
      // A name ending in ".replet" is a live replet, and its ID is the name without those 7
      // characters. It is registered, marked pending and loaded in the background like a new
      // replet, so showPage usually answers with the loading page first.
      if(reportName.endsWith(".replet")) {
         final String id = reportName.substring(0, reportName.length() - 7);
         // the archive name is cached by replet id
         archiveIdMap.put(id, archiveName);
         // put to the map.
         addReplet(id, req, new Date());
         //Save previous URI.
         if(req.getParameter("previousURL") != null) {
            previousURLMap.put(id, Tool.byteDecode(req.getParameter("previousURL")));
         }
        
         // This task removes the ID without notifying, so waiters only recheck when another change
         // to pendingSet notifies them.
         synchronized(pendingSet) {
            pendingSet.add(id);
         }
         
         // load the first page in the thread pool
         Runnable runner = new Runnable() {
            public void run() {
               try {
                  engine.getPage(id, 0);
               }
               catch(Exception ex) {
                  SreeLog.print(ex, SreeLog.ERROR);
               }
               
               synchronized(pendingSet) {
                  pendingSet.remove(id);
               }
            }
         };
         
         threadPool.add(runner);
         status = showPage(req, id, 0, createProperties(req), servletName,
            req.getPrincipal(), mode, page, uri, req.isForceTable(),
            req.isFrameSupported(), req.isFloatToolbarSupported(),
            req.isForcePDFPopup(), null);
         res.setDHTMLPage(page);
         // Stores the replet ID as a request attribute for the caller.
         req.setAttribute("archiveReportId", id);
      }
      else {
         // For any other name, the text after the last dot is the stored output format. For
         // example, "Q1.pdf" gives format "pdf" and name "Q1".
         int dot = reportName.lastIndexOf('.');
         String format = "";
         
         if(dot > 0) {
            format = reportName.substring(dot + 1);
            reportName = reportName.substring(0, dot);
         }

         if(format.equalsIgnoreCase("pdf")) {
            String openInline =
               SreeEnv.getProperty("pdf.output.attachment", "embed");

            // embed the pdf in the page for IE
            if(openInline.equalsIgnoreCase("embed") &&
               SUtil.isIE(req.getUserAgent())) {
               // With the default "embed" setting and a user agent that SUtil.isIE matches, the
               // PDF is embedded through an op=PDFResource link. Otherwise it is streamed at once.
               page.setReportTitle(archiveName);
            
               page.writeBody("<embed width=100% height=100% fullscreen=yes src=\"" +
                  uri + SUtil.getConcat(uri) + "op=PDFResource&" +
                  "ID=" + Tool.encodeURL(reportName) + "\">\n");
               res.setDHTMLPage(page);
               status = 1;
            }
            else {
               // stream directly as resource when the format is PDF
               try {
                  status = showPDFResource(req, res, reportName);
               }
               catch(Exception ex) {
                  throw new RepletException(ex);
               }
            }
         }
         else {
            try {
               // export=false makes showExport take the format from the stored report descriptor
               // instead of the export builder.
               status = showExport(req, res, reportName, format, false, null, uri);
            }
            catch(Exception ex) {
               throw new RepletException(ex);
            }
         }
      }

      return status;
   }

   private int processPDFResource(RepletRequest orep, ServiceRequest req,
      ServiceResponse res, String servletName) throws Exception {
      // Streams the PDF resource named by the request's ID.
      return showPDFResource(req, res, getRepletID(req));
   }

   /**
    * Show pdf format output as resource.
    */
   protected int showPDFResource(ServiceRequest req, ServiceResponse res,
				 Object id) throws Exception {
      int status;
      // The length is read once before taking the lock, and again inside it for the header.
      engine.getResourceLength(id);

      // output binary data synchronized
      synchronized(pdfResourceLock) {
	 // Content type, length and optional headers are all set inside the lock, before the first
	 // block is written.
	 res.setContentType("application/pdf");
	 res.setContentLength((int) engine.getResourceLength(id));

	 // send as attachment when configured
	 if(SreeEnv.getProperty("pdf.output.attachment", "embed").
            equalsIgnoreCase("true"))
         {
            // The file name is the report title with "/" replaced by "-". It is URL-encoded when
            // SUtil.isIE matches the user agent; otherwise its UTF-8 bytes are reinterpreted as
            // ISO-8859-1, so the header carries the raw UTF-8.
            String reportTitle = getReportTitle(id);
	    reportTitle = Tool.replaceAll(reportTitle, "/", "-");
	    String filename = null;

	    if(SUtil.isIE(req.getUserAgent())) {
	       filename = URLEncoder.encode(reportTitle, "UTF-8");
	    }
	    else {
	       filename = new String(reportTitle.getBytes("UTF-8"), "ISO8859-1");
	    }

	    res.setHeader("extension", "pdf");
	    res.setHeader("Content-disposition",
	       "attachment; filename=\"" + filename + ".pdf\"");
	 }

	 byte[] block;

	 try {
	    OutputStream out = res.getOutputStream();

	    // A failed write is skipped and the loop keeps taking blocks until the engine returns
	    // null, so the resource is always read to the end.
	    while((block = engine.nextBlock(id)) != null) {
	       try {
		  out.write(block);
	       }
	       catch(Exception ex) {
	       }
	    }

	    out.flush();
	 }
	 catch(SocketException ex) {
	 }
      }

      status = 3;
      return status;
   }

   private int processMenuEvent(RepletRequest orep, ServiceRequest req,
       ServiceResponse res, String servletName)
       throws IOException {
     String uri = req.getLinkURI();
     DHTMLPage page = new DHTMLPage(uri, req);
     int status = 2;
     String em = req.getParameter("mode");
     int mode = 0;
     
     try {
       mode = Integer.parseInt(em);
     }
     catch(Exception ex) {
     }

     
     try {
       // The item has the form "name/cmd/x/y". For example, "Table1/Sort/10/20" gives command
       // "Sort" at point (10, 20), and an empty item gives name "".
       String[] vals= Tool.split(req.getParameter("item"), '/');
       // an empty item splits into no items
       String name = vals.length == 0 ? "" : vals[0];
       String cmd = null;
       Point point = null;
       
       if(vals.length > 1) {
         cmd = vals[1];
       }
       // A point is made only when all four parts are present, and (-1, -1) or any both-negative
       // pair means no point.
       if(vals.length == 4) {
         point = new Point(Integer.parseInt(vals[2]), Integer.parseInt(vals[3]));
         
         if(point.x < 0 && point.y < 0) {
           point = null;
         }
       }
       
       RepletMenuEvent event = new RepletMenuEvent("", cmd, point, name);
       String repletID = getRepletID(req);
       // The page number defaults to 1 when absent or not numeric.
       int pageno = 1;
       try {
         pageno = Integer.parseInt(req.getParameter("pn"));
       }
       catch(Throwable ex) {
       }
       status = process(repletID, pageno, engine.handleEvent(repletID, event),
          createProperties(req),
          servletName, mode, req.getPrincipal(), page, uri, req.isForceTable(),
          req.isFrameSupported(), req.isFloatToolbarSupported(),
          req.isForcePDFPopup());
       // A handled event counts as access and refreshes the expiry time.
       idMap.put(repletID, new Date());
     }
     catch(Throwable ex) {
       SreeLog.print(ex, SreeLog.ERROR);
       page.writeBody(getErrorMsg("Internal Error: " + ex));
       status = 1;
     }
     
     if(status != 3) {
       res.setDHTMLPage(page);
     }
     
     return status;
   }
   
   private int processSelectionEvent(RepletRequest orep, ServiceRequest req,
        ServiceResponse res, String servletName) throws IOException {
      String uri = req.getLinkURI();
      DHTMLPage page = new DHTMLPage(uri, req);
      int status = 2;
      String em = req.getParameter("mode");
      int mode = 0;
      
      try {
         mode = Integer.parseInt(em);
      }
      catch(Exception ex) {
      }
      
      
      try {
         // The location has the form "name/x/y". A point is made only when all three parts are
         // present and not both negative.
         String[] vals = Tool.split(req.getParameter("loc"), '/');
	 String name = null;
	 Point point = null;

         if(vals.length > 0) {
	    name = vals[0];
	 }

         if(vals.length == 3) {
	    point = new Point(Integer.parseInt(vals[1]), Integer.parseInt(vals[2]));

            if(point.x < 0 && point.y < 0) {
               point = null;
            }
         }

	 SelectionEvent event;

         // With a point and type=section, the event is a SectionSelectionEvent carrying the
         // point's y value.
         if(point != null && "section".equals(req.getParameter("type"))) {
            event = new SectionSelectionEvent("", name,
                                              point, 1, null, point.y);
         }
         else {
            event = new SelectionEvent("", name,
                                       point, 1, null);
         }
	 
	 String repletID = getRepletID(req);
	 int pageno = 1;
	 
	 try {
	    pageno = Integer.parseInt(req.getParameter("pn"));
	 }
	 catch(Throwable ex) {
	 }
	 
	 status = process(repletID, pageno, engine.handleEvent(repletID, event),
	                  createProperties(req),
					  servletName, mode, req.getPrincipal(), page, uri,req.isForceTable(),
					  req.isFrameSupported(), req.isFloatToolbarSupported(),
              req.isForcePDFPopup());
	 idMap.put(repletID, new Date());
      }
      catch(Throwable ex) {
	 SreeLog.print(ex, SreeLog.ERROR);
	 page.writeBody(getErrorMsg("Internal Error: " + ex));
	 status = 1;
      }

      if(status != 3) {
	 res.setDHTMLPage(page);
      }

      return status;
   }
   
   private int processPrefind(RepletRequest orep, ServiceRequest req,
                              ServiceResponse res, String servletName)
      throws RepletException {
      try {
	 String uri = req.getLinkURI();
	 String historyScript = "";

	 Hashtable table = new Hashtable();
	 table.put("ERROR", historyScript);
	 table.put("html.character.encode",
	   SreeEnv.getProperty("html.character.encode", "UTF-8"));

	 String id = orep.getString("id");
	 String servlet = orep.getString("servlet");
	 String pn = orep.getString("pn");
	 String mode = orep.getString("mode");
	 String inc = orep.getString("inc");
	 String uID = orep.getString("uID");
	 String fromG = orep.getString("fromG");
	 String url = orep.getString("cssUrl");
	 StringBuffer values = new StringBuffer();
	 // The header names of every table, sorted and starting with "", are sent to the find page.
	 String[] names = getTableHeaderColNames(id);
	 //add table column names
	 for(int i = 0; i < names.length; i++)
      {
	    // Each name is byte-encoded and followed by "/". For example, ["", "Amount"] gives
	    // "/Amount/", encoded.
	    values.append(Tool.byteEncode(names[i], true));
	    values.append('/');
	 }

	 // The other values are HTML-encoded before they are placed in the template.
	 table.put("find.id", Tool.byteEncode(id));
	 table.put("find.servlet", encodeHTML(servlet));
	 table.put("find.pn", encodeHTML(pn));
	 table.put("find.mode", encodeHTML(mode));
	 table.put("find.inc", encodeHTML(inc));
	 table.put("find.uID", encodeHTML(uID));
	 table.put("find.fromG", encodeHTML(fromG));
	 table.put("find.cssUrl", encodeHTML(url));
	 table.put("find.colNamesValue", values.toString());

	 res.setContentType("text/html");
	 PrintWriter out = getWriter(res);
	 HTMLUtil.copyTemplate("/fendato/sree/web/prefind.html", out, table);
	 out.flush();
	 out.close();

	 return 3;
      }
      catch(IOException ex) {
	 SreeLog.print(ex);
	 throw new RepletException(ex.getMessage());
      }
   }

   private int processClearFind(RepletRequest orep, ServiceRequest req, ServiceResponse res, String servletName) throws IOException {
      String uri = req.getLinkURI();
      DHTMLPage page = new DHTMLPage(uri, req);
      int mode = 0;
      int status = 2;
      String em = req.getParameter("mode");

      Catalog catalog = Catalog.getCatalog(req.getPrincipal());

      try {
	 mode = Integer.parseInt(em);
      }
      catch(Exception e) {
      }

      String repletID = getRepletID(req);
      String str2 = orep.getString("pn");
      // pn must be numeric; a non-numeric value throws NumberFormatException.
      int pn = Integer.parseInt(str2);

      // Forgetting all three search entries also ends highlighting, because getPageGenerator no
      // longer finds SearchInfo for the replet.
      lastCondMap.remove(repletID);
      lastInfoMap.remove(repletID);
      lastSearchMap.remove(repletID);
      idMap.put(repletID, new Date());

      return showPage(req, repletID, pn, createProperties(req), servletName, req.getPrincipal(), mode, page, uri, req.isForceTable(), req.isFrameSupported(), req.isFloatToolbarSupported(), req.isForcePDFPopup(), null);
   }

   private int processFind(RepletRequest orep, ServiceRequest req, ServiceResponse res, String servletName)
      throws IOException {
      StringBuffer buf = new StringBuffer();
      
      String uri = req.getLinkURI();
      DHTMLPage page = new DHTMLPage(uri, req);
      int mode = 0;
      int status = 2;
      String em = req.getParameter("mode");
      Catalog catalog = Catalog.getCatalog(req.getPrincipal());
      
      try {
         mode = Integer.parseInt(em);
      }
      catch(Exception ex) {
      }
      
      String repletID = getRepletID(req);
      String str2 = orep.getString("pn");
      int pn = Integer.parseInt(str2);
      PageLocation start = new PageLocation(pn);
      String uid = req.getParameter("target");
      
      // The form sends numfields condition rows, each with logi<i>, column<i>, oper<i> and
      // valuea<i>.
      String numFieldsS = orep.getString("numfields");
      int numFields = Integer.parseInt(numFieldsS);
      SearchCondition searchCond = null;
      String matchCase = orep.getString("matchcase");
      String wholeWord = orep.getString("wholeword");
      String type = uid;
      SearchInfo searchInfo = new SearchInfo();
      
      searchInfo.setTarget(type);
      searchInfo.setNumfields(numFields);
      searchInfo.setMatchcase(matchCase);
      searchInfo.setWholeword(wholeWord);
      
      for(int i = 0; i < numFields; i++) {
         String logi = orep.getString("logi"+i);
         String column = orep.getString("column"+i);
         int operator = Integer.parseInt(orep.getString("oper"+i));
         String value = Tool.byteDecode(req.getParameter("valuea" + i));

         // A named column searches "Table.<column>". With target "All" the scope is null, meaning
         // any element. Otherwise the scope from the previous row, or the target, is kept.
         if(column.length() > 0) {
            type = "Table." + column;
         }
         else if(uid.equals("All")) {
            type = null;
         }

         // oper<i> indexes compareOps, so it must lie between 0 and the array's last index.
         SearchCondition newSearchCond = SearchCondition.compare(type,
            compareOps[operator], value);

         // Matching ignores case unless matchcase is non-empty, and whole-word matching is on only
         // when wholeword is non-empty.
         newSearchCond.setIgnoreCase(matchCase == null || matchCase.equals(""));

         if(wholeWord == null || wholeWord.equals("")) {
            newSearchCond.setWholeWord(false);
         }
         else if(wholeWord == null || !wholeWord.equals("")) {
            newSearchCond.setWholeWord(true);
         }

         // Conditions combine left to right, so c0 or c1 and c2 becomes ((c0 or c1) and c2).
         if(i == 0) {
            searchCond = newSearchCond;
         }
         else if(logi != null && logi.equals("or")) {
            searchCond = SearchCondition.or(searchCond, newSearchCond);
         }
         else {
            searchCond = SearchCondition.and(searchCond, newSearchCond);
         }

         searchInfo.setCondition(logi, column, operator, value);
      }

      PageLocation sloc = engine.find(repletID, searchCond, start);
      lastCondMap.put(repletID, searchCond);
      lastInfoMap.put(repletID, searchInfo);
      idMap.put(repletID, new Date());

      // A search starting after page 0 that finds nothing is retried once from page 0, so it wraps
      // around.
      if(sloc == null && pn > 0) {
         start = new PageLocation(0);
         sloc = engine.find(repletID, searchCond, start);
      }

      if(sloc != null) {
         lastSearchMap.put(repletID, sloc);
         PageGenerator gen = getPageGenerator(repletID,
	    sloc.getPageIndex(), createProperties(req), servletName,
            mode, req.getPrincipal(), uri, req.isForceTable(),
            req.isFrameSupported(), req.isFloatToolbarSupported(),
	    req.isForcePDFPopup(), page);

         if(gen == null) {
            page.writeBody(getErrorMsg("Error generating page: " +
               sloc.getPageIndex()));
            status = 1;
         }
         else {
            // The generator highlights the hit on its page.
            gen.highlight(sloc, true);
            gen.generate(page);
            status = 1;
         }
      }
      else {
         lastSearchMap.remove(repletID);
         // With no hit, the location is dropped and the current page is shown with an alert.
         String msg = catalog.getString("viewer.common.searchCondNotFound");
	 Properties env = createProperties(req);
	 env.put("onLoad", "alert('" + msg + "');");

         status = showPage(req, repletID, pn, env, servletName, req.getPrincipal(), mode, page, uri, req.isForceTable(), req.isFrameSupported(), req.isFloatToolbarSupported(), req.isForcePDFPopup(), null);
      }

      if(status != 3) {
         res.setDHTMLPage(page);
      }

      return status;
   }
   protected int showExport(ServiceRequest request, ServiceResponse response,
      Object resId, String format, boolean export, Vector pages,
      String servletName) throws Exception
   {
      int[] page = null;

      if(pages != null) {
         // Requested pages are zero-based and must be below the absolute page count; the first bad
         // one throws, naming it one-based.
         int maxCnt = Math.abs(engine.getPageCount(resId));
         page = new int[pages.size()];

         for(int i = 0; i < pages.size(); i++) {
            page[i] = ((Integer) pages.get(i)).intValue();

            if(page[i] < 0 || page[i] >= maxCnt) {
               throw new RepletException("Page number " + (page[i] + 1) +
                                         " does not exist.");
            }
         }
      }

      int type = 0;

      if(export) {
         // Live exports take their type from the export builder, stored reports from their data
         // descriptor.
         type = Builder.getType(format);
      }
      else {
         type = ReportDataDescriptor.getDescriptor(format).format;
      }

      ExportType et = Builder.getExportType(type);

      String ext = null;
      String content_type = null;

      // stored html output is written as an html page
      if((type == 7 || type == 12) && !export) {
         // Stored output of types 7 and 12 is sent as an HTML page. An unknown export type falls
         // back to type 4 with an rtf extension.
         ext = "html";
         content_type = "text/html";
      }
      else if(et == null) {
         type = 4;
         ext = "rtf";
         content_type = "application/rtf";
      }
      else {
         ext = et.getExtension();
         content_type = et.getMimeType();
      }

      // use utf-8 to support multiple languages
      response.setContentType(content_type + ";charset=UTF-8");
      // HTML output gets no extension or file-name headers, so the browser shows it.
      boolean isText=false;
      if(content_type.equals("text/html"))
      {
          isText=true;
      }
      if(!isText) {
      String title = Tool.replaceAll(getReportTitle(resId), "/", "-");

      response.setHeader("extension", ext);

      // the report name could be specified from web page
      String name = Tool.byteDecode(request.getParameter("name"));

      // A "name" parameter overrides the file name, without its last extension, so "Q1.final.pdf"
      // gives "Q1.final".
      if(name != null) {
         int index = name.lastIndexOf(".");

         if(index != -1) {
            name = name.substring(0, index);
         }
      }

      title = (name == null) ? title : name;
      String displayTitle = null;

      if(SUtil.isIE(request.getUserAgent())) {
         displayTitle = URLEncoder.encode(title, "UTF-8");
      }
      else {
         displayTitle = new String(title.getBytes("UTF-8"), "ISO8859-1");
      }

      // html.export.embed=true sends the file inline; otherwise it is an attachment.
      if("true".equals(SreeEnv.getProperty("html.export.embed", "false"))) {
         response.setHeader("Content-disposition", "inline; filename=\"" +
            displayTitle + "." + ext + "\"");
      }
      else {
         response.setHeader("Content-disposition", "attachment; filename=\"" +
            displayTitle + "." + ext + "\"");
      }
      }
      if(type == 5 && export) {
         // Type 5 HTML export writes its images to imageCache and links them through op=ImageFile,
         // so processImage can serve them later.
         HTMLGenerator html = new HTMLGenerator(response.getOutputStream()) {
            protected String writeImage(Image img) {
               return RepletService.this.cacheImage(img);
            }

            protected String getResourceURI(String uri) {
               return servletName + SUtil.getConcat(servletName) +
                  "op=Resource&name=" + Tool.encodeURL(uri);
            }

            protected String getImageURI(String uri) {
               return servletName + SUtil.getConcat(servletName) +
                  "op=ImageFile&name=" + Tool.encodeURL(uri) + "&ImageType=" +
                  SreeEnv.getProperty("image.type", "png");
            }
         };

         // Prepared print pages are used when the engine has them; otherwise RepletPages supplies
         // the pages.
         Vector v = engine.getPrintPages(resId, page, type);
         Enumeration pg = (v == null) ? null : v.elements();

         html.generate((pg != null) ? pg : new RepletPages(resId, engine, page));
      }
      else if(type == 10 && export) {
         HTMLGenerator html = new HTMLGenerator(response.getOutputStream()) {
            protected String writeImage(Image img) {
               return RepletService.this.cacheImage(img);
            }

            protected String getResourceURI(String uri) {
               return servletName + SUtil.getConcat(servletName) +
                  "op=Resource&name=" + Tool.encodeURL(uri);
            }

            protected String getImageURI(String uri) {
               return servletName + SUtil.getConcat(servletName) +
                  "op=ImageFile&name=" + Tool.encodeURL(uri) + "&ImageType=" +
                  SreeEnv.getProperty("image.type", "png");
            }
         };

         // output styles to single page
         Enumeration single = engine.getSingleStylePage(resId);

         // Type 10 needs a single style page from the engine and fails when there is none.
         if(single == null) {
            throw new RepletException(
               "Report doesn't support single page output!");
         }

         html.generate(single);
      }
      else {
         if(export) {
            // A live export replaces resId with the exported resource's ID before streaming.
            resId = engine.export(resId, type);
         }

         // unless it is stored html output, write the resource directly
         if((type != 7 && type != 12) || export) {
            // Everything else is streamed block by block, with write errors from a departed client
            // ignored.
            response.setContentLength((int) engine.getResourceLength(resId));

            byte[] block;

            while((block = engine.nextBlock(resId)) != null) {
               try {
                  response.getOutputStream().write(block);
               }
               catch(Exception e) {
                  // ignore, the error may be caused by client stop
               }
            }

            try {
               response.getOutputStream().flush();
            }
            catch(IOException ex) {
               SreeLog.print("Socket possibly closed by client." + ex, SreeLog.INFO);
            }
         }
         else {
            // Stored HTML of types 7 and 12 arrives as a zip read through this stream. It holds
            // report.html and its images.
            final Object fResId = resId;

            InputStream bin = new InputStream() {
               public int read() throws IOException {
                  // read refills buf from the engine when idx reaches its end, and returns -1 once
                  // nextBlock returns null.
                  if(idx >= buf.length) {
                     if(!more) {
                        return -1;
                     }

                     try {
                        buf = engine.nextBlock(fResId);
                     }
                     catch(Exception ex) {
                        throw new IOException(ex.toString());
                     }

                     if(buf == null) {
                        more = false;
                        return -1;
                     }

                     idx = 0;
                  }

                  return (int) buf[idx++] & 0xFF;
               }

               // close drains the remaining blocks, so the engine's resource is read to the end.
               public void close() {
                  try {
                     while(engine.nextBlock(fResId) != null) {
                     }
                  }
                  catch(Exception ex) {
                     SreeLog.print(ex, SreeLog.ERROR);
                  }
               }

               private byte[] buf = new byte[0];
               private int idx = 0;
               private boolean more = true;
            };

            ZipInputStream zip = new ZipInputStream(bin);
            ZipEntry zentry = null;
            Hashtable map = new Hashtable();
            // A per-export image directory, made unique by the current time, keys the cached
            // images.
            String imgDir = SreeEnv.getProperty("html.directory", ".") +
               "/images_" + resId + "/" + System.currentTimeMillis();

            map.put("report_images", servletName + SUtil.getConcat(servletName) +
               "op=ImageFile&name=" + Tool.encodeURL(imgDir));

            // the zip holds the main page and its images
            while((zentry = zip.getNextEntry()) != null) {
               // report.html is filled in as a template whose report_images value points to
               // op=ImageFile. Every other entry is cached under "<imgDir>/<base name>".
               String fname = zentry.getName();

               // the main page is filled in as a template,
               // images are cached as they are
               if(fname.equals("report.html")) {
                  HTMLUtil.copyTemplate(zip, getWriter(response), map);
               }
               else {
                  int idx = fname.lastIndexOf('/');

                  if(idx > 0) {
                     fname = fname.substring(idx + 1);
                  }

                  ByteArrayOutputStream bout = new ByteArrayOutputStream();
                  Tool.copyTo(zip, bout);
                  imageCache.put(imgDir + "/" + fname, bout.toByteArray());
               }
            }

            zip.close();
         }
      }

      return 3;
   }

   /**
    * Find next.
    */
   private int processFindNext(RepletRequest request,
      ServiceRequest sreq, ServiceResponse res, String servletName)
      throws IOException
   {
      String linkURI = sreq.getLinkURI();
      DHTMLPage dpage = new DHTMLPage(linkURI, sreq);
      int result = 1;
      String modestr = sreq.getParameter("mode");
      Catalog catalog = Catalog.getCatalog(sreq.getPrincipal());

      int mode = 0;

      try {
         mode = Integer.parseInt(modestr);
      }
      catch(Exception ex) {
      }

      String id = getRepletID(sreq);
      // pn must be numeric; it is the page shown when nothing more is found.
      int cpage = Integer.parseInt(request.getString("pn"));

      PageLocation location = (PageLocation)lastSearchMap.get(id);
      SearchCondition cond = (SearchCondition)lastCondMap.get(id);

      // Find next needs a condition from an earlier find, and continues from the last hit.
      if(cond == null) {
         dpage.writeBody(getErrorMsg("Search condition missing."));
      }
      else {
         // find first/next
         location = engine.find(id, cond, location);
         idMap.put(id, new Date());

         if(location != null) {
            lastSearchMap.put(id, location);
            Properties props = createProperties(sreq);
            PageGenerator generator = getPageGenerator(id,
               location.getPageIndex(), props, servletName, mode,
               sreq.getPrincipal(), linkURI, sreq.isForceTable(),
               sreq.isFrameSupported(), sreq.isFloatToolbarSupported(),
               sreq.isForcePDFPopup(), dpage);

            if(generator == null) {
               dpage.writeBody(getErrorMsg("Error generating page: " +
                                           location.getPageIndex()));
            }
            else {
               generator.highlight(location, true);
               generator.generate(dpage);
            }
         }
         else {
            // With no further hit, the location is dropped and the page is shown with an alert, so
            // the next find next starts from the beginning.
            lastSearchMap.remove(id);
            // build dhtml page
            String msg = catalog.getString("viewer.common.searchCondNotFound");

            Properties props = createProperties(sreq);
            props.put("onLoad", "alert('" + msg + "');");

            result = showPage(sreq, id, cpage, props, servletName,
               sreq.getPrincipal(), mode, dpage, linkURI,
               sreq.isForceTable(), sreq.isFrameSupported(),
               sreq.isFloatToolbarSupported(), sreq.isForcePDFPopup(), null);
         }
      }

      if(result != 3) {
         res.setDHTMLPage(dpage);
      }

      return result;
   }

   /**
    * Mail to.
    */
   private int processMail(RepletRequest request,
      ServiceRequest sreq, ServiceResponse res, String servletName)
      throws IOException
   {
      Catalog catalog = Catalog.getCatalog(sreq.getPrincipal());
      res.setContentType("text/html");
      PrintWriter writer = getWriter(res);
      String servlet = request.getString("servlet");
      String baseStr = encodeHTML(SUtil.getURL(servlet));
      String dialogCss = SreeEnv.getProperty(
         "html.tool.dialog.css",
         "%2Ffendato%2Fsree%2Finternal%2Fmarkup%2Fdefault%2Ecss");

      // The page header is written before the expiry check.
      writer.println("<html><head>");
      writer.println("<META content=\"text/html\"; charset=\"" +
         SreeEnv.getProperty("html.character.encode", "UTF-8") +
         "\" http-equiv=\"Content-Type\">");
      writer.println("<title>Email Report</title>");
      writer.println("<LINK rel=\"stylesheet\" href=\"" + baseStr +
         "op=resource&name=theme%2Ecss&type=portal\">");
      writer.println("<LINK rel=\"stylesheet\" href=\"" + baseStr +
         "op=resource&name=theme%2Ecss&type=portal&style=true&theme=true\">");
      writer.println("<link rel='stylesheet'  href='" + dialogCss +
	 "' type='text/css'>");
      writer.println("<script>");
      writer.println("   function closeDialog() {");
      writer.println("      try{");
      writer.println("         window.frameElement._dialog.close();");
      writer.println("      }");
      writer.println("      catch(ex) {");
      writer.println("         window.close();");
      writer.println("      }");
      writer.println("   }");
      writer.println("</script>");
      writer.println("</head><body bgcolor=white>");
      writer.println("<center><b><br>");

      // see if the replet has expired
      if(isExpired(getRepletID(sreq, "ID"))) {
         // A timed-out replet gets the expiry page written through the same response.
         expiredResponse(request, res);
      }
      else {
         try {
            String id = getRepletID(sreq);
            // compress is on only when the form sends "on".
            engine.mailTo(id, request.getString("email"),
                          request.getString("cc"), request.getString("bcc"),
                          request.getString("from"),
                          request.getString("subject"),
                          request.getString("msg"),
                          request.getString("format"),
                          "on".equals(request.getString("compress")));
            writer.println(catalog.getString("viewer.mailto.sendSuccess") + "<br>");
            // localized 'Close' button
            writer.println("<form><input type=button value='" +
               catalog.getString("Close") + "' " +
               "onClick='closeDialog()'></form>");

            // save to user env
            Principal user = sreq.getPrincipal();
            // After a successful send, the addresses, subject and message become this user's
            // defaults for the next mail form.
            UserEnv.setProperty(user, "mail.to.address", request.getString("email"));
            UserEnv.setProperty(user, "mail.cc.address", request.getString("cc"));
            UserEnv.setProperty(user, "mail.bcc.address", request.getString("bcc"));
            UserEnv.setProperty(user, "mail.from.address", request.getString("from"));
            UserEnv.setProperty(user, "mail.subject", request.getString("subject"));
            UserEnv.setProperty(user, "mail.message", request.getString("msg"));
         }
         catch(Throwable ex) {
            writer.println(getErrorMsg("Send failed: " + ex.getMessage()));
         }
      }

      writer.println("</b></center></body></html>");
      writer.flush();
      writer.close();

      return 3;
   }

   /**
    * Preview print dialog.
    */
   private int processPreviewPrint(RepletRequest request,
      ServiceRequest sreq, ServiceResponse res, String servletName)
      throws IOException
   {
      PrintWriter writer = getWriter(res);

      try {
         String linkURI = sreq.getLinkURI();
         String id = getRepletID(sreq);
         String pn = sreq.getParameter("pn");
         String frame = sreq.getParameter("frame");
         Principal user = sreq.getPrincipal();
         Hashtable params = new Hashtable();
         params.put("linkURI", linkURI + SUtil.getConcat(linkURI));

         // frame=bar returns the print bar page, with a close link back to the replet's page.
         if("bar".equals(frame)) {
            String closeUrl = linkURI + SUtil.getConcat(linkURI) + "op=Page&ID=" +
               Tool.encodeURL(id) + "&pn=" + Tool.encodeURL(String.valueOf(pn));
            String dialogCss = SreeEnv.getProperty(
               "html.tool.dialog.css",
               "%2Ffendato%2Fsree%2Finternal%2Fmarkup%2Fdefault%2Ecss");
            params.put("cssUrl", dialogCss);
            params.put("close.url", closeUrl);
            HTMLUtil.copyTemplate("/fendato/sree/web/printBarFrame.html", writer,
                                  params, user);
         }
         else {
            // export to pdf
            String pdf = (String) engine.export(id, 9);
            // Otherwise the report is exported and a frameset shows the print bar beside an op=PDF
            // preview, with the exported resource's length.
            String printbar = linkURI + SUtil.getConcat(linkURI) +
               "op=PreviewPrint&frame=bar&ID=" + Tool.encodeURL(id) + "&pn=" +
               Tool.encodeURL(String.valueOf(pn));
            String previewFrame = linkURI + SUtil.getConcat(linkURI) +
               "op=PDF&ID=" + Tool.encodeURL(id);

            params.put("printBar.loc", printbar);
            params.put("previewFrame.loc", previewFrame);
            params.put("pdf.size", "" + engine.getResourceLength(pdf));
            HTMLUtil.copyTemplate("/fendato/sree/web/printFrameset.html", writer,
                                  params, user);
         }
      }
      catch(Throwable ex) {
      	 SreeLog.print(ex, SreeLog.ERROR);
         String msg = Catalog.getCatalog().getString("Print failed") +
            ": " + ex.getMessage();
         writer.println(getErrorMsg(msg));
      }

      writer.flush();
      writer.close();

      return 3;
   }

   /**
    * Print report.
    */
   private int processPrint(RepletRequest request,
      ServiceRequest sreq, ServiceResponse res, String servletName)
      throws IOException
   {
      Catalog catalog = Catalog.getCatalog(sreq.getPrincipal());
      res.setContentType("text/html");
      PrintWriter writer = getWriter(res);

      String servlet = request.getString("servlet");
      String baseStr = SUtil.getURL(servlet);

      writer.println("<html><head>");
      writer.println("<META content=\"text/html\"; charset=\"" +
         SreeEnv.getProperty("html.character.encode", "UTF-8") +
         "\" http-equiv=\"Content-Type\">");
      writer.println("<LINK rel=\"stylesheet\" href=\"" + baseStr +
         "op=resource&name=theme%2Ecss&type=portal\">");
      writer.println("<LINK rel=\"stylesheet\" href=\"" + baseStr +
         "op=resource&name=theme%2Ecss&type=portal&style=true&theme=true\">");
      writer.println("<title>Print Report</title>");
      writer.println("</head><body bgcolor=white><center>");

      try {
         String id = getRepletID(sreq);
         String pages = sreq.getParameter("pages");
         Vector range = null;

         // The page selection follows the same rules as processExport: "current" is one page,
         // "select" a one-based list such as "2,4-6", and anything else, or nothing, prints every
         // page.
         if(pages != null && !pages.equals("all")) {
            if(pages.equals("current")) {
               String cps = sreq.getParameter("currPage");
               int cp = Integer.parseInt(cps) - 1;

               range = new Vector(1);
               range.add(new Integer(cp));
            }
            else if(pages.equals("select")) {
               String str = sreq.getParameter("range");
               range = new Vector();
               String[] pgroups = Tool.split(str, ',');

               for(int i = 0; i < pgroups.length; i++) {
                  int idx = pgroups[i].indexOf('-');

                  if(idx < 0) {
                     pgroups[i] = pgroups[i].trim();
                     range.add(new Integer(Integer.parseInt(pgroups[i]) - 1));
                  }
                  else {
                     String str1 = pgroups[i].substring(0, idx);
                     String str2 = pgroups[i].substring(idx + 1);
                     str1 = str1.trim();
                     str2 = str2.trim();
                     int n1 = Integer.parseInt(str1) - 1;
                     int n2 = Integer.parseInt(str2) - 1;

                     for(int j = n1; j <= n2; j++) {
                        range.add(new Integer(j));
                     }
                  }
               }
            }
         }

         // With no range, the whole report is printed on the named printer.
         if(range == null) {
            engine.print(id, request.getString("printer"), null);
         }
         else {
            int[] nums = new int[range.size()];
            // Each page must lie below the absolute page count; the first bad one stops the print
            // and is reported one-based.
            int maxnum = Math.abs(engine.getPageCount(id));

            for(int i = 0; i < range.size(); i++) {
               nums[i] = ((Integer) range.get(i)).intValue();

               if(nums[i] < 0 || nums[i] >= maxnum) {
                  throw new RepletException("Invalid page number: " +
                     (nums[i] + 1));
               }
            }

            engine.print(id, request.getString("printer"), nums);
         }

         writer.println(catalog.getString("viewer.print.printSuccess") + "<br>");
         writer.println("<form><input type=button value='" +
            catalog.getString("Close") + "' " +
            "onClick='window.frameElement._dialog.close();'>" +
            "</form></center>");
      }
      catch(Throwable ex) {
      	 SreeLog.print(ex, SreeLog.ERROR);
         String msg = Catalog.getCatalog().getString("Print failed") +
            ": " + ex.getMessage();
         writer.println(getErrorMsg(msg));
      }

      writer.println("</body></html>");
      writer.flush();
      writer.close();

      return 3;
   }

   /**
    * Show pdf.
    */
   private int showPDF(ServiceRequest sreq, ServiceResponse res, Object id,
                       Vector pages)
      throws Exception
   {
      int[] page = null;

      if(pages != null) {
         // Requested pages must be below the absolute page count; a bad one throws before any
         // header is set.
         int maxCnt = Math.abs(engine.getPageCount(id));
         page = new int[pages.size()];

         for(int i = 0; i < pages.size(); i++) {
            page[i] = ((Integer) pages.get(i)).intValue();

            if(page[i] < 0 || page[i] >= maxCnt) {
               throw new RepletException("Page number " + (page[i] + 1) +
                                         " does not exist.");
            }
         }
      }

      // name of the generated file
      String fileName = Tool.replaceAll(getReportTitle(id), "/", "-");

      // encode the name so the title is not corrupted
      String displayTitle = null;

      if(SUtil.isIE(sreq.getUserAgent())) {
         displayTitle = URLEncoder.encode(fileName, "UTF-8");
      }
      else {
         displayTitle = new String(fileName.getBytes("UTF-8"), "ISO8859-1");
      }

      res.setContentType("application/pdf");

      // The PDF is an attachment only when pdf.output.attachment is "true"; any other value sends
      // it inline with the same file name.
      if(SreeEnv.getProperty("pdf.output.attachment", "embed").
                           equalsIgnoreCase("true"))
      {
         res.setHeader("extension", "pdf");
         res.setHeader("Content-disposition", "attachment; filename=\"" +
            displayTitle + ".pdf\"");
      }
      else {
         res.setHeader("extension", "pdf");
         res.setHeader("Content-Disposition",
                        "inline; filename=\"" + displayTitle + ".pdf\"");
      }

      try {
         OutputStream out = res.getOutputStream();
         ByteArrayOutputStream bout = null;

         int pageCnt = engine.getPageCount(id);
         // less than 5 pages, buffer in memory
         if(pageCnt > 0 && pageCnt < 5) {
            // Reports with 1 to 4 pages are buffered, so Content-Length can be set. Longer
            // reports, and non-positive counts, stream without a length.
            bout = new ByteArrayOutputStream();
         }

         PDF3Generator pdf = PDF3Generator.getPDFGenerator(
            (bout != null) ? (OutputStream) bout : out);
         // Prepared print pages are used when the engine has them; otherwise RepletPages supplies
         // the pages.
         Vector v = engine.getPrintPages(id, page, 9);
         Enumeration pg = (v == null) ? null : v.elements();

         pdf.generate((pg != null) ? pg : new RepletPages(id, engine, page));

         if(bout != null) {
            byte[] bytes = bout.toByteArray();

            res.setContentLength(bytes.length);
            out.write(bytes);
         }
      }
      catch(Throwable ex) {
         // A failure is logged at INFO, and an error message is written after whatever output was
         // already sent.
         SreeLog.print(ex.toString(), SreeLog.INFO);

         try {
            getWriter(res).println(
                 getErrorMsg("Failed to generate PDF: " + id));
         }
         catch(Exception ex2) {
            SreeLog.print(ex2.toString(), SreeLog.INFO);
         }
      }

      return 3;
   }

   /**
    * Show page html.
    */
   private void showPage(String template, ServiceResponse res,
                         Hashtable params)
      throws IOException
   {
      // The template gets the configured character encoding, which is also used for the writer.
      String encode = SreeEnv.getProperty("html.character.encode", "UTF-8");
      params.put("html.character.encode", encode);
      res.setContentType("text/html");
      PrintWriter writer = new PrintWriter(new OutputStreamWriter(
         res.getOutputStream(), encode));

      HTMLUtil.copyTemplate(template, writer, params);

      writer.flush();
   }
    /**
     * Resource URI per link URI, registered with addURI. getResourceURI falls back to the link URI
     * itself.
     */
    private Hashtable uriMap = new Hashtable();

    protected int showPage(ServiceRequest serviceRequest, Object repletId, int pageNum, Properties properties, String pageId, Principal principal, int mode, DHTMLPage dHTMLPage, String uri, boolean option1, boolean option2, boolean option3, boolean option4, String extra) {
        return showPage(serviceRequest, repletId, pageNum, properties, pageId, principal, mode, dHTMLPage, uri, option1, option2, option3, option4, extra, false);
    }

    protected int showPage(ServiceRequest serviceRequest, Object repletId, int pageNum, Properties properties, String pageId, Principal principal, int mode, DHTMLPage dHTMLPage, String uri, boolean option1, boolean option2, boolean option3, boolean option4, String extra, boolean newReport) {
        Catalog.getCatalog(serviceRequest.getPrincipal());
        // the report is still being generated: show the loading page, which retries later
        if (this.pendingSet.contains(repletId)) {
            // The retry interval is the configured interval, raised by the request's value, and at
            // least 500 ms.
            int interval = Integer.parseInt(SreeEnv.getProperty("html.retry.interval", "1000"));
            if (serviceRequest.getParameter("html.retry.interval") != null) {
                interval = Math.max(interval, Integer.parseInt(serviceRequest.getParameter("html.retry.interval")));
            }
            int retryInterval = Math.max(interval, 500);
            this.retryCnt++;
            // After 10 loading pages since the last cleanup, the interval is multiplied by
            // retryCnt / 10 + 1, capped at 5. For example, 1000 ms at retryCnt 25 gives 3000 ms,
            // and from retryCnt 40 on it stays at 5000 ms.
            if (this.retryCnt > 10) {
                retryInterval *= Math.min(this.retryCnt / 10 + 1, 5);
            }
            Hashtable hashtable = new Hashtable();
            try {
                boolean pregenerated = "true".equals(this.engine.getReportProperty(repletId, "Pregenerated"));
                boolean bursting = "true".equals(this.engine.getReportProperty(repletId, "Bursting"));
                boolean archived = this.archiveIdMap.get(repletId) != null;
                boolean parameterSheet = this.engine.isParameterSheet(repletId);
                boolean adminServlet = SUtil.isAdminServlet();
                boolean canSchedule = this.engine.checkPermission(principal, "__fendato_schedule", 'r');
                boolean queueVisible = "true".equals(SreeEnv.getProperty("html.queue.visible", "true"));
                boolean modeTwo = mode == 2;
                // The add-to-queue option is offered only for a plain live report that the user
                // may schedule, outside the admin servlet, with the queue visible and mode not 2.
                // Cancel is offered whenever mode is not 2.
                if (!pregenerated && !bursting && !archived && !parameterSheet && !adminServlet && canSchedule && queueVisible && !modeTwo) {
                    hashtable.put("ADD_TO_QUEUE", "TRUE");
                }
                if (!modeTwo) {
                    hashtable.put("CANCEL_REPORT", "TRUE");
                }
            } catch (RemoteException e) {
                // the queue and cancel options are left out when the repository can't be reached
            }
            hashtable.put("retryInterval", retryInterval + "");
            hashtable.put("uri", uri + SUtil.getConcat(uri));
            String resourceURI = getResourceURI(uri);
            hashtable.put("resourceURI", resourceURI + SUtil.getConcat(resourceURI));
            hashtable.put("uPageID", pageId);
            hashtable.put("id", Tool.byteEncode(repletId.toString()));
            hashtable.put("pn", pageNum + "");
            hashtable.put("mode", mode + "");
            String servlet = SreeEnv.getProperty("replet.repository.servlet");
            String repositoryURI = servlet == null ? SreeEnv.getProperty("replet.repository.url") : servlet;
            String ajaxURI = repositoryURI == null ? "" + hashtable.get("uri") : repositoryURI;
            hashtable.put("ajaxuri", ajaxURI + SUtil.getConcat(ajaxURI));
            dHTMLPage.setReportTitle(getReportTitle(repletId));
            dHTMLPage.setLoadingPage(true);
            try {
                // A retry poll gets only the marker body, which the client uses to keep waiting.
                if ("true".equals(serviceRequest.getParameter("retry"))) {
                    dHTMLPage.writeBody("___xx_this_is_the_reloading_page_xx__");
                } else {
                    dHTMLPage.writeHeader("<script language=\"JavaScript\" src=\"" + resourceURI + SUtil.getConcat(resourceURI) + "op=resource&name=%2Ffendato%2Fsree%2Finternal" + "%2Fmarkup%2Futil%2Ejs\"></script>");
                    String action = serviceRequest.getParameter("action");
                    String oldAction = action == null ? serviceRequest.getParameter("__action__") : action;
                    if (oldAction != null) {
                        hashtable.put("action", "action=" + oldAction);
                    }
                    // The key is "r" followed by the absolute hash of the replet ID.
                    hashtable.put("key", "r" + Math.abs(repletId.hashCode()));
                    StringWriter scriptWriter = new StringWriter();
                    HTMLUtil.copyTemplate("/fendato/sree/web/markup/loading.js", new PrintWriter(scriptWriter), hashtable, serviceRequest.getPrincipal());
                    dHTMLPage.writeScript(scriptWriter.getBuffer().toString());
                    dHTMLPage.writeStyles("body {overflow: hidden}");
                    StringWriter bodyWriter = new StringWriter();
                    HTMLUtil.copyTemplate("/fendato/sree/web/markup/loading.html", new PrintWriter(bodyWriter), hashtable, serviceRequest.getPrincipal());
                    dHTMLPage.writeBody(bodyWriter.getBuffer().toString());
                }
            } catch (Throwable th) {
                SreeLog.print(th, SreeLog.ERROR);
                dHTMLPage.writeBody(getErrorMsg("Failed to generate page: " + pageNum));
            }
            // Code 2 marks a loading page.
            return 2;
        }
        // Once the replet is ready, an AJAX retry poll gets just the replet ID as its body.
        if ("true".equals(serviceRequest.getParameter("ajaxretry"))) {
            dHTMLPage.writeBody("" + repletId);
            return 1;
        }
        try {
            // A replet with a parameter sheet gets toolbar location 0.
            if (this.engine.isParameterSheet(repletId)) {
                dHTMLPage.setToolbarLocation(0);
            }
            PageGenerator pageGenerator = getPageGenerator(repletId, pageNum, properties, pageId, mode, principal, uri, option1, option2, option3, option4, dHTMLPage);
            if (pageGenerator == null) {
                dHTMLPage.setReportTitle(Catalog.getCatalog().getString("Report Error"));
                RepletException e = new RepletException(Catalog.getCatalog().getString("designer.common.invalidPageFound") + ": " + repletId);
                handleRepletError(dHTMLPage, repletId.toString(), e);
                return 1;
            }
            // The new-report flag and the client's previous action are passed to the generator
            // before it writes the page.
            pageGenerator.setNewReport(newReport);
            String action = serviceRequest.getParameter("action");
            pageGenerator.setOldAction(action == null ? serviceRequest.getParameter("__action__") : action);
            pageGenerator.generate(dHTMLPage);
            return 1;
        } catch (Throwable th) {
            SreeLog.print(th, SreeLog.ERROR);
            dHTMLPage.writeBody(getErrorMsg("Failed to generate page: " + pageNum));
            return 1;
        }
    }

    private int process(Object repletId, int pageNum, RepletCommand repletCommand, Properties properties, String pageId, int mode, Principal principal, DHTMLPage dHTMLPage, String uri, boolean option1, boolean option2, boolean option3, boolean option4) {
        int processOnLoad = 1;
        try {
            // A missing command, or one holding Refresh, regenerates the replet. Refresh and
            // Reprint are removed so they are not turned into script.
            if (repletCommand == null || repletCommand.getCommand(RepletCommand.Refresh.class) != null) {
                this.engine.generateReplet(repletId, null);
                if (repletCommand != null) {
                    repletCommand.removeCommand(RepletCommand.Refresh.class);
                }
            }
            if (repletCommand != null) {
                repletCommand.removeCommand(RepletCommand.Reprint.class);
            }
            if (this.engine.isParameterSheet(repletId)) {
                dHTMLPage.setToolbarLocation(0);
            }
            PageGenerator pageGenerator = getPageGenerator(repletId, pageNum, properties, pageId, mode, principal, uri, option1, option2, option3, option4, dHTMLPage);
            if (pageGenerator == null) {
                throw new RepletException(Catalog.getCatalog().getString("designer.common.invalidPageFound") + ": " + repletId);
            }
            // The remaining command becomes an initCommands function, run 100 ms after the page
            // loads.
            properties.put("script", "function initCommands() " + pageGenerator.getCommand(repletCommand));
            properties.put("onLoad", "window.setTimeout(initCommands, 100);");
            // __action__ is taken out of the properties and passed to the generator as its
            // previous action.
            String oldAction = (String) properties.get("__action__");
            properties.remove("__action__");
            pageGenerator.setOldAction(oldAction);
            pageGenerator.generate(dHTMLPage);
        } catch (RepletException e) {
            // A RepletException carrying a command is handled as an on-load command. INFO-level
            // RepletExceptions are only logged. Any other failure gets an error page.
            if ((e instanceof RepletException) && (e.getInfo() instanceof RepletCommand)) {
                processOnLoad = processOnLoad(repletId, pageNum, (RepletCommand) e.getInfo(), properties, pageId, 0, principal, dHTMLPage, uri, option1, option2, option3, option4);
            } else if (!(e instanceof RepletException) || e.getLogLevel() != SreeLog.INFO) {
                SreeLog.print(e, SreeLog.ERROR);
                dHTMLPage.setReportTitle(Catalog.getCatalog().getString("Report Error"));
                handleRepletError(dHTMLPage, repletId.toString(), e);
            } else {
                SreeLog.print(e, SreeLog.INFO);
            }
        } catch (Throwable th) {
            SreeLog.print(th, SreeLog.ERROR);
            dHTMLPage.setReportTitle(Catalog.getCatalog().getString("Report Error"));
            handleRepletError(dHTMLPage, repletId.toString(), th);
        }
        // Returns 1, or processOnLoad's result, which is also 1.
        return processOnLoad;
    }

    private void expiredResponse(RepletRequest repletRequest, ServiceResponse serviceResponse) throws IOException {
        // The "servlet" parameter is used as the URL prefix of the stylesheet links.
        String string = repletRequest.getString("servlet");
        expiredResponse(string, serviceResponse);
    }

    /**
     * Writes a complete page with the localized session-timeout message and closes the writer.
     */
    public void expiredResponse(String servlet, ServiceResponse serviceResponse) throws IOException {
        serviceResponse.setContentType("text/html");
        PrintWriter writer = getWriter(serviceResponse);
        String message = Catalog.getCatalog().getString("viewer.adhocQueryHandler.sessionTimeout");
        writer.println("<html><head>");
        writer.println("<META content=\"text/html\"; charset=\"" + SreeEnv.getProperty("html.character.encode", "UTF-8") + "\" http-equiv=\"Content-Type\">");
        writer.println("<title>Email Report</title>");
        writer.println("<LINK rel=\"stylesheet\" href=\"" + servlet + "op=resource&name=theme%2Ecss&type=portal\">");
        writer.println("<LINK rel=\"stylesheet\" href=\"" + servlet + "op=" + "resource&name=theme%2Ecss&type=portal&style=true&theme=true\">");
        writer.println("</head>");
        writer.println("<body bgcolor=white><center><b><br><p>" + message + "</p></b></center>");
        writer.println("</body></html>");
        writer.flush();
        writer.close();
    }

    private int processDbConnection(RepletRequest repletRequest, ServiceRequest serviceRequest, ServiceResponse serviceResponse, String id, String dataSource) throws RepletException {
        String linkURI = serviceRequest.getLinkURI();
        Catalog catalog = Catalog.getCatalog(serviceRequest.getPrincipal());
        DHTMLPage dHTMLPage = new DHTMLPage(linkURI, serviceRequest);
        // The form posts back to this link URI in the original target window, with every
        // non-credential parameter carried along as a hidden input.
        String target = serviceRequest.getParameter("target");
        if (target == null) {
            target = "";
        }
        String resourceURI = getResourceURI(linkURI);
        String cssPath = SreeEnv.getProperty("html.parameter.dialog.css", "");
        String formName = serviceRequest.getReportPrefix() != null ? serviceRequest.getReportPrefix() + "request" : "request";
        if (cssPath.length() <= 0 || getClass().getResource(cssPath) == null) {
            dHTMLPage.writeImports("<link rel=\"stylesheet\" href=\"" + resourceURI + SUtil.getConcat(resourceURI) + "op=ResourceFile&name=%2Ffendato%2Fsree%2Finternal%2Fmarkup%2F" + "paraDefault%2Ecss\" type=\"text/css\">");
        } else {
            dHTMLPage.writeImports("<link rel=\"stylesheet\" href=\"" + resourceURI + SUtil.getConcat(resourceURI) + "op=ResourceFile&name=" + cssPath + "\"type=\"text/css\">");
        }
        dHTMLPage.writeImports("<script language='JavaScript' src='" + resourceURI + SUtil.getConcat(resourceURI) + "op=resource&name=%2Ffendato%2Fsree%2Finternal" + "%2Fmarkup%2FencodeUtil%2Ejs'></script>");
        dHTMLPage.writeScript("function keydown() {\n");
        dHTMLPage.writeScript("   var keycode = event.keyCode\n");
        dHTMLPage.writeScript("   if(keycode == \"13\"){ \n");
        dHTMLPage.writeScript("      byteEncodeValues(); \n");
        dHTMLPage.writeScript("      document." + formName + ".submit();\n");
        dHTMLPage.writeScript("      if(window.name != \"pageFrame" + HTMLUtil.getSessionID(serviceRequest) + "\")\n");
        dHTMLPage.writeScript("         window.setTimeout(\"close();\",200);\n");
        dHTMLPage.writeScript("   }\n");
        dHTMLPage.writeScript("}\n");
        dHTMLPage.writeScript("document.onkeydown = keydown;\n");
        dHTMLPage.writeScript("function byteEncodeValues() {\n");
        dHTMLPage.writeScript("var count = document." + formName + ".length;\n");
        dHTMLPage.writeScript("for(var i = 0; i < count; i++) {\n");
        dHTMLPage.writeScript("   var formObj = document." + formName + ".elements[i];\n");
        dHTMLPage.writeScript("   var formType = formObj.type;\n");
        dHTMLPage.writeScript("   if(formType == 'text') {\n");
        dHTMLPage.writeScript("      formObj.value = byteEncode(formObj.value);\n");
        dHTMLPage.writeScript("   } else if(formType.indexOf('select') >= 0) {\n");
        dHTMLPage.writeScript("      var selLen = formObj.length; \n");
        dHTMLPage.writeScript("      for(var j = 0; j < selLen; j++) {\n");
        dHTMLPage.writeScript("         formObj.options[j].value =  \n");
        dHTMLPage.writeScript("            byteEncode(formObj.options[j].value);\n");
        dHTMLPage.writeScript("      }\n");
        dHTMLPage.writeScript("   }\n");
        dHTMLPage.writeScript("}\n");
        dHTMLPage.writeScript("}\n");
        dHTMLPage.writeBody("<FORM name=\"" + formName + "\" action=\"" + linkURI + "\" method=POST " + "target=\"" + escapeAttribute(target) + "\">\n");
        Enumeration parameterNames = serviceRequest.getParameterNames();
        while (parameterNames.hasMoreElements()) {
            String name = (String) parameterNames.nextElement();
            String value = serviceRequest.getParameter(name);
            // Parameters starting "_Db_" are left out, so credentials typed earlier are not echoed
            // back. Names are byte-encoded, and values containing a double quote use byteEncode
            // with true.
            if (!name.startsWith("_Db_")) {
                String encoded;
                if (value.indexOf("\"") >= 0) {
                    encoded = Tool.byteEncode(value, true);
                } else {
                    encoded = Tool.byteEncode(value);
                }
                dHTMLPage.writeBody("<input type=\"hidden\" name=\"" + Tool.byteEncode(name) + "\" " + "value=\"" + encoded + "\">");
            }
        }
        dHTMLPage.writeBody("<CENTER><TABLE BORDER=0 CELLSPACING=10>\n");
        dHTMLPage.writeBody("<TR>");
        dHTMLPage.writeBody("<TD ALIGN=RIGHT>" + catalog.getString("User") + ":</TD>");
        // The fields are named "_Db_User_<datasource>" and "_Db_Password_<datasource>".
        // createRequest0 copies such parameters onto request attributes, and
        // createSubQueryParameters passes them to queries.
        dHTMLPage.writeBody("<TD><INPUT type=text name=\"_Db_User_" + dataSource + "\">\n</TD></TR><TR>");
        dHTMLPage.writeBody("<TD ALIGN=RIGHT>" + catalog.getString("Password") + ":</TD>");
        dHTMLPage.writeBody("<TD><INPUT type=password name=\"_Db_Password_" + dataSource + "\">\n</TD>");
        dHTMLPage.writeBody("</TR>");
        dHTMLPage.writeBody(new StringBuilder().append("<TR><TD colspan=2><CENTER><input type=button value=\"").append(catalog.getString("OK")).append("\"").append(" onClick='byteEncodeValues(); ").append("document.").append(formName).append(".submit(); ").append("if(window.name != \"pageFrame").append(HTMLUtil.getSessionID(serviceRequest)).append("\") window.setTimeout(\"close();\", ").append(SreeEnv.getProperty("html.submit.delay", "200")).append("); ' >\n&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<input ").append("type=button value=\"").append(catalog.getString("Cancel")).append("\" onClick='if(window.name != \"pageFrame").append(HTMLUtil.getSessionID(serviceRequest)).append("\") window.close();'></CENTER>").append("\n</TD></TR>").toString());
        dHTMLPage.writeBody("</TABLE></CENTER></FORM>");
        String dialogPath = SreeEnv.getProperty("html.parameter.dialog", "/fendato/sree/web/parameter.html");
        InputStream resourceAsStream = getClass().getResourceAsStream(dialogPath);
        if (resourceAsStream == null) {
            SreeLog.print("Resource not found: " + dialogPath + ", use default request dialog", SreeLog.ERROR);
        }
        // With the parameter.html template on the classpath, the form is wrapped in it and the
        // method returns 3. Otherwise the DHTML page is set and the method returns 1.
        if (resourceAsStream != null) {
            try {
                Hashtable hashtable = new Hashtable();
                hashtable.put("report.title", catalog.getString("Database Connection Parameters"));
                String dialogCss = SreeEnv.getProperty("html.parameter.dialog.css", "");
                if (dialogCss.length() <= 0 || getClass().getResource(dialogCss) == null) {
                    hashtable.put("parameter.css", "<link rel=\"stylesheet\" href=\"" + resourceURI + SUtil.getConcat(resourceURI) + "op=ResourceFile&name=" + "%2Ffendato%2Fsree%2Finternal%2Fmarkup%2F" + "paraDefault%2Ecss\" type=\"text/css\">");
                } else {
                    hashtable.put("parameter.css", "<link rel=\"stylesheet\" href=\"" + resourceURI + SUtil.getConcat(resourceURI) + "op=ResourceFile&name=" + dialogCss + "\" type=\"text/css\">");
                }
                hashtable.put("report.parameters", dHTMLPage.getHeader() + "\n" + dHTMLPage.getImports() + "\n<script language=\"JavaScript\">" + dHTMLPage.getScript() + "</script>\n" + dHTMLPage.getBody());
                PrintWriter writer = getWriter(serviceResponse);
                serviceResponse.setContentType("text/html");
                HTMLUtil.copyTemplate(resourceAsStream, writer, hashtable);
                writer.flush();
                writer.close();
                resourceAsStream.close();
                return 3;
            } catch (Exception e) {
                SreeLog.print(e, SreeLog.WARNING);
            }
        }
        serviceResponse.setDHTMLPage(dHTMLPage);
        return 1;
    }

    /**
     * Lets getPageGenerator pass the last search's details to each page generator.
     */
    protected SearchInfo getLastSearchInfo(Object obj) {
        return (SearchInfo) this.lastInfoMap.get(obj);
    }

    private static String escapeAttribute(String value) {
        // The value must not be null. The five markup characters become entities.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public String getResourceURI(String uri) {
        // A link URI without a registered mapping is returned unchanged.
        String resourceURI = (String) this.uriMap.get(uri);
        if (resourceURI == null) {
            resourceURI = uri;
        }
        return resourceURI;
    }

    public void addURI(String uri, String resourceURI) {
        this.uriMap.put(uri, resourceURI);
    }

    /**
     * Check if the replets run in this process, not on the engine of an RMI or CORBA server,
     * which takes no service request or response.
     */
    private static boolean isLocalEngine() {
        // A failure to look up the repository counts as local.
        try {
            return SUtil.getRepletRepository() instanceof RepletEngine;
        }
        catch (Exception ex) {
            return true;
        }
    }

    protected RepletRequest createRequest(String str, ServiceRequest serviceRequest, ServiceResponse serviceResponse, boolean z) {
        // Starts from a new RepletRequest with the given name.
        return createRequest0(new RepletRequest(str), str, serviceRequest, serviceResponse, z);
    }

    protected RepletRequest createRequest0(RepletRequest repletRequest, String str, ServiceRequest serviceRequest, ServiceResponse serviceResponse, boolean z) {
        if (isLocalEngine()) {
            repletRequest.setParameter("__service_request__", serviceRequest);
            repletRequest.setParameter("__service_response__", serviceResponse);
        }
        String parameter = serviceRequest.getParameter("req");
        Map optionalParameterMap = getOptionalParameterMap(serviceRequest);
        HashSet hashSet = this.requestKeywords;
        // When both name and target are present, they are treated as control values too, on a
        // copy, so the shared keyword set is left unchanged.
        if (serviceRequest.getParameter("name") != null && serviceRequest.getParameter("target") != null) {
            hashSet = (HashSet) this.requestKeywords.clone();
            hashSet.add("name");
            hashSet.add("target");
        }
        String sourceKey = "__eventSource__";
        String sourceValueKey = "__eventSourceValue__";
        String eventSource = Tool.byteDecode(serviceRequest.getParameter(sourceKey));
        String eventSourceValue = Tool.byteDecode(serviceRequest.getParameter(sourceValueKey));
        // An __eventSource__ and __eventSourceValue__ pair, both decoded, sets one parameter named
        // by the source. An empty value is ignored.
        if (eventSource != null && eventSourceValue != null && eventSourceValue.length() > 0) {
            repletRequest.setParameter(eventSource, eventSourceValue);
        }
        Enumeration parameterNames = serviceRequest.getParameterNames();
        while (parameterNames.hasMoreElements()) {
            String name = (String) parameterNames.nextElement();
            // With z true every parameter is copied; otherwise the keywords are skipped.
            if (z || !hashSet.contains(name)) {
                String[] parameterValues = serviceRequest.getParameterValues(name);
                String[] strArr = parameterValues.clone();
                Object[] objArr = new Object[strArr.length];
                // Each value is byte-decoded and then decoded into a typed object. Several values
                // become an array, and a single value is set as it is.
                for (int i = 0; i < strArr.length; i++) {
                    strArr[i] = Tool.byteDecode(strArr[i]);
                    objArr[i] = Tool.decodeParameter(strArr[i]);
                }
                // An optional parameter with exactly one empty value is removed instead of set.
                if (!optionalParameterMap.containsKey(Tool.byteDecode(parameter + "." + name)) || strArr.length != 1 || !strArr[0].equals("")) {
                    if (objArr.length > 1) {
                        repletRequest.setParameter(Tool.byteDecode(name), objArr);
                    } else {
                        repletRequest.setParameter(Tool.byteDecode(name), objArr[0]);
                    }
                    // A request name ending in ".x" is trimmed once, and the current parameter is
                    // set to its own name.
                    if (str.endsWith(".x")) {
                        str = str.substring(0, str.length() - 2);
                        repletRequest.setParameter(name, name);
                    }
                } else {
                    // an empty optional parameter is dropped from the request
                    repletRequest.remove(name);
                }
            }
        }
        // "_Db_" request attributes are copied into the replet request, and "_Db_" parameters are
        // copied back to attributes. Credentials from a login form thus reach later requests built
        // while handling this one.
        Enumeration attributeNames = serviceRequest.getAttributeNames();
        while (attributeNames.hasMoreElements()) {
            String attributeName = (String) attributeNames.nextElement();
            if (attributeName.startsWith("_Db_")) {
                repletRequest.setParameter(attributeName, serviceRequest.getAttribute(attributeName));
            }
        }
        Enumeration requestParameterNames = repletRequest.getParameterNames();
        while (requestParameterNames.hasMoreElements()) {
            String name = (String) requestParameterNames.nextElement();
            if (name.startsWith("_Db_")) {
                serviceRequest.setAttribute(name, repletRequest.getParameter(name));
            }
        }
        return repletRequest;
    }

    private Map getOptionalParameterMap(ServiceRequest serviceRequest) {
        // The optional-element list is comma-separated. Each item is byte-decoded and used as a
        // key with an empty value.
        String[] split = Tool.split(serviceRequest.getParameter("__FENDATO_OPTIONAL_ELEMENTS__"), ",");
        Hashtable hashtable = new Hashtable();
        for (int i = 0; i < split.length; i++) {
            hashtable.put(Tool.byteDecode(split[i]), "");
        }
        return hashtable;
    }

	protected PageGenerator getPageGenerator(Object rid, int idx,
											 Properties headers,
											 String ctxPath, int mode,
											 Principal pal,
											 String uri, boolean table,
											 boolean support, boolean overlay,
											 boolean popup, DHTMLPage page)
	{
		RepletContext ctx = null;

		try {
			ctx = engine.getRepletContext(rid);
		}
		catch(Exception e) {
			SreeLog.print(e, SreeLog.ERROR);
		}

		PageGenerator pgen;
		StylePage spage;
		boolean jscript = true, ns4 = true;

		String layout = null;

		// The table flag forces table layout. Otherwise html.layout, default "auto", is used;
		// outside mode 1 the report's own layout takes precedence unless it is empty or "auto".
		if(table) {
			layout = "table";
		}
		else {
			String dlayout = SreeEnv.getProperty("html.layout", "auto").toLowerCase();
			layout = dlayout;

			if(mode != 1) { // not analysis mode
				if(ctx != null) {
					layout = ctx.getLayout();
				}

				if(layout == null || layout.equals("") || layout.equals("auto")) {
					layout = dlayout;
				}
			}
		}

		String name = getReportTitle(rid);

		try {
			spage = engine.getPage(rid, idx);

			// Returns null when the page does not exist or anything below fails.
			if(spage == null) {
				return null;
			}

			boolean tableLayout = layout.equals("table");

			// shrink the page height to the bottom of the last paintable
			if(mode == 3) {
				// Mode 3 shrinks the page height to the lowest paintable bottom. For example,
				// bottoms at 120 and 300 give height 300.
				int h = 0;

				for(int i = 0; i < spage.getPaintableCount(); i++) {
					Paintable paintable = spage.getPaintable(i);
					Rectangle rect = paintable.getBounds();
					h = Math.max(h, rect.y + rect.height);
				}

				Dimension dim = spage.getPageDimension();
				dim.height = h;
				spage.setPageDimension(dim);
			}

			String tempDir = SreeEnv.getProperty("html.directory", ".");
			SearchInfo info = getLastSearchInfo(rid);
			// The User-Agent header decides between the generator kinds.
			jscript = SUtil.isIE(headers.getProperty("User-Agent"));
			ns4 = SUtil.isNS4(headers.getProperty("User-Agent"));

			boolean fwidget = false;

			// non table layou will display everything ok in ns4 browser,
			// except form, we should use table layout for ns4 browser
			if(!tableLayout && spage != null && ns4) {
				// A page holding a field painter, under a user agent matched by SUtil.isNS4, is
				// switched to table layout.
				for(int i = 0; i < spage.getPaintableCount(); i++) {
					Paintable paintable = spage.getPaintable(i);

					if(paintable instanceof PainterPaintable) {
						PainterPaintable ppaintable = (PainterPaintable) paintable;

						if(ppaintable.getPainter() instanceof FieldPainter) {
							fwidget = true;
							break;
						}
					}
				}
			}

			// Mode 1 uses PageGeneratorE. Table layout, or a field widget under that agent, uses
			// PageGeneratorT. Either "css2", or "auto" under an agent matched by SUtil.isIE, uses
			// PageGeneratorCSS, because && binds before ||. Other NS4-type agents get
			// PageGeneratorT with table CSS, and everything else gets PageGeneratorP.
			if(mode == 1) {
				pgen = new PageGeneratorE(
					rid, spage, idx, engine, uri, tempDir, headers, ctxPath,
					name, pal, mode, info);
			}
			else if(tableLayout || (fwidget && ns4)) {
				pgen = new PageGeneratorT(
					rid, spage, idx, engine, uri, tempDir, headers, ctxPath,
					name, pal, mode, info);
			}
			else if(jscript && layout.equals("auto") || layout.equals("css2")) {
				pgen = new PageGeneratorCSS(
					rid, spage, idx, engine, uri, tempDir, headers, ctxPath,
					name, pal, mode, info);
			}
			else if(ns4) {
				PageGeneratorT pgent = new PageGeneratorT(
					rid, spage, idx, engine, uri, tempDir, headers, ctxPath,
					name, pal, mode, info);
				pgent.setTableCSS(jscript);
				pgen = pgent;
			}
			else {
				pgen = new PageGeneratorP(
					rid, spage, idx, engine, uri, tempDir, headers, ctxPath,
					name, pal, mode, info);
			}

			if(pgen != null) {
				// A registered resource URI replaces the generator's URI only when it differs from
				// the link URI.
				String attrURI = getResourceURI(uri);

				if(!attrURI.equals(uri)) {
					pgen.setURI(attrURI);
				}
			}

			// Each generator gets the viewer actions, the archived flag, the browser capabilities,
			// the report mode and the previous URL.
			pgen.setViewerActions(getViewerActions(rid));
			pgen.setArchived(archiveIdMap.get(rid) != null);
			pgen.setFrameSupported(support);
			if(ctx != null) {
				pgen.setReportMode(ctx.getReportMode());
			}
			pgen.setFloatToolbarSupported(overlay);
			pgen.setForcePDFPopup(popup);

			String previousURL = (String) previousURLMap.get(rid);
			pgen.setPreviousURL(previousURL);

			// Mode 1 pages also try to show the analytic toolbar.
			if(mode == 1) {
				page.writeScript("try {\n");
				page.writeScript("   showAnalyticToolbar();\n");
				page.writeScript("} catch(ex_flash) {\n");
				page.writeScript("}\n");
			}

			return pgen;
		}
		catch(Throwable exc) {
			SreeLog.print(exc, SreeLog.ERROR);
		}

		return null;
	}

	protected int processFlashMovie(RepletRequest rreq, ServiceRequest req,
									ServiceResponse res, String uri)
	{
		String attrURI = getResourceURI(req.getLinkURI());
		String name = req.getParameter("name");
		// Any wmode value becomes "transparent".
		String wmode = req.getParameter("wmode") == null ? null : "transparent";
		String identifier = req.getParameter("identifier");
		String fwidth = req.getParameter("frameWidth");
		String fheight = req.getParameter("frameHeight");
		String params = "uri=" + attrURI + "&identifier=" + identifier;
		String title = req.getParameter("title");
		String drillfrom = req.getParameter("drillfrom");
		boolean dashboard = "true".equals(req.getParameter("isDashboard"));

		// drillfrom is passed on unless it is the "_DRILL_FROM_" placeholder.
		if(drillfrom != null && !"_DRILL_FROM_".equals(drillfrom)) {
			params = params + "&drillfrom=" + drillfrom;
		}

		try {
			PortalThemesManager manager = PortalThemesManager.getManager();
			String colorScheme = manager.getColorScheme();
			String fontFamily = manager.getFontFamily();
			boolean eaEnabled = false;
			boolean reportEnabled = Tool.isComponentAvailable("Report");
			Principal principal = req.getPrincipal();
			Catalog catalog = Catalog.getCatalog(principal);

			// The worksheet flag is on when the DataWorksheet extension is enabled for the user.
			// Otherwise, for a dashboard, it is on only when the identifier's asset scope equals
			// 4.
			if(WebService.isWebExtEnabled(engine, principal, "DataWorksheet")) {
				eaEnabled = true;
			}
			else if(dashboard) {
				eaEnabled = AssetEntry.createAssetEntry(Tool.byteDecode(identifier)).getScope() == 4;
			}

			params = params + "&isDashboard=" + dashboard;
			params = params + "&theme=" + colorScheme;
			params = params + "&fontFamily=" + fontFamily;
			params = params + "&EAEnabled=" + eaEnabled;
			params = params + "&ReportEnabled=" + reportEnabled;

			if(fwidth != null && fheight != null) {
				params = params + "&frameWidth=" + fwidth;
				params = params + "&frameHeight=" + fheight;
			}

			if(principal != null) {
				params = params + "&principal=" + Tool.encodeURL(principal.getName());
			}

			// pass the hyperlink parameters on to the movie
			for(Enumeration enu = req.getParameterNames(); enu.hasMoreElements(); ) {
				// Parameters whose names contain "__HYPERLINK_" are passed to the movie encoded.
				String pname = enu.nextElement() + "";

				if(pname.indexOf("__HYPERLINK_") >= 0) {
					params = params + "&" + pname + "=" +
						Tool.encodeParameter(req.getParameter(pname));
				}
			}

			PrintWriter writer = getWriter(res);
			res.setContentType("text/html");

			if(title == null) {
				title = catalog.getString("Style Intelligence");
			}

			writer.println("<html>");
			writer.println("<head>");
			writer.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" +
				SreeEnv.getProperty("html.character.encode", "UTF-8") + "\">");
			writer.println("</head>");
			writer.println("<body style=\"margin:0px;\">");

			// The principal's name is escaped before it goes into the script.
			if(principal != null) {
				writer.println("<script language=\"JavaScript\">");
				writer.println("var principal = '" +
					escapeScriptString(principal.getName()) + "';");
				writer.println("</script>");
			}

			writer.println("<script language='JavaScript' src='" + attrURI + SUtil.getConcat(attrURI) +
				"op=Resource&name=/fendato/sree/internal/markup/browserCheck.js'></script>\n");
			writer.println("<script language='JavaScript' src='" + attrURI + SUtil.getConcat(attrURI) +
				"op=Resource&name=/fendato/sree/internal/markup/encodeUtil.js'></script>\n");
			writer.println("<script language='JavaScript' src='" + attrURI + SUtil.getConcat(attrURI) +
				"op=Resource&name=/fendato/sree/internal/markup/util.js'></script>\n");
			writer.println("<script language='JavaScript' src='" + attrURI + SUtil.getConcat(attrURI) +
				"op=Resource&name=/fendato/sree/adm/markup/entries.js'></script>\n");
			writer.println("<script language='JavaScript' src='" + attrURI + SUtil.getConcat(attrURI) +
				"op=Resource&name=/fendato/analytic/web/toolbar.js'></script>\n");
			writer.println("<script language='JavaScript' src='" + attrURI + SUtil.getConcat(attrURI) +
				"op=Resource&name=/fendato/sree/web/commands.js'></script>\n");
			writer.println("<script language='JavaScript' src='" + attrURI + SUtil.getConcat(attrURI) +
				"op=Resource&name=/fendato/sree/web/flash.js'></script>\n");
			writer.println("<script language=\"JavaScript\">");
			writer.println("var isInternetExplorer = navigator.appName.indexOf(\"Microsoft\") != -1;");
			writer.println("var nwidth, nheight;");
			writer.println("");
			writer.println("function runCommand(cmd, args) {");
			writer.println("   _DoFSCommand(cmd, args);");
			writer.println("}");
			writer.println("");
			writer.println("function _DoFSCommand(command, args) {");
			writer.println("   if(command == \"refreshTree\") {");
			writer.println("      var broker = isii_EventBroker.getBroker(getRoot(self));");
			writer.println("      broker.publish(\"refreshTree\", {\"reloadvs\" : false});");
			writer.println("   }");
			writer.println("   else if(command == \"showHyperlink\") {");
			writer.println("      Element.setTimeout(window, 500, null,function() {eval(args);});");
			writer.println("   }");
			writer.println("   else if(command == \"export\") {");
			writer.println("        window.check=false;");
			writer.println("        if(document.all) {");
			writer.println("           window.open(args);");
			writer.println("        }");
			writer.println("        else {");
			writer.println("           window.location=args;");
			writer.println("        }");
			writer.println("   }");
			writer.println("   else if(command == \"changeDefaultTitle\") {");
			writer.println("      try{");
			writer.println("         var titleStr = args == 'true' ? \"" + catalog.getString("Report") +
				"\" : \"" + escapeScriptString(title) + "\";");
			writer.println("         if(getRoot(self).isPortalPage == true) {");
			writer.println("            getRoot(self).document.title = titleStr;");
			writer.println("         }");
			writer.println("      }");
			writer.println("      catch(e){}");
			writer.println("   }");
			writer.println("   else if(command == 'sheetHelp') {");
			writer.println("        var helpid = args != null ? '#' + args : '';");
			writer.println("        window.open('" + attrURI + SUtil.getConcat(attrURI) +
				"op=Resource&localization=true&name=/srhelp/_HTMLDoc.htm' + helpid," +
				" 'helpWin2', 'width=800,height=600,toolbar=no,locationbar=no," +
				"menubar=no,scrollbars=yes,resizable=yes');");
			writer.println("   }");
			writer.println("}");
			writer.println("function popViewsheet(path, owner, uri, identifier) {");
			writer.println("   var entry = new ViewsheetEntry(path, owner);");
			writer.println("   entry.setIdentifier(identifier);");
			writer.println("   showExploreView('', uri, entry, '" + colorScheme + "', '" +
				fontFamily + "', '" + eaEnabled + "', '" + reportEnabled + "');");
			writer.println("}");
			writer.println("function editViewsheet(path, owner, uri, layout, id) {");
			writer.println("   var entry = new ViewsheetEntry(path, owner);");
			writer.println("   showExploratoryAnalyzer('', uri, entry, '" + colorScheme + "', '" +
				fontFamily + "', '" + eaEnabled + "', '" + reportEnabled + "', layout, id);");
			writer.println("}");
			writer.println("</script>");
			writer.println("<script language=\"JavaScript\">");
			writer.print("  showFlash(document, '" + attrURI + "'," + "'" +
				escapeScriptString(name) + "', '" + escapeScriptString(params) + "', '" +
				colorScheme + "'," + "'" + fontFamily + "', '" + eaEnabled + "'");

			if(wmode != null) {
				writer.print(",'" + wmode + "'");
			}
			else {
				writer.print(", null");
			}

			// The frame size reaches the script only when both values pass isNumber.
			if(fwidth != null && fheight != null && isNumber(fwidth) && isNumber(fheight)) {
				writer.print("," + fwidth.trim() + "," + fheight.trim());
			}

			writer.println(")");
			writer.println("doUnload(\"\", false, \"" + escapeScriptString(name) + "\");");
			writer.println("</script>");
			writer.println("</body>");
			writer.println("</html>");
			writer.flush();

			// The writer stays open for dashboard requests.
			if(!"true".equals(req.getParameter("isDashboard"))) {
				writer.close();
			}
		}
		catch(Exception e) {
			SreeLog.print(e, SreeLog.ERROR);
		}

		return 3;
	}

	/**
	 * Process drill events: runs the sub query and returns the drill
	 * parameters to the client.
	 */
	protected int processDrill(ServiceRequest req, ServiceResponse res,
							   String uri) throws IOException, RepletException,
		SRSecurityException {
		// The sub-query results become request parameters before the drill reply is built.
		Hashtable subQueryParameters = createSubQueryParameters(req);

		for(Enumeration e = subQueryParameters.keys(); e.hasMoreElements(); ) {
			String paramName = (String) e.nextElement();
			req.setParameter(paramName, (String)subQueryParameters.get(paramName));
		}

		processDrillParameters(req, res, subQueryParameters);

		return 1;
	}

	private void processDrillParameters(ServiceRequest req, ServiceResponse res, Hashtable ht) {
		// createContainer returning null means the drill parameters could not be read, and the
		// client gets a localized error.
		XMLContainer container = createContainer(req);
		if(container == null) {
			HTMLUtil.writeAJAXResult(Catalog.getCatalog(req.getPrincipal()).getString("viewer.autodrill.paramError"), res);
			return;
		}

		Enumeration keys = ht.keys();
		StringBuffer pstr = new StringBuffer();
		XMLContainer result=  new XMLContainer();
		while(keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			String value = (String)ht.get(key);
			result.put(key, value);
			// The query pairs use each key up to its last "[", so "Region[0]" posts as "Region".
			// The leading "&" is removed afterwards.
			int idx = key.lastIndexOf("[");
			String ptag = idx >= 0 ? key.substring(0,idx) : key;
			pstr.append("&" + ptag + "=" + value);
		}

		String dname = (String) container.get("name");

		String target = req.getParameter("target");
		if(target == null) {
			target = "";
		}
		String pval = pstr.toString();
		if(pval.startsWith("&")) {
			pval = pval.substring(1);
		}

		result.put("drillURL", dname);
		result.put("target", target);
		result.put("pstr", pval);
		result.put("linkType", req.getParameter("linkType"));
		result.put("viewsheet", req.getParameter("viewsheet"));

		if(req.getParameter("req") != null) {
			result.put("reqname", req.getParameter("req"));
		}

		if(req.getParameter("disableParameterSheet") != null) {
			result.put("disableParameterSheet", req.getParameter("disableParameterSheet"));
		}

		String uri = req.getLinkURI();
		getResourceURI(uri);

		String previousID = req.getParameter("previousID");
		String previousMode = req.getParameter("previousMode");
		String previousPn = req.getParameter("previousPn");

		// The previous report's ID, mode and page are appended to the servlet URI, starting with
		// "?", so the drill target can link back.
		uri = previousID == null ? uri : uri + "?previousID=" + previousID + "&previousMode=" +
			previousMode + "&previousPn=" + previousPn;

		result.put("servlet", uri);
		HTMLUtil.writeAJAXResult(result, res);
	}

	private void showWebPage(ServiceRequest req, ServiceResponse res, Hashtable ht) {
		String uri = req.getLinkURI();
		DHTMLPage page = new DHTMLPage(uri, req);
		showWebPage(req, res, page, ht);
	}

	private void showWebPage(ServiceRequest req, ServiceResponse res, DHTMLPage page, Hashtable ht) {
		Enumeration keys = ht.keys();
		StringBuffer pstr = new StringBuffer();

		// Each sub-query value is set on the request and appended as an "&key=value" pair for
		// showWebDrillURL.
		while(keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			String value = (String)ht.get(key);
			req.setParameter(key, value);
			pstr.append("&" + key + "=" + value);
		}

		String uri = req.getLinkURI();
		String attrURI = getResourceURI(uri);

		String path = req.getParameter("url");
		String target = req.getParameter("target");
		target = target == null ? "" : target;
		String params = pstr.toString();

		page.writeImports("<script language='JavaScript' src='" + attrURI + SUtil.getConcat(attrURI) +
				"op=resource&name=%2Ffendato%2Fsree%2Finternal" +
				"%2Fmarkup%2FencodeUtil%2Ejs'></script>");
		page.writeImports("<script language=\"JavaScript\" src=\"" + attrURI + SUtil.getConcat(attrURI) +
			"op=Resource&name=%2Ffendato%2Fsree%2Fweb%2Fcommands%2Ejs\"></script>");
		page.writeBody("<script>");
		page.writeBody("showWebDrillURL('" + escapeScriptString(path) + "', '" +
			escapeScriptString(params) + "', '" + escapeScriptString(target) + "');");
		page.writeBody("</script>");

		res.setDHTMLPage(page);
	}

	private Hashtable createSubQueryParameters(ServiceRequest req) throws RemoteException {
		Principal principal = req.getPrincipal();
		String queryName = req.getParameter("query");
		// A missing query name, or one the repository does not know, gives an empty table of
		// parameters.
		XQuery query = XFactory.getRepository().getQuery(queryName);
		Hashtable parameters = new Hashtable();

		TableLens tl;
		if (query != null) {
			XSessionManager smanager = XSessionManager.getSessionManager();
			VariableTable vars = new VariableTable();

			// only the first variable of the query is supported
			Enumeration vnames = query.getVariableNames();
			// Only the first variable of the query gets a value: the decoded sub_query_param,
			// converted to the variable's declared type when it is a user variable.
			String vname = null;

			if(vnames.hasMoreElements()) {
				vname = (String) vnames.nextElement();
			}

			if(vname != null) {
				String param = Tool.byteDecode(req.getParameter("sub_query_param"));
				Object value = param == null ? null : Tool.decodeParameter(param);

				// convert the string value to the type of the variable
				XVariable var;
				if(value instanceof String && (var = query.getVariable(vname)) instanceof UserVariable) {
					value = Tool.getData(((UserVariable) var).getTypeNode().getType(), value);
				}

				vars.put(vname, value);
			}

			// "_Db_" attributes are passed to the query as variables too.
			for (Enumeration enu = req.getAttributeNames();
				enu.hasMoreElements(); ) {
				String attr = (String)enu.nextElement();
				if (attr.startsWith("_Db_")) {
					vars.put(attr, req.getAttribute(attr));
				}
			}

			try {
				tl = smanager.getXNodeTableLens(query, vars, principal);
				int hcount = tl.getHeaderRowCount();
				// moreRows(hcount) makes sure the first data row, at index hcount, is loaded
				// before it is read.
				tl.moreRows(hcount);

				for (Enumeration enu = req.getParameterNames();
					enu.hasMoreElements(); ) {
					String pname = (String)enu.nextElement();
					String cname;

					// Each "Param_<name>" parameter names a column of the result. Its first-row
					// value is stored encoded under <name>, so Param_region=Region stores that
					// row's Region value as "region". Unknown columns are skipped.
					if(pname.startsWith("Param_")) {
						cname = pname.substring("Param_".length());

						int col = Util.findColumn(tl, req.getParameter(pname));
						if(col >= 0) {
							try {
								Object value = tl.getObject(hcount, col);
								value = Tool.encodeParameter(value);
								parameters.put(cname, value);
							}
							catch(Exception e) {
							}
						}
					}
				}
			}
			catch(Exception ex) {
				SreeLog.print(ex, SreeLog.ERROR);
			}
		}

		return parameters;
	}

	/**
	 * Checks whether a value is a plain decimal number.
	 */
	private static boolean isNumber(String value) {
		// The last character must be a digit or '.'. This rules out strings that
		// Double.parseDouble would still accept, such as "10d", "NaN" or "Infinity"; "12.5" passes
		// and "" fails.
		String str = value.trim();

		if(str.isEmpty() || !Character.isDigit(str.charAt(str.length() - 1)) &&
			str.charAt(str.length() - 1) != '.')
		{
			return false;
		}

		try {
			Double.parseDouble(str);
			return true;
		}
		catch(NumberFormatException ex) {
			return false;
		}
	}
	/**
	 * Process iframe report
	 */
	protected int processIFrame(RepletRequest isreq, 
		ServiceRequest sreq, ServiceResponse sres, String op) {
		Hashtable ctable = new Hashtable();
		String linkuri = sreq.getLinkURI();
		String resourceURI = getResourceURI(linkuri);

		ctable.put("servlet", linkuri + SUtil.getConcat(linkuri));
		ctable.put("resourceURI", resourceURI + SUtil.getConcat(resourceURI));

		String op2 = sreq.getParameter("op");
		String action = sreq.getParameter("action");
		String ID = sreq.getParameter("ID");
		String elemId = sreq.getParameter("elemId");

		if(action == null) {
			action = "";
		}

		if(sreq.isFloatToolbarSupported()) {
			ctable.put("FLOAT_TOOLBAR", "true");
		}
		else {
			ctable.put("NO_FLOAT_TOOLBAR", "true");
		}

		PortalThemesManager manager = PortalThemesManager.getManager();
		String theme = manager.getColorScheme();
		String fontFamily = manager.getFontFamily();

		ctable.put("theme", theme);
		ctable.put("fontFamily", fontFamily);

		// frameeditor shows either the element page (action getflash), with the encoded principal
		// name, or an iframe that refreshes the replet with refresh=false, mode 1, adhoc=true and
		// rmode 1.
		if("frameeditor".equalsIgnoreCase(op2)) {
			String URL;
			ctable.put("ID", ID);
			sreq.setAttribute("source", "");

			try {	
				if("getflash".equalsIgnoreCase(action)) {
					ctable.put("elemId", elemId);
					ctable.put("operation", sreq.getParameter("operation"));
					ctable.put("type", sreq.getParameter("type"));
					// pass the encoded principal name to the flash page
					Principal principal = sreq.getPrincipal();
					if(principal != null) {
						ctable.put("PRINCIPAL", "true");
						ctable.put("principal", Tool.byteEncode(principal.getName()));
					}

					showPage("/fendato/sree/web/iframeflash.html", 
						sres, ctable);
				}
				else {	
					ctable.put("hideTree", "");
					String pn = sreq.getParameter("pn");
					URL = linkuri + SUtil.getConcat(linkuri) + "op=Refresh&" + 
						"refresh=false&ID=" + ID + "&pn=" + pn + "&mode=1&" + 
						"adhoc=true&rmode=1";
					ctable.put("reportiframe", URL);

					showPage("/fendato/sree/web/iframe.html", sres, ctable);
				}
			}
			catch(Exception e) {
				SreeLog.print(e, SreeLog.ERROR);
			}
		}
		else if("framereplet".equalsIgnoreCase(op2) ||
				"framereport".equalsIgnoreCase(op2)) {
			// Actions starting with "Page" load that operation for the given ID, page and mode in
			// the iframe. Mode 2 hides the cancel option.
			if(action.startsWith("Page")) {
				String mode = sreq.getParameter("mode");
				String ID2 = sreq.getParameter("ID");
				String pn2 = sreq.getParameter("pn");
				String URL = linkuri + SUtil.getConcat(linkuri) + "op=" + action + "&mode=" + mode + 
					"&ID=" + ID2 + "&pn=" + pn2;
				ctable.put("reportiframe", URL);
				if ("2".equals(sreq.getParameter("mode"))) {
					ctable.put("IGNORE_CANCEL", "true");
				}

				try {
					showPage("/fendato/sree/web/iframe.html", sres, ctable);
				}
				catch(Exception e) {
					SreeLog.print(e, SreeLog.ERROR);
				}
			}
			else if("explorer_searchgoto".equalsIgnoreCase(action)) {
				String mode = sreq.getParameter("mode");
				String ID2 = sreq.getParameter("ID");
				String loc = sreq.getParameter("loc");
				String URL = linkuri + SUtil.getConcat(linkuri) + "op=explorer_searchgoto&" + 
					"mode=" + mode + "&ID=" + ID2 + "&loc=" + loc;
				ctable.put("reportiframe", URL);

				try {
					showPage("/fendato/sree/web/iframe.html", sres, ctable);
				}
				catch(Exception e) {
					SreeLog.print(e, SreeLog.ERROR);
				}
			}
			else {
				try {
					// Otherwise the iframe opens the replet or report by name with outtype REPORT.
					// Every non-internal parameter is carried along, and credential parameters
					// starting "_Db_User" or "_Db_Password" are left out.
					boolean isreport = "framereport".equalsIgnoreCase(op2);
					String URL = linkuri + SUtil.getConcat(linkuri) + "op=" + 
						(isreport ? "Report" : "Replet") + "&name=" + Tool.encodeURL(sreq.getParameter("name")) + 
						"&outtype=REPORT&create=" + sreq.getParameter("create");

					if(isreport) {
						URL += "&versioned=" + sreq.getParameter("versioned");
					}

					Enumeration keys = isreq.getParameterNames();
					int cnt = 0;

					while(keys.hasMoreElements()) {
						String key = (String) keys.nextElement();
						cnt++;

						if(key.startsWith("_Db_User")) {
							continue;
						}
						if(key.startsWith("_Db_Password")) {
							continue;
						}
						if(SUtil.isInternalParameter(key)) {
							continue;
						}
						if(key.equals("sree_jsp_id")) {
							continue;
						}
						if(isreq.isInternalParameter(key)) {
							continue;
						}

						Object value = isreq.getParameter(key);					
						URL += "&" + Tool.encodeURL(key) + "=" + Tool.encodeURL(Tool.encodeParameter(value));
					}

					ctable.put("reportiframe", URL);

					showPage("/fendato/sree/web/iframe.html", sres, ctable);
				}
				catch(Exception e) {
					SreeLog.print(e, SreeLog.ERROR);
				}
			}
		}

		return 3;
	}

	/**
	 * Process iframe report
	 */
	protected int processIFrameReport(ServiceRequest sreq, 
		ServiceResponse sres, String op) {
		Hashtable ctable = new Hashtable();
		String linkuri = sreq.getLinkURI();
		String resourceURI = getResourceURI(linkuri);
		ctable.put("servlet", linkuri + SUtil.getConcat(linkuri));
		ctable.put("resourceURI", resourceURI + SUtil.getConcat(resourceURI));

		PortalThemesManager manager = PortalThemesManager.getManager();
		String theme = manager.getColorScheme();
		String fontFamily = manager.getFontFamily();

		ctable.put("theme", theme);
		ctable.put("fontFamily", fontFamily);

		// Rebuilds this request as a URL with op replaced by the given op. The first pair follows
		// "?" and the rest "&", and the values are not re-encoded.
		String URL = linkuri;
		Enumeration keys = sreq.getParameterNames();
		String lastkey = null;

		while(keys.hasMoreElements()) {
			lastkey = (String) keys.nextElement();

			String value = lastkey.equalsIgnoreCase("op") ? op : sreq.getParameter(lastkey);				
			URL = (URL.indexOf("?") < 0) ? URL + "?" + lastkey + "=" + value : 
				URL + "&" + lastkey + "=" + value;
		}

		if ("2".equals(sreq.getParameter("mode"))) {
			ctable.put("IGNORE_CANCEL", "true");
		}

		ctable.put("reportiframe", URL);

		try {
			showPage("/fendato/sree/web/iframe.html", sres, ctable);
		}
		catch(Exception e) {
			SreeLog.print(e, SreeLog.ERROR);
		}

		return 3;
	}

	/**
	 * Process images
	 */
	protected int processImage(RepletRequest isreq, 
		ServiceRequest sreq, ServiceResponse sres, String op) 
		throws IOException, RepletException {
		// The content type is image/jpeg only for ImageType "jpeg", and image/png otherwise.
		String type = sreq.getParameter("ImageType");
		String rootDir = SreeEnv.getProperty("html.directory", ".");

		if(type != null && type.equalsIgnoreCase("jpeg")) {
			sres.setContentType("image/jpeg");
		}
		else {
			sres.setContentType("image/png");
		}

		try {
			String name = sreq.getParameter("name");
			
			// The name must start with the html.directory path and contain no "..".
			if(name.startsWith(rootDir) && name.indexOf("..") < 0) {
				File ifile = new File(name);
				OutputStream out = sres.getOutputStream();
				Object img = null;
				ImageCache imgCache = imageCache;

				PortletCache cache = (PortletCache)sreq.getAttribute(
					"fendato.sree.web.portlet.PORTLET_CACHE");

				// A portlet cache that holds the name is used instead of this service's cache. The
				// lock is on this service's cache in both cases.
				if(cache != null && cache.getImageCache().contains(name)) {
					imgCache = cache.getImageCache();
				}

				synchronized(imageCache) {
				    img = imgCache.get(name);

					// Cached bytes are copied as they are, and cached images are encoded in the
					// requested type.
					if(img instanceof byte[]) {
						Tool.copyTo(new ByteArrayInputStream((byte[])img), out);
					}
					else if(img instanceof Image) {
						Common.writeImage((Image)img, out, type);
					}
					else if(ifile.exists() && isInDirectory(ifile, new File(rootDir))) {
						FileInputStream fin = new FileInputStream(ifile);

						try {
							Tool.copyTo(fin, out);
						}
						finally {
							fin.close();
						}
					}
					else {
						throw new FileNotFoundException("File not found: " + name);
					}

					out.flush();
				}
			}
			else {
				SreeLog.print("Illegal directory: " + name, SreeLog.ERROR);
			}
		}
		catch(SocketException e) {
			// the connection to the client is gone, nothing to report
		}
		catch(Throwable t) {
			// Failures from a client that aborted the download are not logged.
			if(t.getMessage() != null && 
				t.getMessage().indexOf("ClientAbortException") < 0 && 
				t.getClass().getName().indexOf("ClientAbortException") < 0) {
				SreeLog.print("Image not found: " + sreq.getParameter("name"), SreeLog.ERROR);
				SreeLog.print(t, SreeLog.ERROR);
			}
		}

		return 3;
	}

	/**
	 * Check if a file lies inside a directory.
	 */
	private static boolean isInDirectory(File file, File dir) throws IOException {
		// Canonical paths resolve "..", and the trailing separator keeps a sibling with the same
		// prefix out. For example, root "/data/html" does not contain "/data/html2/x.png".
		String path = file.getCanonicalPath();
		String root = dir.getCanonicalPath();

		if(!root.endsWith(File.separator)) {
			root += File.separator;
		}

		return path.startsWith(root);
	}

	/**
	 * Cache an image using the configured image type.
	 */
	public String cacheImage(Image img) {
		// Uses the image.type property, default "png".
		return cacheImage(img, SreeEnv.getProperty("image.type", "png"));
	}

	/**
	 * Cache an image and return its key.
	 */
	public String cacheImage(Image img, String type) {
		// Returns the key from imageCache.add, which processImage later accepts as the image name.
		return imageCache.add(img);
	}

	/** 
	  * Returns true if the specified replet is already archived. 
	  */
	public boolean isArchived(Object rdef) {
		// True for replets opened from an archive through processReport.
		return archiveIdMap.get(rdef) != null;
	}

	/** 
	  * Get the report engine. 
	  */
	protected AnalyticRepository getEngine() {
		return engine;
	}

	/**
	 * Get the last time the viewer did access the replet.
	 */
	protected Date getRepletAccessTime(Object rdef) {
		// Returns null for replets this service does not track.
		return (Date) idMap.get(rdef);
	}

	protected String getImageURI() {
		return "";
	}

	/**
	 * Action listener for collecting replet parameters.
	 */
	class TaskParamActionListener extends AbstractAction {
		private ServiceRequest req;
		private ServiceResponse res;
		private RepletRequest isreq;
		private RepletEngine engine;

		/**
		 * Constructor
		 */
		public TaskParamActionListener(ServiceRequest req,
			ServiceResponse res, RepletRequest isreq,
			RepletEngine engine) {
			this.req = req;
			this.res = res;
			this.isreq = isreq;
			this.engine = engine;
			putValue("repletRequest", this.isreq);
		}

		/**
		 * Action will be performed when action listener is invoked.
		 */
		public void actionPerformed(ActionEvent e) {
			// The event source is the replet ID.
			String id = (String) e.getSource();

			try {
				String path = "/fendato/sree/adm/markup/replet_parameters_collection.html";
				PrintWriter out = getWriter(res);
				res.setContentType("text/html");
			
				Hashtable tbl = new Hashtable();
				tbl.put("SERVLET", req.getLinkURI());

				// The template gets a script that pushes each parameter. The replet is then
				// destroyed, so the report is never shown.
				String params = getRepletRequestParams(id);
				tbl.put("RepletRequestParams", params);
			
				HTMLUtil.copyTemplate(path, out, tbl);
				out.flush();
				out.close();
				destroy0(id);
			}
			catch(Exception ex) {
				// A failure is sent back as an AJAX result.
				HTMLUtil.writeAJAXResult(ex, res);
			}
		}
		
		private RepletRequest getRepletRequest(String id) {
			Enumeration enu = isreq.getParameterNames();
			RepletRequest newReq = new RepletRequest("RepletRequest");
				
			// copy the original, non-internal parameters to the new request
			while(enu.hasMoreElements()) {
				String name = (String) enu.nextElement();

				// Null values and internal, credential, date-helper and viewer bookkeeping
				// parameters are not copied.
				if(isreq.getParameter(name) != null) {
					if(SUtil.isInternalParameter(name)) {
						continue;
					}
					if(name.equals("sree_jsp_id")) {
						continue;
					}
					if(name.startsWith("_Db_User")) {
						continue;
					}
					if(name.startsWith("_Db_Password")) {
						continue;
					}
					if(name.endsWith("_dttype")) {
						continue;
					}
					if(name.endsWith("_display")) {
						continue;
					}
					if(name.endsWith("_hformat")) {
						continue;
					}
					if(name.endsWith("_tformat")) {
						continue;
					}
					if(name.equals("archiveReportId")) {
						continue;
					}
					if(name.equals("Replet.RunType")) {
						continue;
					}
					if(name.equals("Dashboard.Replet")) {
						continue;
					}
					if(name.equals("refresh-report")) {
						continue;
					}
					if(name.equals("frameWidth")) {
						continue;
					}
					if(name.equals("frameHeight")) {
						continue;
					}

					newReq.setParameter(name, isreq.getParameter(name));
				}
			}

			// add the replet's create parameters that the request does not hold
			RepletParameters params = engine.getRepletParameters(id, "create");
			// Create parameters the request does not hold are added as Parameter objects, as
			// placeholders for the values to collect.
			int cnt = params == null ? -1 : params.getParameterCount();
		
			for(int i = 0; i < cnt; i++) { 
				RepletParameters.Parameter p = params.getParameter(i);
				String name = p.getName();	

				if(!newReq.contains(name)) {
					newReq.setParameter(name, p);
				}
			}
			
			return newReq;
		}

		/**
		 * Build the script that pushes the request parameters, sorted by name.
		 */
		private String getRepletRequestParams(String id) {
			RepletRequest newReq = getRepletRequest(id);
			Enumeration enu = newReq.getParameterNames(); 
			StringBuffer sb = new StringBuffer();
			List keys = new ArrayList();

			while(enu.hasMoreElements()) {
				keys.add(enu.nextElement());
			}

			// Names are sorted so the script lists the parameters in a stable order.
			Collections.sort(keys);

			for(int i = 0; i < keys.size(); i++) {
				String name = (String) keys.get(i);
				Object value = newReq.getParameter(name);
				String type = newReq.getParameterValueDataType(value);
				String valueStr = newReq.getParameterValueString(value);

				// A placeholder takes its type from its type node, or "string" without one, and
				// the value "__NULL__".
				if(value instanceof RepletParameters.Parameter) {
					RepletParameters.Parameter param = (RepletParameters.Parameter) value;
					type = param.getTypeNode() != null ? param.getTypeNode().getType() : "string";
					valueStr = "__NULL__";
				}

				String param = "var param = new Array('" + escapeScript(name) + "', '" +
					escapeScript(type) + "', '" + escapeScript(valueStr) + "');";

				// A type that starts with "new Array" is written as raw script, along with its
				// value, instead of being quoted.
				if(type.startsWith("new Array")) {
					param = "var param = new Array('" + escapeScript(name) + "', " + type + ", " + valueStr + ");";
				}

				sb.append(param);	
				sb.append("params.push(param);");
			}

			return sb.toString();
		}

		/**
		 * Encode a string for use inside a quoted script string literal.
		 */
		private String escapeScript(String str) {
			// A null value returns the text "null", which ends up inside the quotes.
			if(str == null) {
				return "null";
			}

			StringBuilder sb = new StringBuilder();

			for(int i = 0; i < str.length(); i++) {
				char c = str.charAt(i);

				if(c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' ||
				   c == '>' || c == '&' || c == '/' || c == '\u2028' || c == '\u2029')
				{
					sb.append(String.format("\\u%04x", (int) c));
				}
				else {
					sb.append(c);
				}
			}

			return sb.toString();
		}
	}
	private int imgIdx = 1;

	/**
	 * Must stay sorted by String.compareTo for supportsOperation's binary search. Upper case sorts
	 * first, so "ImageFile" leads, and "imagefile" is listed for lowercase lookups.
	 */
	private static final String[] opCodes = {
		"ImageFile",
		"checkDateFormat",
		"checkExportStatus",
		"clearfind",
		"deploy",
		"destroy",
		"destroyPendingReplet",
		"drill",
		"export",
		"find",
		"findnext",
		"flashMovie",
		"frameeditor",
		"framereplet",
		"framereport",
		"generate",
		"heartbeat",
		"imagefile",
		"mail",
		"menuevent",
		"page",
		"pdf",
		"pdf2",
		"pdfresource",
		"prefind",
		"previewprint",
		"print",
		"refresh",
		"replet",
		"repletpdf",
		"report",
		"request",
		"saveinarchive",
		"selectionevent",
		"toc"};
}
