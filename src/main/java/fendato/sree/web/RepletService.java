package fendato.sree.web;

import fendato.sree.AnalyticRepository;
import fendato.sree.RepletException;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.AnalyticEngine;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.SmartRepository;
import fendato.sree.internal.XMLContainer;
import fendato.sree.security.SRSecurityException;
import fendato.util.Catalog;
import fendato.util.KeyRing;
import fendato.util.ReportKey;
import fendato.util.ThreadPool;
import fendato.util.Tool;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class RepletService extends WebService {
    private static Hashtable serviceMap = new Hashtable();
    protected HashSet requestKeywords = null;
    private AnalyticRepository engine;
    private HashSet pendingSet = new HashSet(); // ID
    private Hashtable idMap = new Hashtable(); // ID -> Date
    private Hashtable heartbeatMap = new Hashtable(); // ID -> Date
    private Hashtable archiveIdMap = new Hashtable();
    private Hashtable lastSearchMap = new Hashtable();
    private Hashtable lastCondMap = new Hashtable();
    private Hashtable lastInfoMap = new Hashtable();
    private HashSet exportSet = new HashSet();
    private Hashtable closeParams = new Hashtable();
    private ImageCache imageCache = new ImageCache();
    private int retryCnt = 0;
    private long lastCheckTimeout;
    private static ThreadPool threadPool = new ThreadPool(10, "RepletService");

    protected RepletService() {
        try {
            // If the repository cannot be set up, the error is logged and a local AnalyticEngine
            // is used instead, so construction never fails.
            engine = new SmartRepository(SUtil.getRepletRepository());
        }
        catch (Throwable ex) {
            SreeLog.print(ex, 4);
            SreeLog.print("Repository initialization error,\nusing local engine!",
                4);
            engine = new AnalyticEngine();
            ((AnalyticEngine) engine).init();
        }

        // Names of request parameters that this service itself consumes.
        requestKeywords = new HashSet();
        requestKeywords.add("op");
        requestKeywords.add("ID");
        requestKeywords.add("pn");
        requestKeywords.add("outtype");
        requestKeywords.add("__FENDATO_OPTIONAL_ELEMENTS__");

        threadPool.setName("RepletService");
    }

    /**
     * Get the service instance.
     */
    public static RepletService getRepletService() {
        // One instance per administrative key. The second lookup inside the lock stops two threads
        // that both missed the first lookup from each creating and storing an instance for the
        // same key.
        ReportKey key = KeyRing.getAdministrativeKey();
        RepletService service = (RepletService) serviceMap.get(key);

        if(service == null) {
            synchronized(serviceMap) {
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
        // Runs before any operation, including heartbeat, so expired and excess reports are purged
        // on every kind of request.
        checkTimeout(request);

        String op = request.getParameter("op");
        Catalog catalog = Catalog.getCatalog(request.getPrincipal());

        // Ad hoc requests, other than refresh, get mode and rmode from dataMode: NoData gives
        // rmode 1, and a missing dataMode or LiveMode gives rmode 2. Any other dataMode leaves
        // both untouched.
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

        RepletRequest repletRequest =
            createRequest("dhtmlservice", request, response, true);

        String uPID = request.getParameter("uPID");
        // For example, uPID "7" gives "&uPageID=7". A missing or empty uPID gives "".
        String query = (uPID == null || uPID.equals("")) ? "" :
        "&" + "uPageID" + "=" + uPID;

        // Default result when no branch sets one, including an op that matches nothing.
        int res = 2;

        try {
            if(op.equalsIgnoreCase("heartbeat")) {
                return processHeartBeat(request);
            }
            else if(op.equalsIgnoreCase("replet") ||
                    op.equalsIgnoreCase("repletpdf") ||
                    op.equalsIgnoreCase("request")) {
                if(op.toLowerCase().endsWith("pdf")) {
                    repletRequest.setParameter("outtype", "PDF");
                }
                else if("".equals(repletRequest.getString("outtype"))) {
                    repletRequest.setParameter("outtype", "REPORT");
                }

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
                // Two-pass refresh. The first pass clears create, records shouldCreate and renders
                // the iframe. The next refresh sees shouldCreate and turns create back on.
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
                if(op.equalsIgnoreCase("pdf")) {
                    repletRequest.setParameter("format", "PDF");
                }
                else if(op.equalsIgnoreCase("pdf2")) {
                    repletRequest.setParameter("format", "PDF2");
                }
                else if("".equals(repletRequest.getString("format"))) {
                    repletRequest.setParameter("format", "RTF");
                }

                // The "ID + export" marker exists only while the export runs, and getExportStatus
                // reports finished once it is gone. If processExport throws, the marker stays
                // until destroy removes it.
                if(op.equalsIgnoreCase("export")) {
                    exportSet.add(request.getParameter("ID") + "export");
                    res = processExport(repletRequest, request, response, query);
                    exportSet.remove(request.getParameter("ID") + "export");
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
        }
        catch(RepletException rex) {
            String msg = rex.getMessage();

            // Datasource connection failures are answered with a connection page instead of an
            // error. The name is taken between the first '[' and the first ']'. For example,
            // "Failed to connect to datasource [Orders]!" gives "Orders".
            if(msg != null && msg.endsWith("]!") &&
                   msg.indexOf("Failed to connect to datasource") >= 0) {
                String dsName = null;
                RepletRequest newRequest =
                    createRequest("dhtmlservice", request, response, true);

                uPID = request.getParameter("uPID");
                query = (uPID == null || uPID.equals("")) ? "" :
                "&" + "uPageID" + "=" + uPID;

                int idx = msg.indexOf("[");

                // A '[' at index 0, no '[', or an empty name ends this branch without rethrowing,
                // so the method returns res.
                if(idx > 0) {
                    dsName = msg.substring(idx + 1, msg.indexOf("]")).trim();

                    if(!dsName.equals("")) {
                        return processDbConnection(newRequest, request,
                            response, query, dsName);
                    }
                }
            }
            else {
                SreeLog.print(rex, rex.getLogLevel());
                throw rex;
            }
        }
        catch(SRSecurityException ssrex) {
            throw new RepletException(ssrex);
        }
        catch(Throwable t) {
            SreeLog.print(t, 2);

            String msg = t.getMessage();

            // Too many sessions is shown as a page with result 1. Every other failure is wrapped
            // and rethrown.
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
        // binarySearch requires opCodes to be sorted. The name is tried lowercased and then as
        // given, so entries of either case can match.
        return Arrays.binarySearch(opCodes, name.toLowerCase()) >= 0 ||
            Arrays.binarySearch(opCodes, name) >= 0;
    }

    /**
     * Destruction goes through the DHTML service instead of calling destroy here directly.
     */
    private void destroy0(Object uid) {
        DHTMLService.getDHTMLService().destroy(uid);
    }

    /**
     * Destroy the data associated with the unique identifier.
     * @param uid the unique identifier of data.
     */
    @Override
    public void destroy(Object uid) {
        idMap.remove(uid);
        heartbeatMap.remove(uid);
        archiveIdMap.remove(uid);
        lastSearchMap.remove(uid);
        lastCondMap.remove(uid);
        lastInfoMap.remove(uid);
        exportSet.remove(uid + "export");

        // Threads waiting on pendingSet are woken so they can see that the ID is gone.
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
        String repletID = getRepletID(request, "ID");

        touch(request, repletID);
        return repletID;
    }

    public void touch(ServiceRequest request, String repletID) {
        if(repletID == null) {
            return;
        }

        // Only refreshes the timestamp of an ID already tracked. An unknown ID is never added
        // here.
        if(idMap.get(repletID) != null) {
            idMap.put(repletID, new Date());
        }

        SetList list = SetList.getSetList(request.getRequestedSessionId());
        // With no session list there is nothing to check, so the access counts as valid.
        boolean moved = true;

        if(list != null) {
            synchronized(list) {
                // Moving the ID to the end keeps the list ordered from least to most recently
                // used. cleanExcessReports depends on this order.
                moved = list.moveToEnd(repletID);
            }
        }

        if(!moved) {
            try {
                // An ID outside this session's list is tolerated only when its page count is 0.
                // Otherwise, including when getPageCount throws, the access is rejected.
                if(engine.getPageCount(repletID) == 0) {
                    return;
                }
            }
            catch(Exception ex) {
                SreeLog.print(ex, 0);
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

        // Only ID and reportID are byte-decoded. A missing parameter gives "", never null.
        if(name.equals("ID") || name.equals("reportID")) {
            repletID = Tool.byteDecode(repletID);
        }

        return repletID == null ? "" : repletID;
    }

    private int getExportStatus(ServiceRequest request,
                                ServiceResponse response) {
        String repletID = request.getParameter("repletId");
        boolean finished = !exportSet.contains(repletID + "export");

        XMLContainer xml = new XMLContainer();
        xml.put("isFinished", String.valueOf(finished));
        HTMLUtil.writeAJAXResult(xml, response);

        return 3;
    }

    /**
     * Remove the expired reports.
     */
    protected void cleanExpiredReports(ServiceRequest request, long tm) {
        Enumeration enumeration = idMap.keys();
        // A heartbeat within the last 3 minutes keeps a report alive whatever its idMap time.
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

            // A report with no access date, or one older than tm, is destroyed.
            clean = date == null || date.getTime() < tm;

            if(clean) {
                destroy0(key);
                SetList.remove(request.getRequestedSessionId(), key);
            }
        }
    }

    protected void cleanExcessReports(ServiceRequest request, int maxReports) {
        // Each list entry is a set of IDs. Whole entries are dropped from index 0, the least
        // recently used end, until at most maxReports remain. A maxReports of 0 or less disables
        // this.
        SetList list = SetList.getSetList(request.getRequestedSessionId());

        if(list == null) {
            return;
        }

        synchronized(list) {
            if(list != null && maxReports > 0) {
                while(list.size() > maxReports) {
                    Set ids = (Set) list.get(0);

                    for(Iterator it = ids.iterator(); it.hasNext(); ) {
                        String id = (String) it.next();
                        destroy0(id);
                        SreeLog.print("Destroy report due to number of reports more " +
                            "than maximum reports per user: " +
                            id + " " + list, 3);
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
        long now = System.currentTimeMillis();

        // check at most every 10 seconds
        if(now < lastCheckTimeout + 10 * 1000) {
            return;
        }

        String pid = Tool.byteDecode(request.getParameter("previousID"));

        // Following a hyperlink drops the previous report's heartbeat, so that report is kept only
        // by its idMap time.
        if("true".equalsIgnoreCase(request.getParameter("isHyperlink")) &&
           pid != null) {
            heartbeatMap.remove(pid);
        }

        lastCheckTimeout = now;
        retryCnt = 0;

        String key = "html.session.timeout";
        String value = SreeEnv.getProperty(key, "900000"); // 15 min
        // The property values are parsed outside the try, so a non-numeric value throws from here.
        // For example, with the default of 900000 ms and now = 1,000,000, expiredTime is 100,000.
        long timeout = Long.parseLong(value);
        long expiredTime = now - timeout;

        key = "html.session.max.report";
        value = SreeEnv.getProperty(key, "5");

        int max = Integer.parseInt(value);

        try {
            cleanExpiredReports(request, expiredTime);
            cleanExcessReports(request, max);
            imageCache.cleanExpiredImages();
        }
        catch(Throwable t) {
            SreeLog.print(t, 4);
        }
    }

    /**
     * Checks whether the replet with specified id has expired.
     * @param id the specified replet id.
     * @return <code>true</code> if the replet has already expired,
     * <code>false</code> otherwise.
     */
    public boolean isExpired(String id) {
        // A null ID is never expired. An ID not in idMap counts as expired.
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
        // The create flag is true only when the create parameter is exactly "true".
        return processReplet(request, servReq, servRep,
            query, "true".equals(servReq.getParameter("create")));
    }

}
