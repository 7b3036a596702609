package fendato.report.io.viewsheet;

import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.uql.asset.AssetEntry;

import java.io.IOException;
import java.io.OutputStream;

/**
 * VSExporter writes viewsheets into one file: each export call adds the
 * current state of a viewsheet (the current view or a bookmark), and write
 * sends the whole file to a stream.
 */
public interface VSExporter {
   /**
    * Set whether the file keeps the layout of the viewsheet.
    */
   public void setMatchLayout(boolean matchLayout);

   /**
    * Set the entry of the exported viewsheet, named in the execution log.
    */
   public void setAssetEntry(AssetEntry entry);

   /**
    * Set whether each export is recorded in the execution log.
    */
   public void setLogExecution(boolean log);

   /**
    * Export the viewsheet of a sandbox.
    * @param box the sandbox holding the viewsheet and its data.
    * @param name the name of the exported view.
    */
   public void export(ViewsheetSandbox box, String name) throws Exception;

   /**
    * Export the viewsheet of a sandbox as one of a list of views.
    * @param box the sandbox holding the viewsheet and its data.
    * @param name the name of the exported view.
    * @param index the index of the view, from 1.
    */
   public void export(ViewsheetSandbox box, String name, int index)
      throws Exception;

   /**
    * Write the exported file into the stream.
    * @param out the output stream.
    */
   public void write(OutputStream out) throws IOException;
}
