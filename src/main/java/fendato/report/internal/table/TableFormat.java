package fendato.report.internal.table;

import fendato.report.ReportLog;
import fendato.report.StyleFont;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * The format of a table cell, row or column: font, colors, alignment,
 * borders, the format of its values (a format type such as DecimalFormat
 * with its pattern), whether zeros and repeated values are left out, and a
 * presenter that paints the values. An attribute not set (null, or -1 for
 * the alignment) is the table's own.
 */
public class TableFormat implements XMLSerializable, Cloneable, Serializable {
   /**
    * Create the format of a type name (DecimalFormat, DateFormat,
    * MessageFormat, CurrencyFormat, PercentFormat) and a pattern for the
    * default locale.
    * @return the format, null for an unknown type or a wrong pattern.
    */
   public static Format getFormat(String type, String spec) {
      return getFormat(type, spec, null);
   }

   /**
    * Create the format of a type name and a pattern for a locale.
    * @param locale the locale, null for the default one.
    * @return the format, null for an unknown type or a wrong pattern.
    */
   public static Format getFormat(String type, String spec, Locale locale) {
      if(type == null) {
         return null;
      }

      Locale loc = locale == null ? Locale.getDefault() : locale;
      boolean nospec = spec == null || spec.length() == 0;

      try {
         if(type.equals("DecimalFormat")) {
            return nospec ? NumberFormat.getNumberInstance(loc) :
               new DecimalFormat(spec, new DecimalFormatSymbols(loc));
         }
         else if(type.equals("DateFormat")) {
            return nospec ?
               DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, loc) :
               new SimpleDateFormat(spec, loc);
         }
         else if(type.equals("MessageFormat")) {
            return new MessageFormat(nospec ? "{0}" : spec, loc);
         }
         else if(type.equals("CurrencyFormat")) {
            return NumberFormat.getCurrencyInstance(loc);
         }
         else if(type.equals("PercentFormat")) {
            return NumberFormat.getPercentInstance(loc);
         }
      }
      catch(IllegalArgumentException ex) {
         ReportLog.print("Wrong format pattern: " + spec, ReportLog.WARNING);
      }

      return null;
   }

   /**
    * Get the format of the values for a locale, null if none or wrong.
    */
   public Format getFormat(Locale locale) {
      return getFormat(format, format_spec, locale);
   }

   /**
    * Set the format type of the values (DecimalFormat, DateFormat,
    * MessageFormat ...), null for none.
    */
   public void setFormat(String format) {
      this.format = format;
   }

   /**
    * Take the attributes this format doesn't set from another format.
    */
   public void merge(TableFormat fmt) {
      if(font == null) {
         font = fmt.font;
      }

      if(foreground == null) {
         foreground = fmt.foreground;
      }

      if(background == null) {
         background = fmt.background;
      }

      if(alignment < 0) {
         alignment = fmt.alignment;
      }

      if(borders == null) {
         borders = fmt.borders;
      }

      if(format == null) {
         format = fmt.format;
         format_spec = fmt.format_spec;
      }

      if(presenter == null) {
         presenter = fmt.presenter;
      }

      suppressIfZero = suppressIfZero || fmt.suppressIfZero;
      suppressIfDuplicate = suppressIfDuplicate || fmt.suppressIfDuplicate;
   }

   /**
    * Write the format as a tableFormat element.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<tableFormat alignment=\"" + alignment +
                   "\" suppressIfZero=\"" + suppressIfZero +
                   "\" suppressIfDuplicate=\"" + suppressIfDuplicate + "\"");

      if(font != null) {
         writer.print(" font=\"" + Tool.escape(StyleFont.toString(font)) + "\"");
      }

      if(foreground != null) {
         writer.print(" foreground=\"" + foreground.getRGB() + "\"");
      }

      if(background != null) {
         writer.print(" background=\"" + background.getRGB() + "\"");
      }

      if(borders != null) {
         writer.print(" borders=\"" + borders.top + "," + borders.left + "," +
                      borders.bottom + "," + borders.right + "\"");
      }

      if(format != null) {
         writer.print(" format=\"" + Tool.escape(format) + "\"");
      }

      if(format_spec != null) {
         writer.print(" format_spec=\"" + Tool.escape(format_spec) + "\"");
      }

      writer.println(">");

      if(presenter != null) {
         presenter.writeXML(writer);
      }

      writer.println("</tableFormat>");
   }

   /**
    * Read the format from a tableFormat element.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      String val;

      if((val = Tool.getAttribute(elem, "alignment")) != null) {
         alignment = Integer.parseInt(val);
      }

      suppressIfZero = "true".equals(Tool.getAttribute(elem, "suppressIfZero"));
      suppressIfDuplicate = "true".equals(Tool.getAttribute(elem, "suppressIfDuplicate"));

      if((val = Tool.getAttribute(elem, "font")) != null) {
         font = StyleFont.decode(val);
      }

      if((val = Tool.getAttribute(elem, "foreground")) != null) {
         foreground = new Color(Integer.parseInt(val), true);
      }

      if((val = Tool.getAttribute(elem, "background")) != null) {
         background = new Color(Integer.parseInt(val), true);
      }

      if((val = Tool.getAttribute(elem, "borders")) != null) {
         String[] arr = Tool.split(val, ',');
         borders = new Insets(Integer.parseInt(arr[0]), Integer.parseInt(arr[1]),
                              Integer.parseInt(arr[2]), Integer.parseInt(arr[3]));
      }

      format = Tool.getAttribute(elem, "format");
      format_spec = Tool.getAttribute(elem, "format_spec");
      Element pnode = Tool.getChildNodeByTagName(elem, "presenter");

      if(pnode != null) {
         presenter = new PresenterRef();
         presenter.parseXML(pnode);
      }
   }

   /**
    * Copy the format.
    */
   @Override
   public Object clone() {
      try {
         TableFormat fmt = (TableFormat) super.clone();

         if(borders != null) {
            fmt.borders = (Insets) borders.clone();
         }

         if(presenter != null) {
            fmt.presenter = (PresenterRef) presenter.clone();
         }

         return fmt;
      }
      catch(CloneNotSupportedException ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   /**
    * The font, null for the table's.
    */
   public Font font;
   /**
    * The text color, null for the table's.
    */
   public Color foreground;
   /**
    * The fill color, null for the table's.
    */
   public Color background;
   /**
    * The alignment, -1 for the table's.
    */
   public int alignment = -1;
   /**
    * The border styles (top, left, bottom, right), null for the table's.
    */
   public Insets borders;
   /**
    * The format type name, null for none.
    */
   public String format;
   /**
    * The format pattern.
    */
   public String format_spec;
   /**
    * True to leave zeros out.
    */
   public boolean suppressIfZero;
   /**
    * True to leave a value out when the cell above has it.
    */
   public boolean suppressIfDuplicate;
   /**
    * The presenter that paints the values, null for none.
    */
   public PresenterRef presenter;
}
