package fendato.report.internal;

import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Shape;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date combo field.
 */
public class DateComboPainter extends FieldPainter {
   /**
    * Constructor.
    * @param e parent element.
    */
   public DateComboPainter(ReportElement e) {
      super(e);
   }

   /**
    * All pattern-based formats go through this one helper, so parsing and display build them the
    * same way.
    */
   private DateFormat createDateFormat(String pattern, Locale locale) {
      return Tool.createDateFormat(pattern, locale);
   }

   /**
    * Get object value.
    * @return value object.
    */
   public Object getValue() {
      return getDate();
   }

   /**
    * Set object value.
    * @param v value object.
    */
   public void setValue(Object v) {
      // Non-Date values, including null, are ignored, so setValue(null) does not clear the date.
      if(v instanceof Date) {
         setDate((Date) v);
      }
   }

   /**
    * Get date.
    * @return current date, null if not set.
    */
   public Date getDate() {
      return date;
   }

   /**
    * Set date.
    * @param date date to set.
    */
   public void setDate(Date date) {
      this.date = date;
   }

   /**
    * Test if time needs to be prompted.
    * @return true if time should be prompted.
    */
   public boolean isPromptTime() {
      return promptTime;
   }

   /**
    * Set the time prompt flag.
    * @param b time prompt flag.
    */
   public void setPromptTime(boolean b) {
      promptTime = b;
   }

   /**
    * Test if date needs to be prompted.
    * @return true if date should be prompted.
    */
   public boolean isPromptDate() {
      return promptDate;
   }

   /**
    * Set the date prompt flag.
    * @param b date prompt flag.
    */
   public void setPromptDate(boolean b) {
      promptDate = b;
   }

   /**
    * Test if is optional.
    * @return optional if true.
    */
   public boolean isOptional() {
      return optional;
   }

   /**
    * Set this input field to be optional.
    * @param b optional if true.
    */
   public void setOptional(boolean b) {
      optional = b;
   }

   /**
    * Get the warning message.
    * @return warning message, null if default message is used.
    */
   public String getWarningMessage() {
      // While the default flag is set this returns null even if a custom message is stored. The
      // stored message is kept and returns once the flag is cleared.
      return useDefault ? null : warning;
   }

   /**
    * Set the warning message.
    * @param warning warning message, null to use the default message.
    */
   public void setWarningMessage(String warning) {
      this.warning = warning;
   }

   /**
    * Check if using the default warning message.
    * @return true if using the default warning message.
    */
   public boolean isWarningDefault() {
      return useDefault;
   }

   /**
    * Set whether using default warning message.
    * @param b true to use default warning message.
    */
   public void setWarningDefault(boolean b) {
      useDefault = b;
   }

   /**
    * Paint this component.
    * @param g graphics context.
    * @param x x position.
    * @param y y position.
    * @param width component width.
    * @param height component height.
    */
   public void paint(Graphics g, int x, int y, int width, int height) {
      g = transformGraphics(g);
      String text = format(date);
      Shape oldClip = g.getClip();
      g.setColor(elem.getForeground());
      g.setFont(elem.getFont());
      // The clip is inset one pixel on each side so the text never draws over the border.
      g.clipRect(x + 1, y + 1, width - 2, height - 2);
      FontMetrics fm = Common.getFontMetrics(g.getFont());
      float fontHeight = Common.getHeight(g.getFont(), fm);

      // The text is centred vertically. For example, with height 20, font height 14 and ascent 11,
      // the baseline is y + 3 + 11 = y + 14.
      Common.drawString(g, text, x + 2, y + (height - fontHeight) / 2 + fm.getAscent());

      // The clip is restored before the border is drawn, so the border is not cut off by the text
      // clip.
      g.setClip(oldClip);
      g.setColor(Color.gray);
      // Passing false draws the rectangle lowered, giving a sunken field look.
      g.draw3DRect(x, y, width - 2, height - 2, false);
   }

   /**
    * Get preferred size.
    * @return component's preferred size.
    */
   public Dimension getPreferredSize() {
      // The width fits 20 'M' characters; at 8 px each that is 160 px. The extra 2 px of height
      // leave room for the border.
      return new Dimension((int) (Common.stringWidth("M", elem.getFont()) * 20),
         (int)Common.getHeight(elem.getFont(), null) + 2);
   }

   /**
    * Format date using default format.
    * @param date date to format.
    * @return formatted date.
    */
   public String format(Date date) {
      return format(date, null);
   }

   /**
    * Format date.
    * @param date date to format.
    * @param locale locale used to find the default date format.
    * @return formatted date.
    */
   public String format(Date date, Locale locale) {
      // A null date renders as an empty string without touching any format.
      if(date == null) {
         return "";
      }

      return getFormat(locale).format(date);
   }

   /**
    * Parse date with specified date format.
    * @param text formatted date.
    * @param fformat format of the date used.
    * @return date object.
    */
   public Date parse(String text, String fformat) {
      return parse(text, fformat, null);
   }

   /**
    * Parse date with specified date format.
    * @param text formatted date.
    * @param fformat format of the date used.
    * @param locale locale used to find the default date format.
    * @return date object.
    */
   public Date parse(String text, String fformat, Locale locale) {
      // Null or empty text yields null, meaning no date.
      if(text == null || text.length() == 0) {
         return null;
      }

      // An explicit pattern is tried first. If it fails, the error is logged and parsing falls
      // back to the mode-specific parser below.
      if(fformat != null && !fformat.equals("")) {
         try {
            return createDateFormat(fformat, locale).parse(text);
         }
         catch(Exception e) {
            ReportLog.print(e, ReportLog.ERROR);
         }
      }

      try {
         // Both flags select date-time, time alone selects time, and anything else, including both
         // flags false, selects date.
         if(promptTime && promptDate) {
            return Tool.parseDateTime(text);
         }
         else if(promptTime) {
            return Tool.parseTime(text);
         }
         else {
            return Tool.parseDate(text);
         }
      }
      catch(Exception ex) {
         // A parse failure is logged and returns null rather than throwing.
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   /**
    * Get the format of the date currently being displayed.
    * @return format used for this field.
    */
   public DateFormat getFormat() {
      return getFormat(null);
   }

   /**
    * Get the format of the date currently being displayed.
    * @param locale locale used to find the default date format.
    * @return format used for this field.
    */
   public DateFormat getFormat(Locale locale) {
      // This uses the same mode mapping as parse, so formatting and parsing agree on date, time or
      // date-time.
      if(promptTime && promptDate) {
         return getDateTimeFormat(locale);
      }
      else if(promptTime) {
         return getTimeFormat(locale);
      }
      else {
         return getDateFormat(locale);
      }
   }

   private DateFormat getDateTimeFormat(Locale locale) {
      DateFormat fmt = Tool.getDateTimeFormat(locale);

      // The report property overrides the locale default. The value "NONE", a missing property or
      // a missing report keeps the default.
      if(elem instanceof BaseElement) {
         ReportSheet report = ((BaseElement) elem).getReport();
         String format = report == null ? null : report.getProperty("date.time.format");

         if(format != null && !format.equals("NONE")) {
            fmt = createDateFormat(format, locale);
         }
      }

      return fmt;
   }

   private DateFormat getDateFormat(Locale locale) {
      DateFormat fmt = Tool.getDateFormat(locale);

      if(elem instanceof BaseElement) {
         ReportSheet report = ((BaseElement) elem).getReport();
         String format = report == null ? null : report.getProperty("date.format");

         if(format != null && !format.equals("NONE")) {
            fmt = createDateFormat(format, locale);
         }
      }

      return fmt;
   }

   private DateFormat getTimeFormat(Locale locale) {
      DateFormat fmt = Tool.getTimeFormat(locale);

      if(elem instanceof BaseElement) {
         ReportSheet report = ((BaseElement) elem).getReport();
         String format = report == null ? null : report.getProperty("time.format");

         if(format != null && !format.equals("NONE")) {
            fmt = createDateFormat(format, locale);
         }
      }

      return fmt;
   }

   /**
    * Get the format of the date currently being displayed as value pattern.
    * @return format used for this field.
    */
   public String getFormatPattern() {
      return getFormatPattern(null);
   }

   /**
    * Get the format of the date currently being displayed as value pattern.
    * @param locale locale used to find the default date format.
    * @return format used for this field.
    */
   public String getFormatPattern(Locale locale) {
      String pattern;

      // A non-empty report property other than NONE is returned as written. Otherwise the pattern
      // comes from the format actually in use.
      if(elem instanceof BaseElement) {
         ReportSheet report = ((BaseElement) elem).getReport();

         if(report != null) {
            if(promptTime && promptDate) {
               pattern = report.getProperty("date.time.format");

               if(pattern != null && !pattern.equals("") && !pattern.equals("NONE")) {
                  return pattern;
               }
            }
            else if(promptTime) {
               pattern = report.getProperty("time.format");

               if(pattern != null && !pattern.equals("") && !pattern.equals("NONE")) {
                  return pattern;
               }
            }
            else {
               pattern = report.getProperty("date.format");

               if(pattern != null && !pattern.equals("") && !pattern.equals("NONE")) {
                  return pattern;
               }
            }
         }
      }

      DateFormat format = getFormat(locale);

      // Only a SimpleDateFormat exposes a pattern; any other format yields an empty string.
      if(format instanceof SimpleDateFormat) {
         return ((SimpleDateFormat) format).toPattern();
      }

      return "";
   }

   /**
    * A new painter prompts for the date only, is optional, and uses the default warning message.
    */
   private Date date = null;
   private boolean promptTime = false;
   private boolean promptDate = true;
   private boolean optional = true;
   private boolean useDefault = true;
   private String warning = null;
}
