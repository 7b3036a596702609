/*
 * Replaces one input table of a composed table with another table from the same worksheet, with
 * the composed table, old table and new table named by the "source", "target" and "newtarget"
 * properties. process checks that all three names resolve to tables and that the source is
 * composed. A source that is both composite and concatenated must also pass the shared column
 * compatibility check. It then swaps the old input for the new one and re-keys join operators from
 * the old name to the new. Operators are collected before setTableAssemblies and written back
 * after it. Finally it rebases numeric range columns and queues refresh, data load and layout
 * commands.
 */
package fendato.report.composition.event;

import fendato.report.ReportLog;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.ComposedTableAssembly;
import fendato.uql.asset.CompositeTableAssembly;
import fendato.uql.asset.ConcatenatedTableAssembly;
import fendato.uql.asset.NumericRangeRef;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.TableAssemblyOperator;
import fendato.uql.asset.Worksheet;
import fendato.uql.erm.AttributeRef;
import fendato.uql.erm.DataRef;
import fendato.util.Catalog;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This event is fired when a table being composed or concatenated is replaced.
 */
public class ChangeDependencyEvent extends WorksheetEvent {
   /**
    * Constructor.
    */
   public ChangeDependencyEvent() {
      super();
   }

   /**
    * Constructor.
    * @param src composite table name.
    * @param old old table name.
    * @param newt new table name.
    */
   public ChangeDependencyEvent(String src, String old, String newt) {
      this();
      put("source", src);
      put("target", old);
      put("newtarget", newt);
   }

   /**
    * Get the name of the event.
    * @return name of event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Change Dependency");
   }

   /**
    * Get the assembly names.
    * @return assembly names.
    */
   public String[] getAssemblies() {
      String src = (String) get("source");
      // Only the composed table is reported as affected; without a source the result is an empty
      // array rather than null.
      return src != null ? new String[] {src} : new String[0];
   }

   /**
    * Process an event.
    * @param rws runtime worksheet.
    * @param box command dispatcher.
    */
   public void process(RuntimeWorksheet rws, AssetCommand box)
      throws Exception
   {
      Worksheet ws = rws.getWorksheet();
      String src = (String) get("source");
      String old = (String) get("target");
      String newt = (String) get("newtarget");
      Assembly srcobj = ws.getAssembly(src);
      Assembly oldobj = ws.getAssembly(old);
      Assembly newobj = ws.getAssembly(newt);

      // Any name that is missing or is not a table ends the event silently, queuing no commands.
      if(!(srcobj instanceof TableAssembly) || !(oldobj instanceof TableAssembly) ||
         !(newobj instanceof TableAssembly))
      {
         return;
      }

      TableAssembly tbl = (TableAssembly) ws.getAssembly(src);
      TableAssembly old2 = (TableAssembly) ws.getAssembly(old);
      TableAssembly new2 = (TableAssembly) ws.getAssembly(newt);

      // Only composed tables have replaceable inputs, so plain tables are ignored.
      if(!(tbl instanceof ComposedTableAssembly) || old2 == null || new2 == null) {
         return;
      }

      ComposedTableAssembly ctbl = (ComposedTableAssembly) tbl;

      // The compatibility check runs only when the table is both a CompositeTableAssembly and a
      // ConcatenatedTableAssembly; on failure isCompatible has already queued the message.
      if(ctbl instanceof CompositeTableAssembly &&
         ctbl instanceof ConcatenatedTableAssembly)
      {
         if(!ConcatenateTableEvent.isCompatible(old2, new2, box)) {
            return;
         }
      }

      // skip if the new table is already part of the composed table
      TableAssembly[] tables = ctbl.getTableAssemblies(false);

      // If the new table is already an input, nothing changes and no refresh is queued.
      for(int i = 0; i < tables.length; i++) {
         if(tables[i].getName().equals(newt)) {
            return;
         }
      }

      // replace the old table with the new table
      for(int i = 0; i < tables.length; i++) {
         // Only the first input named old is replaced; if none matches, the array keeps its
         // original contents.
         if(tables[i].getName().equals(old)) {
            tables[i] = new2;
            break;
         }
      }

      // Stays null for composed tables that are not composite, so no operators are collected or
      // restored.
      Map operatorMap = null;

      if(ctbl instanceof CompositeTableAssembly) {
         operatorMap = replaceOperators((CompositeTableAssembly) ctbl, old, newt);
      }

      // The edited array, holding new2 where old used to be, becomes the full input list of the
      // composed table.
      ctbl.setTableAssemblies(tables);

      if(operatorMap != null) {
         restoreOperators((CompositeTableAssembly) ctbl, operatorMap);
      }

      // rebase numeric range columns on plain attribute refs
      syncColumnSelection(ctbl);

      // Refreshes the composed table in preview mode, reloads its data, then lays out the
      // worksheet for this event's ID.
      AssetEventUtil.refreshAssembly(rws, src, true, box);
      AssetEventUtil.loadTableData(rws, src, true, true, box);
      AssetEventUtil.layout(rws, getID(), box);
   }

   /**
    * Builds a map from table-name pairs to operators. Pairs without old keep their key. A pair
    * that has old gets its operator renamed and is re-keyed, so (A, Old) with newt New becomes (A,
    * New). Keys are String arrays, so the map compares them by identity and every pair stays a
    * separate entry.
    */
   private static Map replaceOperators(CompositeTableAssembly ctbl, String old, String newt) {
      Enumeration keys = ctbl.getOperatorTables();
      Map operatorMap = new HashMap();

      while(keys.hasMoreElements()) {
         String[] info = (String[]) keys.nextElement();
         TableAssemblyOperator op = ctbl.getOperator(info[0], info[1]);

         if(!info[0].equals(old) && !info[1].equals(old)) {
            operatorMap.put(info, op);
            continue;
         }

         if(info[0].equals(old)) {
            op.renameDepended(info[0], newt);
            operatorMap.put(new String[] {newt, info[1]}, op);
         }
         else {
            op.renameDepended(info[1], newt);
            operatorMap.put(new String[] {info[0], newt}, op);
         }
      }

      return operatorMap;
   }

   /**
    * Writes every collected operator back under its pair, then validates the table. A validity
    * failure is only logged at INFO, so the event still goes on to refresh.
    */
   private static void restoreOperators(CompositeTableAssembly ctbl, Map operatorMap) {
      Iterator keys = operatorMap.keySet().iterator();

      while(keys.hasNext()) {
         String[] info = (String[]) keys.next();
         TableAssemblyOperator op = (TableAssemblyOperator) operatorMap.get(info);
         ctbl.setOperator(info[0], info[1], op);
      }

      try {
         ctbl.checkValidity();
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.INFO);
      }
   }

   /**
    * Checks both column selections, fetched with true and false. For each column whose ref is a
    * NumericRangeRef, the range's inner ref becomes an AttributeRef with a null entity and the
    * same attribute name. All other columns are left as they are.
    */
   private static void syncColumnSelection(TableAssembly ctbl) {
      ColumnSelection[] cols = new ColumnSelection[2];
      cols[0] = ctbl.getColumnSelection(true);
      cols[1] = ctbl.getColumnSelection(false);

      for(int i = 0; i < cols.length; i++) {
         ColumnSelection oldcols = cols[i];

         for(int j = 0; j < oldcols.getAttributeCount(); j++) {
            ColumnRef oldcol = (ColumnRef) oldcols.getAttribute(j);
            DataRef oldref = oldcol.getDataRef();

            if(oldref instanceof NumericRangeRef) {
               NumericRangeRef range = (NumericRangeRef) oldref;
               DataRef nref = range.getDataRef();
               AttributeRef attr = new AttributeRef(null, nref.getAttribute());
               range.setDataRef(attr);
            }
         }
      }
   }
}
