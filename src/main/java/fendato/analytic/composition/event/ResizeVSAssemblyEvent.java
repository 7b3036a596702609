/*
 * Applies a new size to a named viewsheet assembly and, when the event carries x and y, moves it
 * as well. The constructor writes the size as strings, and process parses them back. A move is
 * sent as an offset from the current position, applied to the tab container when there is one.
 * Chart and map assemblies then pass a change to the sandbox, and layout runs with the moved name
 * and the change list.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.ChangedAssemblyList;
import fendato.report.composition.RuntimeViewsheet;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.MapVSAssembly;
import fendato.uql.viewsheet.TabVSAssembly;
import fendato.uql.viewsheet.VSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;

import java.awt.Dimension;
import java.awt.Point;

/**
 * The resize VSAssembly event class.
 */
public class ResizeVSAssemblyEvent extends ViewsheetEvent {
   /**
    * Create a new instance of ResizeVSAssembly.
    */
   public ResizeVSAssemblyEvent() {
      super();
   }

   /**
    * Create a new instance of ResizeVSAssembly.
    * @param tname the assembly's name.
    * @param dim the assembly's size.
    */
   public ResizeVSAssemblyEvent(String tname, Dimension dim) {
      this();

      put("tname", tname);
      // Stored as decimal strings because process reads them back with Integer.parseInt.
      put("width", dim.width + "");
      put("height", dim.height + "");
   }

   /**
    * Get the name of the event.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Resize Assembly");
   }

   /**
    * Check if this event is a undoable event.
    */
   @Override
   public boolean isUndoable() {
      return true;
   }

   /**
    * Get the assemblies.
    */
   @Override
   public String[] getAssemblies() {
      String tname = (String) get("tname");

      // Gives the single resized name, or an empty array when no name is set.
      return tname != null ? new String[] {tname} : new String[] {};
   }

   /**
    * Process the event
    * @param rvs the specified runtime viewsheet.
    * @param cmd the specified asset command.
    */
   @Override
   public void process(RuntimeViewsheet rvs, AssetCommand cmd) throws Exception {
      Viewsheet vs = rvs.getViewsheet();
      String tname = (String) get("tname");
      int width = Integer.parseInt((String) get("width"));
      int height = Integer.parseInt((String) get("height"));
      String x = (String) get("x");
      String y = (String) get("y");
      VSAssembly assembly =  (VSAssembly) vs.getAssembly(tname);
      String nm = null;

      if(assembly != null) {
         // A zero side keeps its current length; for example, width 0 and height 300 on a 200x100
         // assembly give 200x300. If both are 0, this branch gives 200x0.
         if(width == 0) {
            assembly.setSize(new Dimension(assembly.getSize().width, height));
         }
         else if(height == 0) {
            assembly.setSize(new Dimension(width, assembly.getSize().height));
         }
         else {
            assembly.setSize(new Dimension(width, height));
         }

         if(x != null && y != null) {
            Point p = assembly.getPosition();
            String nowner = null;
            // The move uses deltas, not targets; for example, x "150" with a current x of 100
            // gives an ox of 50.
            int ox =  Integer.parseInt(x) - p.x;
            int oy =  Integer.parseInt(y) - p.y;

            // For an assembly inside a tab container, the tab's absolute name is moved instead of
            // the assembly's own name.
            if((nowner = assembly.getTabContainer()) != null) {
               TabVSAssembly tab = (TabVSAssembly) vs.getAssembly(nowner);
               nm = tab.getAbsoluteName();
            }
            else {
               nm = assembly.getAbsoluteName();
            }

            VSEventUtil.moveVSAssembly(rvs, new String[] {nm}, ox, oy, cmd);
         }

         ChangedAssemblyList clist = createList(
            false, this, cmd, rvs, getLinkURI());

         if(assembly instanceof ChartVSAssembly ||
            assembly instanceof MapVSAssembly) {
            // Only chart and map assemblies send their change to the sandbox here, using the same
            // change list that layout receives.
            rvs.getViewsheetSandbox().processChange(
               tname, 4, clist);
         }

         // nm stays null when there was no move, so the assembly is refreshed directly; after a
         // move, layout gets the moved name instead.
         if(nm == null) {
            VSEventUtil.refreshVSAssembly(rvs, tname, cmd);
         }

         VSEventUtil.layoutViewsheet(rvs, this, getID(), getLinkURI(), cmd, nm, clist);
      }
   }
}
