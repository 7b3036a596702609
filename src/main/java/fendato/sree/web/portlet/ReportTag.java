/*
 * A JSP tag that renders a report into the page through PortletService. The service runs inside a
 * thread group that carries the sree.home key and the catalog getter. setPageContext must run
 * first: it resolves the link and resource URIs, binds the request principal to the current
 * thread, and stores a session JspCache in the sree_jsp_cache page attribute. doStartTag then
 * either reuses a page that is already cached or asks the service for one, and writes the output
 * the returned code calls for. doEndTag ends the page when the service answered the request
 * itself, and the rcode, answered and report fields carry state between these calls.
 */
package fendato.sree.web.portlet;

import fendato.sree.RepletException;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.UserEnv;
import fendato.sree.internal.SUtil;
import fendato.sree.web.DHTMLPage;
import fendato.sree.web.jsp.JspCache;
import fendato.sree.web.jsp.JspServiceRequest;
import fendato.sree.web.jsp.JspServiceResponse;
import fendato.util.Catalog;
import fendato.util.KeyRing;
import fendato.util.Tool;

import java.io.IOException;
import java.security.Principal;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * ReportTag is an implementation of JSP tag for reports. 
 */
public class ReportTag extends TagSupport {
  /**
   * Set the page context, initialize the service and store the JspCache
   * in the <tt>sree_jsp_cache</tt> page attribute.
   */
  public void setPageContext(PageContext pageContext) {
    final PageContext pageContext0 = pageContext;
    this.pageContext = pageContext0;
    // Both getters read the request from pageContext, so the field must be set before these calls;
    // each getter only fills its field when it is null.
    this.linkUri = getLinkUri();
    this.resourceUri = getResourceUri();
    
    // set sree.home
    String sreeHome = SUtil.getSreeHome(
      pageContext0.getServletConfig());
  
    // sree.home is needed below as the thread group key and inside the service thread, so without
    // it the tag cannot work.
    if(sreeHome == null) {
      throw new RuntimeException("Unable to determine sree.home");
    }
    
    // initialize thread group
    threadG = new ThreadGroup("ReportPortlet");
    this.sreeHome = sreeHome;
    KeyRing.setKey(threadG, sreeHome);
    Catalog.setCatalogGetter(threadG, UserEnv.getCatalogGetter());
    // create principal
    HttpServletRequest req = (HttpServletRequest) pageContext0.getRequest();
    // The principal is built from the remote user, the remote address and the session, which is
    // created if it is absent, and is bound to the calling thread.
    Principal principal = SUtil.getPrincipal(req.getRemoteUser(),req.getRemoteAddr(), req.getSession(true));
    KeyRing.setPrincipal(Thread.currentThread(), principal); 

    // initialize service and jspcache
    Tool.invokeThread(threadG, new Runnable() {
      public void run() {
        SreeEnv.setProperty("sree.home", sreeHome);
        SreeEnv.setProperty("pdf.output.attachment", "true");
        service = PortletService.getPortletService();
        pageContext0.setAttribute(
          "sree_jsp_cache", JspCache.getJspCache("", pageContext0.getSession()));
      }
    });
  }

  /**
   * process start tag.
   */
  public int doStartTag() throws JspException {
    // sree_jsp_id names the report tag a request was made for; it is null on a plain page load.
    String jspId = pageContext.getRequest().getParameter("sree_jsp_id");
    String reportId = getReportId();
    String imageUri = "";
    // With resourceUri "/app/page.jsp" and report id R, the image URI is "/app/page.jsp", then the
    // connector from SUtil.getConcat, then "sree_jsp_id=R"; it stays empty when there is no
    // resource URI.
    if(resourceUri!=null) {
      imageUri = resourceUri + SUtil.getConcat(resourceUri) + "sree_jsp_id=" + reportId;
    }
    final String imageUri1 = imageUri;
    // The request was made for another report on the same page, so this tag does not call the
    // service and renders its cached page instead.
    if(jspId != null && !jspId.equals(reportId)) {
      JspCache jspCache = (JspCache) 
        pageContext.findAttribute("sree_jsp_cache");
      
      if(jspCache != null) {
        String pname = getPortletName();
        // The cache key joins the report id and the portlet name: id R on "/app/portal/page.jsp"
        // gives "Rportal".
        String reportId0 = reportId.concat(pname);
        report = jspCache.getDHTMLPage(reportId0);
        
        // While no page is marked available, the reload script of the cached page is written and
        // the body is skipped.
        if(!jspCache.isReportAvailable(reportId0)) {
          try {
            writeReload(report);
          }
          catch(IOException ex) {
            SreeLog.print(ex);
          }
          
          return SKIP_BODY;
        }
        else {
          // Code 1 makes the rendering step below write the cached page.
          rcode = 1;
        }
      }
    }
    else {
      // Tool.invokeThread needs a live group, so a destroyed one is replaced by a new group with
      // the same key and catalog getter.
      if(threadG.isDestroyed()) {
        threadG = new ThreadGroup("ReportPortlet");
        KeyRing.setKey(threadG, sreeHome);
        Catalog.setCatalogGetter(threadG, UserEnv.getCatalogGetter());
      }
      // create principal
      HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
      Principal principal = 
        SUtil.getPrincipal(req.getRemoteUser(),req.getRemoteAddr(), req.getSession(true));

      // The principal is bound again on each request, because the same thread may serve different
      // users.
      KeyRing.setPrincipal(Thread.currentThread(), principal);     
      Tool.invokeThread(threadG, new Runnable() {
        public void run() {
          result = SKIP_BODY;
   
          JspServiceRequest serviceRequest = new JspServiceRequest(
            pageContext, reportId, linkUri);
          JspServiceResponse serviceResponse = new JspServiceResponse(
            pageContext);
          JspCache jspCache = (JspCache) 
            pageContext.findAttribute("sree_jsp_cache");
          SreeEnv.setProperty("portlet.image.uri",imageUri1);
          // In this branch a non-null jspId equals this tag's report id, so the request is passed
          // to the service unchanged, for example after a link inside this report was followed.
          if(jspId != null) {
            try {
              rcode = service.processRequest(serviceRequest, serviceResponse);
              // the service answered itself (a PDF, an image): the page is not written
              answered = rcode != 1 && rcode != 2;
            }
            catch(RepletException ex) {
              SreeLog.print(ex);
            }
            
            report = serviceResponse.getDHTMLPage();
          }
          else {
            // On a plain load, the image URI is registered for the report id and a request is
            // built with op Replet, the tag's name and outtype REPORT.
            if(resourceUri != null) {
              service.addURI(reportId, imageUri1);
            }
            serviceRequest.setParameter("op", "Replet");
            serviceRequest.setParameter("name", name);
            serviceRequest.setParameter("outtype", "REPORT");
            
            try {
              rcode = service.processRequest(serviceRequest, serviceResponse);
            }
            catch(RepletException ex) {
              SreeLog.print(ex);
            }
      
            report = serviceResponse.getDHTMLPage();
          }
   
          // The page is stored and marked available under the report id plus portlet name, which
          // lets requests made for other tags render it through the cache branch above.
          if(report != null && jspCache != null) {
            String pname = getPortletName();
    	    String reportId0 = reportId.concat(pname);
            
            jspCache.setDHTMLPage(reportId0, report);
            jspCache.setReportAvailable(reportId0, true);
          }
        }
      });
    }
     
    // 1: report content is available
    if(rcode == 1) {
      result = EVAL_BODY_INCLUDE;
      // The toolbar location is a bit set: 8 places a toolbar above the report and 0x20 places one
      // below, so 0x28 gives both.
      int toolbarLoc = report.getToolbarLocation();
        
      try {
        JspWriter writer = pageContext.getOut();
	// output import lines
        writer.println( report.getImports() );
        writer.println("<script language=\"JavaScript\">");
        writer.println(report.getScript());
        writer.println("</script>");
        writer.flush();

        // toolbar above the report
        if((toolbarLoc & 8) != 0) {
          writeToolbar(writer, report);
        }
            
        writer.println(
          "<table width=\"100%\" border=\"0\"> <tr align=\"center\"><td>");
        writer.println("<td align=\"center\">");
        writer.println(report.getBody());
        writer.println("</td></tr></table>");
        writer.flush();

        // toolbar below the report
        if((toolbarLoc & 0x20) != 0) {
          writeToolbar(writer, report);
        }
      }
      catch(IOException ex) {
        SreeLog.print(ex);
        // A write failure here ends the tag with a JspException, while a failure while writing the
        // reload script is only logged.
        throw new JspException(ex.getMessage());
      }
    }
    // 2: page needs to be reloaded
    else if(rcode == 2) {
      result = SKIP_BODY;

      try {
        // Code 2 writes the page's script followed by a loading message instead of the report.
        writeReload(report);
      }
      catch(IOException ex) {
        SreeLog.print(ex);
      }
    }
    else {
      // Any other code writes nothing here; if the service answered the request itself, doEndTag
      // then discards the page.
      result = SKIP_BODY;
    }
    
    return result;
  }

  /**
   * process end tag.
   */
  public int doEndTag() throws JspException {
    // When answered is set, the buffered page text is cleared and SKIP_PAGE stops the rest of the
    // page, so only the service's own output is sent; the flag is reset because the tag instance
    // may be reused.
    if(answered) {
      answered = false;

      try {
        pageContext.getOut().clear();
      }
      catch(IOException ex) {
        SreeLog.print(ex);
      }

      return SKIP_PAGE;
    }

    return EVAL_PAGE;
  }

  /**
   * release resources.
   */
  public void release() {
    // Only the name, page context, report and report id are cleared; linkUri, resourceUri, rcode
    // and answered keep their values.
    name = null;
    pageContext = null;
    report = null;
    reportId = null;
  } 

  /** 
   * get the value of the "name" attribute.
   * @return the value of name
   */
  public String getName() {
    return name;
  }
	
  /**
   * set the value of the "name" attribute.
   * @param name the value for the name attribute
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * get report id.
   */
  public String getReportId() {
    // The default id is the tag name followed by the string from Tool.byteDecode; it is computed
    // once and then kept.
    if(reportId == null) {
      reportId = name + Tool.byteDecode("reportID");
    }
    
    return reportId;
  }

  /**
   * set report id.
   */
  public void setReportId(String reportId) {
    this.reportId = reportId;
  }

  /**
   * get link uri.
   * @return the value of linkUri
   */
  public String getLinkUri() {
    // The default link points at index.jsp under the context path: context "/app" gives
    // "/app/index.jsp".
    if(linkUri == null) {
      HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
      
      linkUri = req.getContextPath();
      linkUri = linkUri.concat("/index.jsp");
    }
    
    return linkUri;
  }

  /**
   * set link uri.
   */
  public void setLinkUri(String linkUri) {
    this.linkUri = linkUri;
  }

  /**
   * get resource uri.
   */
  public String getResourceUri() {
    if ( resourceUri == null ) {
      HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
      
      // Inside a servlet include, this attribute holds the included page's URI; otherwise the
      // request URI is used.
      resourceUri = (String) req.getAttribute(
        "javax.servlet.include.request_uri");
    
      if(resourceUri == null) {
        resourceUri = req.getRequestURI();
      }
    }
    
    return resourceUri;
  }

  /**
   * set resource uri.
   */
  public void setResourceUri(String resourceUri) {
    this.resourceUri = resourceUri;
  }

  /**
   * write reload script.
   */
  private void writeReload(DHTMLPage report) throws IOException{
    // Writes the page's script and a loading message, then flushes.
    JspWriter writer = pageContext.getOut();
    
    writer.print("<script language=\"JavaScript\">");
    writer.print(report.getScript());
    writer.println("</script>"); 
    writer.println("Loading report...");
    writer.flush();
  }

  /**
   * Write out the main toolbar.
   */
  public void writeToolbar(JspWriter writer, DHTMLPage report)
    throws IOException
  {
    SreeEnv.getProperty("html.toolbar.text", "false").equalsIgnoreCase("true");
    int i = 0;
    writer.println("<TABLE WIDTH=\"100%\" BORDER=\"0\"><TR>");
    
    List elements = SUtil.getToolBarElements(); 
    
    // Elements are written in the order SUtil returns them; only visible ones are handled, except
    // archive and customize, which always pass and depend on writeButton finding a non-empty
    // button.
    for(i = 0; i < elements.size(); i++) {
      SUtil.ToolBarElement el = (SUtil.ToolBarElement) elements.get(i);
      String name = el.name;

      if(el.visible.equals("true") || name.equals("html.archive.button") ||
         name.equals("html.customize.button")) 
      {
        // The page group writes button types 1 to 4, then the page box, but only when the box is
        // non-empty and html.page.button is not "false".
        if(name.equals("html.page.buttons")) {
        	writeButton(writer, report, 1);
	        writeButton(writer, report, 2);
	        writeButton(writer, report, 3);
	        writeButton(writer, report, 4);
                String pagebtn = SreeEnv.getProperty("html.page.button", "true");
	        if(!report.getPageBox().equals("") && !pagebtn.equalsIgnoreCase("false")) {
	          writer.println("<TD align=\"center\" nowrap>" + report.getPageBox() +
		    "&nbsp;&nbsp;</TD>");
                }
        }
        else if(name.equals("html.find.button")) {
	        writeButton(writer, report, 6);
     	  }
        else if(name.equals("html.findNext.button")) {
           writeButton(writer, report, 7);
     	  }
        else if(name.equals("html.pdf.button")) {
	        writeButton(writer, report, 8);
	      }
        else if(name.equals("html.refresh.button")) {
	        writeButton(writer, report, 9);
      	}
        else if(name.equals("html.archive.button")) {
	        writeButton(writer, report, 10);
      	}
        else if(name.equals("html.export.button")) {
	        writeButton(writer, report, 11);
      	}
        else if(name.equals("html.mail.button")) {
          writeButton(writer, report, 12);
        }
        else if(name.equals("html.print.button")) {
          writeButton(writer, report, 22);
        }
        else if(name.equals("html.serverPrint.button")) {
          writeButton(writer, report, 13);
        }
        else if(name.equals("html.customize.button")) {
	        writeButton(writer, report, 14);
	      }
        else if(name.equals("html.toc.button")) {
          writeButton(writer, report, 15);
        }
        else if(name.equals("html.compose.button") ||
                name.equals("html.close.button") ||
                name.equals("html.alert.button") ||
                name.equals("html.zoom.button") ||
                name.equals("html.replet.name")) {
          // these buttons are not supported here and are silently ignored
        }
	      else if(name.equals("html.return.button")) {
          writeButton(writer, report, 23);
	      }
        else {
          // An unknown element name throws, which stops the toolbar partway through its row.
          throw new RuntimeException("Unsupported toolbar element found: " +
				     name);      
        }
      }
    }
    
    // Button type 16 is written after all configured elements, whatever the list holds.
    writeButton(writer, report, 16);
    
    writer.println("</TR></TABLE>");
    writer.flush();
  }   

  /**
   * Write out a button.
   */
  private final void writeButton(JspWriter writer, DHTMLPage report, int type)
    throws IOException
  {
    // An empty button string from the report writes no cell, so hidden buttons leave no gap.
    String btn = report.getButton(type);
    if(!btn.equals("")) {
      writer.println("<TD align=\"center\" nowrap>" + btn + "&nbsp;&nbsp;</TD>");
    }
  }
  /**
   * get portlet name. 
   * @return the name of portlet
   */
  private String getPortletName() {
  	String uri = getResourceUri();
    StringTokenizer st;
    String portletName = "";
    String token = "";
    // Returns the second-to-last path segment: "/app/portal/page.jsp" gives "portal",
    // "/app/page.jsp" gives "app", and "/page.jsp" gives "page.jsp". A URI with no segment, such
    // as "/", gives "".
    if (uri != null) {
      st = new StringTokenizer(uri, "/");
      if (!st.hasMoreTokens())
        return portletName;
      portletName = st.nextToken();;
      if (st.hasMoreTokens()) 
        token = st.nextToken();
      // Each pass moves one segment to the left of the last token, so portletName ends as the
      // segment before the last.
      while (st.hasMoreTokens()) {
        portletName = token;
        token = st.nextToken();        
      }
    } 
   	
   return portletName;
  }
  /**
   * result starts as SKIP_PAGE, and rcode starts at 3 so that neither rendering branch runs until
   * a code is set.
   */
  private int result=SKIP_PAGE;
  private String name = null;
  private String resourceUri = null;
  private String linkUri = null;
  private String sreeHome = null;
  private PortletService service = null;
  private ThreadGroup threadG = null;
  private PageContext pageContext = null;
  private String reportId = null;
  private DHTMLPage report = null;
  private int rcode = 3;
  private boolean answered = false;
}
