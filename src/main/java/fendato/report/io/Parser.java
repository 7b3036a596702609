package fendato.report.io;

import fendato.report.ReportSheet;

import java.io.IOException;

/**
 * Reads a report sheet from its stored form.
 */
public interface Parser {
   /**
    * Read the report.
    * @param dir the folder of the report, against which the relative paths
    * in it (images, subreports) are taken.
    * @return the report sheet.
    */
   public ReportSheet read(String dir) throws IOException;
}
