package fendato.analytic.alert;

import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * TargetTrend contains elements to run actual value tests against a target trend.
 */
public class TargetTrend implements XMLSerializable {
   /**
    * Increasing trend.
    */
   public static final int INCREASING_TREND = 1;
   /**
    * Decreasing trend.
    */
   public static final int DECREASING_TREND = 2;
   /**
    * Any option, no constant value or percent value.
    */
   public static final int ANY_OPTION = 0;
   /**
    * Constant option, use constant value.
    */
   public static final int CONSTANT_OPTION = 1;
   /**
    * Percent option, use percent value.
    */
   public static final int PERCENT_OPTION = 2;
   /**
    * No tolerance set.
    */
   public static final int NO_TOLERANCE = 0;
   /**
    * Constant tolerance, use constant tolerance values.
    */
   public static final int CONSTANT_TOLERANCE = 1;
   /**
    * Percent tolerance, use percent tolerance values.
    */
   public static final int PERCENT_TOLERANCE = 2;

   /**
    * Gets the start period.
    *
    * @return the start period.
    */
   public int getStartPeriod() {
      return startPeriod;
   }

   /**
    * Sets the start period.
    *
    * @param startPeriod the start period.
    */
   public void setStartPeriod(int startPeriod) {
      this.startPeriod = startPeriod;
   }

   /**
    * Gets the end period.
    *
    * @return the end period.
    */
   public int getEndPeriod() {
      return endPeriod;
   }

   /**
    * Sets the end period.
    *
    * @param endPeriod the end period.
    */
   public void setEndPeriod(int endPeriod) {
      this.endPeriod = endPeriod;
   }

   /**
    * Gets the start date.
    *
    * @return the start date.
    */
   public Date getStartDate() {
      return startDate;
   }

   /**
    * Sets the start date.
    *
    * @param startDate the start date.
    */
   public void setStartDate(Date startDate) {
      this.startDate = startDate;
   }

   /**
    * Gets the end date.
    *
    * @return the end date.
    */
   public Date getEndDate() {
      return endDate;
   }

   /**
    * Sets the end date.
    *
    * @param endDate the end date.
    */
   public void setEndDate(Date endDate) {
      this.endDate = endDate;
   }

   /**
    * Gets the trend type, increasing or decreasing.
    *
    * @return the trend type.
    */
   public int getTrendType() {
      return trendType;
   }

   /**
    * Sets the trend type, increasing or decreasing.
    *
    * @param trendType the trend type.
    */
   public void setTrendType(int trendType) {
      this.trendType = trendType;
   }

   /**
    * Gets the trend option type, any, constant or percent.
    *
    * @return the trend option type.
    */
   public int getTrendOptionType() {
      return trendOptionType;
   }

   /**
    * Sets the trend option type, any, constant or percent.
    *
    * @param trendOptionType the trend option type.
    */
   public void setTrendOptionType(int trendOptionType) {
      this.trendOptionType = trendOptionType;
   }

   /**
    * Gets the trend option value.
    *
    * @return the trend option value.
    */
   public double getTrendOptionValue() {
      return trendOptionValue;
   }

   /**
    * Sets the trend option value.
    *
    * @param trendOptionValue the trend option value.
    */
   public void setTrendOptionValue(double trendOptionValue) {
      this.trendOptionValue = trendOptionValue;
   }

   /**
    * Gets the tolerance type, none, constant, or percent.
    *
    * @return the tolerance type.
    */
   public int getToleranceType() {
      return toleranceType;
   }

   /**
    * Sets the tolerance type, none, constant, or percent.
    *
    * @param toleranceType the tolerance type.
    */
   public void setToleranceType(int toleranceType) {
      this.toleranceType = toleranceType;
   }

   /**
    * Gets the upper tolerance value.
    *
    * @return the upper tolerance value.
    */
   public double getUpperToleranceValue() {
      return upperToleranceValue;
   }

   /**
    * Sets the upper tolerance value.
    *
    * @param upperToleranceValue the upper tolerance value.
    */
   public void setUpperToleranceValue(double upperToleranceValue) {
      this.upperToleranceValue = upperToleranceValue;
   }

   /**
    * Gets the lower tolerance value.
    *
    * @return the lower tolerance value.
    */
   public double getLowerToleranceValue() {
      return lowerToleranceValue;
   }

   /**
    * Sets the lower tolerance value.
    *
    * @param lowerToleranceValue the lower tolerance value.
    */
   public void setLowerToleranceValue(double lowerToleranceValue) {
      this.lowerToleranceValue = lowerToleranceValue;
   }

   /**
    * Writes the element.
    */
   public void writeXML(PrintWriter writer) {
      // Start and end periods are always written. Dates are written only when set, as epoch
      // milliseconds, so parseXML can read them back with Long.parseLong.
      writer.print("<trend startPeriod=\"");
      writer.print(getStartPeriod());
      writer.print("\" endPeriod=\"");
      writer.print(getEndPeriod());
      writer.print("\"");

      // A null date is left out here, and parseXML turns a missing attribute back into null, so
      // null survives a round trip.
      if(getStartDate() != null) {
         writer.print(" startDate=\"");
         writer.print(getStartDate().getTime());
         writer.print("\"");
      }

      if(getEndDate() != null) {
         writer.print(" endDate=\"");
         writer.print(getEndDate().getTime());
         writer.print("\"");
      }

      writer.print(" trendType=\"");
      writer.print(getTrendType());
      writer.print("\" trendOptionType=\"");
      writer.print(getTrendOptionType());
      writer.print("\" trendOptionValue=\"");
      // Doubles print through Double.toString, so an unset NaN is written as "NaN", which
      // Double.parseDouble reads back as NaN.
      writer.print(getTrendOptionValue());
      writer.print("\" toleranceType=\"");
      writer.print(getToleranceType());
      writer.print("\" upperToleranceValue=\"");
      writer.print(getUpperToleranceValue());
      writer.print("\" lowerToleranceValue=\"");
      writer.print(getLowerToleranceValue());

      writer.println("\"/>");
   }

   /**
    * Parses the element.
    */
   public void parseXML(Element elem) throws Exception {
      String value;

      // Every field is reset. A missing attribute falls back to the same default as the field
      // initializer, so parsing into a reused instance keeps nothing from before. A malformed
      // number is not caught: NumberFormatException leaves this method, and fields parsed before
      // it keep their new values.
      if((value = Tool.getAttribute(elem, "startPeriod")) != null) {
         setStartPeriod(Integer.parseInt(value));
      }
      else {
         setStartPeriod(0);
      }

      if((value = Tool.getAttribute(elem, "endPeriod")) != null) {
         setEndPeriod(Integer.parseInt(value));
      }
      else {
         setEndPeriod(0);
      }

      if((value = Tool.getAttribute(elem, "startDate")) != null) {
         // The value is taken as epoch milliseconds, the form writeXML uses.
         setStartDate(new Date(Long.parseLong(value)));
      }
      else {
         setStartDate(null);
      }

      if((value = Tool.getAttribute(elem, "endDate")) != null) {
         setEndDate(new Date(Long.parseLong(value)));
      }
      else {
         setEndDate(null);
      }

      if((value = Tool.getAttribute(elem, "trendType")) != null) {
         setTrendType(Integer.parseInt(value));
      }
      else {
         // An element written without trendType reads as an increasing trend.
         setTrendType(INCREASING_TREND);
      }

      if((value = Tool.getAttribute(elem, "trendOptionType")) != null) {
         setTrendOptionType(Integer.parseInt(value));
      }
      else {
         setTrendOptionType(ANY_OPTION);
      }

      if((value = Tool.getAttribute(elem, "trendOptionValue")) != null) {
         setTrendOptionValue(Double.parseDouble(value));
      }
      else {
         setTrendOptionValue(0);
      }

      if((value = Tool.getAttribute(elem, "toleranceType")) != null) {
         setToleranceType(Integer.parseInt(value));
      }
      else {
         setToleranceType(NO_TOLERANCE);
      }

      if((value = Tool.getAttribute(elem, "upperToleranceValue")) != null) {
         setUpperToleranceValue(Double.parseDouble(value));
      }
      else {
         setUpperToleranceValue(0);
      }

      if((value = Tool.getAttribute(elem, "lowerToleranceValue")) != null) {
         setLowerToleranceValue(Double.parseDouble(value));
      }
      else {
         setLowerToleranceValue(0);
      }
   }

   // private data members
   private int startPeriod = 0;
   private int endPeriod = 0;
   private Date startDate = null;
   private Date endDate = null;
   /**
    * These defaults must match the fallbacks in parseXML, or a freshly built trend and a parsed
    * empty element would differ.
    */
   private int trendType = INCREASING_TREND;
   private int trendOptionType = ANY_OPTION;
   private double trendOptionValue = 0;
   private int toleranceType = NO_TOLERANCE;
   private double upperToleranceValue = 0;
   private double lowerToleranceValue = 0;
}
