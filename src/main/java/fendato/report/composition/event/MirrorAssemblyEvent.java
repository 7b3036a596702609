/*
 * Creates a mirror of an existing worksheet assembly at a given point. The constructor stores the
 * source name and the coordinates as string parameters, and process parses them back. It chooses
 * the mirror type matching the source's kind and treats any other assembly as a table. The mirror
 * is named with the next free "Query" name, placed at the point and added to the worksheet, then
 * create, data load, refresh and layout commands are queued in that order.
 */
package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.uql.asset.ConditionAssembly;
import fendato.uql.asset.DateRangeAssembly;
import fendato.uql.asset.MirrorConditionAssembly;
import fendato.uql.asset.MirrorDateRangeAssembly;
import fendato.uql.asset.MirrorNamedGroupAssembly;
import fendato.uql.asset.MirrorTableAssembly;
import fendato.uql.asset.MirrorVariableAssembly;
import fendato.uql.asset.NamedGroupAssembly;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.VariableAssembly;
import fendato.uql.asset.WSAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.util.Catalog;

import java.awt.Point;

/**
 * Handle the event that creates a mirror assembly.
 */
public class MirrorAssemblyEvent extends WorksheetEvent {
   /**
    * Constructor.
    */
   public MirrorAssemblyEvent() {
      super();
   }

   /**
    * Constructor.
    * @param name assembly name.
    * @param point the position of the mirror assembly.
    */
   public MirrorAssemblyEvent(String name, Point point) {
      this();
      put("name", name);
      // Coordinates are kept as decimal strings, e.g. Point(15, 40) becomes "15" and "40", which
      // Integer.parseInt turns back into ints in process.
      put("x", "" + point.x);
      put("y", "" + point.y);
   }

   /**
    * Get the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("New Mirror Assembly");
   }

   /**
    * Get the assembly name.
    */
   public String[] getAssemblies() {
      // No assembly names are reported, not even the mirrored source.
      return new String[0];
   }

   /**
    * Process the event stored in the parameters.
    */
   public void process(RuntimeWorksheet ws, AssetCommand cmd)
      throws Exception
   {
      Worksheet ws2 = ws.getWorksheet();
      String name = (String) get("name");
      // A missing or non-numeric coordinate makes parseInt throw NumberFormatException before any
      // assembly is created.
      int x = Integer.parseInt((String) get("x"));
      int y = Integer.parseInt((String) get("y"));
      WSAssembly assembly = (WSAssembly) ws2.getAssembly(name);

      String nname = AssetUtil.getNextName(ws2, "Query");
      WSAssembly massembly;

      // clone all supported assemblies
      if(assembly instanceof DateRangeAssembly) {
         massembly = new MirrorDateRangeAssembly(ws2, nname, null, false, assembly);
      }
      else if(assembly instanceof fendato.uql.asset.ConditionAssembly) {
         massembly = new MirrorConditionAssembly(ws2, nname, null, false, assembly);
      }
      else if(assembly instanceof NamedGroupAssembly) {
         massembly = new MirrorNamedGroupAssembly(ws2, nname, null, false, assembly);
      }
      else if(assembly instanceof VariableAssembly) {
         massembly = new MirrorVariableAssembly(ws2, nname, null, false, assembly);
      }
      else if(assembly instanceof ConditionAssembly) {
         massembly = new MirrorConditionAssembly(ws2, nname, null, false, assembly);
      }
      else {
         // Every assembly not matched above, including a null lookup result, is mirrored as a
         // table, and only this branch initializes column selection.
         massembly = new MirrorTableAssembly(ws2, nname, null, false, assembly);
         AssetEventUtil.initColumnSelection(ws, (TableAssembly) massembly);
      }

      massembly.setPosition(new Point(x, y));
      ws2.addAssembly(massembly);
      AssetEventUtil.createAssembly(ws, massembly, cmd);
      // The data for the new mirror is loaded by its new name, after the create command has been
      // queued.
      AssetEventUtil.loadTableData(ws, nname, false, false, cmd);
      AssetEventUtil.refreshAssembly(ws, nname, false, cmd);
      AssetEventUtil.layout(ws, getID(), cmd);
   }
}
