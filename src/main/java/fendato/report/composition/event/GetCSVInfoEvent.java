/*
 * Sends CSV import settings to the client in a GetCSVInfoCommand. With onlyEncode set to "true" it
 * reports only the JVM's file.encoding, or UTF-8 when that property is unset. Otherwise it reads
 * every line of a file in the cache directory named after the id plus "_csv" and derives a CSVInfo
 * from those lines. getAssemblies returns null here rather than an empty array.
 */
package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.CSVInfo;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.GetCSVInfoCommand;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

public class GetCSVInfoEvent extends WorksheetEvent {
   public GetCSVInfoEvent() {
      super();
   }

   public GetCSVInfoEvent(String id, String onlyEncode) {
      this();

      put("vid", id);
      put("onlyEncode", onlyEncode);
   }

   public String[] getAssemblies() {
      return null;
   }

   public String getName() {
      return Catalog.getCatalog().getString("Import CSV Info");
   }

   public void process(RuntimeWorksheet rws, AssetCommand command)
      throws Exception
   {
      // vid must be set: a null id throws NullPointerException on the replace below.
      String id = (String) get("vid");

      // keep the id usable as a plain file name
      id = id.replace('/', '_');

      String onlyEncode = (String) get("onlyEncode");

      if("true".equals(onlyEncode)) {
         CSVInfo info = new CSVInfo();

         info.setEncode(System.getProperty("file.encoding", "UTF-8"));
         GetCSVInfoCommand gcic =
            new GetCSVInfoCommand(info);
         command.addCommand(gcic);

         return;
      }

      String basefile = Tool.getCacheDirectory();
      // With id "a/b" the file read is "a_b_csv" in the cache directory.
      File file = new File(basefile, id + "_csv");

      // The whole file is read into memory, one entry per line; a missing file makes process
      // throw.
      BufferedReader buf = new BufferedReader(new FileReader(file));
      String line;
      Vector vec = new Vector();

      while((line = buf.readLine()) != null) {
         vec.add(line);
      }

      buf.close();

      String[] lines = new String[vec.size()];
      vec.toArray(lines);

      // CSVInfo.getCSVInfo receives all lines in file order, so the settings come from the file's
      // full content.
      CSVInfo info = CSVInfo.getCSVInfo(lines);
      GetCSVInfoCommand gcic = new GetCSVInfoCommand(info);
      command.addCommand(gcic);
   }
}
