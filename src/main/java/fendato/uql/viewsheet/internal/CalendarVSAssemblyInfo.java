package fendato.uql.viewsheet.internal;

import fendato.uql.erm.AbstractDataRef;
import fendato.uql.erm.DataRef;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.text.DateFormatSymbols;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * CalendarVSAssemblyInfo holds a calendar: the date column it selects on
 * and the dates selected. A selected date is a year ("y2008"), a month
 * ("m2008-2", months from 1) or a day ("d2008-2-15"). In period mode the
 * calendar compares two ranges, the first and the second selected date.
 */
public class CalendarVSAssemblyInfo extends SelectionVSAssemblyInfo {
   /**
    * Get the date column.
    */
   public DataRef getDataRef() {
      return ref;
   }

   /**
    * Set the date column.
    */
   public void setDataRef(DataRef ref) {
      this.ref = ref;
   }

   /**
    * Check if the calendar compares two periods.
    */
   public boolean isPeriod() {
      return period;
   }

   /**
    * Set whether the calendar compares two periods.
    */
   public void setPeriod(boolean period) {
      this.period = period;
   }

   /**
    * Get the selected dates.
    */
   public String[] getDates() {
      return dates;
   }

   /**
    * Set the selected dates.
    * @return true if they changed.
    */
   public boolean setDates(String[] dates) {
      dates = dates == null ? new String[0] : dates;

      if(Tool.equals(this.dates, dates)) {
         return false;
      }

      this.dates = dates;
      return true;
   }

   /**
    * Get the selected dates as shown to the user: "2008", "Feb 2008",
    * "Feb 15, 2008", joined by commas, or by " vs " for two periods.
    */
   public String getDisplayValue() {
      StringBuffer buf = new StringBuffer();
      String[] months = new DateFormatSymbols(Locale.getDefault()).getShortMonths();

      for(int i = 0; i < dates.length; i++) {
         if(i > 0) {
            buf.append(period ? " vs " : ", ");
         }

         String date = dates[i];
         String[] parts = Tool.split(date.substring(1), '-');

         if(date.startsWith("m") && parts.length == 2) {
            buf.append(months[Integer.parseInt(parts[1]) - 1] + " " + parts[0]);
         }
         else if(date.startsWith("d") && parts.length == 3) {
            buf.append(months[Integer.parseInt(parts[1]) - 1] + " " + parts[2] + ", " +
                       parts[0]);
         }
         else {
            buf.append(date.substring(1));
         }
      }

      return buf.toString();
   }

   /**
    * Get the selected dates, in binary form: nothing is sent but the XML.
    */
   @Override
   public fendato.util.DataSerializable getSelections() {
      return null;
   }

   /**
    * Get the show type (1 for the calendar, 2 for the title only).
    */
   public int getShowType() {
      return showType;
   }

   /**
    * Set the show type.
    */
   public void setShowType(int showType) {
      this.showType = showType;
   }

   /**
    * Write the period flag and the show type.
    */
   @Override
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);
      writer.print(" period=\"" + period + "\" showType=\"" + showType + "\"");
   }

   /**
    * Read the period flag.
    */
   @Override
   protected void parseAttributes(Element elem) {
      super.parseAttributes(elem);
      period = "true".equals(Tool.getAttribute(elem, "period"));
      String val = Tool.getAttribute(elem, "showType");
      showType = val == null ? 1 : Integer.parseInt(val);
   }

   /**
    * Write the date column and the selected dates.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      if(ref != null) {
         ref.writeXML(writer);
      }

      writer.print("<dates>");

      for(int i = 0; i < dates.length; i++) {
         writer.print("<date>" + dates[i] + "</date>");
      }

      writer.println("</dates>");
   }

   /**
    * Read the date column and the selected dates.
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);
      Element node = Tool.getChildNodeByTagName(elem, "dataRef");
      ref = node == null ? null : AbstractDataRef.createDataRef(node);
      node = Tool.getChildNodeByTagName(elem, "dates");
      NodeList list = node == null ? null : Tool.getChildNodesByTagName(node, "date");
      dates = new String[list == null ? 0 : list.getLength()];

      for(int i = 0; i < dates.length; i++) {
         dates[i] = Tool.getValue(list.item(i));
      }
   }

   /**
    * Copy the date column and the period flag.
    */
   @Override
   protected boolean copyInputDataInfo(VSAssemblyInfo info) {
      boolean changed = super.copyInputDataInfo(info);
      CalendarVSAssemblyInfo cinfo = (CalendarVSAssemblyInfo) info;

      if(!Tool.equals(ref, cinfo.ref) || period != cinfo.period) {
         ref = cinfo.ref;
         period = cinfo.period;
         changed = true;
      }

      return changed;
   }

   /**
    * Copy the selected dates.
    */
   @Override
   protected boolean copyOutputDataInfo(VSAssemblyInfo info) {
      boolean changed = super.copyOutputDataInfo(info);
      return setDates(((CalendarVSAssemblyInfo) info).dates) || changed;
   }

   /**
    * Clone the info.
    */
   @Override
   public Object clone(boolean shallow) {
      CalendarVSAssemblyInfo info = (CalendarVSAssemblyInfo) super.clone(shallow);

      if(info != null && !shallow) {
         info.dates = dates.clone();
         info.ref = ref == null ? null : (DataRef) ref.clone();
      }

      return info;
   }

   private DataRef ref;
   private boolean period;
   private int showType = 1;
   private String[] dates = new String[0];
}
