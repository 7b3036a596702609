/*
 * JSP tag that, inside its thread group, reads the "<reportId>.available" and "<reportId>.page"
 * attributes. When the report is available and its toolbar location is nonzero, it writes the top
 * toolbar wrapped in a one-row table. It skips the body whenever the report is available and
 * includes it only when it is not. An IOException while writing becomes a JspException, thrown
 * after invokeThread returns.
 */
package fendato.sree.web.jsp;

import fendato.sree.web.DHTMLPage;
import fendato.util.Tool;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.jsp.JspException;

/**
 * ToolbarTag, display the toolbar for combined inetreport pages.
 */
public class ToolbarTag extends BaseTag {
   /**
    * Start tag processing.
    * @return SKIP_BODY, or EVAL_BODY_INCLUDE if the report is not available.
    */
   public int doStartTag() throws JspException {
      // Stays SKIP_BODY unless the report is unavailable, so a toolbar location of 0 writes
      // nothing and still skips the body.
      final int[] result = new int[] { SKIP_BODY };
      final JspException[] jspe = new JspException[] { null };
	
      Tool.invokeThread(getThreadGroup(), new Runnable() {
	 public void run() {
	    boolean available = ((Boolean) pageContext.findAttribute(
	       getReportId() + ".available")).booleanValue();

	    if(available) {
	       DHTMLPage page = (DHTMLPage) pageContext.findAttribute(
		  getReportId() + ".page");

	       try {
		  if(page.getToolbarLocation() != 0) {
		     PrintWriter out = new PrintWriter(pageContext.getOut());
		
		     out.print("<table cellpadding=0 cellspacing=0 border=0><tr>");
		     page.writeToolbar(out, "Top", true, true);
		     out.println("</tr></table>");
		     out.flush();
		  }
	       }
	       catch(IOException e) {
		  jspe[0] = new JspException(e.getMessage());
	       }
	    }
	    else {
	       result[0] = EVAL_BODY_INCLUDE;
	    }
	 }
      });

      if(jspe[0] != null) {
	 throw jspe[0];
      }

      return result[0];
   }

   /**
    * Ending tag processing.
    * @return EVAL_PAGE.
    */
   public int doEndTag() throws JspException {
      return EVAL_PAGE;
   }
}
