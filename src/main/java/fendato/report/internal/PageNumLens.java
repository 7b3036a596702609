package fendato.report.internal;

import fendato.report.ReportSheet;
import fendato.report.TextLens;

import java.text.MessageFormat;

/**
 * The page number of a heading, read from the report's heading map once the heading is printed.
 * A heading inside a section is printed many times; count selects the print.
 */
public class PageNumLens implements TextLens {
   /**
    * Page number of a heading outside sections.
    */
   public PageNumLens(HeadingElementDef heading, ReportSheet report) {
      this(heading, -1, report, null);
   }

   /**
    * Page number of a heading, formatted with a message format ({0} is the number).
    */
   public PageNumLens(HeadingElementDef heading, ReportSheet report, String format) {
      this(heading, -1, report, format);
   }

   /**
    * Page number of a print of a heading inside a section.
    */
   public PageNumLens(HeadingElementDef heading, int count, ReportSheet report) {
      this(heading, count, report, null);
   }

   /**
    * Page number of a print of a heading inside a section, formatted.
    */
   public PageNumLens(HeadingElementDef heading, int count, ReportSheet report,
                      String format) {
      this.heading = heading;
      this.count = count;
      this.report = report;
      this.format = format;
   }

   /**
    * Get the page number, empty while the heading is not printed yet.
    */
   @Override
   public String getText() {
      Object key = count < 0 ? (Object) heading : heading.hashCode() + "&" + count;
      Object pg = report.getHeadingMap().get(key);

      if(pg == null) {
         return "";
      }

      return format == null ? pg.toString() : MessageFormat.format(format, new Object[] {pg});
   }

   private HeadingElementDef heading;
   private int count;
   private ReportSheet report;
   private String format;
}
