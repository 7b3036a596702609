package fendato.report.io;

import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.event.ProgressListener;

import java.io.IOException;

/**
 * A formatter writes a report from its elements rather than from its laid
 * out pages (the report template, the report with its data, RTF, delimited
 * text). The formatters are created by the factories in
 * fendato.report.io.export.
 */
public interface Formatter {
   /**
    * Write a report: its headers and footers, its elements, then end the
    * output.
    */
   public void write(ReportSheet sheet) throws IOException;

   /**
    * Write an element.
    */
   public void write(ReportElement elem) throws IOException;

   /**
    * End the output.
    */
   public void end() throws IOException;

   /**
    * Add a listener told of each element written.
    */
   public void addProgressListener(ProgressListener listener);

   /**
    * Remove a progress listener.
    */
   public void removeProgressListener(ProgressListener listener);
}
