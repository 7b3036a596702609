package fendato.analytic.alert;

import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * TimePeriod is the base class that defines elements for a period of time.
 */
public class TimePeriod implements XMLSerializable, Serializable {
   /**
    * Constructor.
    */
   public TimePeriod() {

   }

   /**
    * Constructor.
    *
    * @param startDate the start date for the period.
    * @param endDate the end date for the period.
    */
   public TimePeriod(Date startDate, Date endDate) {
      // The given Date objects are stored as they are, so later changes to them show through this
      // period.
      this.startDate = startDate;
      this.endDate = endDate;
   }

   /**
    * Gets the start date for the period.
    *
    * @return the start date for the period.
    */
   public final Date getStartDate() {
      return startDate;
   }

   /**
    * Sets the start date for the period.
    *
    * @param startDate the start date for the period.
    */
   public final void setStartDate(Date startDate) {
      this.startDate = startDate;
   }

   /**
    * Gets the end date for the period.
    *
    * @return the end date for the period.
    */
   public final Date getEndDate() {
      return endDate;
   }

   /**
    * Sets the end date for the period.
    *
    * @param endDate the end date for the period.
    */
   public final void setEndDate(Date endDate) {
      this.endDate = endDate;
   }

   /**
    * Writes the element.
    */
   public void writeXML(PrintWriter writer) {
      // Dates are written as epoch milliseconds. A null date is omitted, and parseXML reads the
      // missing attribute back as null.
      writer.print("<timePeriod");

      if(getStartDate() != null) {
         writer.print(" start=\"");
         writer.print(getStartDate().getTime());
         writer.print("\"");
      }

      if(getEndDate() != null) {
         writer.print(" end=\"");
         writer.print(getEndDate().getTime());
         writer.print("\"");
      }

      writer.println("/>");
   }

   /**
    * Parses the element.
    */
   public void parseXML(Element elem) throws Exception {
      String start, end;
      long temp;

      // A missing or non-numeric value gives a null date instead of an exception, so a bad
      // attribute never stops the parse.
      if((start = Tool.getAttribute(elem, "start")) != null) {
         try {
            temp = Long.parseLong(start);
            setStartDate(new Date(temp));
         }
         catch(NumberFormatException e) {
            setStartDate(null);
         }
      }
      else {
         setStartDate(null);
      }

      if((end = Tool.getAttribute(elem, "end")) != null) {
         try {
            temp = Long.parseLong(end);
            setEndDate(new Date(temp));
         }
         catch(NumberFormatException e) {
            setEndDate(null);
         }
      }
      else {
         setEndDate(null);
      }
   }

   // private data members
   private Date startDate = null;
   private Date endDate = null;
}
