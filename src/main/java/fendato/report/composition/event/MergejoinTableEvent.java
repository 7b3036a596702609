/*
 * Builds a new join table from the two table assemblies named by "src" and "dest". process wraps
 * one operator in a TableAssemblyOperator and creates a JoinTableAssembly over both tables under
 * the next free "Query" name. It adds the join to the worksheet, places it at the leftmost input's
 * position, iconizes both inputs and stacks them just below it. It then queues the client commands
 * in order: rebuild composed inputs, create the join, load its data, refresh all three, and lay
 * out.
 */
package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.RemoveWSObjectCommand;
import fendato.uql.asset.ComposedTableAssembly;
import fendato.uql.asset.JoinTableAssembly;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.TableAssemblyOperator;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.util.Catalog;

import java.awt.Point;

/**
 * Handle the event that merges two table assemblies.
 */
public class MergejoinTableEvent extends WorksheetEvent {
   /**
    * Constructor.
    */
   public MergejoinTableEvent() {
      super();
   }

   /**
    * Constructor.
    * @param src table assembly name.
    * @param dest table assembly name.
    */
   public MergejoinTableEvent(String src, String dest) {
      this();
      put("src", src);
      put("dest", dest);
   }

   /**
    * Get the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("New Merged Join Table");
   }

   /**
    * Get the assembly name.
    */
   public String[] getAssemblies() {
      String src = (String) get("src");
      String dest = (String) get("dest");

      return new String[] {src, dest};
   }

   /**
    * Process the event stored in the parameters.
    */
   public void process(RuntimeWorksheet ws, AssetCommand cmd)
      throws Exception
   {
      Worksheet ws2 = ws.getWorksheet();
      String src = (String) get("src");
      String dest = (String) get("dest");
      TableAssembly srcTable = (TableAssembly) ws2.getAssembly(src);
      TableAssembly destTable = (TableAssembly) ws2.getAssembly(dest);
      // The name is taken before the join is added, so it is free in the worksheet at this point.
      String qname = AssetUtil.getNextName(ws2, "Query");

      TableAssemblyOperator tableOp = new TableAssemblyOperator();
      TableAssemblyOperator.Operator operator =
      new TableAssemblyOperator.Operator();
      // merge join operation
      operator.setOperation(129);
      tableOp.addOperator(operator);

      JoinTableAssembly join = new JoinTableAssembly(
         ws2, qname, new TableAssembly[] {srcTable, destTable},
         new TableAssemblyOperator[] {tableOp});

      ws2.addAssembly(join);
      // initialize field selected in join table
      AssetEventUtil.initColumnSelection(ws, join);

      // The leftmost input gives the join its position, and a tie goes to dest, e.g. src at x=40
      // and dest at x=40 puts the join at dest's point.
      if(srcTable.getPosition().x < destTable.getPosition().x) {
         join.setPosition(new Point(srcTable.getPosition().x, srcTable.getPosition().y));
      }
      else {
         join.setPosition(new Point(destTable.getPosition().x, destTable.getPosition().y));
      }

      // One unit below the join's bottom edge, e.g. a join at y=100 with height 30 places both
      // inputs at y=131.
      int y = join.getPosition().y + join.getSize().height + 1;

      // Both the assembly and its info object are marked iconized.
      srcTable.setIconized(true);
      destTable.setIconized(true);
      srcTable.getInfo().setIconized(true);
      destTable.getInfo().setIconized(true);
      srcTable.setPosition(new Point(join.getPosition().x, y));
      // dest sits 2 units right of src on the same row, so the two icons do not exactly coincide.
      destTable.setPosition(new Point(join.getPosition().x + 2, y));

      // A composed input gets a remove command followed by a fresh create command, whereas other
      // inputs are only refreshed below.
      if(srcTable instanceof ComposedTableAssembly) {
         cmd.addCommand(new RemoveWSObjectCommand(src));
         AssetEventUtil.createAssembly(ws, srcTable, cmd);
      }

      if(destTable instanceof ComposedTableAssembly) {
         cmd.addCommand(new RemoveWSObjectCommand(dest));
         AssetEventUtil.createAssembly(ws, destTable, cmd);
      }

      // The join is created on the client before its data is loaded and before the refreshes and
      // layout that follow.
      AssetEventUtil.createAssembly(ws, join, cmd);
      AssetEventUtil.loadTableData(ws, qname, true, true, cmd);
      AssetEventUtil.refreshAssembly(ws, src, false, cmd);
      AssetEventUtil.refreshAssembly(ws, dest, false, cmd);
      AssetEventUtil.refreshAssembly(ws, qname, false, cmd);
      AssetEventUtil.layout(ws, getID(), cmd);
   }
}
