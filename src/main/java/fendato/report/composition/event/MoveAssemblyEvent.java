package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.Worksheet;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.Point;

/**
 * Handle the event that moves assembly(s).
 */
public class MoveAssemblyEvent extends WorksheetEvent {
   /**
    * Constructor.
    */
   public MoveAssemblyEvent() {
      super();
   }

   /**
    * Constructor.
    * @param name assembly name(s), separated by '/'.
    * @param point the offset to move the assembly(s) by.
    */
   public MoveAssemblyEvent(String name, Point point) {
      // The name may list several assemblies joined by '/'. x and y are an offset added to each
      // position, not a target point.
      this();
      put("name", name);
      put("x", "" + point.x);
      put("y", "" + point.y);
   }

   /**
    * Get the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Move Assembly");
   }

   /**
    * Get the assembly name.
    */
   public String[] getAssemblies() {
      // The same split is used in process, so the reported assemblies are exactly the ones moved.
      return Tool.split((String) get("name"), '/');
   }

   /**
    * Process the event stored in the parameters.
    */
   public void process(RuntimeWorksheet ws, AssetCommand cmd)
      throws Exception
   {
      Worksheet ws2 = ws.getWorksheet();
      String[] names = Tool.split((String) get("name"), '/');
      int dx = Integer.parseInt((String) get("x"));
      int dy = Integer.parseInt((String) get("y"));

      for(int i = 0; i < names.length; i++) {
         Assembly assembly = ws2.getAssembly(names[i]);
         Point point = assembly.getPosition();
         // For example, an assembly at (5,20) moved by (-8,3) lands at (-3,23), which the clamp
         // below turns into (0,23).
         Point npoint = new Point(point.x + dx, point.y + dy);

         // Each assembly is clamped on its own, so coordinates never go negative. A group dragged
         // past the edge can therefore lose its relative arrangement.
         npoint.x = Math.max(npoint.x, 0);
         npoint.y = Math.max(npoint.y, 0);

         assembly.setPosition(npoint);
      }

      // Layout is given the moved names along with the event id.
      AssetEventUtil.layout(ws, getID(), cmd, names);
   }
}
