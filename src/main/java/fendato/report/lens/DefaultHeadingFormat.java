/*
 * Formats numbers as plain decimal text, with a period as the separator and an empty prefix.
 */
package fendato.report.lens;

import fendato.report.HeadingFormat;

import java.io.Serializable;

/**
 * Default HeadingFormat.
 */
public class DefaultHeadingFormat implements HeadingFormat, Serializable {
   public String getSeparator() {
      return ".";
   }
   
   /**
    * Negative values keep their minus sign, so -2 gives "-2".
    */
   public String format(int n) {
      return n + "";
   }

   public String getPrefix() {
      return "";
   }
}
