package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.uql.viewsheet.AbstractVSAssembly;
import fendato.uql.viewsheet.CrosstabVSAssembly;
import fendato.uql.viewsheet.DrillBoxInfo;
import fendato.uql.viewsheet.DrillLevel;
import fendato.uql.viewsheet.SelectionList;
import fendato.uql.viewsheet.SelectionValue;
import fendato.uql.viewsheet.VSDimensionRef;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;

/**
 * Drill up event.
 */
public class DrillUpEvent extends ViewsheetEvent {
   /**
    * Create a drill up event.
    */
   public DrillUpEvent() {
   }

   /**
    * Create a drill up event.
    */
   public DrillUpEvent(String name) {
      this();
      put("name", name);
   }

   /**
    * Get the name of this event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Drill Up");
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
      AbstractVSAssembly vassembly =(AbstractVSAssembly) vs.getAssembly(aname);
      int state = -1;

      if(vassembly instanceof CrosstabVSAssembly) {
         CrosstabVSAssembly cvsinfo = (CrosstabVSAssembly) vassembly;
         // The "ref" entry must be set for crosstabs, or this throws.
         String col = ((VSDimensionRef)get("ref")).getDataRef().getName();
         DrillBoxInfo sinfo = cvsinfo.getStateDrillBoxInfo();
         // drill up
         sinfo = drillUp(sinfo, col);

         if(sinfo == null) {
            return;
         }

         state = cvsinfo.setStateDrillBoxInfo(sinfo);
      }

      VSEventUtil.execute(rvs, this, aname, getLinkURI(), state, command);
      VSEventUtil.layoutViewsheet(rvs, this, getID(), getLinkURI(), command);
   }

   /**
    * Drill up, find maximum level and restore.
    */
   private DrillBoxInfo drillUp(DrillBoxInfo info, String column) {
      // nothing drilled yet, nothing to drill up
      if(info == null) {
         return null;
      }

      DrillBoxInfo dinfo = (DrillBoxInfo) info.clone();
      DrillLevel rmv = null;
      // Starts below zero so a level numbered 0 can still be chosen. The strict ">" keeps the
      // first of equal levels.
      int level = -1;

      for(int i = 0; i < dinfo.getDrillLevelCount(); i++) {
         DrillLevel l = dinfo.getDrillLevel(i);

         if(column != null &&
            !l.getDataRef().getName().equals(column)) {
            continue;
         }

         // find maximum level
         if(l.getLevel() > level) {
            level = l.getLevel();
            rmv = l;
         }
      }

      // Null makes process return without running the assembly.
      if(rmv == null) {
         return null;
      }

      // The chosen level is not removed. Its selection is replaced by a single "__all__" value.
      SelectionList slist = rmv.getSelectionList();
      slist.clear();

      // add a dummy value
      SelectionValue svalue = new SelectionValue("__all__", "__all__");
      svalue.setState(1);
      slist.addSelectionValue(svalue);

      return dinfo;
   }
}
