package fendato.report.io.viewsheet.excel;

import fendato.report.TableLens;
import fendato.uql.asset.Worksheet;
import fendato.util.ItemList;

import java.io.IOException;
import java.io.OutputStream;

/**
 * WSExporter writes a table of a worksheet to a file: a sheet is prepared
 * first, then the table is written, then the whole file goes to a stream.
 */
public interface WSExporter {
   /**
    * Start a new sheet and prepare it for the following write.
    * @param sheetName the name of the sheet.
    * @param wsheet the worksheet holding the table.
    */
   public void prepareSheet(String sheetName, Worksheet wsheet)
      throws Exception;

   /**
    * Write a table of the worksheet.
    * @param table the data of the table.
    * @param items the column infos of the table.
    */
   public void writeTable(TableLens table, ItemList items);

   /**
    * Write the exported file into the stream.
    * @param out the output stream.
    */
   public void write(OutputStream out) throws IOException;
}
