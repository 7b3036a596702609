package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.MessageCommand;
import fendato.report.internal.table.TableFormat;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.asset.internal.ColumnInfo;
import fendato.uql.util.XEmbeddedTable;
import fendato.util.Catalog;

import java.text.Format;

/**
 * EditColumnTypeOverEvent saves the data type of a column.
 */
public class EditColumnTypeOverEvent extends WorksheetEvent {
   /**
    * Constructor.
    */
   public EditColumnTypeOverEvent() {
   }

   /**
    * Constructor.
    * @param name the specified worksheet/table name.
    * @param column the specified column information.
    * @param dtype the specified data type.
    */
   public EditColumnTypeOverEvent(String name, ColumnInfo column,
      String dtype) {
      this();

      put("tname", name);
      put("info", column);
      put("type", dtype);
   }

   /**
    * Constructor.
    * @param name the specified worksheet/table name.
    * @param column the specified column information.
    * @param dtype the specified data type.
    * @param format the specified format type.
    */
   public EditColumnTypeOverEvent(String name, ColumnInfo column,
      String dtype, String format) {
      this(name, column, dtype);

      put("format_spec", format);
   }

   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Edit Column Type");
   }

   /**
    * Get the impacted assemblies.
    */
   @Override
   public String[] getAssemblies() {
      String aname = (String) get("tname");
      return aname != null ? new String[] { aname } : new String[0];
   }

   /**
    * Process this event.
    */
   @Override
   public void process(RuntimeWorksheet rws, AssetCommand command)
      throws Exception
   {
      Worksheet ws = rws.getWorksheet();
      String aname = (String) get("tname");
      String dtype = (String) get("type");
      ColumnInfo cinfo = (ColumnInfo) get("info");
      String format = (String) get("format_spec");
      TableAssembly table = (TableAssembly) ws.getAssembly(aname);

      if(table != null) {
         ColumnRef column = cinfo.getColumnRef();
         // The column is looked up in the table's own selection. If it is not found, that
         // selection is left as is, but an embedded table's data is still retyped below.
         ColumnRef oattr = (ColumnRef) table.getColumnSelection().findAttribute(column);

         if(oattr != null) {
            oattr.setDataType(dtype);
         }

         // for an embedded table, also change the type of the embedded data
         if(table instanceof EmbeddedTableAssembly) {
            // This is the same assembly as table, fetched again by name to get the embedded-table
            // type.
            XEmbeddedTable data = ((EmbeddedTableAssembly) ws.getAssembly(
               aname)).getEmbeddedData();
            // A negative index means the column is not in the embedded data, and the data keeps
            // its types.
            int colix = AssetUtil.findColumn(data, column);

            if(colix >= 0) {
               Format fmt = null;

               if(format != null) {
                  // format_spec holds "type:spec" and is split at the first colon, so "a:b:c"
                  // gives "a" and "b:c". It must contain a colon, or substring(0, -1) throws.
                  fmt = TableFormat.getFormat(
                     format.substring(0, format.indexOf(':')),
                     format.substring(format.indexOf(':') + 1));
               }

               data.setDataType(colix, dtype, fmt);
            }
         }

         // Refresh in this order: columns, then data loaded with the new type, then the assembly
         // view.
         AssetEventUtil.refreshColumnSelection(rws, aname, true, command);
         AssetEventUtil.loadTableData(rws, aname, true, true, command);
         AssetEventUtil.refreshAssembly(rws, aname, true, command);
      }

      // This empty message is sent even when no table has the given name.
      command.addCommand(new MessageCommand("", 0));
   }
}
