package fendato.report.io.viewsheet.excel;

import fendato.report.io.excel.FormatBiffElement;

import java.text.Format;

/**
 * ExcelChartFormatHelper converts the format of the values of a chart to
 * the pattern of an Excel number format, as the FORMAT records of the
 * report's Excel writer do.
 */
public class ExcelChartFormatHelper extends FormatBiffElement {
   /**
    * Create a helper.
    */
   public ExcelChartFormatHelper() {
      super("", 0);
   }

   /**
    * Get the Excel pattern of a date or number format, "" for others.
    */
   @Override
   public String analyze(Format format) {
      return super.analyze(format);
   }
}
