package fendato.report.internal.binding;

import fendato.report.ReportLog;
import fendato.report.filter.CrosstabGrid;
import fendato.util.Tool;

import java.awt.Color;
import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * CrosstabOption describes the binding options of a crosstab.
 */
public class CrosstabOption extends BindingOption {
   /**
    * Create a crosstab option.
    */
   public CrosstabOption() {
      super();
      // Resets every option so a new instance starts from the same defaults as a cleared one.
      clear();
   }

   /**
    * Clear this object. Reset to its initial state.
    */
   public void clear() {
      super.clear();
      keepHeader = false;
      summaryHeaders = false;
      repeatRowLabels = false;
      fillwithzero = false;
      sideBySide = false;
      rowTotalOnTop = false;
      colTotalOnFirst = false;
      totalLabel = null;
      // Direction 1 is the default; setPercentageDirection accepts only 1 and 2.
      percentageDir = 1;
      grid = null;
   }

   /**
    * Set whether to add header labels to child cells.
    * @param value true means add column labels to all child cells. Default if
    * false.
    */
   public void setKeepColHeader(boolean value) {
      keepHeader = value;
   }

   /**
    * Check if keep column header at the first row.
    */
   public boolean isKeepColHeader() {
      return keepHeader;
   }

   /**
    * Set whether a summary header is shown if the table is summarized.
    * @param summary true to show a summary header, false otherwise.
    */
   public void setShowSummaryHeaders(boolean summary) {
      summaryHeaders = summary;
   }

   /**
    * Check if a summary header is shown if the tabe is summarized.
    * @return true if a summary header is shown, false otherwise.
    */
   public boolean isShowSummaryHeaders() {
      return summaryHeaders;
   }

   /**
    * Set whether blank cells will should be filled with zero instead. By
    * default (false), a blank cell is filled with blank instead of zero.
    * <p>Note this method should be used only for summary cells. The data
    * cells should get the zero value from data instead.
    * @param fill true to fill 0 instead of blank, false to fill blank.
    */
   public void setFillBlankWithZero(boolean fill) {
      fillwithzero = fill;
   }

   /**
    * Check if a blank cell is filled with zero or blank.
    * @return true if the blank cell is filled with zero, false otherwise.
    */
   public boolean isFillBlankWithZero() {
      return fillwithzero;
   }

   /**
    * Set whether summaries are shown side by side in a crosstab.
    * @param byside true to show differnet summaries side by side, false to
    * show them in separate rows to avoid too many overlapped columns.
    */
   public void setSummarySideBySide(boolean byside) {
      sideBySide = byside;
   }

   /**
    * Check if summaries are shown side by side in a crosstab.
    * @return true if summaries are shown side by side, false if they are
    * shown in separate rows to avoid too many overlapped columns.
    */
   public boolean isSummarySideBySide() {
      return sideBySide;
   }

   /**
    * Set the total label.
    */
   public void setTotalLabel(String label) {
      this.totalLabel = label;
   }

   /**
    * Get the total label.
    */
   public String getTotalLabel() {
      return totalLabel;
   }

   /**
    * Set the repeat row label.
    */
   public void setRepeatRowLabels(boolean repeatRowLabels) {
      this.repeatRowLabels = repeatRowLabels;
   }

   /**
    * Get the repeat row label.
    */
   public boolean isRepeatRowLabels() {
      return repeatRowLabels;
   }

   /**
    * Set total row on top.
    */
   public void setRowTotalOnTop(boolean rowTotalOnTop) {
      this.rowTotalOnTop = rowTotalOnTop;
   }

   /**
    * Check if the row total is on the top of the cell.
    */
   public boolean isRowTotalOnTop() {
      return rowTotalOnTop;
   }

   /**
    * Set the column total on the first, if the percentage is based on
    * this column.
    */
   public void setColumnTotalOnFirst(boolean firstCol) {
      colTotalOnFirst = firstCol;
   }

   /**
    * Check if the column total is on the first column, if the percentage is
    * based on this column.
    */
   public boolean isColumnTotalOnFirst() {
      return colTotalOnFirst;
   }

   /**
    * Set percentage calculation direction. When dimension is not full, the
    * precentage calculation direction cannot be determined based on the
    * crosstab cell because it can show the whole row or the whole column. So
    * it must be specified explicitly.
    * @param dir must be 1 or 2. This argument is ignored if dir is not valid.
    */
   public void setPercentageDirection(int dir) {
      // Any other value leaves the current direction unchanged, so an invalid stored value falls
      // back to the earlier one instead of failing.
      if(dir == 1 ||
         dir == 2)
      {
         this.percentageDir = dir;
      }
   }

   /**
    * Get percentage direction.
    */
   public int getPercentageDirection() {
      return percentageDir;
   }

   /**
    * Get the crosstab grid.
    * @return the crosstab grid, or null if not available.
    */
   public CrosstabGrid getCrosstabGrid() {
      return grid;
   }

   /**
    * Set the crosstab grid.
    * @param grid crosstab grid.
    */
   public void setCrosstabGrid(CrosstabGrid grid) {
      this.grid = grid;
   }

   /**
    * Make a copy of this object.
    */
   public Object clone() {
      try {
         CrosstabOption obj = (CrosstabOption) super.clone();

         // The grid is copied so border edits on the copy do not reach this option.
         if(grid != null) {
            obj.grid = (CrosstabGrid) grid.clone();
         }

         return obj;
      }
      catch(Exception ex) {
         // On failure the error is logged and null is returned, so callers such as
         // createEmbeddedBindingOption can receive null.
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   /**
    * Write the attributes of this class.
    */
   protected void writeAttributes(PrintWriter writer) {
      // These attribute names must match the ones read in parseAttributes, including
      // fillBlankWith0.
      writer.print(" keepHeader=\"" + keepHeader + "\"" +
         " summaryHeaders=\"" + isShowSummaryHeaders() + "\"" +
         " fillBlankWith0=\"" + isFillBlankWithZero() + "\"" +
         " summarySideBySide=\"" + isSummarySideBySide() + "\"" +
         " repeatRowLabels=\"" + isRepeatRowLabels() + "\"" +
         " rowTotalOnTop=\"" + isRowTotalOnTop() + "\"" +
         " columnTotalOnFirst=\"" + isColumnTotalOnFirst() + "\"" +
         " percentageDirection=\"" + getPercentageDirection() + "\" ");

      // A null label writes no attribute, so it reads back as null.
      if(totalLabel != null) {
         // escape the label so it stays a well-formed attribute value
         String label = totalLabel.replace("&", "&amp;")
            .replace("\"", "&quot;").replace("<", "&lt;");
         writer.print(" totalLabel=\"" + label + "\" ");
      }
   }

   /**
    * Write the contents of this data attribute class.
    */
   protected void writeContents(PrintWriter writer) {
      if(grid != null) {
         grid.writeXML(writer);
      }
   }

   /**
    * Read the elements of this class.
    */
   protected void parseAttributes(Element node) throws Exception {
      String attr = null;

      // A missing attribute keeps the current value, which is the default after clear. Only
      // "true", in any letter case, gives true.
      if((attr = Tool.getAttribute(node, "keepHeader")) != null) {
         setKeepColHeader(attr.equalsIgnoreCase("true"));
      }

      if((attr = Tool.getAttribute(node, "summaryHeaders")) != null) {
         setShowSummaryHeaders(attr.equalsIgnoreCase("true"));
      }

      if((attr = Tool.getAttribute(node, "summarySideBySide")) != null) {
         setSummarySideBySide(attr.equalsIgnoreCase("true"));
      }

      if((attr = Tool.getAttribute(node, "fillBlankWith0")) != null) {
         setFillBlankWithZero(attr.equalsIgnoreCase("true"));
      }

      if((attr = Tool.getAttribute(node, "repeatRowLabels")) != null) {
         setRepeatRowLabels(attr.equalsIgnoreCase("true"));
      }

      if((attr = Tool.getAttribute(node, "rowTotalOnTop")) != null) {
         setRowTotalOnTop(attr.equalsIgnoreCase("true"));
      }

      if((attr = Tool.getAttribute(node, "columnTotalOnFirst")) != null) {
         setColumnTotalOnFirst(attr.equalsIgnoreCase("true"));
      }

      if((attr = Tool.getAttribute(node, "percentageDirection")) != null) {
         // A non-numeric value throws NumberFormatException and ends parsing. An out-of-range
         // number is ignored by the setter.
         setPercentageDirection(Integer.parseInt(attr));
      }

      if((attr = Tool.getAttribute(node, "totalLabel")) != null) {
         setTotalLabel(attr);
      }
   }

   /**
    * Parse the elements.
    * <p>This method is called by gatElements and must be overriden
    * by all the subclasses have elements of their own to read the
    * element out of the nodes.
    */
   protected void parseContents(Element elem) throws Exception {
      NodeList list = elem.getChildNodes();

      for(int i = 0; i < list.getLength(); i++) {
         if(!(list.item(i) instanceof Element)) {
            continue;
         }

         Element elem2 = (Element) list.item(i);

         // Only CrosstabGrid children are read, and with several of them the last one wins.
         if(elem2.getTagName().equals("CrosstabGrid")) {
            readCrosstabGrid(elem2);
         }
      }
   }

   private void readCrosstabGrid(Element elem) throws Exception {
      CrosstabGrid grid = new CrosstabGrid();
      NodeList list = Tool.getChildNodesByTagName(elem, "Border");

      for(int i = 0; i < list.getLength(); i++) {
         Element elem2 = (Element) list.item(i);
         String str1 = Tool.getAttribute(elem2, "type");
         String str2 = Tool.getAttribute(elem2, "style");
         String str3 = Tool.getAttribute(elem2, "color");

         // A border is applied only when both type and style are present; color is optional.
         if(str1 != null && str2 != null) {
            int type = Integer.parseInt(str1);
            grid.setBorder(type, Integer.parseInt(str2));

            if(str3 != null) {
               // Color(int) takes the low 24 bits as RGB and makes the color opaque. For example,
               // 16711680 gives red (255, 0, 0).
               grid.setBorderColor(type, new Color(Integer.parseInt(str3)));
            }
         }
      }

      setCrosstabGrid(grid);
   }

   private Field readField(Element elem) throws Exception {
      NodeList list = elem.getChildNodes();

      for(int i = 0; i < list.getLength(); i++) {
         if(!(list.item(i) instanceof Element)) {
            continue;
         }

         Element root = (Element) list.item(i);
         // The first child element with a class attribute is parsed and returned. With none, an
         // empty BaseField is returned.
         String clsname = Tool.getAttribute(root, "class");

         if(clsname != null) {
            Class cls = Class.forName(clsname);
            Field attr = (Field) cls.newInstance();
            attr.parseXML(root);
            return attr;
         }
      }

      return new BaseField();
   }

   public static Field toField(String name) {
      // Null and "" both map to the one shared GRAND instance, so a change to it is seen by every
      // caller that received it.
      return (name == null || name.equals("")) ?
         GRAND : new BaseField(name);
   }

   /**
    * Create an embedded binding option. Embedded binding option is used to
    * uniqely represent a binding option in the query that contains this
    * option.
    */
   public BindingOption createEmbeddedBindingOption() {
      // The embedded option is a full copy, including the grid, and is null when cloning fails.
      return (BindingOption) clone();
   }

   private static final Field GRAND = new BaseField("");

   private boolean keepHeader = false;
   private boolean repeatRowLabels = false;
   private boolean fillwithzero = false;
   private boolean rowTotalOnTop = false;
   private boolean colTotalOnFirst = false;
   private int percentageDir = 1;
   private boolean sideBySide = false;
   private String totalLabel = null;
   private boolean summaryHeaders = false;
   private CrosstabGrid grid;
}
