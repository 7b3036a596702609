package fendato.report.composition.execution;

import fendato.report.TableLens;
import fendato.report.internal.XNodeMetaTable;
import fendato.uql.ColumnSelection;
import fendato.uql.VariableTable;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.SortInfo;
import fendato.uql.asset.SortRef;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.VariableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.ColumnInfo;
import fendato.uql.erm.DataRef;
import fendato.uql.schema.UserVariable;
import fendato.uql.schema.XSchema;
import fendato.uql.schema.XTypeNode;
import fendato.util.ItemList;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * AssetQuerySandbox runs the tables of a worksheet for a user.
 */
public class AssetQuerySandbox {
   /**
    * Mode bit of a meta data table: the public columns of a table with
    * example values of their types, no data is read.
    */
   private static final int META_MODE = 1;

   /**
    * Create a sandbox for a worksheet.
    * @param ws the worksheet.
    */
   public AssetQuerySandbox(Worksheet ws) {
      this.ws = ws;
   }

   /**
    * Get the worksheet the sandbox runs.
    */
   public Worksheet getWorksheet() {
      return ws;
   }

   /**
    * Set the user the tables run for.
    */
   public void setUser(Principal user) {
      this.user = user;
   }

   /**
    * Get the user the tables run for.
    */
   public Principal getUser() {
      return user;
   }

   /**
    * Get the variables the tables run with.
    */
   public VariableTable getVariableTable() {
      return vars;
   }

   /**
    * Add variables to those the tables run with; a variable of the same
    * name is replaced.
    */
   public void refreshVariableTable(VariableTable table) throws Exception {
      if(table != null) {
         vars.addAll(table);
      }
   }

   /**
    * Refresh the public column selection of a table from its private one:
    * the grouped and aggregated columns of a table that shows aggregated
    * rows, else all.
    * @param name the name of the table.
    * @param recursive true to refresh the tables it depends on first; a
    * table of the worksheet's own columns depends on none.
    */
   public void refreshColumnSelection(String name, boolean recursive)
      throws Exception
   {
      getTableAssembly(name).resetColumnSelection();
   }

   /**
    * Get the table lens of a table.
    * @param name the name of the table.
    * @param mode the mode; with the meta bit (1) set, a table of the public
    * columns with example values of their types.
    * @return the table lens.
    */
   public TableLens getTableLens(String name, int mode) throws Exception {
      return getTableLens(name, mode, null);
   }

   /**
    * Get the table lens of a table.
    * @param name the name of the table.
    * @param mode the mode; with the meta bit (1) set, a table of the public
    * columns with example values of their types, else the table's data.
    * @param params variables for this run, added to the sandbox's own.
    * @return the table lens.
    */
   public TableLens getTableLens(String name, int mode, VariableTable params)
      throws Exception
   {
      TableAssembly table = getTableAssembly(name);

      if((mode & META_MODE) == 0) {
         VariableTable all = (VariableTable) vars.clone();

         if(params != null) {
            all.addAll(params);
         }

         return AssetQuery.createAssetQuery(table, mode, this, false, -1L).getTableLens(all);
      }

      ColumnSelection columns = table.getColumnSelection(true);
      XTypeNode type = new XTypeNode(name);

      for(int i = 0; i < columns.getAttributeCount(); i++) {
         DataRef ref = columns.getAttribute(i);
         type.addChild(XSchema.createPrimitiveType(ref.getName(), ref.getDataType()));
      }

      return new XNodeMetaTable(type);
   }

   /**
    * Reset the sandbox before its tables are read again, as after new
    * variable values. The sandbox keeps no table lenses: each is read anew
    * with the current variables, so none is dropped.
    */
   public void reset() {
   }

   /**
    * Reset the table lenses of all tables. The sandbox keeps none: each is
    * read anew when asked for.
    */
   public void resetTableLens() {
   }

   /**
    * Reset the table lens of a table in a mode. The sandbox keeps none: it
    * is read anew when asked for.
    * @param name the table name.
    * @param mode the mode.
    */
   public void resetTableLens(String name, int mode) {
   }

   /**
    * Reset the default column selection of a table, the columns a table
    * shows before its user picks any. The sandbox keeps none: the public
    * columns are made anew from the table when it is read.
    * @param name the table name.
    */
   public void resetDefaultColumnSelection(String name) {
   }

   /**
    * Set if the queries of a table stop at the time limit of a query; a
    * user who confirmed waiting for a table's data lifts the limit.
    * @param name the table name.
    * @param limited true to keep the time limit, false to lift it.
    */
   public void setTimeLimited(String name, boolean limited) {
      if(limited) {
         unlimited.remove(name);
      }
      else {
         unlimited.add(name);
      }
   }

   /**
    * Get the column infos of a table: its public columns in order, each with
    * the sort the table has on it.
    * @param name the name of the table.
    * @param mode the mode the table is shown in.
    * @return the list of ColumnInfo.
    */
   public ItemList getColumnInfos(String name, int mode) throws Exception {
      TableAssembly table = getTableAssembly(name);
      ColumnSelection columns = table.getColumnSelection(true);
      SortInfo sinfo = table.getSortInfo();
      ItemList list = new ItemList("columnInfos");

      for(int i = 0; i < columns.getAttributeCount(); i++) {
         ColumnRef column = (ColumnRef) columns.getAttribute(i);
         int sort = -1;

         for(int j = 0; sinfo != null && j < sinfo.getSortCount(); j++) {
            SortRef ref = sinfo.getSort(j);

            // a sort ref's order is 1 ascending, 2 descending, 0 none
            if(column.equals(ref.getDataRef())) {
               sort = ref.getOrder() - 1;
               break;
            }
         }

         list.addItem(new ColumnInfo(column, sort));
      }

      return list;
   }

   /**
    * Get the variables of the worksheet: the variable of each of its
    * variable assemblies.
    */
   public UserVariable[] getAllVariables() {
      Assembly[] assemblies = ws.getAssemblies();
      List list = new ArrayList();

      for(int i = 0; i < assemblies.length; i++) {
         if(assemblies[i] instanceof VariableAssembly &&
            ((VariableAssembly) assemblies[i]).getVariable() != null)
         {
            list.add(((VariableAssembly) assemblies[i]).getVariable());
         }
      }

      return (UserVariable[]) list.toArray(new UserVariable[list.size()]);
   }

   /**
    * Get a table of the worksheet.
    */
   private TableAssembly getTableAssembly(String name) throws Exception {
      Assembly assembly = name == null ? null : ws.getAssembly(name);

      if(!(assembly instanceof TableAssembly)) {
         throw new Exception("Table not found in worksheet: " + name);
      }

      return (TableAssembly) assembly;
   }

   private Worksheet ws;
   private Principal user;
   private VariableTable vars = new VariableTable();
   private Set unlimited = new HashSet();
}
