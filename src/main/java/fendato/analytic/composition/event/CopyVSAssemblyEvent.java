/*
 * Pastes the assemblies listed in copyObjects from a source viewsheet into the current one at a
 * screen point. process looks up the source by the sourceID parameter, drops tab children already
 * covered by their tab, finds the top-left corner of the selection, and places each assembly at
 * the paste point plus its offset from that corner. A copy, or a cut from another viewsheet,
 * creates renamed copies, including copies of a tab's children; a cut within the same viewsheet
 * moves the existing assemblies. writeContents and parseContents carry the name list as XML, and
 * the viewsheet is laid out again at the end.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.ViewsheetService;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.SelectionVSAssembly;
import fendato.uql.viewsheet.TabVSAssembly;
import fendato.uql.viewsheet.VSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.Point;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This event copies list of assemblies and pastes them into another point
 * in the viewsheet.
 *
 */
public class CopyVSAssemblyEvent extends ViewsheetEvent {
   public CopyVSAssemblyEvent() {
      super();
   }

   /**
    * Constructor.
    * @param copyObjects list of assemblies to copy.
    * @param screenPos point where to paste.
    */
   public CopyVSAssemblyEvent(List copyObjects, Point screenPos) {
      super();
      // The list holds assembly names; process and writeContents cast each element to String.
      this.copyObjects = copyObjects;

      // The paste point is kept as strings in the event properties and parsed back in process.
      put("x", screenPos.x + "");
      put("y", screenPos.y + "");
   }

   /**
    * Get the event name.
    */
   @Override
   public String getName() {
     return Catalog.getCatalog().getString("Copy Assembly");
   }

   /**
    * If the event is undoable.
    */
   @Override
   public boolean isUndoable() {
      return true;
   }

   /**
    * Get all assemblies to be processed.
    */
   @Override
   public String[] getAssemblies() {
      // No assembly names are reported here, even though process adds or moves assemblies.
      return new String[0];
   }

   /**
    * Process the event.
    */
   @Override
   public void process(RuntimeViewsheet rvs, AssetCommand cmd)
      throws Exception
   {
      Viewsheet vs = rvs.getViewsheet();

      if(vs == null) {
         return;
      }

      ViewsheetService engine = (ViewsheetService) getWorksheetEngine();
      int x = Integer.parseInt((String) get("x"));
      int y = Integer.parseInt((String) get("y"));
      String oviewsheet = (String) get("sourceID");
      // cut is true only for the value true in any letter case; a missing parameter means copy.
      boolean cut = "true".equalsIgnoreCase((String) get("cut"));
      RuntimeViewsheet rvs2 = engine.getViewsheet(oviewsheet, getUser());

      if(rvs2 == null) {
         // A missing source viewsheet fails the whole event before anything is pasted.
         throw new RuntimeException("Source viewsheet expired: " + oviewsheet);
      }

      Viewsheet ovs = rvs2.getViewsheet();
      Point point = null;
      List list = new ArrayList();
      copyObjects = processCopiedList(copyObjects, ovs);

      // Names not found in the source are skipped. point ends as the smallest x and the smallest y
      // over the rest, which need not be one assembly's corner: assemblies at (10,20) and (30,15)
      // give (10,15).
      for(int i = 0; i < copyObjects.size(); i++) {
         VSAssembly oassembly = (VSAssembly) ovs.getAssembly((String) copyObjects.get(i));

         if(oassembly == null) {
            continue;
         }

         list.add(oassembly);
         Point objectPoint = new Point(oassembly.getPosition().x, oassembly.getPosition().y);

         // objectPoint is a new Point, so the min updates below leave the assembly's own position
         // untouched.
         if(point == null) {
            point = objectPoint;
         }
         else {
            point.x = Math.min(point.x, objectPoint.x);
            point.y = Math.min(point.y, objectPoint.y);
         }
      }

      for(int i = 0; i < list.size(); i++) {
         VSAssembly oassembly = (VSAssembly) list.get(i);
         String oname = oassembly.getAbsoluteName();
         // Offsets keep the layout: with corner (10,15) and paste point (100,200), the assembly at
         // (10,20) goes to (100,205) and the one at (30,15) to (120,200).
         int difx = oassembly.getPosition().x - point.x;
         int dify = oassembly.getPosition().y - point.y;
         VSAssembly assembly = null;
         String name = null;

         // A copy, or a cut whose source is another viewsheet, makes a new assembly under the next
         // free name in the target; only a cut inside the same viewsheet reuses the original.
         if(!cut || vs != ovs) {
            name = AssetUtil.getNextName(vs, oassembly.getAssemblyType(), oname);
            assembly = oassembly.copyAssembly(name);

            vs.addAssembly(assembly);

            // clear the brush
            if(assembly instanceof ChartVSAssembly) {
               ((ChartVSAssembly) assembly).setBrushSelection(null);
            }

            VSEventUtil.addDeleteVSObject(rvs, this, assembly,
                                           getLinkURI(), cmd);

            // A tab's children are copied with it, each placed one unit below the tab's new
            // position and made visible, and the selected child is remapped to its copy.
            if(assembly instanceof TabVSAssembly) {
               TabVSAssembly ass = (TabVSAssembly) assembly;
               String[] assemblies = ass.getAssemblies();

               for(int k = 0; k < assemblies.length; k++) {
                  boolean sel = assemblies[k].equals(ass.getSelected());
                  VSAssembly ochild = (VSAssembly) ovs.getAssembly(assemblies[k]);
                  String ochildName = ochild.getName();
                  String childName = AssetUtil.getNextName(vs, ochild.getAssemblyType(), ochildName);
                  VSAssembly child = ochild.copyAssembly(childName);
                  child.setPosition(
                     new Point(x + difx, y + dify + 1));
                  child.getVSAssemblyInfo().setVisible(true);
                  vs.addAssembly(child);

                  if(sel) {
                     ass.setSelected(childName);
                  }

                  VSEventUtil.addDeleteVSObject(rvs, this, child,
                                                 getLinkURI(), cmd);

                  // load table lens
                  VSEventUtil.loadTableLens(rvs, this, childName, getLinkURI(), cmd);

                  // refresh table
                  VSEventUtil.refreshVSAssembly(rvs, childName, cmd);

                  // Writing the new names into the array and passing it to setAssemblies makes the
                  // copied tab point at its copied children rather than the source's.
                  assemblies[k] = childName;
               }

               ass.setAssemblies(assemblies);
            }

            // A selection assembly pasted from another viewsheet is executed; every other copy
            // only loads its table lens.
            if(vs != ovs && assembly instanceof SelectionVSAssembly) {
               VSEventUtil.execute(rvs, this, name, getLinkURI(), 1, cmd);
            }
            else {
               VSEventUtil.loadTableLens(rvs, this, name, getLinkURI(), cmd);
            }
         }
         else {
            // For a cut within the same viewsheet, the assembly keeps its name and is only
            // repositioned, with its tab children moved along.
            assembly = oassembly;
            name = oname;

            if(assembly instanceof TabVSAssembly) {
               // move tabvsassembly's children
               TabVSAssembly tabass = (TabVSAssembly) assembly;
               String[] assemblies = tabass.getAssemblies();

               for(int k = 0; k < assemblies.length; k++) {
                  VSAssembly child = (VSAssembly) ovs.getAssembly(assemblies[k]);
                  child.setPosition(
                     new Point(x + difx, y + dify + 1));
                  VSEventUtil.refreshVSAssembly(rvs, assemblies[k], cmd);
               }
            }
         }

         // Both branches end by placing the assembly at the paste point plus its offset.
         assembly.setPosition(
            new Point(x + difx, y + dify));
         VSEventUtil.refreshVSAssembly(rvs, name, cmd);
      }

      // compact layout
      VSEventUtil.layoutViewsheet(rvs, this, getID(), getLinkURI(), cmd);
   }

   /**
    * Write the assembly content.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      // Each name is wrapped in CDATA inside object and name elements, the shape parseContents
      // reads; nothing is written when the list is null.
      super.writeContents(writer);

      if(copyObjects != null) {
         writer.print("<objects>");

         for(int i = 0; i < copyObjects.size(); i++) {
            String name = (String) copyObjects.get(i);
            writer.print("<object>");
            writer.print("<name>");
            writer.print("<![CDATA[" + name + "]]>");
            writer.println("</name>");
            writer.print("</object>");
         }

         writer.print("</objects>");
      }
   }

   /**
    * Parse the contents of the xml element.
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);
      Element node = Tool.getChildNodeByTagName(elem, "objects");

      if(node != null) {
         // Each child of the objects element is taken as an object element and its name text is
         // added in order; without an objects element copyObjects keeps its value.
         copyObjects = new ArrayList();
         NodeList children = node.getChildNodes();

         for(int i = 0; i < children.getLength(); i++) {
            node = (Element) children.item(i);
            String name = Tool.getValue(Tool.getChildNodeByTagName(node, "name"));
            copyObjects.add(name);
         }
      }
   }

   /**
    * Remove the TabVSAssembly's children which are also on the list.
    */
   private List processCopiedList(List copyList, Viewsheet vs) {
      // Works on a copy so the caller's list is not changed. A name is dropped when a listed tab
      // contains it, because copying or moving the tab already handles its children, which would
      // otherwise be pasted twice.
      List rlist = new ArrayList();

      for(int i = 0; i < copyList.size(); i++) {
         rlist.add(copyList.get(i));
      }

      for(int i = 0; i < copyList.size(); i++) {
         VSAssembly oassembly =
            (VSAssembly) vs.getAssembly((String) copyList.get(i));

         if(oassembly instanceof TabVSAssembly) {
            TabVSAssembly tabass = (TabVSAssembly) oassembly;
            String[] assemblies = tabass.getAssemblies();

            for(int k = 0; k < assemblies.length; k++) {
               if(rlist.contains(assemblies[k])) {
                  rlist.remove(assemblies[k]);
               }
            }
         }
      }

      return rlist;
   }

   /**
    * Names of the assemblies to paste, from the constructor or parseContents; process replaces it
    * with the filtered list.
    */
   private List copyObjects;
}
