package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.WSAssembly;
import fendato.uql.asset.Worksheet;
import fendato.util.Catalog;

/**
 * Handle the event that creates a cross join table by merging two
 * table assemblies.
 */
public class MergeCrossEvent extends WorksheetEvent {
   /**
    * Constructor.
    */
   public MergeCrossEvent() {
      super();
   }

   /**
    * Constructor.
    * @param from source table assembly name.
    * @param to target table assembly name.
    * @param moved moved assembly name.
    */
   public MergeCrossEvent(String from, String to, String moved) {
      this();
      put("from", from);
      put("to", to);
      // The moved assembly's name is stored alongside the two tables and handed to mergeTables
      // unchanged.
      put("moved", moved);
   }

   /**
    * Get the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("New Cross Join Table");
   }

   /**
    * Get the assembly name.
    */
   public String[] getAssemblies() {
      String from = (String) get("from");
      String to = (String) get("to");

      // Both names are reported as affected; an unset key yields a null entry.
      return new String[] {from, to};
   }

   /**
    * Process the event stored in the parameters.
    */
   public void process(RuntimeWorksheet ws, AssetCommand cmd)
      throws Exception
   {
      Worksheet ws2 = ws.getWorksheet();
      String from = (String) get("from");
      String to = (String) get("to");
      String moved = (String) get("moved");
      WSAssembly fassembly = (WSAssembly) ws2.getAssembly(from);
      WSAssembly tassembly = (WSAssembly) ws2.getAssembly(to);
      WSAssembly massembly = (WSAssembly) ws2.getAssembly(moved);

      // Nothing happens unless both assemblies are tables: no commands are added and no layout is
      // sent.
      if(fassembly instanceof TableAssembly && tassembly instanceof TableAssembly) {
         AssetEventUtil.mergeTables(
            ws, fassembly, tassembly, massembly, cmd);
         AssetEventUtil.layout(ws, getID(), cmd);
      }
   }
}
