package fendato.sree.web.jsp;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.SUtil;
import fendato.sree.web.DHTMLPage;
import fendato.util.Tool;

import java.io.IOException;
import java.net.SocketException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 * A body tag emits the content of the current report.
 * <p>The Report tag must appears before the body tag. </p>
 *
 */

public class BodyTag extends BaseTag {
   /**
    * Process the start tag.
    * @return EVAL_BODY_INCLUDE to evaluate the body if the report is not
    *    available yet; SKIP_BODY if the report is available.
    */
   public int doStartTag() throws JspException {
      // One-element arrays let the Runnable hand back its return code and exception. Both are read
      // after invokeThread returns.
      final int[] rc = new int[] {SKIP_BODY};

      final JspException[] jex = new JspException[] {null};

      Tool.invokeThread(getThreadGroup(), new Runnable() {
         public void run() {
            // Both attributes come from the report tag, so a missing report tag fails here with a
            // null "available".
            Boolean available =
               (Boolean) pageContext.findAttribute(getReportId() + ".available");
            DHTMLPage page = (DHTMLPage) pageContext.findAttribute(getReportId() +
                                                                   ".page");

            try {
               JspWriter out = pageContext.getOut();

               // report is ready
               if(available.booleanValue()) {
                  out.println("<script language=\"JavaScript\">");
                  out.println(page.getScript());
                  out.println("</script>");
                  out.println(page.getBody());
               }
               // report is submitted for background execution
               else {
                  // get retry interval
                  int interval =
                     Integer.parseInt(SreeEnv.getProperty("html.retry.interval",
                                                          "1000"));

                  // get report URI
                  String uri = page.getReportURI();

                  // get id of submitted report
                  Object id = pageContext.getAttribute(getReportId() + ".id");

                  // Falls back to the session cache that the cache tag stored under the page's
                  // hashCode plus ".cache".
                  if(id == null) {
                     JspCache cache = (JspCache) pageContext.getAttribute(
                        pageContext.getPage().hashCode() + ".cache");
                     id = cache.getRepletId(getReportId());
                  }

                  // use javascript to refresh report page when
                  // it's available
                  out.println("<script language=\"JavaScript\" for=\"window\" event=\"onload\">");
                  // Reloads the report page after the retry interval, which defaults to 1000 ms.
                  // The URL carries op=Page, the replet id and page 0.
                  out.println("window.setTimeout(\"window.location.replace(\\\"" +
                              uri + SUtil.getConcat(uri) +
                              "op=Page&ID=" + id + "&pn=0&mode=0\\\")\", " +
                              interval + ");");
                  out.println("</script>");

                  // The tag body is shown while the report is still running.
                  rc[0] = EVAL_BODY_INCLUDE;
               }

               out.flush();
            }
            catch(SocketException e) {
               // client socket is closed
               SreeLog.print("SocketException: connection reset by peer", SreeLog.WARNING);
            }
            catch(IOException e) {
               SreeLog.print(e, SreeLog.ERROR);
               jex[0] = new JspException(e.getMessage());
            }
         }
      });

      // Rethrows on the caller's thread the I/O failure caught inside the Runnable. A closed
      // client socket is only logged.
      if(jex[0] != null) {
         throw jex[0];
      }

      return rc[0];
   }

   /**
    * Process the end tag.
    * @return EVAL_PAGE to continue the execution of the rest page.
    */
   public int doEndTag() throws JspException {
      return EVAL_PAGE;
   }
}
