package fendato.sree.web.jsp;

import fendato.sree.SreeEnv;
import fendato.sree.UserEnv;
import fendato.sree.internal.SUtil;
import fendato.util.Catalog;
import fendato.util.KeyRing;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/**
 * Base tag class for all tag handlers.
 *
 */
public abstract class BaseTag implements Tag {
   /**
    * Release all allocated resources.
    */
   public void release() {
      // The thread group and sree home are not cleared here. They are replaced on the next
      // setPageContext.
      pageContext = null;
      parent = null;
      reportId = null;
   }

   /**
    * Set the current page context.
    */
   public void setPageContext(PageContext pageContext) {
      // Sets "sree.home" globally, binds the request's principal to the current thread, and
      // creates a new thread group keyed with the sree home and catalog getter. A missing sree
      // home raises a RuntimeException.
      this.pageContext = pageContext;
      String htmlPath = SUtil.getSreeHome(pageContext.getServletConfig());

      if(htmlPath != null) {
         // set sree home parameter
         SreeEnv.setProperty("sree.home", htmlPath);

         // register a default keyring thread group
         HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
         Principal principal = SUtil.getPrincipal(req.getRemoteUser(),
            req.getRemoteAddr(), req.getSession(true));
         KeyRing.setPrincipal(Thread.currentThread(), principal);
         threadG = new ThreadGroup("ReportJSP");
         KeyRing.setKey(threadG, sreeHome = htmlPath);
         Catalog.setCatalogGetter(threadG, UserEnv.getCatalogGetter());
      }
      else {
         throw new RuntimeException("Unable to determine sree.home");
      }
   }

   /**
    * Get the parent tag; may be null if no parent.
    */
   public Tag getParent() {
      return parent;
   }

   /**
    * Set the parent Tag.
    * @param parent the parent tag.
    */
   public void setParent(Tag parent) {
      this.parent = parent;
   }

   /**
    * Get the report ID.
    * @return the repot ID string.
    */
   public String getReportId() {
      return reportId;
   }

   /**
    * Set the report ID.
    * @param reportId the report ID.
    */
   public void setReportId(String reportId) {
      this.reportId = reportId;
   }

   /**
    * Get the thread group.
    */
   protected ThreadGroup getThreadGroup() {
      // Recreates the group if it was destroyed, checking again under the lock so that only one
      // replacement is made. setPageContext must run first, or threadG is null here.
      if(threadG.isDestroyed()) {
         synchronized(this) {
            if(threadG.isDestroyed()) {
               HttpServletRequest request =
                  (HttpServletRequest) pageContext.getRequest();
               Principal principal = SUtil.getPrincipal(request.getRemoteUser(),
                  request.getRemoteAddr(), request.getSession(true));
               KeyRing.setPrincipal(Thread.currentThread(), principal);
               threadG = new ThreadGroup("ReportJSP");
               KeyRing.setKey(threadG, sreeHome);
               Catalog.setCatalogGetter(threadG, UserEnv.getCatalogGetter());
            }
         }
      }

      return threadG;
   }

   protected PageContext pageContext = null;
   private Tag parent = null;
   private String reportId = null;
   private ThreadGroup threadG = null;
   private String sreeHome = null;
}
