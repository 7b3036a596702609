package fendato.report.chart.internal;

import fendato.report.ReportLog;
import fendato.util.Catalog;
import fendato.util.ExtendedDateFormat;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.w3c.dom.Element;

/**
 * This class specifies which date levels are shown and how they display
 * their labels on a Gantt Chart.
 */
public class GanttDateLevels implements XMLSerializable, Serializable
{
   /**
    * Levels are always ordered year, quarter, month, day of week. Only the shown ones count toward
    * a level index.
    */
   public GanttDateLevels() {
      super();
   }
  
   /**
    * 
    * @param showYear boolean visibility
    */
   public void setShowYear(boolean showYear) {
      this.showYear = showYear;
   }
   /**
    * 
    * @return boolean visibility
    */
   public boolean isShowYear() {
      return showYear;
   }
   /**
    * 
    * @param showQuarter boolean visibility
    */
   public void setShowQuarter(boolean showQuarter) {
      this.showQuarter = showQuarter;
   }
   /**
    * 
    * @return boolean visibility
    */
   public boolean isShowQuarter() {
      return showQuarter;
   }
   /**
    * 
    * @param showMonth boolean visibility
    */
   public void setShowMonth(boolean showMonth) {
      this.showMonth = showMonth;
   }
   /**
    * 
    * @return boolean visibility
    */
   public boolean isShowMonth() {
      return showMonth;
   }
   /**
    * 
    * @param showDOW boolean visibility
    */
   public void setShowDOW(boolean showDOW) {
      this.showDOW = showDOW;
   }
   /**
    * 
    * @return boolean visibility
    */
   public boolean isShowDOW() {
      return showDOW;
   }
   
   /**
    * 
    * @param yearFormat String
    */
   public void setYearFormat(String yearFormat) {
      this.yearFormat = yearFormat;
   }
   /**
    * 
    * @return ExtendedDateFormat of the year 
    */
   public SimpleDateFormat getYearFormat() {
      // Each call builds a new format from the stored pattern, so callers never share one
      // instance.
      return new ExtendedDateFormat(yearFormat);
   }
   
   /**
    * 
    *@return Format as a String 
    */
   public String getYearFormatString() {
	  return yearFormat;
   }
   /**
    * 
    * @param quarterFormat String
    */
   public void setQuarterFormat(String quarterFormat) {
      this.quarterFormat = quarterFormat;
   }
   /**
    * 
    * @return ExtendedDateFormat of the quarter 
    */
   public SimpleDateFormat getQuarterFormat() {
      return new ExtendedDateFormat(quarterFormat);
   }
   /**
   *
   * @return Format as a String 
   */
  public String getQuarterFormatString() {
	  return quarterFormat;
  }
   /**
    * 
    * @param monthFormat String
    */
   public void setMonthFormat(String monthFormat) {
      this.monthFormat = monthFormat;
   }
   /**
    * 
    * @return ExtendedDateFormat of the month 
    */
   public SimpleDateFormat getMonthFormat() {
      return new ExtendedDateFormat(monthFormat);
   }
   
   /**
   *
   * @return Format as a String for month
   */
   public String getMonthFormatString() {
	  return monthFormat;
   }
   /**
    * 
    * @param dowFormat String
    */
   public void setDOWFormat(String dowFormat) {
      this.dowFormat = dowFormat;
   }
   /**
    * 
    * @return ExtendedDateFormat of the DOW 
    */
   public SimpleDateFormat getDOWFormat() {
      return new ExtendedDateFormat(dowFormat);
   }
   
   /**
   *
   * @return Format as a String for DOW
   */
  public String getDOWFormatString() {
	  return dowFormat;
  }
   /**
    * 
    * @return number of visible levels
    */
   public int getVisibleLevels() {
      // The defaults show year and month, which gives 2.
      int vl = 0;
      vl = showYear? vl+1: vl;
      vl = showQuarter? vl+1: vl;
      vl = showMonth? vl+1: vl;
      vl = showDOW? vl+1: vl;
      return vl;
   }
   
   /**
    *Get the Interval Type for the particular level.
    * @param level int
    * @return Calendar interval type (unit)
    */
    public int getIntervalForLevel(int level){
      // The level index counts visible levels only. With the defaults, level 0 is YEAR and level 1
      // is MONTH. An index at or beyond getVisibleLevels() throws ArrayIndexOutOfBoundsException.
      // This order must match getFormatForLevel.
      int[] levels = new int[getVisibleLevels()];
      int i = 0;
      if(showYear){
         levels[i++] = Calendar.YEAR;
      }
      if(showQuarter) {
         // Quarter reports Calendar.MONTH, the same as month, so the interval alone does not tell
         // the two levels apart.
         levels[i++] = Calendar.MONTH;
      }  
      if(showMonth){
         levels[i++] = Calendar.MONTH;
      }  
      if(showDOW){
         levels[i++] = Calendar.DATE;
      }
      return levels[level];
   }
   
   /**
   *Get the Simple Date Format for the particular level.
   * @param level int
   * @return SimpleDateFormat
   */
   public Format getFormatForLevel(int level){
      // This fills the array in the same order as getIntervalForLevel, so interval and format at
      // one index belong to the same level.
      Format[] formats = new Format[getVisibleLevels()];
      int i = 0;
      if(showYear){
         formats[i++] = getYearFormat();
      }
      if(showQuarter) {
         formats[i++] = getQuarterFormat();
      }  
      if(showMonth){
         formats[i++] = getMonthFormat();
      }  
      if(showDOW){
         formats[i++] = getDOWFormat();
      }
      return formats[level];
   }
   
   /**
    * Write this object.
    * @param writer output stream
    */
   public void writeXML(PrintWriter writer) {
      // The attribute names written here must match those that parseXML reads.
      writer.println("<GanttDateLevels " + "class=\"" + 
         "fendato.report.chart.internal.GanttDateLevels" + "\" " + "showYear=\"" + showYear + 
         "\" " + "yearFormat=\"" + yearFormat + "\" "+ "showQuarter=\"" + showQuarter + 
         "\" " + "quarterFormat=\"" + quarterFormat + "\" "+ "showMonth=\"" + showMonth + 
         "\" " + "monthFormat=\"" + monthFormat + "\" "+ "showDOW=\"" + showDOW + 
         "\" " + "dowFormat=\"" + dowFormat + "\" " +
         "/>");
   }

   /**
    * Parse the element produced by writeXML.
    * @param elem  XML element being parsed
    */
   public void parseXML(Element elem) throws Exception {
      // On a wrong tag the method logs and returns, and every current setting stays as it was.
      if(!elem.getTagName().equals("GanttDateLevels")) {
         ReportLog.print(Catalog.getCatalog().getString("Invalid Class"), 
            ReportLog.ERROR);
         return;
      }

      String txt = null;
      
      // A missing attribute keeps the current value. Boolean.valueOf yields false for anything but
      // "true", ignoring case.
      if((txt = Tool.getAttribute(elem,  "showYear")) != null) {
         this.setShowYear(Boolean.valueOf(txt));
      }
      if((txt = Tool.getAttribute(elem,  "yearFormat")) != null) {
         this.setYearFormat(txt);
      }
      
      if((txt = Tool.getAttribute(elem,  "showQuarter")) != null) {
         this.setShowQuarter(Boolean.valueOf(txt));
      }
      if((txt = Tool.getAttribute(elem,  "quarterFormat")) != null) {
         this.setQuarterFormat(txt);
      }
      
      if((txt = Tool.getAttribute(elem,  "showMonth")) != null) {
         this.setShowMonth(Boolean.valueOf(txt));
      }
      if((txt = Tool.getAttribute(elem,  "monthFormat")) != null) {
         this.setMonthFormat(txt);
      }
      
      if((txt = Tool.getAttribute(elem,  "showDOW")) != null) {
         this.setShowDOW(Boolean.valueOf(txt));
      }
      if((txt = Tool.getAttribute(elem,  "dowFormat")) != null) {
         this.setDOWFormat(txt);
      }
      
   }

  
   boolean showYear = true;
   boolean showQuarter = false;
   boolean showMonth = true;
   boolean showDOW = false;
   
  
   String yearFormat = "yyyy";
   String quarterFormat = "QQ";
   String monthFormat = "MM";
   String dowFormat = "E";
}
