package fendato.report.io;

import java.io.OutputStream;

/**
 * Writes a report with its data (format 2): the template XML, with the data
 * of every table written in the table's element, so that ReportParser
 * reads the report back without running its queries.
 */
public class ReportFormatter extends TemplateFormatter {
   /**
    * Create a formatter writing to a stream (UTF-8).
    */
   public ReportFormatter(OutputStream out) {
      super(out);
   }

   /**
    * The data of all tables are written.
    */
   @Override
   protected boolean isEmbedData() {
      return true;
   }
}
