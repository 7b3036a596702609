/*
 * Writes the head markup of a report whose results a sree:create tag left in page attributes under
 * the report id, but only when "<id>.available" is true: the page's styles, imports and header,
 * plus a per-report init function. The imports go out once per page, tracked by the
 * "sreeImportsWritten" page attribute, and each report appends a call to its init function to the
 * shared "sreeOnLoad" attribute. The work runs through Tool.invokeThread in the tag's thread
 * group, and an IOException raised there is carried back out and thrown as a JspException.
 */
package fendato.sree.web.jsp;

import fendato.sree.SreeLog;
import fendato.sree.web.DHTMLPage;
import fendato.util.Tool;

import java.io.IOException;
import java.net.SocketException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 * This tag writes the header of a DHTML report with id.
 *
 */
public class HeaderTag extends BaseTag {
   /**
    * Process start tag.
    *
    * @exception JspException thrown to cause immediate termination of the page
    */
   public int doStartTag() throws JspException {
      // A Runnable cannot throw checked exceptions, so this one-slot array carries a failure out
      // of run() to be rethrown afterwards.
      final JspException[] jspe = new JspException[1];
      jspe[0] = null;

      Tool.invokeThread(getThreadGroup(), new Runnable() {
            public void run() {
               Boolean available = (Boolean) pageContext.findAttribute(
                  getReportId() + ".available");

               if (available.booleanValue()) {
                  DHTMLPage page = (DHTMLPage) pageContext.findAttribute(
                     getReportId() + ".page");

                  try {
                     JspWriter writer = pageContext.getOut();
                     Boolean importsWritten = (Boolean)
                        pageContext.getAttribute("sreeImportsWritten");

                     writer.println("<style type=\"text/css\">");
                     writer.println(page.getStyles());
                     writer.println("</style>");

                     // With several reports on one page, only the first to reach here writes the
                     // imports; later ones see TRUE and skip them.
                     if (importsWritten == null || !importsWritten.booleanValue()) {
                       writer.println(page.getImports());
                       pageContext.setAttribute("sreeImportsWritten", Boolean.TRUE);
                     }

                     writer.println(page.getHeader());
                     writer.println("<SCRIPT language=\"JavaScript\">");
                     // The report id is part of the function name so each report gets its own,
                     // e.g. id "r1" gives initReportPager1.
                     writer.println("function initReportPage" + getReportId() +
                        "() {");
                     writer.println(page.getOnLoadScript());
                     writer.println("}");
                     writer.println("</SCRIPT>");
                     writer.flush();

                     // add onload event
                     synchronized(pageContext) {
                        String onload = (String) pageContext.
                           getAttribute("sreeOnLoad");
                        // Calls accumulate in order: ids "a" then "b" give
                        // "initReportPagea();initReportPageb();".
                        String initFuncCall = "initReportPage" + getReportId() + "();";

                        if(onload == null) {
                           onload = initFuncCall;
                        }
                        else {
                           onload += initFuncCall;
                        }

                        pageContext.setAttribute("sreeOnLoad", onload);
                     }
                  }
                  catch (SocketException e) {
                     // A dropped client connection is only logged as a warning and does not fail
                     // the page.
                     SreeLog.print("SocketException: connection reset by peer",
                        SreeLog.WARNING);
                  }
                  catch (IOException e) {
                     SreeLog.print(e, SreeLog.ERROR);
                     jspe[0] = new JspException(e.getMessage());
                  }
               }
            }
         });

      if (jspe[0] != null) {
         throw jspe[0];
      }

      return SKIP_BODY;
   }

   /**
    * Process end tag.
    *
    * @exception JspException thrown to cause immediate termination of the page
    */
   public int doEndTag() throws JspException {
      return EVAL_PAGE;
   }
}
