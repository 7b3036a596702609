/*
 * Creates or extends a join table in a worksheet when a column of one table is linked to a column
 * of another. Each side is given as a slash path: one segment names a top-level table, and two
 * segments name a join and a table inside it. process chooses one of four cases from the two path
 * lengths: join two plain tables into a new join, add a plain table at the head or tail of a join,
 * append a plain table after a join's last table, or add a condition between two tables of one
 * join. It then sends commands that redraw the join, reload its data and lay out the worksheet.
 * allowsJoin and fixOperator guard the cases that edit an existing join.
 */
package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.HelpCommand;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.command.RemoveWSObjectCommand;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.JoinTableAssembly;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.TableAssemblyOperator;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.erm.DataRef;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class JoinTableEvent extends WorksheetEvent {
   public JoinTableEvent() {
   }

   /**
    * lname and rname are the slash paths of the two sides, and linfo and rinfo are the columns to
    * match; process reads them back under these keys.
    */
   public JoinTableEvent(String lname, String rname,
		ColumnRef linfo, ColumnRef rinfo) {
      this();

      put("lname", lname);
      put("rname", rname);
      put("linfo", linfo);
      put("rinfo", rinfo);
   }

   public String getName() {
      return catalog.getString("New Join Table");
   }

   /**
    * Get the assemblies that would be modified by this event.
    */
   public String[] getAssemblies() {
      // Only the first path segment of each side is reported, so for "Query1/Orders" the modified
      // assembly is Query1, the join that holds Orders.
      String lname = (String) get("lname");
      String rname = (String) get("rname");
      String[] lpath = Tool.split(lname, "/");
      String[] rpath = Tool.split(rname, "/");
      String la = lpath[0];
      String ra = rpath[0];

      return new String[]{ la, ra };
   }

   /**
    * Process the event.
    */
   public void process(RuntimeWorksheet rws, AssetCommand bean) throws Exception {
      Worksheet ws = rws.getWorksheet();
      String lname = (String) get("lname");
      String rname = (String) get("rname");
      ColumnRef linfo = (ColumnRef) get("linfo");
      ColumnRef rinfo = (ColumnRef) get("rinfo");
      String[] lpath = Tool.split(lname, "/");
      String[] rpath = Tool.split(rname, "/");
      TableAssembly tassembly1 = (TableAssembly) ws.getAssembly(lpath[0]);
      TableAssembly tassembly2 = (TableAssembly) ws.getAssembly(rpath[0]);
      JoinTableAssembly join = null;
      boolean newTable = false;
      boolean update = false;
      // The name is taken before the null checks, but only the new-join case uses it.
      String newJoinName = AssetUtil.getNextName(ws, "Query");

      if(tassembly1 == null || tassembly2 == null) {
         return;
      }

      // Every condition built below starts with operation code 3, and fixOperator may replace that
      // code with the code of an existing key condition.
      int operation = 3;

      // A one-segment left path means the column belongs to a top-level table; if the column is
      // not in that table's selection, the event ends with no message.
      if(lpath.length == 1) {
         ColumnSelection cols = tassembly1.getColumnSelection(true);
         int idx = cols.indexOfAttribute(linfo);

         if(idx < 0) {
            return;
         }

         DataRef attr1 = cols.getAttribute(idx);

         // Both sides are top-level, so a new join with a single left-to-right condition is built,
         // and the block after the case split adds it to the worksheet.
         if(rpath.length == 1) {
            cols = tassembly2.getColumnSelection(true);
            idx = cols.indexOfAttribute(rinfo);

            if(idx < 0) {
               return;
            }

            DataRef attr2 = cols.getAttribute(idx);

            if(!AssetUtil.isMergeable(attr1.getDataType(), attr2.getDataType()))
            {
               String msg = catalog.getString("common.report.composition.event.incompatibleColumns");
               bean.addCommand(new MessageCommand(msg));
               return;
            }

            TableAssemblyOperator tao =
               getOperator(attr1, attr2, operation);
            join = new JoinTableAssembly(ws, newJoinName,
               new TableAssembly[] {tassembly1, tassembly2},
               new TableAssemblyOperator[] {tao});
            newTable = true;
         }
         else if(tassembly2 instanceof JoinTableAssembly) {
            // The left table is being added to an existing join; allowsJoin refuses it if the
            // table is already a member of that join.
            join = (JoinTableAssembly) tassembly2;

            if(!allowsJoin(join, lpath[0], bean)) {
               return;
            }

            TableAssembly[] assemblies = join.getTableAssemblies(false);
            // idx1 is the position of the target table in the join's member list.
            int idx1 = -1;

            for(int i = 0; i < assemblies.length; i++) {
               if(assemblies[i].getName().equals(rpath[1])) {
                  idx1 = i;
                  break;
               }
            }

            cols = assemblies[idx1].getColumnSelection(true);
            idx = cols.indexOfAttribute(rinfo);

            if(idx < 0) {
               return;
            }

            DataRef attr2 = cols.getAttribute(idx);

            if(!AssetUtil.isMergeable(attr1.getDataType(), attr2.getDataType()))
            {
               String msg = catalog.getString("common.report.composition.event.incompatibleColumns");
               bean.addCommand(new MessageCommand(msg));
               return;
            }

            Vector vec = new Vector();

            for(int i = 0; i < assemblies.length; i++) {
               vec.add(assemblies[i]);
            }

            // if first table in join, move to the head, otherwise append to tail
            if(idx1 == 0) {
               // At the head, the new table is the left side of the condition; at the tail the
               // target stays on the left and the attributes are swapped, so each condition reads
               // from the earlier table to the later one.
               vec.insertElementAt(tassembly1, 0);
               join.setOperator(tassembly1.getName(),
                  rpath[1], getOperator(attr1, attr2, operation));
            }
            else {
               vec.add(tassembly1);
               join.setOperator(rpath[1],
                  tassembly1.getName(), getOperator(attr2, attr1, operation));
            }

            // After the enlarged list is set back, the join's column selection is rebuilt; update
            // makes the client drop the join and recreate it further down.
            TableAssembly[] assemblies2 = new TableAssembly[vec.size()];
            vec.toArray(assemblies2);
            join.setTableAssemblies(assemblies2);
            AssetEventUtil.initColumnSelection(rws, join);
            update = true;
         }
      }
      else {
         // A two-segment left path names a table inside a join, so the top-level left assembly
         // must be a join; otherwise the noneditable message is shown.
         if(!(tassembly1 instanceof JoinTableAssembly)) {
            String msg = catalog.getString("common.report.composition.event.noneditable");
            bean.addCommand(new MessageCommand(msg));
            return;
         }

         if(rpath.length == 1) {// append to an existing join
            // The plain right table must not already be a member of this join.
            if(!allowsJoin((JoinTableAssembly) tassembly1, rpath[0], bean)) {
               return;
            }

            ColumnSelection cols = tassembly2.getColumnSelection(true);
            int idx = cols.indexOfAttribute(rinfo);

            if(idx < 0) {
               return;
            }

            DataRef attr2 = cols.getAttribute(idx);
            join = (JoinTableAssembly) tassembly1;
            TableAssembly[] assemblies = join.getTableAssemblies(false);

            // The table is appended only when the column comes from the join's last table; for any
            // other member the join is left unchanged and update stays false, but the refresh
            // commands at the end still run for it.
            if(assemblies[assemblies.length - 1].getName().equals(lpath[1])) {
               // link on the last tail table
               ColumnSelection cols1 =
                  assemblies[assemblies.length - 1].getColumnSelection(true);
               DataRef attr1 = cols1.getAttribute(cols1.indexOfAttribute(linfo));

               if(!AssetUtil.isMergeable(attr1.getDataType(), attr2.getDataType()))
               {
                  String msg = catalog.getString("common.report.composition.event.incompatibleColumns");
                  bean.addCommand(new MessageCommand(msg));
                  return;
               }

               List vec = new ArrayList();
               List vec1 = new ArrayList();

               for(int i = 0; i < assemblies.length; i++) {
                  vec.add(assemblies[i]);
               }

               vec.add(tassembly2);

               TableAssemblyOperator tao = getOperator(attr1, attr2, operation);
               String lname1 = assemblies[assemblies.length - 1].getName();
               String rname1 = tassembly2.getName();
               // vec has one more element than assemblies, so toArray allocates a new
               // TableAssembly array of size n+1.
               assemblies = (TableAssembly[]) vec.toArray(assemblies);
               join.setTableAssemblies(assemblies);
               // The new condition links the former last table (left) to the appended table
               // (right).
               join.setOperator(lname1, rname1, tao);
               AssetEventUtil.initColumnSelection(rws, join);
               update = true;
            }
         }
         else if(tassembly2 instanceof JoinTableAssembly) {
            // join two joins
            if(!allowsJoin((JoinTableAssembly) tassembly2, null, bean)) {
               return;
            }

            // Both columns must come from the same join; columns from two different joins are not
            // combined.
            if(!lpath[0].equals(rpath[0])) {
               return;
            }

            join = (JoinTableAssembly) tassembly1;
            TableAssembly[] assemblies = join.getTableAssemblies(false);
            // order the two tables by their position in the join
            TableAssembly a1 = (TableAssembly) ws.getAssembly(lpath[1]);
            TableAssembly a2 = (TableAssembly) ws.getAssembly(rpath[1]);

            // Tables and column refs are swapped together so that the condition reads from earlier
            // to later; dragging from position 3 onto position 1 gives a condition from 1 to 3.
            if(join.indexOfTableAssembly(a1) > join.indexOfTableAssembly(a2)) {
               TableAssembly a = a1;
               a1 = a2;
               a2 = a;
               ColumnRef col = linfo;
               linfo = rinfo;
               rinfo = col;
            }

            ColumnSelection cols1 = a1.getColumnSelection(true);
            ColumnSelection cols2 = a2.getColumnSelection(true);
            DataRef attr1 = cols1.getAttribute(cols1.indexOfAttribute(linfo));
            DataRef attr2 = cols2.getAttribute(cols2.indexOfAttribute(rinfo));

            // columns of incompatible types can't be joined
            if(!AssetUtil.isMergeable(attr1.getDataType(), attr2.getDataType()))
            {
               String msg = catalog.getString("common.report.composition.event.incompatibleColumns");
               bean.addCommand(new MessageCommand(msg));
               return;
            }

            // find the existing operator between the two tables
            TableAssemblyOperator tao = join.getOperator(a1.getName(), a2.getName());

            // An operator stored in either direction is reused, and an empty one is made only when
            // neither direction exists.
            if(tao == null) {
               tao = join.getOperator(a2.getName(), a1.getName());

               if(tao == null) {
                  tao = new TableAssemblyOperator();
               }
            }

            TableAssemblyOperator.Operator op =
               new TableAssemblyOperator.Operator();
            op.setLeftAttribute(attr1);
            op.setRightAttribute(attr2);
            op.setOperation(operation);
            boolean allowAppend = true;

            // cross join?
            if(tao.isCrossJoin()) {
               // Clearing a cross-join operator means the new column condition replaces it instead
               // of being added next to it.
               tao.clear();
            }

            // The first existing condition that joins exactly the same left and right columns
            // stops the append; on the way, a shared key condition can rewrite op's operation
            // code.
            for(int i = 0; i < tao.getOperatorCount(); i++) {
               TableAssemblyOperator.Operator op1 = tao.getOperator(i);

               if(!fixOperator(op1, op)) {
                  allowAppend = false;
                  break;
               }
            }

            if(allowAppend) {
               tao.addOperator(op);
               // The operator is stored under the earlier-to-later name pair, even when it was
               // found under the reversed pair.
               join.setOperator(a1.getName(), a2.getName(), tao);
            }
         }
      }

      // join is null when no case applied, for example when the right path has two segments but
      // its top-level assembly is not a join.
      if(join == null) {
         return;
      }

      // A new join is registered, given columns, placed where the right table was and sent to the
      // client before the source tables are moved.
      if(newTable) {
         ws.addAssembly(join);
         AssetEventUtil.initColumnSelection(rws, join);
         // iconize them
         join.setPosition(new Point(tassembly2.getPosition().x, tassembly2.getPosition().y));
         AssetEventUtil.createAssembly(rws, join, bean);

         // Both source tables are iconized and placed just below the join, with the right table 2
         // units further right; a join at (10, 5) with height 8 gives h = 14, so the tables go to
         // (10, 14) and (12, 14).
         int h = join.getPosition().y + join.getSize().height + 1;
         tassembly1.setIconized(true);
         tassembly2.setIconized(true);
         tassembly1.getInfo().setIconized(true);
         tassembly2.getInfo().setIconized(true);
         tassembly1.setPosition(new Point(join.getPosition().x, h));
         tassembly2.setPosition(new Point(join.getPosition().x + 2, h));
      }

      // refresh client
      if(update && join != null) {
         // An existing join whose member list changed is removed on the client and sent again in
         // full.
         bean.addCommand(new RemoveWSObjectCommand(join.getName()));
         AssetEventUtil.createAssembly(rws, join, bean);
      }

      if(newTable) {
         // In the new-join case both paths have one segment, so lname and rname are the source
         // tables' own names, and their iconized state is pushed to the client.
         AssetEventUtil.refreshAssembly(rws, lname, true, bean);
         AssetEventUtil.refreshAssembly(rws, rname, true, bean);
      }

      // These calls run for every case that gets this far, including the same-join condition case,
      // which sets neither flag.
      AssetEventUtil.refreshColumnSelection(rws, join.getName(), true, bean);
      AssetEventUtil.loadTableData(rws, join.getName(), true, true, bean);
      AssetEventUtil.refreshAssembly(rws, join.getName(), true, bean);
      AssetEventUtil.layout(rws, getID(), bean);
      bean.addCommand(new HelpCommand("JoinTable", 7, false));
    }

   /**
    * Check if allow more table appending to this join.
    */
   private boolean allowsJoin(JoinTableAssembly join, String name,
			      AssetCommand bean) {
      // Only the first operator returned by getOperators, and only its first condition, decide
      // whether the join can be edited.
      TableAssemblyOperator tao = (TableAssemblyOperator)
	 join.getOperators().nextElement();

      // joins with this operation are not editable
      if(tao.getOperator(0).getOperation() == 129)
      {
         String msg = catalog.getString("common.report.composition.event.noneditable");
	 bean.addCommand(new MessageCommand(msg));
	 return false;
      }

      // A null name, passed when both sides are in the same join, skips the membership check.
      if(name == null) {
	 return true;
      }

      TableAssembly[] assemblies = join.getTableAssemblies(false);

      // A name equal to any current member's name is refused; for example, linking Orders to
      // Query1 fails when Query1 already contains Orders.
      for(int i = 0; i < assemblies.length; i++) {
	 if(assemblies[i].getName().equals(name)) {
	    String msg = catalog.getString("common.report.composition.event.recursiveJoin");
	    bean.addCommand(new MessageCommand(msg));
	    return false;
	 }
      }

      return true;
   }

   /**
    * Check a new operator against an existing one.
    * @param oldOp existing operator
    * @param op new operator
    * @return false if the new operator joins the same columns
    */
   private boolean fixOperator(TableAssemblyOperator.Operator oldOp,
                               TableAssemblyOperator.Operator op) {
      // Only the same orientation counts as a duplicate; a condition with the same columns swapped
      // between left and right passes this check.
      if(Tool.equals(oldOp.getLeftAttribute(), op.getLeftAttribute()) &&
	 Tool.equals(oldOp.getRightAttribute(), op.getRightAttribute()))
      {
	 return false;
      }

      // search for possible common key
      if(oldOp.isKey() && op.isKey()) {
	 // When both conditions are keys, the new one takes the existing condition's operation code in
	 // place of the code it was built with.
	 op.setOperation(oldOp.getOperation());
      }

      return true;
   }

   /**
    * Builds an operator with one condition; callers pass the earlier table's column as the left
    * side.
    */
   private TableAssemblyOperator getOperator(DataRef left, DataRef right, int op) {
	return new TableAssemblyOperator(left, right, op);
    }

   /**
    * Each event gets its catalog when it is created; getName and every user message read their
    * strings through it.
    */
   private Catalog catalog = Catalog.getCatalog();
}
