package fendato.report.internal.info;

import fendato.util.Tool;
import java.io.PrintWriter;
import java.util.Date;
import org.w3c.dom.Element;

/**
 * The element info of a date combo field: the date and which parts are asked.
 */
public class DateComboElementInfo extends FieldElementInfo {
   /**
    * Get the XML tag of the info.
    */
   @Override
   public String getTagName() {
      return "dateComboElementInfo";
   }

   /**
    * Get the date shown, null for none.
    */
   public Date getDate() {
      return date;
   }

   /**
    * Set the date shown, null for none.
    */
   public void setDate(Date date) {
      this.date = date;
   }

   /**
    * Get whether the date is asked.
    */
   public boolean isPromptDate() {
      return promptDate;
   }

   /**
    * Set whether the date is asked.
    */
   public void setPromptDate(boolean promptDate) {
      this.promptDate = promptDate;
   }

   /**
    * Get whether the time is asked.
    */
   public boolean isPromptTime() {
      return promptTime;
   }

   /**
    * Set whether the time is asked.
    */
   public void setPromptTime(boolean promptTime) {
      this.promptTime = promptTime;
   }


   @Override
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);
      writer.print(" promptDate=\"" + promptDate + "\"");
      writer.print(" promptTime=\"" + promptTime + "\"");
   }

   @Override
   protected void parseAttributes(Element elem) throws Exception {
      super.parseAttributes(elem);
      String val;

      if((val = Tool.getAttribute(elem, "promptDate")) != null) {
         promptDate = "true".equals(val);
      }

      if((val = Tool.getAttribute(elem, "promptTime")) != null) {
         promptTime = "true".equals(val);
      }
   }

   private Date date;
   private boolean promptDate = true;
   private boolean promptTime;
}
