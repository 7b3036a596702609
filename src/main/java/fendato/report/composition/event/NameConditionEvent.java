package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.HelpCommand;
import fendato.report.composition.command.MessageCommand;
import fendato.uql.asset.BoundTableAssembly;
import fendato.uql.asset.ConditionAssembly;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.util.Catalog;

import java.awt.Point;

/**
 * Handle the event that extracts a condition assembly from a table assembly.
 */
public class NameConditionEvent extends WorksheetEvent {
   /**
    * Constructor.
    */
   public NameConditionEvent() {
      super();
   }

   /**
    * Constructor.
    * @param tname table assembly name.
    */
   public NameConditionEvent(String tname) {
      this();
      put("tname", tname);
   }

   /**
    * Get the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("New Condition Assembly");
   }

   /**
    * Get the assembly name.
    */
   public String[] getAssemblies() {
      String tname = (String) get("tname");
      // Only the source table is reported, and an unset name gives an empty array.
      return (tname == null) ? new String[0] : new String[] {tname};
   }

   /**
    * Process the event stored in the parameters.
    */
   public void process(RuntimeWorksheet ws, AssetCommand cmd)
      throws Exception
   {
      Worksheet ws2 = ws.getWorksheet();
      TableAssembly tassembly = (TableAssembly) ws2.getAssembly((String) get("tname"));
      ConditionAssembly massembly =
         AssetUtil.createConditionAssembly(tassembly);

      // A null result means no condition could be extracted. The worksheet is then left untouched
      // and the client gets a help command and a message.
      if(massembly != null) {
         String nname = massembly.getName();

         // The condition sits one unit right of the table's right edge, on the same top line, e.g.
         // x=10 and width 100 give x=111.
         massembly.setPosition(new Point(tassembly.getPosition().x +
            tassembly.getSize().width + 1, tassembly.getPosition().y));
         // The condition is added to the worksheet before it is attached to the table. Attaching
         // it casts the table to BoundTableAssembly.
         ws2.addAssembly(massembly);
         // If the table assembly is condition-assembly mirror reference,
         // remove it from the preconditionlist, so it won't conflict with
         // the new condition.
         tassembly.getPreConditionList().getConditionList().removeAllItems();
         ((BoundTableAssembly) tassembly).addConditionAssembly(massembly);

         // Data is loaded and refreshed under the condition's own name, not the table's.
         AssetEventUtil.createAssembly(ws, massembly, cmd);
         AssetEventUtil.loadTableData(ws, nname, false, false, cmd);
         AssetEventUtil.refreshAssembly(ws, nname, true, cmd);
         AssetEventUtil.layout(ws, getID(), cmd);
      }
      else {
         cmd.addCommand(new HelpCommand("Named Condition", 7, false));
         cmd.addCommand(new MessageCommand(
            Catalog.getCatalog().getString("common.composition.event.extractConditionFailed"),
            5));
      }
   }
}
