package fendato.sree.web;
import fendato.sree.AnalyticRepository;
import fendato.sree.RepletCommand;
import fendato.sree.RepletException;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.SearchInfo;
import fendato.util.Catalog;
import fendato.util.Tool;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class RepletService extends WebService {
    protected HashSet requestKeywords = null;
    private AnalyticRepository engine;
    private HashSet pendingSet = new HashSet();
    private Hashtable archiveIdMap = new Hashtable();
    private Hashtable lastInfoMap = new Hashtable();
    private Hashtable uriMap = new Hashtable();
    private int retryCnt = 0;

    protected int showPage(ServiceRequest serviceRequest, Object repletId, int pageNum, Properties properties, String pageId, Principal principal, int mode, DHTMLPage dHTMLPage, String uri, boolean option1, boolean option2, boolean option3, boolean option4, String extra) {
        return showPage(serviceRequest, repletId, pageNum, properties, pageId, principal, mode, dHTMLPage, uri, option1, option2, option3, option4, extra, false);
    }

    protected int showPage(ServiceRequest serviceRequest, Object repletId, int pageNum, Properties properties, String pageId, Principal principal, int mode, DHTMLPage dHTMLPage, String uri, boolean option1, boolean option2, boolean option3, boolean option4, String extra, boolean newReport) {
        Catalog.getCatalog(serviceRequest.getPrincipal());
        // the report is still being generated: show the loading page, which retries later
        if (this.pendingSet.contains(repletId)) {
            String reportName = URLDecoder.decode(repletId.toString());
            int interval = Integer.parseInt(SreeEnv.getProperty("html.retry.interval", "1000"));
            if (serviceRequest.getParameter("html.retry.interval") != null) {
                interval = Math.max(interval, Integer.parseInt(serviceRequest.getParameter("html.retry.interval")));
            }
            int retryInterval = Math.max(interval, 500);
            this.retryCnt++;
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
            dHTMLPage.setReportTitle(reportName.substring(0, reportName.lastIndexOf(46)));
            dHTMLPage.setLoadingPage(true);
            try {
                if ("true".equals(serviceRequest.getParameter("retry"))) {
                    dHTMLPage.writeBody("___xx_this_is_the_reloading_page_xx__");
                } else {
                    dHTMLPage.writeHeader("<script language=\"JavaScript\" src=\"" + resourceURI + SUtil.getConcat(resourceURI) + "op=resource&name=%2Finetsoft%2Fsree%2Finternal" + "%2Fmarkup%2Futil%2Ejs\"></script>");
                    String action = serviceRequest.getParameter("action");
                    String oldAction = action == null ? serviceRequest.getParameter("__action__") : action;
                    if (oldAction != null) {
                        hashtable.put("action", "action=" + oldAction);
                    }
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
                SreeLog.print(th, 4);
                dHTMLPage.writeBody(getErrorMsg("Failed to generate page: " + pageNum));
            }
            return 2;
        }
        if ("true".equals(serviceRequest.getParameter("ajaxretry"))) {
            dHTMLPage.writeBody("" + repletId);
            return 1;
        }
        try {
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
            pageGenerator.setNewReport(newReport);
            String action = serviceRequest.getParameter("action");
            pageGenerator.setOldAction(action == null ? serviceRequest.getParameter("__action__") : action);
            pageGenerator.generate(dHTMLPage);
            return 1;
        } catch (Throwable th) {
            SreeLog.print(th, 4);
            dHTMLPage.writeBody(getErrorMsg("Failed to generate page: " + pageNum));
            return 1;
        }
    }

    private int process(Object repletId, int pageNum, RepletCommand repletCommand, Properties properties, String pageId, int mode, Principal principal, DHTMLPage dHTMLPage, String uri, boolean option1, boolean option2, boolean option3, boolean option4) {
        int processOnLoad = 1;
        try {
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
            properties.put("script", "function initCommands() " + pageGenerator.getCommand(repletCommand));
            properties.put("onLoad", "window.setTimeout(initCommands, 100);");
            String oldAction = (String) properties.get("__action__");
            properties.remove("__action__");
            pageGenerator.setOldAction(oldAction);
            pageGenerator.generate(dHTMLPage);
        } catch (RepletException e) {
            if ((e instanceof RepletException) && (e.getInfo() instanceof RepletCommand)) {
                processOnLoad = processOnLoad(repletId, pageNum, (RepletCommand) e.getInfo(), properties, pageId, 0, principal, dHTMLPage, uri, option1, option2, option3, option4);
            } else if (!(e instanceof RepletException) || e.getLogLevel() != 2) {
                SreeLog.print(e, 4);
                dHTMLPage.setReportTitle(Catalog.getCatalog().getString("Report Error"));
                handleRepletError(dHTMLPage, repletId.toString(), e);
            } else {
                SreeLog.print(e, 2);
            }
        } catch (Throwable th) {
            SreeLog.print(th, 4);
            dHTMLPage.setReportTitle(Catalog.getCatalog().getString("Report Error"));
            handleRepletError(dHTMLPage, repletId.toString(), th);
        }
        return processOnLoad;
    }

    private void expiredResponse(RepletRequest repletRequest, ServiceResponse serviceResponse) throws IOException {
        String string = repletRequest.getString("servlet");
        expiredResponse(string, serviceResponse);
    }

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
        String target = serviceRequest.getParameter("target");
        if (target == null) {
            target = "";
        }
        String resourceURI = getResourceURI(linkURI);
        String cssPath = SreeEnv.getProperty("html.parameter.dialog.css", "");
        String formName = serviceRequest.getReportPrefix() != null ? serviceRequest.getReportPrefix() + "request" : "request";
        if (cssPath.length() <= 0 || getClass().getResource(cssPath) == null) {
            dHTMLPage.writeImports("<link rel=\"stylesheet\" href=\"" + resourceURI + SUtil.getConcat(resourceURI) + "op=ResourceFile&name=%2Finetsoft%2Fsree%2Finternal%2Fmarkup%2F" + "paraDefault%2Ecss\" type=\"text/css\">");
        } else {
            dHTMLPage.writeImports("<link rel=\"stylesheet\" href=\"" + resourceURI + SUtil.getConcat(resourceURI) + "op=ResourceFile&name=" + cssPath + "\"type=\"text/css\">");
        }
        dHTMLPage.writeImports("<script language='JavaScript' src='" + resourceURI + SUtil.getConcat(resourceURI) + "op=resource&name=%2Finetsoft%2Fsree%2Finternal" + "%2Fmarkup%2FencodeUtil%2Ejs'></script>");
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
        dHTMLPage.writeBody("<TD><INPUT type=text name=\"_Db_User_" + dataSource + "\">\n</TD></TR><TR>");
        dHTMLPage.writeBody("<TD ALIGN=RIGHT>" + catalog.getString("Password") + ":</TD>");
        dHTMLPage.writeBody("<TD><INPUT type=password name=\"_Db_Password_" + dataSource + "\">\n</TD>");
        dHTMLPage.writeBody("</TR>");
        dHTMLPage.writeBody(new StringBuilder().append("<TR><TD colspan=2><CENTER><input type=button value=\"").append(catalog.getString("OK")).append("\"").append(" onClick='byteEncodeValues(); ").append("document.").append(formName).append(".submit(); ").append("if(window.name != \"pageFrame").append(HTMLUtil.getSessionID(serviceRequest)).append("\") window.setTimeout(\"close();\", ").append(SreeEnv.getProperty("html.submit.delay", "200")).append("); ' >\n&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<input ").append("type=button value=\"").append(catalog.getString("Cancel")).append("\" onClick='if(window.name != \"pageFrame").append(HTMLUtil.getSessionID(serviceRequest)).append("\") window.close();'></CENTER>").append("\n</TD></TR>").toString());
        dHTMLPage.writeBody("</TABLE></CENTER></FORM>");
        String dialogPath = SreeEnv.getProperty("html.parameter.dialog", "/fendato/sree/web/parameter.html");
        InputStream resourceAsStream = getClass().getResourceAsStream(dialogPath);
        if (resourceAsStream == null) {
            SreeLog.print("Resource not found: " + dialogPath + ", use default request dialog", 4);
        }
        if (resourceAsStream != null) {
            try {
                Hashtable hashtable = new Hashtable();
                hashtable.put("report.title", catalog.getString("Database Connection Parameters"));
                String dialogCss = SreeEnv.getProperty("html.parameter.dialog.css", "");
                if (dialogCss.length() <= 0 || getClass().getResource(dialogCss) == null) {
                    hashtable.put("parameter.css", "<link rel=\"stylesheet\" href=\"" + resourceURI + SUtil.getConcat(resourceURI) + "op=ResourceFile&name=" + "%2Finetsoft%2Fsree%2Finternal%2Fmarkup%2F" + "paraDefault%2Ecss\" type=\"text/css\">");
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
                SreeLog.print(e, 3);
            }
        }
        serviceResponse.setDHTMLPage(dHTMLPage);
        return 1;
    }

    protected SearchInfo getLastSearchInfo(Object obj) {
        return (SearchInfo) this.lastInfoMap.get(obj);
    }

    private static String escapeAttribute(String value) {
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
        String resourceURI = (String) this.uriMap.get(uri);
        if (resourceURI == null) {
            resourceURI = uri;
        }
        return resourceURI;
    }

    public void addURI(String uri, String resourceURI) {
        this.uriMap.put(uri, resourceURI);
    }

    protected RepletRequest createRequest(String str, ServiceRequest serviceRequest, ServiceResponse serviceResponse, boolean z) {
        return createRequest0(new RepletRequest(str), str, serviceRequest, serviceResponse, z);
    }

    protected RepletRequest createRequest0(RepletRequest repletRequest, String str, ServiceRequest serviceRequest, ServiceResponse serviceResponse, boolean z) {
        repletRequest.setParameter("__service_request__", serviceRequest);
        repletRequest.setParameter("__service_response__", serviceResponse);
        String parameter = serviceRequest.getParameter("req");
        Map optionalParameterMap = getOptionalParameterMap(serviceRequest);
        HashSet hashSet = this.requestKeywords;
        if (serviceRequest.getParameter("name") != null && serviceRequest.getParameter("target") != null) {
            hashSet = (HashSet) this.requestKeywords.clone();
            hashSet.add("name");
            hashSet.add("target");
        }
        String sourceKey = "__eventSource__";
        String sourceValueKey = "__eventSourceValue__";
        String eventSource = Tool.byteDecode(serviceRequest.getParameter(sourceKey));
        String eventSourceValue = Tool.byteDecode(serviceRequest.getParameter(sourceValueKey));
        if (eventSource != null && eventSourceValue != null && eventSourceValue.length() > 0) {
            repletRequest.setParameter(eventSource, eventSourceValue);
        }
        Enumeration parameterNames = serviceRequest.getParameterNames();
        while (parameterNames.hasMoreElements()) {
            String name = (String) parameterNames.nextElement();
            if (z || !hashSet.contains(name)) {
                String[] parameterValues = serviceRequest.getParameterValues(name);
                String[] strArr = (String[]) parameterValues.clone();
                Object[] objArr = new Object[strArr.length];
                for (int i = 0; i < strArr.length; i++) {
                    strArr[i] = Tool.byteDecode(strArr[i]);
                    objArr[i] = Tool.decodeParameter(strArr[i]);
                }
                if (!optionalParameterMap.containsKey(Tool.byteDecode(parameter + "." + name)) || strArr.length != 1 || !strArr[0].equals("")) {
                    if (objArr.length > 1) {
                        repletRequest.setParameter(Tool.byteDecode(name), objArr);
                    } else {
                        repletRequest.setParameter(Tool.byteDecode(name), objArr[0]);
                    }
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
        String[] split = Tool.split(serviceRequest.getParameter("__FENDATO_OPTIONAL_ELEMENTS__"), ",");
        Hashtable hashtable = new Hashtable();
        for (int i = 0; i < split.length; i++) {
            hashtable.put(Tool.byteDecode(split[i]), "");
        }
        return hashtable;
    }
}
