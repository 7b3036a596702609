package fendato.report.internal;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats the page fields of header and footer texts: {P} is the page number, {N} the number
 * of pages, {D} the date the report was printed and {T} its time. A date or time field may
 * carry a pattern: {D,yyyy-MM-dd}.
 */
public class HFTextFormatter implements java.io.Serializable {
   /**
    * Create a formatter.
    * @param date the print date.
    * @param pgStart the number of the first page.
    * @param pgTotal the number of pages, 0 if not known.
    */
   public HFTextFormatter(Date date, int pgStart, int pgTotal) {
      this.date = date;
      this.pgStart = pgStart;
      this.pgNum = pgStart;
      this.pgTotal = pgTotal;
   }

   /**
    * Get the number of the current page.
    */
   public int getPageNumber() {
      return pgNum;
   }

   /**
    * Get the number of pages: the given total, else the pages counted so far.
    */
   public int getPageTotal() {
      return pgTotal > 0 ? pgTotal : Math.max(pgCount, pgNum);
   }

   /**
    * Set the number of the first page.
    */
   public void setPageNumberingStart(int start) {
      pgNum += start - pgStart;
      pgStart = start;
   }

   /**
    * Go to the next page.
    * @param finished true if the page was the last one.
    */
   public void nextPage(boolean finished) {
      pgCount = Math.max(pgCount, pgNum);

      if(!finished) {
         pgNum++;
      }
   }

   /**
    * Replace the page fields of a text.
    */
   public String format(String text) {
      if(text == null || text.indexOf('{') < 0) {
         return text;
      }

      StringBuilder buf = new StringBuilder();
      int idx = 0;

      while(idx < text.length()) {
         int open = text.indexOf('{', idx);
         int close = open < 0 ? -1 : text.indexOf('}', open);

         if(open < 0 || close < 0) {
            buf.append(text.substring(idx));
            break;
         }

         buf.append(text, idx, open);
         String field = text.substring(open + 1, close);
         String value = formatField(field);

         buf.append(value == null ? text.substring(open, close + 1) : value);
         idx = close + 1;
      }

      return buf.toString();
   }

   private String formatField(String field) {
      String name = field.trim();
      String pattern = null;
      int comma = name.indexOf(',');

      if(comma > 0) {
         pattern = name.substring(comma + 1).trim();
         name = name.substring(0, comma).trim();
      }

      if(name.equals("P")) {
         return Integer.toString(pgNum);
      }
      else if(name.equals("N")) {
         return Integer.toString(getPageTotal());
      }
      else if(name.equals("D") || name.equals("T")) {
         DateFormat fmt = pattern != null ? new SimpleDateFormat(pattern) :
            (name.equals("D") ? DateFormat.getDateInstance() : DateFormat.getTimeInstance());
         return fmt.format(date);
      }

      return null;
   }

   private Date date;
   private int pgStart;
   private int pgNum;
   private int pgTotal;
   private int pgCount = 0;
}
