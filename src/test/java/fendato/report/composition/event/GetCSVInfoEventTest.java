/*
 * Checks how the engine reads a CSV file before import. The file is written under the name the
 * test gives an upload for a temporary sheet, and the event's reply reports delimiter, header and
 * quote handling.
 */
package fendato.report.composition.event;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.CSVInfo;
import fendato.report.composition.WorksheetEngine;
import fendato.report.composition.command.GetCSVInfoCommand;
import fendato.uql.XPrincipal;
import fendato.util.Tool;

import java.io.File;
import java.io.FileWriter;
import java.security.Principal;

import org.junit.jupiter.api.Test;

/**
 * A CSV file uploaded for a worksheet is looked at before it is imported: the server tells how
 * it reads the file (delimiter, header row, quotes).
 */
class GetCSVInfoEventTest {
   @Test
   void uploadedFileIsLookedAt() throws Exception {
      WorksheetEngine engine = new WorksheetEngine(null);
      Principal user = new XPrincipal("alice");
      String id = engine.openTemporaryWorksheet(user, null);
      // The file goes in the cache directory, named from the sheet id with slashes turned into
      // underscores and _csv appended.
      File file = new File(Tool.getCacheDirectory(), id.replace('/', '_') + "_csv");

      try(FileWriter writer = new FileWriter(file)) {
         // Semicolons separate fields, the first line has quoted names, and "900,5" holds a comma,
         // so a comma cannot be taken as the delimiter.
         writer.write("\"Region\";\"Sales\";Year\nEast;1200;2005\nWest;900,5;2006\n");
      }

      try {
         GetCSVInfoEvent event = new GetCSVInfoEvent(id, "false");
         event.setID(id);
         AssetCommand cmd = engine.process(event, user);
         CSVInfo info = (CSVInfo) ((GetCSVInfoCommand) cmd.getCommand(0)).getData();

         assertEquals(';', info.getDelimiter());
         assertTrue(info.isFirstRowAsHeader());
         assertTrue(info.isRemoveQuotationMark());
      }
      finally {
         // The file is deleted even when an assertion fails.
         file.delete();
      }
   }
}
