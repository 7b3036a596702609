package fendato.sree.dataserv;

import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.report.TableLens;
import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.sree.SreeLog;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;

import java.security.Principal;

/**
 * This class is the meta data of Worksheet and Query column.
 */
public class AssetMetaData {
   /**
    * Constructor.
    */
   public AssetMetaData(TableLens tableLens) {
      this.metaLens = tableLens;
   }
   
   /**
    * Constructor.
    */
   public AssetMetaData(AssetEntry entry, Principal user) {
      // Failures here are logged, never thrown. If the sheet is missing or fails to load, metaLens
      // stays null and every getter then throws NullPointerException.
      AssetRepository engine = AssetUtil.getAssetRepository(ReportEnv.isDesignTime());
      
      try {
         Worksheet ws = (Worksheet) engine.getSheet(entry, user, true, false);
         
         if(ws == null) {
            return;
         }
         AssetQuerySandbox box = new AssetQuerySandbox(ws);
         box.setUser(user);
         String primaryAssemblyName = ws.getPrimaryAssemblyName();

         // A failed column-selection refresh is only logged; the table lens is still fetched for
         // the primary assembly.
         try {
            box.refreshColumnSelection(primaryAssemblyName, true);
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
         }
         metaLens = box.getTableLens(primaryAssemblyName, 1);
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }
   }
      
   /**
    * Get the count of columns.
    * @return the count of columns.
    */
   public int getColumnCount() {
      return metaLens.getColCount();
   }
   
   /**
    * Get the name of the specified column.
    * @param column the specified column.
    * @return the name.
    */
   public String getColumnName(int column) {
      // Row 0 holds the column headers; a column without a header has no name.
      Object name = metaLens.getObject(0, column);
      return name == null ? null : name.toString();
   }
   
   /**
    * Get the type of the specified column.
    * @param column the specified column.
    * @return the type.
    */
   public Class getColumnType(int column) {
      return metaLens.getColType(column);
   }
      
   /**
    * Get the table.
    * @return the table.
    */
   public TableLens getTable() {
      return metaLens;
   }
   
   private TableLens metaLens;
}
