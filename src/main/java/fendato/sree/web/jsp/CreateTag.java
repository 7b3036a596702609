package fendato.sree.web.jsp;

import fendato.sree.RepletException;
import fendato.sree.SreeLog;
import fendato.sree.internal.SUtil;
import fendato.sree.web.DHTMLPage;
import fendato.sree.web.DHTMLService;
import fendato.sree.web.RepletService;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.IOException;
import java.io.Serializable;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * This tag will create a DHTML report with id.
 *
 */
public class CreateTag extends BaseTag {
   /**
    * Process end tag.
    *
    * @exception JspException thrown to cause immediate termination of the page
    */
   public int doEndTag() throws JspException {
      // check if need to process jsp again to get new page result
      final String jspId = pageContext.getRequest().getParameter(
         "sree_jsp_id");
      // The cache is looked up in page scope under the page's hash code plus ".cache". When it is
      // absent the report is always processed again and no result is stored for later requests.
      Object obj = pageContext.getAttribute(pageContext.getPage().hashCode() +
                                            ".cache");
      final JspCache cache = (JspCache) obj;

      // Every character outside letters and digits becomes an underscore, so "AB12.node-1" is
      // published as "AB12_node_1".
      String session = pageContext.getSession().getId().replaceAll("[^a-zA-Z0-9]", "_");
      pageContext.getRequest().setAttribute("sree_session_id", session);

      // Processing happens when no report is targeted, when this report is the target, or when
      // nothing is cached for it. Otherwise the request is a link for another report on the page,
      // and this tag replays its cached result.
      if(jspId == null || jspId.equals(getReportId()) || cache == null ||
         cache.getDHTMLPage(getReportId()) == null) {
         // The runnable reports its outcome through the result field, which is returned right
         // after invokeThread, so every path inside must assign it.
         Tool.invokeThread(getThreadGroup(), new Runnable() {
            public void run() {
               result = SKIP_PAGE;
               // 1: report available, 2: links updated
               int status = 3;
               JspServiceRequest req =
                  new JspServiceRequest(pageContext, getReportId(), linkUri);
               JspServiceResponse res = new JspServiceResponse(pageContext);
               Enumeration keys = parameters.keys();

               while(keys.hasMoreElements()) {
                  String key = (String) keys.nextElement();
                  Object value = parameters.get(key);

                  // Parameters is a Hashtable, so value is never null here. Dates use the shared
                  // date-time format and everything else uses toString.
                  if(value instanceof Date) {
                     req.setParameter(key,
                        SUtil.getDateTimeFormat().format((Date) value));
                  }
                  else {
                     req.setParameter(key, value.toString());
                  }
               }

               // normal report replet only needs cached once, don't create a
               // report replet if the one has already been created by another
               // sree:create tag
               ProcessingMap processingMap = null;
               // Read after the tag parameters are copied in, so a tag parameter named "op"
               // overrides the one from the request.
               String op = req.getParameter("op");

               // Locking the session lets only one of two concurrent requests in the same session
               // create and store the map.
               synchronized(pageContext.getSession()) {
                  HttpSession session = pageContext.getSession();

                  processingMap = (ProcessingMap) session.getAttribute(
                     "sree_processing_map");

                  if(processingMap == null) {
                     processingMap = new ProcessingMap();
                     session.setAttribute("sree_processing_map", processingMap);
                  }
               }

               DHTMLPage page = null;

               // A link aimed at this report, or a resource request, goes straight to the service
               // without the once-only bookkeeping.
               if(getReportId().equals(jspId) ||
                  "resource".equalsIgnoreCase(op)) {
                  try {
                     status = service.processRequest(req, res);
                     // Drops whatever the JSP writer has buffered so far.
                     clearWriter();
                  }
                  catch(RepletException e) {
                     SreeLog.print(e, SreeLog.ERROR);
                  }

                  page = res.getDHTMLPage();
               }
               else {
                  // encode the tag parameters and make sure the report replet
                  // is created only once
                  Enumeration paramEnum = parameters.keys();

                  // Overwrites the plain values set above with their encoded form.
                  while(paramEnum.hasMoreElements()) {
                     String key = (String) paramEnum.nextElement();
                     req.setParameter(key, Tool.encodeParameter(
                        parameters.get(key)));
                  }

                  // A map value is either nullObject (creation in progress) or {replet id string,
                  // creation time in millis}. A finished entry is removed so that this request
                  // creates a new replet. Only a creation still in progress is waited for and
                  // shared.
                  synchronized(processingMap) {
                     if(processingMap.containsKey(getReportId()) &&
                        processingMap.get(getReportId()) != nullObject) {
                        processingMap.remove(getReportId());
                     }

                     if(processingMap.containsKey(getReportId())) {
                        // report replet already in process?
                        while(processingMap.get(getReportId()) ==
                           nullObject) {
                           try {
                              // wait releases the map's monitor so the creating tag can store its
                              // result. Interrupts are swallowed and the loop keeps waiting until
                              // the marker is replaced.
                              processingMap.wait();
                           }
                           catch(InterruptedException e) {
                              // ignore it
                           }
                        }

                        // Reuses the replet another tag is creating by asking for its first page.
                        req.setParameter("op", "Page");
                        req.setParameter("ID", ((Object[])
                           processingMap.get(getReportId()))[0].toString());
                        req.setParameter("pn", "0");
                     }
                     else {
                        // The marker goes in before the lock is released, so a later tag with this
                        // id waits instead of creating a second replet.
                        processingMap.put(getReportId(), nullObject);

                        // register the uri to retrieve the report resources
                        if(resourceUri != null) {
                           // Resource links built from the request's link URI are mapped to
                           // resourceUri with sree_jsp_id for this report appended.
                           RepletService.getRepletService().addURI(req.getLinkURI(), resourceUri + SUtil.getConcat(resourceUri) + "sree_jsp_id=" + getReportId());
                        }

                        req.setParameter("op", "Replet");
                        req.setParameter("name", name);
                        // no html output
                        req.setParameter("outtype", "REPORT");
                     }
                  }

                  // try to create a report replet
                  try {
                     status = service.processRequest(req, res);
                     clearWriter();
                  }
                  catch(RepletException e) {
                     SreeLog.print(e, SreeLog.ERROR);
                  }
                  finally {
                     // replet created, notify
                     if(processingMap.get(getReportId()) == nullObject) {
                        synchronized(processingMap) {
                           processingMap.put(getReportId(), new Object[]{
                              "" + res.getRepletId(),
                              new Long(System.currentTimeMillis())});
                           processingMap.notifyAll();
                        }
                     }
                  }

                  page = res.getDHTMLPage();
               }

               // Only the latest result per report id is kept. Availability is recorded as status
               // 1 only.
               if(page != null && cache != null) {
                  cache.setDHTMLPage(getReportId(), page);
                  cache.setRepletId(getReportId(), "" + res.getRepletId());
                  cache.setReportAvailable(getReportId(), status == 1);
               }

               // Status 1 always evaluates the rest of the page. Status 2 does so only when
               // processPage is set.
               if(status == 1 || (status == 2 && processPage)) {
                  result = EVAL_PAGE;

                  // set attributes only needed for the processLinks tag
                  pageContext.setAttribute(getReportId() + ".available",
                                           new Boolean(status == 1));

                  if(page != null) {
                     pageContext.setAttribute(getReportId() + ".page", page);
                     pageContext.setAttribute(getReportId() + ".id",
                                              "" + res.getRepletId());
                  }
               }
               // if links updated and report not available, we need to
               // process the current page again
               else if(status == 2) {
                  result = SKIP_PAGE;

                  try {
                     // The rest of the page is skipped and a reload page built from this report's
                     // page is written instead.
                     writeReload(page);
                  }
                  catch(java.net.SocketException e) {
                     SreeLog.print("SocketException: connection reset by peer",
                        SreeLog.WARNING);
                  }
                  catch(IOException e) {
                     SreeLog.print(e, SreeLog.ERROR);
                  }
               }
               else {
                  result = SKIP_PAGE;
               }
            }
         });

         // in practice, all report generation probably occurs in one thread,
         // so it should be safe to set a member variable here
         return result;
      }
      else {
         // use the result cached for this report
         DHTMLPage page = cache.getDHTMLPage(getReportId());
         boolean available = cache.isReportAvailable(getReportId());
         Object repletId = cache.getRepletId(getReportId());

         // Same rule as the live path: unless processPage is set, an unavailable cached report
         // produces a reload page and the page is skipped.
         if(!available && !processPage) {
            try {
               writeReload(page);
            }
            catch(SocketException e) {
               SreeLog.print("SocketException: connection reset by peer", SreeLog.WARNING);
            }
            catch(IOException e) {
               SreeLog.print(e, SreeLog.ERROR);
            }

            return SKIP_PAGE;
         }

         pageContext.setAttribute(getReportId() + ".available",
                                  new Boolean(available));
         pageContext.setAttribute(getReportId() + ".page", page);
         pageContext.setAttribute(getReportId() + ".id", repletId);

         return EVAL_PAGE;
      }
   }

   /**
    * Any failure while clearing is ignored.
    */
   private void clearWriter() {
      try {
         pageContext.getOut().clear();
      }
      catch(Exception e) {
         // ignore it
      }
   }

   /**
    * Process start tag.
    *
    * @exception JspException thrown to cause immediate termination of the page
    */
   public int doStartTag() throws JspException {
      // The body holds the sree:parameter tags. On a repeat request for this report the body is
      // skipped and the parameters are left as they are.
      int result = SKIP_BODY;
      // check if need to process jsp again to get new page result
      final String jspId = pageContext.getRequest().getParameter(
         "sree_jsp_id");

      // clear parameters if process jsp for getting new page result
      if(jspId == null || !jspId.equals(getReportId())) {
         parameters.clear();
         result = EVAL_BODY_INCLUDE;
      }

      return result;
   }

   /**
    * Set the page context.
    * @param pageContext the page context.
    */
   public void setPageContext(PageContext pageContext) {
      super.setPageContext(pageContext);

      // The service is fetched inside the tag's thread group, like the rest of the work.
      Tool.invokeThread(getThreadGroup(), new Runnable() {
            public void run() {
               service = DHTMLService.getDHTMLService();
            }
         });
   }

   /**
    * Let the state be reclaimed by GC.
    */
   public void release() {
      linkUri = null;
      name = null;
      resourceUri = null;
      parameters.clear();

      super.release();
   }

   /**
    * Get the report name of this tag.
    * @return the name of this sree:create tag.
    */
   public String getName() {
      return name;
   }

   /**
    * Set the report name of this tag.
    * @param name the report name.
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * Check if need to process page even it's for a specific link.
    * @return true if need to process page, false otherwise.
    */
   public boolean getProcessPage() {
      return processPage;
   }

   /**
    * Set if need to process page even it's for a specific link.
    * @param processPage true if need to process page, false otherwise.
    */
   public void setProcessPage(boolean processPage) {
      this.processPage = processPage;
   }

   /**
    * Get the Uri to retrieve the report resource.
    * @return the uri to get report resource, like css, image, etc.
    */
   public String getResourceUri() {
      return resourceUri;
   }

   /**
    * Set the Uri to retrieve the report resource.
    * @param resourceUri the uri to get report resource, like css, image, etc.
    */
   public void setResourceUri(String resourceUri) {
      this.resourceUri = resourceUri;
   }

   /**
    * Get the linkUri of this tag.
    * @return the link Uri.
    */
   public String getLinkUri() {
      return linkUri;
   }

   /**
    * Set the linkUri of this tag.
    * @param linkUri the link Uri.
    */
   public void setLinkUri(String linkUri) {
      this.linkUri = linkUri;
   }

   /**
    * Add a parameter to this tag.
    * @param name the name of this parameter.
    * @param value the value of this parameter.
    */
   protected void addParameter(String name, Object value) {
      // Backed by a Hashtable, so a null name or value throws NullPointerException.
      parameters.put(name, value);
   }

   /**
    * Write reload page for updating the links of other report in this page.
    * @param page the main dhtml page.
    * @exception IOException if an I/O error occurs while writing.
    */
   private void writeReload(DHTMLPage page) throws IOException {
      JspWriter writer = pageContext.getOut();

      writer.println("<html><head>");
      writer.println("<title>" +
                     Catalog.getCatalog().getString("Loading Report") +
                     "</title>");
      writer.println(page.getHeader());
      writer.println("<script language=\"JavaScript\">");
      writer.println(page.getScript());
      writer.println("</script>");
      writer.println("</head><body>");
      writer.println(page.getBody());
      writer.println("</body></html>");
      writer.flush();
   }

   /**
    * Package-visible so the anonymous runnable in doEndTag can write it.
    */
   int result = SKIP_PAGE; // result of doEndTag
   private String name = null;
   private Hashtable parameters = new Hashtable();
   private boolean processPage = false;
   private String resourceUri = null;
   private String linkUri = null;
   private DHTMLService service = null;
   /**
    * Marker for "replet creation in progress", compared by identity.
    */
   private static final Object nullObject = new Object();

   // synchronized map, contains report id as key and report replet id as value
   private static class ProcessingMap implements Serializable {
      public Object get(Object key) {
         initMap();
         return map.get(key);
      }

      public void put(Object key, Object value) {
         initMap();
         map.put(key, value);
      }

      public void remove(Object key) {
         initMap();
         map.remove(key);
      }

      public boolean containsKey(Object key) {
         initMap();
         return map.containsKey(key);
      }

      /**
       * Synchronized so two threads cannot both create a fresh map after deserialization.
       */
      private synchronized void initMap() {
         if(map == null) {
            map = new Hashtable();
         }
      }

      private transient Hashtable map = new Hashtable();
   }
}
