package fendato.report.internal.binding;

import java.io.PrintWriter;

/**
 * Store crosstab summary option data.
 *
 */
public class CrosstabOptionInfo implements SummaryOptionInfo {
   /**
    * Constructor.
    */
   public CrosstabOptionInfo() {
      // reset() defines the defaults; the field initializers below repeat the same values, so
      // change both together.
      reset();
   }

   /**
    * Clone this option infomation.
    */
   public Object clone() {
      // Fields are copied one by one onto a new instance rather than through super.clone, so a new
      // field must also be added here, in reset and in writeXML, or copies lose it.
      CrosstabOptionInfo info = new CrosstabOptionInfo();

      info.orderR = orderR;
      info.orderC = orderC;
      info.keep = keep;
      info.repeatRowLabels = repeatRowLabels;
      info.fillwithzero = fillwithzero;
      info.rowTotalOnTop = rowTotalOnTop;
      info.colTotalOnFirst = colTotalOnFirst;
      info.percentageDir = percentageDir;
      
      return info;
   }

   /**
    * Writes the options information in xml format.
    */
   public void writeXML(PrintWriter writer) {
      // Attribute names differ from the field names (keepHeader, fillBlankWith0,
      // columnTotalOnFirst, percentageDirection); keep them as written when renaming fields.
      // Booleans print as true or false.
      writer.println("<option orderR=\"" + orderR + "\" orderC=\""
         + orderC + "\" keepHeader=\"" + keep + "\"  fillBlankWith0=\""
         + isFillBlankWithZero() + "\"  repeatRowLabels=\"" + isRepeatRowLabels() + "\"  "+
         "rowTotalOnTop=\""+isRowTotalOnTop()+
         "\"  columnTotalOnFirst=\""+isColumnTotalOnFirst() +
         "\"  percentageDirection=\"" + getPercentageDirection() + "\"/>");
   }

   /**
    * Reset the crosstab options to default values.
    */
   public void reset() {
      orderR = 1;
      orderC = 1;
      keep = false;
      repeatRowLabels = false;
      fillwithzero = false;
      rowTotalOnTop = false;
      colTotalOnFirst = false;
      percentageDir = 1;
   }

   /**
    * Set the summer order by row.
    */
   public void setRowOrder(int orderR) {
      // Any int is stored; no range is checked here.
      this.orderR = orderR;
   }

   /**
    * Get the summer order by row.
    */
   public int getRowOrder() {
      return orderR;
   }

   /**
    * Set the summer order by column.
    */
   public void setColOrder(int orderC) {
      this.orderC = orderC;
   }

   /**
    * Get the summer order by column.
    */
   public int getColOrder() {
      return orderC;
   }

   /**
    * Set the flag of keep column header.
    */
   public void setKeepColHeader(boolean keep) {
      this.keep = keep;
   }

   /**
    * Check if column header is kept.
    */
   public boolean isKeepColHeader() {
      return keep;
   }
   
   /**
    * Set flag of filling empty cells in the calculation area with 0.
    */
   public void setFillBlankWithZero(boolean fillwithzero) {
      this.fillwithzero = fillwithzero;
   }

   /**
    * Check if empty cells in the calculation area are to be filled with 0.
    */
   public boolean isFillBlankWithZero() {
      return fillwithzero;
   }

   /**
    * Set flag of repeating the row labels on each page of crosstab.
    */
   public void setRepeatRowLabels(boolean repeatRowLabels) {
      this.repeatRowLabels = repeatRowLabels;
   }

   /**
    * Check if row labels are to be repeated on each page of a crosstab.
    */
   public boolean isRepeatRowLabels() {
      return repeatRowLabels;
   }
      
      /**
       * Set flag of the row grand total to be on top.
       */
      public void setRowTotalOnTop(boolean rowTotalOnTop) {
         this.rowTotalOnTop = rowTotalOnTop;
      }
   
      /**
       * Check if the row grand total is on top.
       */
      public boolean isRowTotalOnTop() {
         return rowTotalOnTop;
      }
   
      /**
       * Set flag of the column grand total to be on first column.
       */
      public void setColumnTotalOnFirst(boolean colTotalOnFirst) {
         this.colTotalOnFirst = colTotalOnFirst;
      }
   
      /**
       * Check if the column grand total is on first column.
       */
      public boolean isColumnTotalOnFirst() {
         return colTotalOnFirst;
      }

      /**
       * Set the percentage direction (horizontal or verticle).
       * Values other than 1 or 2 are ignored.
       * @param percentageDir 1 or 2
       */
      public void setPercentageDirection(int percentageDir) {
        // A rejected value leaves the previous direction in place, so with reset and the
        // initializer the field only ever holds 1 or 2.
        if (percentageDir == 1 
         || percentageDir == 2) {
        	this.percentageDir = percentageDir;
         }
      } 

      /**
       * Get the percentage direction (horizontal or verticle)
       * @return 1 or 2
       */      
      public int getPercentageDirection() {
         return percentageDir;
      }
   
   private int orderR = 1;          // summ order by row
   private int orderC = 1;          // summ order by column
   private boolean keep = false;    // keep col header
   private boolean repeatRowLabels = false;
   private boolean fillwithzero = false;
   private boolean rowTotalOnTop = false;
   private boolean colTotalOnFirst = false;
   private int percentageDir = 1;
}
