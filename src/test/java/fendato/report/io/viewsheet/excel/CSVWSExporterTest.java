/*
 * Checks the CSV worksheet exporter. prepareSheet comes first, then writeTable adds the rows and
 * write sends them to the stream. In the output each value is quoted, a null cell is left empty
 * and lines end with the platform separator. A value with quotes and a comma must split back whole
 * through TextHandler.split.
 */
package fendato.report.io.viewsheet.excel;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.lens.DefaultTableLens;
import fendato.uql.asset.Worksheet;
import fendato.uql.text.TextHandler;
import fendato.util.ItemList;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class CSVWSExporterTest {
   @Test
   void worksheetTableExportedAsCSV() throws Exception {
      WSExporter exporter = new CSVWSExporter();
      DefaultTableLens table = new DefaultTableLens(new Object[][] {
         {"Name", "Total"}, {"east", 10}, {"west", null}});
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      // prepareSheet is called before writeTable, and write only at the end.
      exporter.prepareSheet("Query1", new Worksheet());
      exporter.writeTable(table, new ItemList());
      exporter.write(out);

      String nl = System.lineSeparator();
      // The number 10 is quoted like text, and the null in the last row leaves nothing after its
      // comma.
      assertEquals("\"Name\",\"Total\"" + nl + "\"east\",\"10\"" + nl + "\"west\"," + nl,
                   out.toString("UTF8"));
   }

   /**
    * A value holding quotes and a comma comes back whole through the CSV import's reader.
    */
   @Test
   void quotedValueReadsBackThroughTheImport() throws Exception {
      WSExporter exporter = new CSVWSExporter();
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      exporter.prepareSheet("Query1", new Worksheet());
      exporter.writeTable(new DefaultTableLens(new Object[][] {{"say \"hi\", bye", "x"}}),
                          new ItemList());
      exporter.write(out);

      // trim drops the trailing line separator so that only the one row is split.
      String line = out.toString("UTF8").trim();
      assertArrayEquals(new String[] {"say \"hi\", bye", "x"}, TextHandler.split(line, ",", false));
   }
}
