package fendato.report.io;

import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.report.event.ProgressListener;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * A generator writes a report in an output format from its laid out pages
 * (PDF, HTML, RTF, SVG, text ...). The generators of the formats are created
 * by the factories in fendato.report.io.export.
 */
public interface Generator {
   /**
    * Set the output stream the report is written to.
    */
   public void setOutput(OutputStream out);

   /**
    * Get the output stream the report is written to.
    */
   public OutputStream getOutput();

   /**
    * Set the page size the report is laid out in, where the format has
    * pages.
    */
   public void setPageSize(Size size);

   /**
    * Lay out a report and write its pages.
    */
   public void generate(ReportSheet sheet) throws IOException;

   /**
    * Write the pages of a report. If the page enumeration is null, the
    * report is laid out first.
    */
   public void generate(ReportSheet sheet, Enumeration pages)
      throws IOException;

   /**
    * Stop the generation after the page being written.
    */
   public void cancel();

   /**
    * Add a listener told of each page written.
    */
   public void addProgressListener(ProgressListener listener);

   /**
    * Remove a progress listener.
    */
   public void removeProgressListener(ProgressListener listener);
}
