package fendato.report.io.viewsheet.excel;

import fendato.report.TableLens;
import fendato.uql.asset.Worksheet;
import fendato.util.ItemList;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * CSVWSExporter exports a worksheet to csv.
 */
public class CSVWSExporter implements WSExporter {
   /**
	* start a new sheet and prepare for following write.
    */
   public void prepareSheet(String sheetName, Worksheet wsheet)
      throws Exception
   {
   }

   /**
	* keep the worksheet base table to be written by write().
    */
   public void writeTable(TableLens table, ItemList items) {
	  // write() reads this table, so writeTable must run before write.
	  this.table = table;
   }

   /**
	 * write the table as csv into the stream.
     */
   public void write(OutputStream out) throws IOException {
      // Output is UTF-8. The writer is flushed but not closed, so the caller's stream stays open.
      PrintWriter tout = new PrintWriter(new OutputStreamWriter(out, "UTF8"));
      int cols = table.getColCount();
   
      // moreRows lets the row count stay unknown until the rows run out.
      for(int r = 0; table.moreRows(r); r++) {
		  for(int c = 0; c < cols; c++) {
			  Object obj = table.getObject(r, c);

			  if(c > 0) {
			     tout.print(",");
			  }

			  // A null cell prints nothing, so only the commas around it hold its place.
			  if(obj != null) {
			      String sobj = obj.toString();
		
			      // Every non-null value is quoted, e.g. 5 becomes "5", and a quote in it is
			      // doubled, as the CSV import (TextHandler.split) reads it back.
			      tout.print('"' + sobj.replace("\"", "\"\"") + '"');
			   }
		   }

		   tout.println();
	   }

      tout.flush();
   }

   private TableLens table;
}
