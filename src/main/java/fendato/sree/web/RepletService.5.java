package fendato.sree.web;
import fendato.sree.AnalyticRepository;
import fendato.sree.RepletCommand;
import fendato.sree.RepletContext;
import fendato.sree.RepletEngine;
import fendato.sree.RepletException;
import fendato.sree.RepletParameters;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.ViewerAction;
import fendato.sree.event.RequestEvent;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.util.Catalog;
import fendato.util.ThreadPool;
import fendato.util.Tool;
import java.io.IOException;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/**
 * RepletService generates replets and outputs their pages.
 */
public class RepletService extends WebService {
  private AnalyticRepository engine;
  /**
   * Ids whose generation is still running. Waiters synchronize on the set itself and are released
   * by notifyAll when an id is removed.
   */
  private HashSet<Object> pendingSet = new HashSet<>();
  /**
   * Last access time for each replet id, updated on each generate and removed when the replet is
   * destroyed after an export.
   */
  private Hashtable<Object, Date> idMap = new Hashtable<>();

  /**
   * One pool of 10 threads shared by all instances.
   */
  private static ThreadPool threadPool = new ThreadPool(10, "RepletService");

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

    String szReq = Tool.byteDecode(req.getParameter("req"));

    if (szReq == null) {
      request_name = "create";
    }
    else {
      // The request name is the text after the last comma, e.g. "a,b,print" gives "print"; a
      // string with no comma, or whose only comma is first, is used whole.
      int l = szReq.lastIndexOf(",");
      request_name = (l > 0) ? szReq.substring(l + 1) : szReq;
    }

    int rmode = 2;

    // Parameter sheets ignore mode and rmode from the request; an unparsable value keeps the
    // default.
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

      // Parameters listed in generateReq are copied even when null; others are copied only when
      // non-null, and an empty optional one is dropped.
      for (Enumeration names = generateReq.getParameterNames();
        names.hasMoreElements();)
      {
        String name = (String) names.nextElement();
        Object obj = generateReq.getParameter(name);
        // Optional parameters are keyed by the decoded "<req>.<name>" string.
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

      ret = fixRepletRequest(parameters, req, generateReq, rq, optParameters,
        page, ret);
    }
    else {
      rq.setRequestName(request_name);
    }

    if ("creationRepletParameters".equals(req.getParameter("__action__"))) {
      AnalyticRepository anaRepo = null;

      try {
        anaRepo = SUtil.getRepletRepository();
      }
      catch (Exception ex) {
        //do nothing
      }

      // Only a RepletEngine can take the task action listener; otherwise an empty AJAX result ends
      // the request.
      if (!(anaRepo instanceof RepletEngine)) {
        HTMLUtil.writeAJAXResult(null, res);
        return 1;
      }

      // This local variable hides the engine field for the rest of the block.
      RepletEngine engine = (RepletEngine)anaRepo;
      engine.setActionListener(id, new TaskParamActionListener(req, res, rq, engine));
    }

    // pass the service request and response to the replet
    rq.setParameter("__service_request__", req);
    rq.setParameter("__service_response__", res);
    String dashboard = Tool.byteDecode(req.getParameter("isdashboard"));
    dashboard = dashboard == null ? "false" : dashboard;

    if (rq != null) {
      rq.setParameter("Dashboard.Replet", dashboard);
    }

    try {
      boolean generated = false;
      Object commandObj = null;
      final RepletRequest oldRequest = rq;
      // A one-element array so the anonymous task can report back to this thread that it handled
      // an onload command.
      boolean[] flag = new boolean[] {false};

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
          public void run() {
            try {
              addRecord(getReportTitle(id));
              engine.generateReplet2(id, oldRequest, iRMode1);
              engine.getPage(id, 0);
            }
            catch (Throwable t) {
              // A RepletException carrying a RepletCommand is an onload command, not an error;
              // flag[0] tells the caller that the page was already written.
              if (t instanceof RepletException && ((RepletException) t).getInfo() instanceof RepletCommand) {
                onLoadCmd[0] = true;
                RepletCommand cmd = (RepletCommand) (((RepletException) t).getInfo());
                processOnLoad(id, 0, cmd, sOpts,
                  outliner, 0, p, page, szServiceURI, forceTable, isFrameSupported, isFloatToolbarSupported, isForcePDFPopup);
              }
              else {
                SreeLog.print(t, 4);
                try {
                  RepletContext context = engine.getRepletContext(id);
                  String name = (context == null) ? (String) id : context.getName();
                  page.setReportTitle(Catalog.getCatalog().getString("Report Error"));

                  handleRepletError(page, name, t);
                }
                catch (Exception ex) {
                  SreeLog.print(ex, 4);
                }
              }
            }

            // remove the id from pendingSet
            synchronized (pendingSet) {
              pendingSet.remove(id);
              pendingSet.notifyAll();
            }
          }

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

        try {
          // With an onload command already handled, block until the background task removes the
          // id; otherwise wait at most 500 ms for the first page before rendering whatever is
          // ready.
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
          SreeLog.print(tr, 4);
        }

        // Only logged; rendering continues with whatever pages exist.
        if (pendingSet.contains(id)) {
          SreeLog.print("Report is not ready! " + id, 1);
        }

        // An error page may have been written by the background task during the wait.
        if (page.isErrorPage()) {
          res.setDHTMLPage(page);
          return 1;
        }

        // Only the report format shows the first page here; other formats are handled below.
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
                SreeLog.print(tr, 4);
              }
            }
          }

          if (format.equalsIgnoreCase("PDF")) {
            // For IE with the default "embed" setting, the page embeds an Export link with format
            // PDF2 instead of streaming the PDF here.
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
              // After an export is sent, the replet is destroyed and its access time forgotten.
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

          // 3 marks an expired replet; no page is attached to the response.
          if (isExpired(id.toString())) {
            return 3;
          }

          // A single ShowReplet targeting "self" restarts processing in this response, as a create
          // request for the named replet.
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

          ret = process(id, 0, command, sOpts, outliner, mode,
            req.getPrincipal(), page, uri, req.isForceTable(),
            req.isFrameSupported(),
            req.isFloatToolbarSupported(),
            req.isForcePDFPopup());
        }
      }

      idMap.put(id, new Date());

      if (ret != 3) {
        res.setContentType("text/html");
        res.setDHTMLPage(page);
      }
    }
    catch (Throwable t) {
      // A broken pipe usually means the client disconnected, so it is logged at a lower level.
      if (Tool.isBrokenPipeException(t)) {
        SreeLog.print(t, 1);
      }
      else {
        SreeLog.print(t, 4);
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
   * Returns the key whose toString equals id, skipping null keys; with no match the id string
   * itself is returned.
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
      // A null command or a Refresh command regenerates the replet first; Refresh is then removed
      // so the page generator does not act on it again.
      if (cmd == null || cmd.getCommand(RepletCommand.Refresh.class) != null) {
        engine.generateReplet(id, null);

        if (cmd != null) {
          cmd.removeCommand(RepletCommand.Refresh.class);
        }
      }

      PageGenerator pageGen = getPageGenerator(id, state, sOpts, targetFrame, rmode, p, uri, forceTable, isFrameSupported, isFloatToolbarSupported, isForcePDFPopup, page);

      if (pageGen != null) {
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
      SreeLog.print(ex, 4);
      page.writeBody(getErrorMsg("Failed to generate page: " + state));
    }

    // Always 1, whether the page or an error message was written.
    return 1;
  }

  /**
   * Get the viewer action list.
   */
  private ViewerAction[] getViewerActions(Object id) {
    // Never returns null: with no context or no actions, the result is an empty array.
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
      SreeLog.print(ex, 3);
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

    ret = generate(id, req, sreq, sres, req2, outliner, mode);

    // When a page number above zero is given, that page is rendered too and its result replaces
    // the generate result.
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

    if ("adhoc".equals(req2)) {
      req.setRequestName("adhoc");
    }

    int ret = -1;
    int state = pn;
    String uri = sreq.getLinkURI();
    page = new DHTMLPage(uri, sreq);

    // An adhoc refresh with visible parameters shows the parameter dialog first, unless the
    // request is already named "adhoc".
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
      fixRepletRequest(parameters, sreq, req, req, new HashMap(), page, ret);
    }

    RepletCommand command = null;
    // The incoming request is reused only for an adhoc or create request; otherwise generation
    // gets null or an "empty" request.
    RepletRequest rq = ("adhoc".equals(req.getRequestName()) || "true".equals(create)) ? req : null;

    if (!"false".equals(refresh)) {
      if (rmode == 2 && mode != 2 && rq != null) {
        rq.setParameter("__FENDATO_CLEAR_ADHOC_REQUEST__", new Boolean(rmode == 2));
      }

      if ("true".equals(adhoc) && rq == null) {
        rq = new RepletRequest("empty");
      }

      // Pregenerated reports always refresh with an empty request marked pregenerated_refresh.
      if ("true".equals(engine.getReportProperty(id, "Pregenerated"))) {
        rq = new RepletRequest("empty");
        rq.setParameter("pregenerated_refresh", "true");
      }

      try {
        // Marked pending before generation; only the background task below clears it, after the
        // first page is built or has failed.
        setPending(id, true);
        engine.generateReplet2(id, rq, rmode);
      }
      catch (RepletException ex) {
        if (ex.getInfo() instanceof RepletCommand) {
          command = (RepletCommand) ex.getInfo();
        }
        else {
          throw ex;
        }
      }
    }

    // generate the first page in the background
    Runnable run = new Runnable() {
      public void run() {
        try {
          engine.getPage(id, 0);
        }
        catch (Exception ex) {
          SreeLog.print(ex, 4);
        }

        setPending(id, false);
      }
    };

    threadPool.add(run);

    // The page count is checked only once generation has finished or an onload command came back.
    if (!isPending(id) || command != null) {
      int pages = engine.getPageCount(id);

      if (state != 0) {
        // wait briefly for the requested page to become available
        for (int i = 0;
          pages <= 0 && -pages < state + 1 && i < 10;
          i++, pages = engine.getPageCount(id))
        {
          try {
            Thread.sleep(100);
          }
          catch (Exception ex) {
          }
        }
      }

      // Clamp the requested page to the known count, using its magnitude when negative; e.g. state
      // 5 with pages -3 gives 2, and pages 0 gives 0.
      state = Math.min(state, Math.max(Math.abs(pages) - 1, 0));
    }

    if (command != null) {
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
      SreeLog.print(e, 4);
      return title;
    }

    // A non-empty alias replaces the title; a missing context or a null or empty alias keeps it.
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
        page.writeOnLoadScript("this.scrollTo(0, " + offset + ");");
      }

      // get the page number
      String spn = sreq.getParameter("pn");
      int pn = 0;

      if (spn == null) {
        spn = sreq.getParameter("pn1");

        if (spn == null) {
          page.writeBody(getErrorMsg("Page number missing from request"));
          state = 1;
        }
        else {
          // pn1 is one-based, so pn1=3 selects page index 2.
          pn = Integer.parseInt(spn) - 1;
        }
      }
      else {
        pn = Integer.parseInt(spn);
      }

      int pages = engine.getPageCount(id);

      // make sure pn will not cause page exception
      if (pages > 0 && pn >= pages) {
        pn = pages - 1;
      }
      else if (pages < 0 && pn > -pages) {
        pn = -pages - 1;
      }

      // state is still -1 only when both the id and a page number were present.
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
}
