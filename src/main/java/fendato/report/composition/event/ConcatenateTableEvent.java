/*
 * Creates a new concatenated table from two tables of a worksheet, named by the "left" and "right"
 * properties, using the operation code stored under "op". process first checks that both are
 * tables and that isCompatible accepts them. It then builds the concatenated table under the next
 * free "Query" name and places it at the left table's position. The two inputs are iconized below
 * it, and commands are queued to create, refresh, load and lay out. isCompatible is
 * package-visible so ChangeDependencyEvent can apply the same column check when it swaps an input.
 */
package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.command.RemoveWSObjectCommand;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.ComposedTableAssembly;
import fendato.uql.asset.ConcatenatedTableAssembly;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.TableAssemblyOperator;
import fendato.uql.asset.WSAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.util.Catalog;

import java.awt.Dimension;
import java.awt.Point;

/**
 * This event is fired when a new concatenated table is created.
 */
public class ConcatenateTableEvent extends WorksheetEvent {
   /**
    * Constructor.
    */
   public ConcatenateTableEvent() {
      super();
   }

   /**
    * Constructor.
    * @param left first assembly name.
    * @param right second assembly name.
    */
   public ConcatenateTableEvent(String left, String right) {
      // Delegates with operation code 1536, which process parses back from the "op" property.
      this(left, right, 1536);
   }

   /**
    * Constructor.
    * @param left first assembly name.
    * @param right second assembly name.
    * @param op operation.
    */
   public ConcatenateTableEvent(String left, String right, int op) {
      this();
      put("left", left);
      put("right", right);
      put("op", op + "");
   }

   /**
    * Get the name of the event.
    * @return name of event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("New Concatenated Table");
   }

   /**
    * Get the assembly names.
    * @return assembly names.
    */
   public String[] getAssemblies() {
      String left = (String) get("left");
      String right = (String) get("right");
      return new String[] {left, right};
   }

   /**
    * Process an event.
    * @param rws runtime worksheet.
    * @param box command dispatcher.
    */
   public void process(RuntimeWorksheet rws, AssetCommand box)
      throws Exception
   {
      Worksheet ws = rws.getWorksheet();
      String left = (String) get("left");
      String right = (String) get("right");
      // Missing names give null, which fails the instanceof check below and ends the event with no
      // commands.
      WSAssembly leftOjb = (WSAssembly) ws.getAssembly(left);
      WSAssembly rightObj = (WSAssembly) ws.getAssembly(right);

      if(!(leftOjb instanceof TableAssembly) || !(rightObj instanceof TableAssembly)) {
         return;
      }

      if(!isCompatible((TableAssembly) leftOjb, (TableAssembly) rightObj, box)) {
         return;
      }

      // The code was stored as a decimal string by the constructor.
      int op = Integer.parseInt((String) get("op"));
      // create new concatenated table
      String name = AssetUtil.getNextName(ws, "Query");

      // A single operator holding one Operator with the chosen operation describes how the two
      // inputs are combined, so the operator array has one entry for the two tables.
      TableAssemblyOperator operator = new TableAssemblyOperator();
      TableAssemblyOperator.Operator opera = new TableAssemblyOperator.Operator();
      opera.setOperation(op);
      operator.addOperator(opera);
      ConcatenatedTableAssembly concat = new ConcatenatedTableAssembly(
         ws, name, new TableAssembly[] {
            (TableAssembly) leftOjb, (TableAssembly) rightObj},
         new TableAssemblyOperator[]{operator});

      // The table is added to the worksheet before its column selection is initialized from the
      // inputs.
      ws.addAssembly(concat);
      AssetEventUtil.initColumnSelection(rws, concat);

      // place the new table and iconize the composed tables below it
      concat.setPosition(new Point(leftOjb.getPosition().x, leftOjb.getPosition().y));
      // The inputs go one row below the new table, using its height before the width is changed.
      // For example, at (3,4) with height 2 this gives ypos 7, so left goes to (3,7) and right to
      // (5,7).
      int ypos = concat.getPosition().y + concat.getSize().height + 1;
      // The width is set to 1 and the height is kept.
      concat.setSize(new Dimension(1, concat.getSize().height));
      leftOjb.setPosition(new Point(concat.getPosition().x, ypos));
      rightObj.setPosition(new Point(concat.getPosition().x + 2, ypos));
      iconize(rws, leftOjb, box);
      iconize(rws, rightObj, box);

      // The new table is created before the three refreshes; its data is loaded without preview,
      // and layout runs last.
      AssetEventUtil.createAssembly(rws, concat, box);
      AssetEventUtil.refreshAssembly(rws, name, true, box);
      AssetEventUtil.refreshAssembly(rws, left, true, box);
      AssetEventUtil.refreshAssembly(rws, right, true, box);
      AssetEventUtil.loadTableData(rws, name, false, false, box);
      AssetEventUtil.layout(rws, getID(), box);
   }

   /**
    * Marks the table iconized; only composed tables are removed and re-created to show the change.
    */
   private void iconize(RuntimeWorksheet rws, WSAssembly table, AssetCommand box)
      throws Exception
   {
      table.setIconized(true);

      // composed tables are removed and re-created to show the iconized state
      if(table instanceof ComposedTableAssembly) {
         box.addCommand(new RemoveWSObjectCommand(table.getName()));
         AssetEventUtil.createAssembly(rws, table, box);
      }
   }

   /**
    * Compares the column selections fetched with true, position by position. Different counts,
    * e.g. 3 against 4, queue the union mismatch message. Otherwise the first pair whose data types
    * are not mergeable queues the incompatible-columns message with both refs and types. Either
    * way it returns false without checking further, and it returns true only when every pair
    * passes.
    */
   static boolean isCompatible(TableAssembly left, TableAssembly right, AssetCommand box) {
      ColumnSelection lcols = left.getColumnSelection(true);
      ColumnSelection rcols = right.getColumnSelection(true);

      if(lcols.getAttributeCount() != rcols.getAttributeCount()) {
         String mapping = Catalog.getCatalog().getString(
            "common.report.composition.event.unionMismatch");
         box.addCommand(new MessageCommand(mapping));
         return false;
      }

      // only allow if every column that in both query could concatenate
      for(int i = 0; i < lcols.getAttributeCount(); i++) {
         ColumnRef lref = (ColumnRef) lcols.getAttribute(i);
         ColumnRef rref = (ColumnRef) rcols.getAttribute(i);
         String ltype = lref.getDataType();
         String rtype = rref.getDataType();

         if(!AssetUtil.isMergeable(ltype, rtype)) {
            String mapping = Catalog.getCatalog().getString(
               "common.report.composition.event.incompatibleColumns");
            box.addCommand(new MessageCommand(
               mapping + " [" + lref + " " + ltype + ", " + rref + " " + rtype + "]"));
            return false;
         }
      }

      return true;
   }
}
