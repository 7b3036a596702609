package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.SetHyperLinkInfoCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.sree.internal.AnalyticEngine;
import fendato.uql.ColumnSelection;
import fendato.uql.XCubeMember;
import fendato.uql.erm.DataRef;
import fendato.uql.viewsheet.CrosstabVSAssembly;
import fendato.uql.viewsheet.MapVSAssembly;
import fendato.uql.viewsheet.OutputVSAssembly;
import fendato.uql.viewsheet.TableVSAssembly;
import fendato.uql.viewsheet.VSAssembly;
import fendato.uql.viewsheet.VSCrosstabInfo;
import fendato.uql.viewsheet.VSDimension;
import fendato.uql.viewsheet.VSDimensionMember;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;

import java.util.Vector;

/**
 * This event is fired to get the hyperlink info.
 */
public class GetHyperLinkInfoEvent extends ViewsheetEvent {
   /**
    * Create an empty event.
    */
   public GetHyperLinkInfoEvent() {
   }

   /**
    * Construct an instance of GetHyperLinkInfo event.
    *
    * @param assemblyName the name of the vs assembly being clicked.
    * @param row the row of the cell being clicked.
    * @param col the column of the cell being clicked.
    */
   public GetHyperLinkInfoEvent(String assemblyName, int row, int col) {
      this();

      put("assembly", assemblyName);
      put("row", row + "");
      put("col", col + "");
   }

   /**
    * Get the name of this event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Get Hyperlink Info");
   }

   /**
    * Check if this event is undoable or not. The is reversible flag
    * determines if it is reversible.
    * @return <code>true</code> if undoable, <code>false</code> otherwise.
    */
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get the deviated assemblies of this event. A deviated assembly
    * is the assembly that this event itself does not directly reference,
    * but will indirectly affect because of relations between the assemblies.
    * @return the deviated assembly names, <code>null</code> for not checking.
    */
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Process the event. This is called by the replay method and the
    * exec method. It should fire processing events to the command
    * such AddTreeNodeAssetCommand, RemoveTreeNodeAssetCommand,
    * VisibleAssetCommand to make changes.
    * @param cmdbox the asset command box used to contain processing events.
    */
   public void process(RuntimeViewsheet rviewsheet, AssetCommand cmdbox)
      throws Exception
   {
      Viewsheet vs = rviewsheet.getViewsheet();

      if(vs == null) {
         return;
      }

      VSAssembly vsassembly = (VSAssembly) vs.getAssembly((String) get(
         "assembly"));
      int policy = 67;
      AnalyticEngine engine = (AnalyticEngine) getAssetRepository();

      if(vsassembly != null) {
         SetHyperLinkInfoCommand cmd = new SetHyperLinkInfoCommand();
         cmd.setReports(VSEventUtil.getRepositoryEntries(engine,
            getUser(), "r", policy, "", null));
         cmd.setFields(getFields(vsassembly));
         cmdbox.addCommand(cmd);
      }
   }

   private Object[] getFields(VSAssembly vsassembly) {
      Vector vec = new Vector();

      if(vsassembly instanceof MapVSAssembly) {
         MapVSAssembly mvs = (MapVSAssembly) vsassembly;
         VSDimension dim = mvs.getLocationDimension();

         if(dim != null) {
            XCubeMember[] vsdms = dim.getLevels();
            int size = vsdms.length;

            for(int i = 0; i < size; i++) {
               vec.add(((VSDimensionMember) vsdms[i]).getName());
            }
         }

         if(mvs.getColumnValue() != null) {
            vec.add(mvs.getColumnValue());
         }
      }
      else if(vsassembly instanceof CrosstabVSAssembly) {
         VSCrosstabInfo info = ((CrosstabVSAssembly) vsassembly).
            getVSCrosstabInfo();
         DataRef[] cols = info.getRuntimeColHeaders();
         DataRef[] rows = info.getRuntimeRowHeaders();
         DataRef[] aggrs = info.getRuntimeAggregates();

         int srow = Integer.parseInt((String) get("row"));
         int scol = Integer.parseInt((String) get("col"));

         if(scol >= rows.length && scol > 0) {
            for(int i = 0; i <= srow && i < cols.length; i++) {
               vec.add(cols[i]);
            }
         }

         if(srow >= cols.length && srow > 0) {
            for(int i = 0; i <= scol && i < rows.length; i++) {
               vec.add(rows[i]);
            }
         }

         if(scol >= rows.length && srow >= cols.length &&
            (scol > 0 || (rows.length == 0 && cols.length == 0)))
         {
            if(srow > 0 && aggrs.length != 0) {
               int index = rows.length <= 0 && cols.length <= 0 ?
                  scol : srow - Math.max(cols.length, 1);

               vec.add(aggrs[index % aggrs.length]);
            }
         }
      }
      else if(vsassembly instanceof TableVSAssembly) {
         TableVSAssembly table = (TableVSAssembly) vsassembly;
         ColumnSelection cols = table.getColumnSelection();

         for(int i = 0; i < cols.getAttributeCount(); i++) {
            DataRef col = cols.getAttribute(i);
            vec.add(col);
         }
      }
      else if(vsassembly instanceof OutputVSAssembly &&
         ((OutputVSAssembly) vsassembly).getScalarBindingInfo() != null)
      {
         DataRef col = ((OutputVSAssembly) vsassembly).getScalarBindingInfo()
            .getColumn();

         if(col != null) {
            vec.add(col);
         }
      }

      Object[] objs = new Object[vec.size()];
      vec.toArray(objs);

      return objs;
   }
}
