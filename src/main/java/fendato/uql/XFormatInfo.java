package fendato.uql;

import java.io.Serializable;

/**
 * XFormatInfo is the format of a column given in its meta info: a format
 * type (such as "DateFormat" or "DecimalFormat") and its pattern.
 */
public class XFormatInfo implements Serializable, Cloneable {
   /**
    * Create a format info.
    * @param format the format type.
    * @param spec the format pattern, or null.
    */
   public XFormatInfo(String format, String spec) {
      this.format = format;
      this.spec = spec;
   }

   /**
    * Get the format type.
    */
   public String getFormat() {
      return format;
   }

   /**
    * Get the format pattern.
    */
   public String getFormatSpec() {
      return spec;
   }

   private String format;
   private String spec;
}
