/*
 * Writes and reads the table-of-contents style of a TOC element, where the style is the Java class
 * of the TOC object. Writing emits the full class name; parsing turns a short or full name into a
 * class, creates a new instance and carries over the look and layout settings of the TOC it
 * replaces.
 */
package fendato.analytic.adhoc.info;

import fendato.report.TOC;
import fendato.report.internal.info.TOCElementInfo;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * TOCProperties stores all the properties of a
 * Table Of Contents element.
 *
 */
public class TOCProperties extends BaseElementProperties {
   /**
    * Constructor.
    */
   public TOCProperties(TOCElementInfo info) {
      super(info);
   }

   public String getTagName() {
      return "TOCProperties";
   }

   /**
    * Write the attributes of the element.
    */
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);

      TOCElementInfo tocInfo = (TOCElementInfo)info;

      if(tocInfo.getTOC() != null) {
	 // The style is the runtime class name, which parseAttributes accepts unchanged because it
	 // already carries the TOC$ prefix.
	 String style = tocInfo.getTOC().getClass().getName();
	 writer.print(" style=\"" + style + "\"");
      }
   }

   /**
    * Write the contents.
    */
   protected void writeContents(PrintWriter writer)
   {
      return;
   }

   protected void parseAttributes(Element elem) throws Exception {
      super.parseAttributes(elem);

      TOCElementInfo tocInfo = (TOCElementInfo)info;
      String attr = Tool.getAttribute(elem, "style");

      if ( attr != null && !attr.equals("")) {
	 // Short names are treated as nested classes of TOC, so "X" becomes "fendato.report.TOC$X".
	 if (!attr.startsWith("fendato.report.TOC$")) {
	    attr = "fendato.report.TOC$"+attr;
	 }

	 // Class.forName throws when the class does not exist, so an unknown style ends parsing with
	 // an exception and the TOC is not replaced.
	 if (Class.forName(attr) != null) {
	    TOC toc0 = tocInfo.getTOC();
	    TOC toc = (TOC)(Class.forName(attr).newInstance());
	    tocInfo.setTOC(toc);

	    // keep the settings of the previous TOC
	    if (toc0 != null) {
	       toc.setBackground(toc0.getBackground());
	       toc.setBaseFont(toc0.getBaseFont());
	       toc.setForeground(toc0.getForeground());
	       toc.setLevelSpacings(toc0.getLevelSpacings());
	       toc.setPageFormat(toc0.getPageFormat());
	    }
	 }
      }
   }

   protected void parseContents(Element elem) throws Exception
   {
      // no contents
   }
}
