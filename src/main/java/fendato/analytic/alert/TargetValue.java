package fendato.analytic.alert;

import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DecimalFormat;

import org.w3c.dom.Element;

/**
 * TargetValue contains elements defining a target values linked to an
 * actual value that has been tested by an alert.
 */
public class TargetValue implements XMLSerializable, Serializable {
   /**
    * No status.
    */
   public static final int NO_STATUS = 0;
   /**
    * Passed status.
    */
   public static final int PASSED_STATUS = 1;
   /**
    * Accept status.
    */
   public static final int ACCEPT_STATUS = 2;
   /**
    * Failed status.
    */
   public static final int FAILED_STATUS = 3;
   /**
    * Error status.
    */
   public static final int ERROR_STATUS = 4;

   /**
    * Target and change stay NaN and the actual value stays 0, as the field defaults give.
    */
   public TargetValue() {

   }

   public TargetValue(double actualValue) {
      // Target and change are NaN, meaning not set. Only the actual value is known.
      this(Double.NaN, actualValue, Double.NaN, null);
   }

   public TargetValue(double actualValue, DecimalFormat valueFormat) {
      this(Double.NaN, actualValue, Double.NaN, valueFormat);
   }

   // the actual value comes first here, unlike the other constructors
   public TargetValue(double actualValue, double targetValue) {
      this(targetValue, actualValue, Double.NaN, null);
   }

   public TargetValue(double targetValue, double actualValue,
                      DecimalFormat valueFormat)
   {
      this(targetValue, actualValue, Double.NaN, valueFormat);
   }

   public TargetValue(double targetValue, double actualValue,
                      double actualChange)
   {
      this(targetValue, actualValue, actualChange, null);
   }

   public TargetValue(double targetValue, double actualValue,
                      double actualChange, DecimalFormat valueFormat)
   {
      this.targetValue = targetValue;
      this.actualValue = actualValue;
      this.actualChange = actualChange;
      this.valueFormat = valueFormat;
   }

   /**
    * Gets the target value.
    *
    * @return the target value.
    */
   public final double getTargetValue() {
      return targetValue;
   }

   /**
    * Sets the target value.
    *
    * @param targetValue the target value.
    */
   public final void setTargetValue(double targetValue) {
      this.targetValue = targetValue;
   }

   /**
    * Gets the actual value.
    *
    * @return the actual value.
    */
   public final double getActualValue() {
      return actualValue;
   }

   /**
    * Sets the actual value.
    *
    * @param actualValue the actual value.
    */
   public final void setActualValue(double actualValue) {
      this.actualValue = actualValue;
   }

   /**
    * Gets the actual change.
    *
    * @return the actual change.
    */
   public final double getActualChange() {
      return actualChange;
   }

   /**
    * Sets the actual change.
    *
    * @param actualChange the actual change.
    */
   public final void setActualChange(double actualChange) {
      this.actualChange = actualChange;
   }

   /**
    * Gets the actual value status.
    *
    * @return the actual value status.
    */
   public int getStatus() {
      return status;
   }

   /**
    * Sets the actual value status.
    *
    * @param status the actual value status.
    */
   public void setStatus(int status) {
      this.status = status;
   }

   /**
    * Gets the target value format.
    *
    * @return the target value format.
    */
   public final DecimalFormat getValueFormat() {
      return valueFormat;
   }

   /**
    * Sets the target value format.
    *
    * @param valueFormat the target value format.
    */
   public final void setValueFormat(DecimalFormat valueFormat) {
      this.valueFormat = valueFormat;
   }

   /**
    * Writes the element.
    */
   public void writeXML(PrintWriter writer) {
      // Only target, actual and format are written. Change and status are not, and parseXML never
      // touches them, so a round trip keeps whatever they held before.
      writer.print("<targetValue target=\"");
      writer.print(getTargetValue());
      writer.print("\" actual=\"");
      writer.print(getActualValue());
      writer.println("\">");

      if(getValueFormat() != null) {
         // CDATA lets the pattern hold characters such as < or & without escaping.
         writer.print("<format><![CDATA[");
         writer.print(getValueFormat().toPattern());
         writer.println("]]></format>");
      }

      writer.println("</targetValue>");
   }

   /**
    * Parses the element.
    */
   public void parseXML(Element elem) throws Exception {
      String value;
      Element cnode;

      // A missing or unparseable target becomes 0, not the NaN default of the field.
      if((value = Tool.getAttribute(elem, "target")) != null) {
         try {
            setTargetValue(Double.parseDouble(value));
         }
         catch(NumberFormatException e) {
            setTargetValue(0);
         }
      }
      else {
         setTargetValue(0);
      }

      if((value = Tool.getAttribute(elem, "actual")) != null) {
         try {
            setActualValue(Double.parseDouble(value));
         }
         catch(NumberFormatException e) {
            setActualValue(0);
         }
      }
      else {
         setActualValue(0);
      }

      if((cnode = Tool.getChildNodeByTagName(elem, "format")) != null) {
         // DecimalFormat throws IllegalArgumentException for a bad pattern. It is not caught, so
         // it leaves parseXML after target and actual are already set.
         setValueFormat(new DecimalFormat(Tool.getValue(cnode)));
      }
      else {
         setValueFormat(null);
      }
   }

   // private data members
   private double targetValue = Double.NaN;
   /**
    * The actual value defaults to 0, while target and change default to NaN for not set.
    */
   private double actualValue = 0;
   private double actualChange = Double.NaN;
   private int status = NO_STATUS;
   private DecimalFormat valueFormat = null;
}
