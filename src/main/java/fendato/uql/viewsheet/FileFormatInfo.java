package fendato.uql.viewsheet;

import fendato.uql.asset.AssetObject;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * FileFormatInfo holds how a viewsheet is exported to a file: the format
 * (0 Excel, else PowerPoint), whether the file matches the viewsheet's
 * layout, and the bookmarks exported with or without the current view.
 */
public class FileFormatInfo implements AssetObject {
   /**
    * Create the info of an Excel export of the current view.
    */
   public FileFormatInfo() {
      super();
   }

   /**
    * Get the format: 0 Excel, else PowerPoint.
    */
   public int getFormat() {
      return format;
   }

   /**
    * Set the format: 0 Excel, else PowerPoint.
    */
   public void setFormat(int format) {
      this.format = format;
   }

   /**
    * Check if the file matches the layout of the viewsheet.
    */
   public boolean isMatchLayout() {
      return matchLayout;
   }

   /**
    * Set whether the file matches the layout of the viewsheet.
    */
   public void setMatchLayout(boolean matchLayout) {
      this.matchLayout = matchLayout;
   }

   /**
    * Check if the current view is exported with the bookmarks.
    */
   public boolean isIncludingCurrent() {
      return includingCurrent;
   }

   /**
    * Set whether the current view is exported with the bookmarks.
    */
   public void setIncludingCurrent(boolean includingCurrent) {
      this.includingCurrent = includingCurrent;
   }

   /**
    * Get the names of the bookmarks exported.
    */
   public String[] getSelectedBookmarks() {
      return bookmarks;
   }

   /**
    * Set the names of the bookmarks exported.
    */
   public void setSelectedBookmarks(String[] bookmarks) {
      this.bookmarks = bookmarks == null ? new String[0] : bookmarks;
   }

   /**
    * Write the info.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<fileFormatInfo format=\"" + format + "\" matchLayout=\"" +
                     matchLayout + "\" includingCurrent=\"" + includingCurrent + "\">");

      for(int i = 0; i < bookmarks.length; i++) {
         writer.println("<bookmark><![CDATA[" + bookmarks[i] + "]]></bookmark>");
      }

      writer.println("</fileFormatInfo>");
   }

   /**
    * Read the info written by writeXML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      String val = Tool.getAttribute(elem, "format");
      format = val == null ? 0 : Integer.parseInt(val);
      matchLayout = "true".equals(Tool.getAttribute(elem, "matchLayout"));
      includingCurrent = !"false".equals(Tool.getAttribute(elem, "includingCurrent"));
      NodeList list = Tool.getChildNodesByTagName(elem, "bookmark");
      bookmarks = new String[list.getLength()];

      for(int i = 0; i < bookmarks.length; i++) {
         bookmarks[i] = Tool.getValue((Element) list.item(i));
      }
   }

   /**
    * Clone the info.
    */
   @Override
   public Object clone() {
      try {
         FileFormatInfo info = (FileFormatInfo) super.clone();
         info.bookmarks = bookmarks.clone();
         return info;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private int format;
   private boolean matchLayout;
   private boolean includingCurrent = true;
   private String[] bookmarks = new String[0];
}
