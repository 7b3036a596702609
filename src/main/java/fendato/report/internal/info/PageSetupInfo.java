package fendato.report.internal.info;

import fendato.report.Margin;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.report.internal.Cacheable;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * PageSetupInfo, information about page setup: paper size, page layout,
 * and page numbering.
 */
public class PageSetupInfo implements Serializable, Cacheable, XMLSerializable {
   /**
    * Create a new instance of PageSetupInfo.
    */
   public PageSetupInfo() {
   }

   /**
    * Create a new instance of PageSetupInfo, with the page setup
    * information obtained from an existing report.
    * @param report report providing page setup information.
    */
   public PageSetupInfo(ReportSheet report) {
      // The report's settings are copied once, here. Later changes to the report are not picked
      // up, though the report itself is kept and is cloned along with this object.
      this.report = report;
      init();
   }

   /**
    * Get page size.
    * @return page size.
    */
   public Size getSize() {
      return size;
   }

   /**
    * Set page size.
    */
   public void setSize(Size size) {
      this.size = size;
   }

   /**
    * Check if page layout is in the landscape orientation.
    * @return true if in the landscape orientation, otherwise portrait
    * orientation.
    */
   public boolean isLandscape() {
      return landscape;
   }

   /**
    * Set whether page layout is in the landscape orientation.
    * @param landscape true if in landscape orientation, otherwise portrait
    * orientation.
    */
   public void setLandscape(boolean landscape) {
      this.landscape = landscape;
   }

   /**
    * Get page margin.
    * @return page margin.
    */
   public Margin getMargin() {
      // A new Margin is built on every call, so changing the returned object has no effect here;
      // use setMargin instead.
      return new Margin(top, left, bottom, right);
   }

   /**
    * Set page margin.
    * @param margin page margin
    */
   public void setMargin(Margin margin) {
      // Only the four values are copied, so the Margin passed in is not kept.
      this.top = margin.top;
      this.left = margin.left;
      this.bottom = margin.bottom;
      this.right = margin.right;
   }

   /**
    * Get header from edge.
    * @return header from edge.
    */
   public double getHeaderFromEdge() {
      return header;
   }

   /**
    * Set header from edge.
    * @param header header from edge.
    */
   public void setHeaderFromEdge(double header) {
      this.header = header;
   }

   /**
    * Get footer from edge.
    * @return footer from edge.
    */
   public double getFooterFromEdge() {
      return footer;
   }

   /**
    * Set footer from edge.
    * @param footer footer from edge.
    */
   public void setFooterFromEdge(double footer) {
      this.footer = footer;
   }

   /**
    * Get the starting page number.
    * @return starting page number.
    */
   public int getPageNumberingStart() {
      return startPage;
   }

   /**
    * Set the starting page number.
    * @param startPage the starting page number.
    */
   public void setPageNumberingStart(int startPage) {
      this.startPage = startPage;
   }

   /**
    * Parse the xml content.
    */
   public void parseXML(Element tag) throws Exception
   {
      // tag must be the parent of the pageSetupInfo element, while writeXML writes pageSetupInfo
      // itself as the outermost element. Every child element and attribute below is required. A
      // missing one makes the number parsing throw, and any fields already read by then stay
      // changed.
      Element keymenu = Tool.getChildNodeByTagName(tag, "pageSetupInfo");
      Element elem = Tool.getChildNodeByTagName(keymenu, "pageSize");

      //parse the paper size
      float w = Float.parseFloat(Tool.getAttribute(elem, "width"));
      float h = Float.parseFloat(Tool.getAttribute(elem, "height"));
      size = new Size(w, h);

      //parse the page orientation
      elem = Tool.getChildNodeByTagName(keymenu, "orientation");
      landscape = "true".equalsIgnoreCase(Tool.getAttribute(elem, "landscape"));

      //parse the margin
      elem = Tool.getChildNodeByTagName(keymenu, "margin");

      top = Double.parseDouble(Tool.getAttribute(elem, "top"));
      left = Double.parseDouble(Tool.getAttribute(elem, "left"));
      bottom = Double.parseDouble(Tool.getAttribute(elem, "bottom"));
      right = Double.parseDouble(Tool.getAttribute(elem, "right"));

      //parse the value of header/footer from edge
      elem = Tool.getChildNodeByTagName(keymenu, "fromEdge");
      header = Double.parseDouble(Tool.getAttribute(elem, "header"));
      footer = Double.parseDouble(Tool.getAttribute(elem, "footer"));

      //parse the page number start
      elem = Tool.getChildNodeByTagName(keymenu, "pageNumbering");
      startPage = Integer.parseInt(Tool.getAttribute(elem, "startPage"));
   }

   /**
    * Write out the xml content.
    */
   public void writeXML(PrintWriter writer)
   {
      //record the layout info, paper size, margin, orientation, page numbering
      writer.println("<pageSetupInfo>");

      //record the page size
      writer.println("<pageSize width=\"" + size.width + "\" height=\"" +
                     size.height + "\">");
      writer.println("</pageSize>");

      //record the orientation
      writer.println("<orientation landscape=\"" + landscape + "\">");
      writer.println("</orientation>");

      //record margin
      writer.println("<margin top=\"" + top + "\" left=\"" + left +
                     "\" bottom =\"" + bottom + "\" right=\"" + right + "\">");
      writer.println("</margin>");

      //record header, footer from edge
      writer.println("<fromEdge header=\"" + header + "\" footer=\"" + footer +
                     "\">");
      writer.println("</fromEdge>");

      //record page number start
      writer.println("<pageNumbering startPage=\"" + startPage + "\">");
      writer.println("</pageNumbering>");

      writer.println("</pageSetupInfo>");
      writer.flush();
   }

   /**
    * Clone this object.
    */
   public Object clone() {
      try {
         // Primitive fields are copied by super.clone. Size is copied through its copy constructor
         // and the report is cloned, so the copy shares neither with this object. If cloning
         // fails, the error is logged and this same instance is returned instead of a copy.
         PageSetupInfo info = (PageSetupInfo) super.clone();

         if(size != null) {
            info.size = new Size(size);
         }

         if(report != null) {
            info.report = (ReportSheet) report.clone();
         }

         return info;
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
      return this;
   }

   private void init() {
      // Without a report, the field defaults are left as they are.
      if(report != null) {
         Margin margin = report.getMargin();

         this.size = report.getPageSize();
         this.landscape = report.isLandscape();
         this.top = margin.top;
         this.left = margin.left;
         this.bottom = margin.bottom;
         this.right = margin.right;
         this.header = report.getHeaderFromEdge();
         this.footer = report.getFooterFromEdge();
         startPage = report.getPageNumberingStart();
      }
   }

   /**
    * Defaults when no report is given: a Size from its no-argument constructor, portrait, margins
    * of 1 on each side, and header, footer and starting page number of 0.
    */
   private Size size = new Size();
   private boolean landscape = false;
   private double top = 1;
   private double left = 1;
   private double bottom = 1;
   private double right = 1;
   private double header;
   private double footer;
   private int startPage;

   private ReportSheet report = null;
}
