package fendato.sree.web;
import fendato.sree.RepletException;
import fendato.sree.RepletParameters;
import fendato.sree.RepletRepository;
import fendato.sree.RepletRequest;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.security.SRSecurityException;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.Dimension;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Hashtable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DHTMLBean {
  protected RepletRepository engine;
  protected String servletName;
  boolean repositorySort = true;
  Hashtable idmap = new Hashtable();
  Hashtable pendingmap = new Hashtable();
  protected int retryInterval = 1000;
  static int NORMAL;
  static int PREVIEW;
  static int HTML;

  private static String encodeParam(String value) {
    return HTMLUtil.encode(String.valueOf(value));
  }

  private Hashtable processPrototypeList(RepletRequest repReq, HttpServletRequest req, HttpServletResponse res,
                                        PrintWriter writer, String uPageID)
  	throws IOException, RepletException  {
    String[] prototypes;
    prototypes = engine.getPrototypeNames();

    String args;
    String[] ops = new String[prototypes.length];

    // sort the replet name before building tree
    SUtil.sortReplets(prototypes, repositorySort);

    for(int i = 0; i < ops.length; ++i) {
      args = "op=edit" + "&name=" + HTMLUtil.encode(prototypes[i]);
      ops[i] = args;
    }

    Hashtable returnMap = showTree(prototypes, "Prototype Repository", "Select a prototype :", ops, "ComposerWindow", uPageID);
    returnMap.put("report.title", "Prototype List");

    return returnMap;
  }

  protected Hashtable showTree(String[] items, String title, String root, String[] ops, String target, String uPageID)
    throws IOException {
    Hashtable returnMap = new Hashtable();
    StringBuffer sreeHeader = new StringBuffer();
    StringBuffer sreeOnload = new StringBuffer();
    StringBuffer sreeBody = new StringBuffer();

    Hashtable folders = new Hashtable();

    for(int i = 0; i < items.length - 1; i++) {
      if(items[i + 1].startsWith(items[i]) && items[i + 1].length() > items[i].length() &&
	 items[i + 1].charAt(items[i].length()) == '/') {
	folders.put(items[i].replace('/', '_'), ops[i]);
	items = Tool.remove(items, i);
	ops = Tool.remove(ops, i);
	--i;
      }
    }

    copyResource("/fendato/sree/web/tree1.html", sreeHeader);
    sreeHeader.append("function loadData() {\n");
    sreeHeader.append("treeData = new Collection();\n");
    sreeHeader.append("treeData.add(new RootNode('root','"+root+"','"+servletName+"?op=Blank" + uPageID + "','',''));\n");

    // add nodes
    String[] path = new String[0];
    for(int i = 0, cnt = 1; i < items.length; i++, cnt++ ) {
      if(items[i].startsWith("#")) {
	continue;
      }

      String name = items[i];
      String[] nodes = Tool.split(name, "/");
      int nl = 0; // lowest different level

      for(int k = 0; k < Math.min(nodes.length, path.length); k++) {
	if(!nodes[k].equals(path[k])) {
	  nl = k;
	  break;
	}
      }

      for(int k = nl; k < nodes.length; k++) {
	String parent = k > 0 ? getTreeNodeID(nodes, k - 1) : "root";
	String winame = target;

	if(target.equals("ComposerWindow")) {
	  winame += cnt;
	}

	if(k == nodes.length - 1) {
	  sreeHeader.append(
	    "treeData.add(new LinkNode('" +
	    parent + "','" +
	    Tool.replaceAll(nodes[k], " ", "&nbsp;") + "','" +
	    servletName + "?" + ops[i] + "','" +
	    winame +
	    "',''));\n"
	    );
	}
	else {
	  // folder url
	  String nodeId = getTreeNodeID(nodes, k);
	  String op = (String) folders.get(nodeId);
	  String url = "";

	  if(op != null) {
	    url = servletName + "?" + op;
	  }

	  sreeHeader.append(
	    "treeData.add(new FolderNode('" +
	    nodeId + "','" +
	    parent + "','" +
	    Tool.replaceAll(nodes[k], " ", "&nbsp;") + "','" +
	    url + "','" + winame + "','',''));\n"
	    );
	}
      }

      path = nodes;
    }

    sreeHeader.append("defaultImageURL = '" + servletName + "?op=Resource&name=web%2fimages%2f';\n");
    sreeHeader.append("prefixHTML = '<b>" + title + "</b>" + "<br><br>';\n");
    sreeHeader.append("suffixHTML = '';\n");
    sreeHeader.append("trailingHTML = '';\n");
    sreeHeader.append("winOptions = 'width=750,height=550,screenX=50,screenY=50,toolbar=no,menubar=no,scrollbars=yes,resizable=yes,status=yes'\n");
    sreeHeader.append("pageTarget='"+target+"';\n");

    copyResource("/fendato/sree/web/tree2.html", sreeHeader);

    sreeOnload.append( "<FRAMESET COLS=\"*,0\" onLoad=\"start()\">");
    sreeBody.append("<FRAME NAME=\"treeFrame\" SRC=\"" + servletName + "?op=Blank" + uPageID + "\" MARGINWIDTH=0 MARGINHEIGHT=0 " +
                     "SCROLLING=Auto FRAMEBORDER=0 noresize>\n");

    sreeBody.append("<FRAME NAME=\"pageFrame\" SRC=\"" + servletName + "?op=Blank" + uPageID + "\" MARGINWIDTH=0 MARGINHEIGHT=0 " +
                    "FRAMEBORDER=0 SCROLLING=no noresize>\n");

    returnMap.put("sree.header", sreeHeader);
    returnMap.put("sree.onload", sreeOnload);
    returnMap.put("sree.body", sreeBody);

    return returnMap;
  }

  /**
   * Process a request to create a replet
   * @param repReq Name value pair representing the client request
   * @exception RepletException
   * @exception IOException
   */
  private Hashtable processReplet(RepletRequest repReq, HttpServletRequest req, HttpServletResponse res,
                                   PrintWriter writer, String uPageID)
    throws IOException, RepletException {
    int mode = NORMAL;
    Hashtable returnMap = new Hashtable();
    StringBuffer sreeHeader = new StringBuffer();
    StringBuffer sreeOnload = new StringBuffer();
    StringBuffer sreeBody = new StringBuffer();

    String replet = getRepletName(req, repReq);
    int index = replet == null ? -1 : replet.indexOf(",");
    if(index != -1) {
      replet = replet.substring(0, index);
    }

    if(replet == null) {
      sreeBody.append(error("Replet name missing from request"));
    }
    else {
      try {
	String outtype = repReq.getString("outtype");
	Object id = engine.create(replet, getPrincipal(req), 2000);
	RepletParameters params = engine.getRepletParameters(id, "create");

	idmap.put(id, new Date());
	pendingmap.put(id, id);

	if(repReq.getString("req") == "" && params != null && ((params.getVisibleParameterCount() > 0) || params.getRequestDialogHTML() != null)) {

	  // Start a popup window with form fields for the user to fill in
	  Dimension size = params.getRequestDialogHTMLSize();
	  // the request dialog size may be null
	  if(size == null) {
	   size = new Dimension(500, 400);
	  }

	  sreeHeader.append("<script>\n");
	  sreeHeader.append("function init() {\n");
	  sreeHeader.append("var win = window.open('" + servletName+"?op=Request"+ uPageID +
			     "&outtype="+encodeParam(outtype)+"&ID="+id+"&req=create&target="
			     +encodeParam(req.getParameter("target"))+"'," +
			     " 'requestWindow', '" +
			     "width=" + size.getWidth() + ",height=" + size.getHeight() + ",screenX=100,"+
			     "screenY=50,toolbar=no,menubar=no,scrollbars=yes');\n");
	  sreeHeader.append("};</script>\n");
	  sreeOnload.append("init();");
	  sreeBody.append("");
	}
	else {
	  returnMap = generate(id, repReq, req, res, outtype, uPageID, mode);
	  return returnMap;
	}
      }
      catch(SRSecurityException e) {
	return reLogin(writer, e.getMessage());
      }
      catch(Throwable e) {
        SreeLog.print(e);
        String msg = e.getMessage();

        if(msg != null &&
           msg.equals(Catalog.getString("Concurrent sessions exceeded license limit"))) {
          handleExceedSessions(sreeBody, e);
        }
        else {
          sreeBody.append(error("Failed to create report: " + replet + " <p>" + e));
        }
      }
    }
    returnMap.put("sree.header", sreeHeader);
    returnMap.put("sree.onload", sreeOnload);
    returnMap.put("sree.body", sreeBody);
    return returnMap;
  }

  /**
   * Process a request to create a replet
   * @param repReq Name value pair representing the client request
   * @exception RepletException
   * @exception IOException
   */
  private Hashtable processDashboard(RepletRequest repReq, HttpServletRequest req,
                                     HttpServletResponse res,
                                     PrintWriter writer, String uPageID) throws IOException, RepletException
  {
    int mode = HTML;
    Hashtable returnMap = new Hashtable();
    StringBuffer sreeHeader = new StringBuffer();
    StringBuffer sreeOnload = new StringBuffer();
    StringBuffer sreeBody = new StringBuffer();

    String replet = repReq.getString("name");
    replet = Tool.getEncodeString(replet, getCharacterEncode());
    int index = replet == null ? -1 : replet.indexOf(",");
    if(index != -1) {
      replet = replet.substring(0, index);
    }

    if(replet == null) {
      sreeBody.append(error("Replet name missing from request"));
    }
    else {
      try {
	String outtype = repReq.getString("outtype");
	Object id = engine.create(replet, getPrincipal(req), 2004);
	RepletParameters params = engine.getRepletParameters(id, "create");

	idmap.put(id, new Date());
	pendingmap.put(id, id);

	if(repReq.getString("req") == "" && params != null &&
	   ((params.getVisibleParameterCount() > 0) || params.getRequestDialogHTML() != null)) {

	  // Start a popup window with form fields for the user to fill in
	  Dimension size = params.getRequestDialogHTMLSize();
	  // the request dialog size may be null
	  if(size == null) {
	   size = new Dimension(500, 400);
	  }

	  sreeHeader.append("<script>\n");
	  sreeHeader.append("function init() {\n");
	  sreeHeader.append("var win = window.open('" + servletName+"?op=Request"+ uPageID +
			     "&outtype="+encodeParam(outtype)+"&ID="+HTMLUtil.encode((String) id)+"&req=create&target="
			     +encodeParam(req.getParameter("target"))+"'," +
			     " 'requestWindow', '" +
			     "width=" + size.getWidth() + ",height=" + size.getHeight() + ",screenX=100,"+
			     "screenY=50,toolbar=no,menubar=no,scrollbars=yes');\n");
	  sreeHeader.append("};</script>\n");
	  sreeOnload.append("init();");
	  sreeBody.append("");
	}
	else {
	  returnMap = generate(id, repReq, req, res, outtype, uPageID, mode);
	  return returnMap;
	}
      }
      catch(SRSecurityException e) {
	return reLogin(writer, e.getMessage());
      }
      catch(Throwable e) {
        SreeLog.print(e);
        String msg = e.getMessage();

        if(msg != null &&
           msg.equals(Catalog.getString("Concurrent sessions exceeded license limit"))) {
          handleExceedSessions(sreeBody, e);
        }
        else {
          sreeBody.append(error("Failed to create report: " + replet + " <p>" + e));
        }
      }
    }
    returnMap.put("sree.header", sreeHeader);
    returnMap.put("sree.onload", sreeOnload);
    returnMap.put("sree.body", sreeBody);
    return returnMap;
  }

  /**
   * Process a request to preview and existing replet
   * @param repReq Name value pair representing the client request
   * @exception RepletException
   * @exception IOException
   */
  private Hashtable processPreview(RepletRequest repReq, HttpServletRequest req,
                                   HttpServletResponse res,
                                   PrintWriter writer, String uPageID)
    throws IOException, RepletException {
    int mode = PREVIEW;
    Hashtable returnMap = new Hashtable();
    StringBuffer sreeHeader = new StringBuffer();
    StringBuffer sreeOnload = new StringBuffer();
    StringBuffer sreeBody = new StringBuffer();

    String reportid = getRepletID(req, "reportID");

    if(reportid == null) {
      sreeBody.append(error("Report ID missing from request"));
    }
    else {
      try {
	String outtype = "Report";
	Object id = engine.create(reportid, getPrincipal(req), 2002);
	RepletParameters params = engine.getRepletParameters(id, "create");

	idmap.put(id, new Date());
	pendingmap.put(id, id);

	if(repReq.getString("req") == "" && params != null && ((params.getVisibleParameterCount() > 0) || params.getRequestDialogHTML() != null)) {
	  // Start a popup window with form fields for the user to fill in
	  Dimension size = params.getRequestDialogHTMLSize();
	  // the request dialog size may be null
	  if(size == null) {
	   size = new Dimension(500, 400);
	  }

	  sreeHeader.append("<script>\n");
	  sreeHeader.append("function init() {\n");
	  sreeHeader.append("window.location='" + servletName+"?op=Request"+ uPageID +
			     "&outtype="+encodeParam(outtype)+"&ID="+HTMLUtil.encode((String) id)+"&req=create&mode=2&target="
			     +encodeParam(req.getParameter("target"))+"';\n" );
	  sreeHeader.append("};</script>\n");
	  sreeOnload.append("init();");
	  sreeBody.append("");
	}
	else {
	  returnMap = generate(id, repReq, req, res, outtype, uPageID, mode);
	  return returnMap;
	}
      }
      catch(Throwable e) {
        SreeLog.print(e);
        String msg = e.getMessage();

        if(msg != null &&
           msg.equals(Catalog.getString("Concurrent sessions exceeded license limit"))) {
          handleExceedSessions(sreeBody, e);
        }
        else {
          sreeBody.append(error("Failed to create report: " + " <p>" + e));
        }
      }
    }
    returnMap.put("sree.header", sreeHeader);
    returnMap.put("sree.onload", sreeOnload);
    returnMap.put("sree.body", sreeBody);
    return returnMap;
  }

  /**
   * Process a request to edit an existing replet
   * @param repReq Name value pair representing the client request
   * @exception RepletException
   * @exception IOException
   */
  private Hashtable processEdit(RepletRequest repReq, HttpServletRequest req, HttpServletResponse res,
                      PrintWriter writer, String uPageID) throws IOException, RepletException {
    Hashtable returnMap = new Hashtable();
    StringBuffer sreeHeader = new StringBuffer();
    StringBuffer sreeOnload = new StringBuffer();
    StringBuffer sreeBody = new StringBuffer();

    String name = getRepletName(req, repReq);
    String reportid = getRepletID(req, "reportID");

    if(name != null && (reportid == null || reportid.equals(""))) {
      boolean hasPermission = false;
      try {
	if(engine.checkPermission(getPrincipal(req), name, 'w') ||
	   engine.checkPermission(getPrincipal(req), name, 'p')){
	  hasPermission = true;
        }// folder permission
	else if(engine.checkPermission(getPrincipal(req), SUtil.getFolder(name), 'w') ||
		engine.checkPermission(getPrincipal(req), SUtil.getFolder(name), 'p')){
	  hasPermission = true;
	}

        if(!hasPermission) {
          return processLogin(req, writer);
        }
      }
      catch(Exception e) {
	SreeLog.print(e);
      }

      try {
	reportid = (String) engine.create(name, getPrincipal(req), 2001);
      }
      catch(SRSecurityException e) {
	return reLogin(writer, e.getMessage());
      }

      if(reportid == null) {
	throw new RepletException("Failed to create report:" + name);
      }

      sreeHeader.append("<script>\n");
      sreeHeader.append("function retry() {\n");
      sreeHeader.append("window.resizeTo(screen.Width, screen.Height);");
      sreeHeader.append("window.location = '" + servletName + "?op=edit" + "&reportID=" + HTMLUtil.encode(reportid) + "';\n");
      sreeHeader.append("}\n");
      sreeHeader.append("window.setTimeout('retry()', " + retryInterval + ");\n");
      sreeHeader.append("</script>\n");
      sreeBody.append("<I>"+Catalog.getString("Loading Composer...")+ "</I>");
    }
    else if(reportid != null && !reportid.equals("")) {
      try {
	String outtype = "Report";
	Object id = engine.create(reportid, getPrincipal(req), 2003);

	idmap.put(id, new Date());
	pendingmap.put(id, id);

	// always show the composer window (no request dialog)
        returnMap = generateComposedReplet(id, req, res, uPageID, reportid);
        returnMap.put("composer.reportid", HTMLUtil.encode(reportid));

        returnMap.put("confirm.close",
                      Catalog.getString("This will close the composer window,")+
                      Catalog.getString("press OK to continue."));
        returnMap.put("composer.main.pages", Catalog.getString("Pages"));
        returnMap.put("composer.main.header", Catalog.getString("Header"));
        returnMap.put("composer.main.defheader", Catalog.getString("Default Page"));
        returnMap.put("composer.main.firstheader", Catalog.getString("First Page"));
        returnMap.put("composer.main.oddheader", Catalog.getString("Odd Page"));
        returnMap.put("composer.main.evenheader", Catalog.getString("Even Page"));

        returnMap.put("composer.main.footer", Catalog.getString("Footer"));
        returnMap.put("composer.main.deffooter", Catalog.getString("Default Page"));
        returnMap.put("composer.main.firstfooter", Catalog.getString("First Page"));
        returnMap.put("composer.main.oddfooter", Catalog.getString("Odd Page"));
        returnMap.put("composer.main.evenfooter", Catalog.getString("Even Page"));

        returnMap.put("composer.main.body", Catalog.getString("Body"));
        returnMap.put("composer.main.invisibles", Catalog.getString("Invisible Elements"));
        returnMap.put("composer.main.visibles",  Catalog.getString("Visible Elements"));

	engine.getContext(reportid);
	String savebutton = "";
        int idx = reportid.lastIndexOf('.');
        String reportName = reportid.substring(0, idx);
        String[] pos = engine.getPrototypeNames();
        boolean proto = false;
        for(int i = 0; i < pos.length; i++) {
          if(reportName.equals(pos[i])) {
            proto = true;
            break;
          }
        }

        if(!proto) {
          if (idx > 1 && engine.checkPermission(getPrincipal(req), reportName, 'w')) {
              savebutton = "<td class=menubar onclick ='save();' > Save |</td>";
              returnMap.put("replet.overwritable", "true");
            }
       }
	returnMap.put("composer.save.button", savebutton);

	return returnMap;
      }
      catch(Throwable e) {
	SreeLog.print(e);
        String msg = e.getMessage();

        if(msg != null &&
           msg.equals(Catalog.getString("Concurrent sessions exceeded license limit"))) {
          handleExceedSessions(sreeBody, e);
        }
        else {
          sreeBody.append(error("Failed to create report:  <p>" + e));
        }
      }
    }
    else {
      sreeBody.append(error("Report ID missing from request"));
    }

    returnMap.put("sree.header", sreeHeader);
    returnMap.put("sree.onload", sreeOnload);
    returnMap.put("sree.body", sreeBody);
    return returnMap;
  }

  private void processSave(HttpServletRequest req, HttpServletResponse res,
                      PrintWriter writer) throws IOException, RepletException {
    String reportID = getRepletID(req, "reportID");
    engine.getContext(reportID);
    String error = "alert(\"" + Catalog.getString("Report saved successfully") +
                       ".\");";

    boolean result = engine.save(getPrincipal(req), reportID, null, null, null,
                                 true, false);

    if(!result) {
      error = "alert(\"" + Catalog.getString("Save report failed") +
              ".\");";
    }

    writer.println("<script>\n");
    writer.println("function retry() {\n");
    writer.println("window.location = '" + servletName + "?op=edit" + "&reportID=" + HTMLUtil.encode(reportID) + "';\n");
    writer.println("}\n");
    writer.println("window.setTimeout('retry()', " + retryInterval + ");\n");
    writer.println(error);
    writer.println("</script>\n");
    writer.println("<I>"+Catalog.getString("Reloading Composer...")+"</I>");
    writer.flush();
  }

}
