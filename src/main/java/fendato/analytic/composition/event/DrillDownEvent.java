/*
 * Handles a drill-down request on a cube assembly in a viewsheet. The event carries the assembly
 * name, a cell address in the form row "X" column, and a dimension ref under "ref". For a
 * crosstab, process reads the cell value from the sandbox data, and drillDown returns a cloned
 * DrillBoxInfo with one more drill level selecting that value, which is stored back as the
 * assembly's state. The assembly is then re-executed and the viewsheet laid out. A clone of the
 * prior drill info is kept so rollBack can restore it if execution throws or leaves no data.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.report.TableLens;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.uql.asset.ColumnRef;
import fendato.uql.erm.AttributeRef;
import fendato.uql.util.LevelValue;
import fendato.uql.viewsheet.AbstractVSAssembly;
import fendato.uql.viewsheet.CrosstabVSAssembly;
import fendato.uql.viewsheet.CubeVSAssembly;
import fendato.uql.viewsheet.DrillBoxInfo;
import fendato.uql.viewsheet.DrillLevel;
import fendato.uql.viewsheet.SelectionList;
import fendato.uql.viewsheet.SelectionValue;
import fendato.uql.viewsheet.VSAssembly;
import fendato.uql.viewsheet.VSDimensionRef;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;
import fendato.util.Tool;

/**
 * Drill down event.
 */
public class DrillDownEvent extends ViewsheetEvent {
   /**
    * Create a drill down event.
    */
   public DrillDownEvent() {
   }

   /**
    * Create a drill down event.
    */
   public DrillDownEvent(String name, String value) {
      this();
      put("name", name);
      put("value", value);
   }

   /**
    * Get the name of this event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Drill Down");
   }
   
   /**
    * Check if this event is undoable.
    */
   public boolean isUndoable() {
      return true;
   }

   /**
    * Get the assemblies on which this event should be fired.
    * @return assemblies on which this event should be fired.
    */
   public String[] getAssemblies() {
      String name = (String) get("name");
      // A null name yields an empty array, so the event targets no assembly.
      return name == null ? new String[0] : new String[] { name };
   }

   /**
    * Process the event.
    */
   public void process(RuntimeViewsheet rvs, AssetCommand command)
      throws Exception
   {
      Viewsheet vs = rvs.getViewsheet();

      if(vs == null) {
         return;
      }

      String aname = (String) get("name");
      String value = (String) get("value");
      AbstractVSAssembly vassembly =(AbstractVSAssembly) vs.getAssembly(aname);
      ViewsheetSandbox box = rvs.getViewsheetSandbox();
      // Stays -1 unless a crosstab's drill info is replaced, and is passed to execute either way.
      int state = -1;

      if(!(vassembly instanceof CubeVSAssembly)) {
         return;
      }

      DrillBoxInfo info = ((CubeVSAssembly) vassembly).getStateDrillBoxInfo();
      // The clone is taken before anything changes so a rollback restores the earlier drill state;
      // a null original stays null.
      info = info == null ? null : (DrillBoxInfo) info.clone();

      try {
         if(vassembly instanceof CrosstabVSAssembly) {
            CrosstabVSAssembly cvsinfo = (CrosstabVSAssembly) vassembly;
            // "ref" must hold a VSDimensionRef; if it is missing this line throws, and the catch
            // below rolls back.
            String col = ((VSDimensionRef)get("ref")).getDataRef().getName();
            DrillBoxInfo sinfo = cvsinfo.getStateDrillBoxInfo();
            sinfo = sinfo == null ? new DrillBoxInfo() : sinfo;

            // For a value such as "3X5" this reads row 3, column 5 of the table lens; a value
            // without "X" gives index -1, so substring(0, -1) throws.
            int idx0 = value.indexOf("X");
            int r = Integer.parseInt(value.substring(0, idx0));
            int c = Integer.parseInt(value.substring(idx0 + 1));
            Object val = ((TableLens) box.getData(aname, false, true)).getObject(r, c);
            // An empty string counts as null, so drilling on a blank cell is refused with a
            // message instead of adding an empty selection.
            val = val instanceof String && ((String) val).length() == 0 ? null : val;

            if(val == null) {
               String msg = Catalog.getCatalog().getString(
                  "designer.bindingCube.drillInvalidOnNull");
               command.addCommand(new MessageCommand(msg));
               return;
            }

            // drill down
            sinfo = drillDown(sinfo, val, col);

            state = cvsinfo.setStateDrillBoxInfo(sinfo);
         }

         VSEventUtil.execute(rvs, this, aname, getLinkURI(), state, command);
         VSEventUtil.layoutViewsheet(rvs, this, getID(), getLinkURI(), command);

         // no data produced, roll back to previous state
         if(box.getData(aname, false, true) == null) {
            // Execution succeeded but the assembly has no table, so the previous drill info is put
            // back and the assembly executed again.
            rollBack(rvs, vassembly, info, command);
         }
      }
      catch(Exception ex) {
         rollBack(rvs, vassembly, info, command);
         // State is restored first, then the original exception is passed on to the caller.
         throw ex;
      }
   }

   private void rollBack(RuntimeViewsheet rvs, VSAssembly vassembly,
                         DrillBoxInfo info, AssetCommand command)
      throws Exception
   {
      // Puts back the saved clone, possibly null, and uses the returned state for the
      // re-execution.
      int state = ((CubeVSAssembly) vassembly).setStateDrillBoxInfo(info);

      try {
         VSEventUtil.execute(rvs, this, vassembly.getAbsoluteName(),
                             getLinkURI(), state, command);
      }
      catch(Exception ex2) {
         throw ex2;
      }
   }

   /**
    * Add selection and expand.
    */
   public DrillBoxInfo drillDown(DrillBoxInfo info, Object val, String column) {
      // Works on a clone so the caller's info is left unchanged.
      DrillBoxInfo dinfo = (DrillBoxInfo) info.clone();
      int level = 0;

      // The new level equals the number of existing levels on the same column: with two levels on
      // "Year", the next drill on "Year" gets level 2. With a null column every existing level is
      // counted.
      for(int i = 0; i < dinfo.getDrillLevelCount(); i++) {
         if(column != null) {
            DrillLevel l = dinfo.getDrillLevel(i);
            String colname = l.getDataRef().getName();

            if(colname.equals(column)) {
               level++;
            }
         }
         else {
            level++;
         }
      }

      // The label comes from the value before a LevelValue is unwrapped, while the stored data
      // string uses the inner value.
      String label = Tool.toString(val);

      if(val instanceof LevelValue) {
         val = ((LevelValue) val).getValue();
      }

      DrillLevel l = new DrillLevel();
      AttributeRef attr = new AttributeRef(null, column);
      l.setDataRef(new ColumnRef(attr));

      // change selection list
      SelectionList nslist = new SelectionList();
      SelectionValue nsvalue = new SelectionValue(label,
                                                  Tool.getDataString(val));
      nsvalue.setState(1);
      nslist.addSelectionValue(nsvalue);
      l.setSelectionList(nslist);
      l.setLevel(level);

      // drill down
      dinfo.addDrillLevel(l);

      return dinfo;
   }
}
