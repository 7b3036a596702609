/*
 * Replaces the data of an embedded worksheet table with the contents of a CSV file in the cache
 * directory. The constructor stores the table name, a file id and the parse settings as event
 * properties. process reads every line of the file, splits each line with the configured
 * delimiter, and builds a row-by-column object grid that becomes the table's embedded data. It
 * then reloads, refreshes and lays out the table through AssetEventUtil and queues message
 * commands on the given command.
 */
package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.CSVInfo;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.MessageCommand;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.text.TextHandler;
import fendato.uql.util.XEmbeddedTable;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Vector;
import java.util.regex.Pattern;

public class ImportCSVOverEvent extends WorksheetEvent {
   public ImportCSVOverEvent() {
   }
   
   /**
    * Values go into the event's property map under the keys that process reads back; the CSVInfo
    * object is stored as given.
    */
   public ImportCSVOverEvent(String tableName, String vid, CSVInfo info){
      this();
      put("tableName", tableName);
      put("vid", vid);
      put("CSVInfo", info);
   }

   /**
    * Get the display name of this event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Import CSV Over");
   }

   /**
    * Get the name of the assemblies affected by this event.
    */
   public String[] getAssemblies() {
      String tableName = (String) get("tableName");
      return tableName != null ? new String[] { tableName } : new String[0];
   }

   /**
    * Process event.
    */
   public void process(RuntimeWorksheet rws, AssetCommand cmd)
      throws Exception
   {
      Worksheet ws =rws.getWorksheet();
      String tableName = (String)get("tableName");
      String vid = get("vid") + "";
         
      // The cache file name is derived from the id: slashes become underscores and "_csv" is
      // appended, so an id of "a/b" reads the file "a_b_csv".
      vid = vid.replace('/', '_') + "_csv";
      CSVInfo info = (CSVInfo) get("CSVInfo");
      String encode = info.getEncode();
      String delimiter = info.getDelimiter() + "";
      boolean firstRowAsHeader = info.isFirstRowAsHeader();
      boolean removeQuotationMark = info.isRemoveQuotationMark();
      String dir = Tool.getCacheDirectory();
      File file = new File(dir, vid);
      // The whole file is read into memory, using the charset named by the CSV settings, before
      // any parsing starts.
      BufferedReader br = new BufferedReader(new InputStreamReader(
                                             new FileInputStream(file), encode));
      Vector lines = new Vector();
      String line = null;
      
      while ((line = br.readLine()) != null) {
         lines.add(line);
      }

      br.close();
      
      if(lines.size() == 0) {
         cmd.addCommand(new MessageCommand(Catalog.getCatalog().getString
                                 ("Please check the csv file content"), 
                                 4));
         return;
      }
      
      // The column count comes from the first line only; later lines with fewer fields are padded
      // with null, and any extra fields are dropped.
      int col = splitLine((String)lines.get(0), removeQuotationMark, delimiter).length;
     
      // Without a header row, one extra row is reserved for generated names. Three lines give four
      // rows: row 0 holds col0, col1 and so on, and rows 1 to 3 hold the lines. With a header, the
      // first line itself becomes row 0.
      int row = firstRowAsHeader ? lines.size() : lines.size() + 1;
      
      if(col > 0 && row > 0) {
         String[] headers = new String[col];
         Object[][] data = firstRowAsHeader ? new Object[row][col] : new Object[row][col];
         
         if(firstRowAsHeader) {
            for(int index = 0; index < row; index++) {
               String[] values = splitLine((String)lines.get(index), removeQuotationMark, delimiter);
               
               for(int i = 0; i < col; i++) {
                  if(i < values.length) {
                     data[index][i] = values[i].trim();
                  }
                  else {
                     data[index][i] = null;
                  }
               }
            }
         }
         else {
            for(int i = 0; i < col; i++) {
               data[0][i] = "col" + i;
            }
            
            for(int index = 1; index < row; index++) {
               String[] values = splitLine((String)lines.get(index - 1), removeQuotationMark, delimiter);
      
               for(int i = 0; i < col; i++) {
                  if(i < values.length) {
                     data[index][i] = values[i].trim();
                  }
                  else {
                     data[index][i] = null;
                  }
               }
            }
         }
  
         // The embedded data is replaced before the column selection is initialized and the table
         // is reloaded, so those steps see the new grid.
         EmbeddedTableAssembly assembly = (EmbeddedTableAssembly) ws.getAssembly(tableName);
         assembly.setEmbeddedData(new XEmbeddedTable(headers, data));
         AssetEventUtil.initColumnSelection(rws, assembly);

         AssetEventUtil.loadTableData(rws, tableName, true, true, cmd);
         AssetEventUtil.refreshAssembly(rws, tableName, true, cmd);
         AssetEventUtil.layout(rws, getID(), cmd);

         cmd.addCommand(new MessageCommand("", 0));
      }
      else {
         cmd.addCommand(new MessageCommand(Catalog.getCatalog().getString
                                           ("Please check the csv file content"), 
                                           4));
      }
   }
  
   /**
    * Returns the fields of one line. With quotation handling on, splitting is left to TextHandler.
    * Otherwise String.split is used, which drops trailing empty fields, so "a,b,," yields two
    * values.
    */
   private String[] splitLine(String line, boolean removequota, String delimiter) {
      if(removequota) {
         return TextHandler.split(line, delimiter, false);
      }
      else {
         // the delimiter is a literal character, not a regular expression
         return line.split(Pattern.quote(delimiter));
      }
   }
}
