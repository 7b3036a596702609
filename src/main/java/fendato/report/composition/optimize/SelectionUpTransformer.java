package fendato.report.composition.optimize;

import fendato.uql.ColumnSelection;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.ConditionListWrapper;
import fendato.uql.XNode;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.AggregateRef;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.ConcatenatedTableAssembly;
import fendato.uql.asset.GroupRef;
import fendato.uql.asset.JoinTableAssembly;
import fendato.uql.asset.MirrorTableAssembly;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.TableAssemblyOperator;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.erm.DataRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Moves the runtime selection conditions of a table assembly into the parent assemblies that use
 * it, then clears them on the assembly itself.
 */
public class SelectionUpTransformer extends QueryTransformer {
   /**
    * Transform the query tree.
    * @param desc the optimization descriptor.
    */
   public boolean transform(final OptimizationDescriptor desc) {
      final Worksheet ws = desc.getWorksheet();
      XNode tree = OptimizationTool.buildQueryTree(ws, desc.getAssembly());

      // Without a source, and when the view is not embedded, there is nothing to move. This still
      // counts as success.
      if(OptimizationTool.getSource(tree) == null && !desc.isEmbeddedMV()) {
         return true;
      }

      copyToList(tree, list);
      // A node sorts after its descendants, so children are handled before parents. A selection
      // moved into a parent can then be moved further up when the parent's turn comes.
      Collections.sort(list, new Comparator() {
         public int compare(Object o1, Object o2) {
            XNode n1 = (XNode) o1;
            XNode n2 = (XNode) o2;

            if(n1.isAncestor(n2)) {
               return 1;
            }

            if(n2.isAncestor(n1)) {
               return -1;
            }

            return 0;
         }
      });

      // mark the nodes whose runtime selections are nested
      for(int i = 0; i < list.size(); i++) {
         OptimizationTool.QNode n = (OptimizationTool.QNode) list.get(i);
         n.setSelectionNested(desc.isSelectionNested(n.getTable().getName()));
      }

      // The size is read on every pass because mirror nodes are inserted while looping.
      for(int i = 0; i < list.size(); i++) {
         XNode node = (XNode) list.get(i);
         String name = node.getName();
         // When a parent has been renamed, its mirror is spliced in between the parent and its own
         // parent. It is inserted right after the current node, so it is visited next.
         TableAssembly mirror = (TableAssembly) mtables.get(name);

         if(mirror != null) {
            XNode mnode = new OptimizationTool.QNode(mirror);
            XNode parent = node.getParent();

            if(parent != null) {
               int index = parent.getChildIndex(node);
               parent.setChild(index, mnode);
               mnode.addChild(node);
            }

            list.add(i + 1, mnode);
         }

         // already done
         if(names.indexOf(name) != -1) {
            continue;
         }

         // state has modified
         names.add(name);

         List parents = new ArrayList();
         // Every parent of every node with this name is collected. The selection moves into all of
         // them or into none.
         findParentNodes(tree, node.getName(), parents);

         if(parents.size() == 0) {
            continue;
         }

         List selections = desc.getSelectionColumns(name);

         if(selections.size() == 0) {
            continue;
         }

         if(!isMoveableToParents(parents, node, desc)) {
            continue;
         }

         // now node and parent nodes are combinable
         TableAssembly table = ((OptimizationTool.QNode) node).getTable();

         // Filtering after a row limit gives different rows than filtering before it.
         if(isSelectionOnAggregate(table, desc) || table.isDistinct() ||
            table.getMaxRows() > 0)
         {
            continue;
         }

         // don't process aggregate selection, too costly
         boolean hasAggregate = false;

         for(int j = 0; j < parents.size(); j++) {
            TableAssembly cube = (TableAssembly)
               ((XNode) parents.get(j)).getValue();
            ConditionListWrapper conds = cube.getPostConditionList();
            ConditionList cl = (conds == null) ? null : conds.getConditionList();

            // Even positions hold condition items and odd positions hold junctions.
            for(int k = 0; cl != null && k < cl.getSize(); k += 2) {
               ConditionItem citem = cl.getConditionItem(k);

               if(citem.getAttribute() instanceof AggregateRef) {
                  hasAggregate = true;
                  break;
               }
            }

            if(hasAggregate) {
               break;
            }
         }

         if(hasAggregate) {
            continue;
         }

         // don't need move a selection up if selection column in current
         // assembly is hidden. since the selection is specific to the sql.
         boolean moveable = true;

         for(int k = 0; k < selections.size(); k++) {
            WSColumn selection = (WSColumn) selections.get(k);

            // this selection has cleared by another assembly? don't process it
            if(mcols.contains(selection)) {
               moveable = false;
               break;
            }

            DataRef ref = (DataRef) selection.getDataRef().clone();
            DataRef nref = normalizeColumn(ref, table.getColumnSelection());

            for(int j = 0; j < parents.size(); j++) {
               TableAssembly otable = (TableAssembly)
                  ((XNode) parents.get(j)).getValue();
               AggregateInfo oaggregates = otable.getAggregateInfo();

               // make sure move up a hidden value from aggregate won't
               // change the result of aggregate
               if(!oaggregates.isEmpty() && !oaggregates.containsGroup(nref) &&
                  !isAggregateCombinable(otable, oaggregates) ||
                  !isMoveableColumn(otable, table, ref))
               {
                  moveable = false;
                  break;
               }
            }

            if(!moveable) {
               break;
            }
         }

         if(!moveable) {
            continue;
         }

         // Conditions move only after every parent has passed all checks.
         for(int j = 0; j < parents.size(); j++) {
            moveSelectionUp0((XNode) parents.get(j), node, desc);
         }

         // clear all runtime conditions, a clear selection assembly should
         // be tuned into a plain mirror table without any selection
         table.setPreRuntimeConditionList(new ConditionList());
         table.setPostRuntimeConditionList(new ConditionList());
         selections.clear();
      }

      return true;
   }

   /**
    * Create a mirror table assembly.
    */
   private TableAssembly createMirror(XNode parent, XNode self,
                                      OptimizationDescriptor desc)
   {
      TableAssembly table = ((OptimizationTool.QNode) parent).getTable();
      TableAssembly otable = ((OptimizationTool.QNode) self).getTable();
      ConditionListWrapper ocs =
         otable.getPreRuntimeConditionList();

      AggregateInfo ainfo = table.getAggregateInfo();

      if(ainfo.isEmpty()) {
         return null;
      }

      String oname = table.getName();
      MirrorTableAssembly mirror = (MirrorTableAssembly) mtables.get(oname);

      List selections = desc.getSelectionColumns(otable.getName());

      ColumnSelection ocols = otable.getColumnSelection();
      boolean moveable = false;

      if(mirror == null) {
         moveable = true;
      }

      for(int k = 0; k < selections.size() && !moveable; k++) {
         WSColumn selection = (WSColumn) selections.get(k);
         DataRef ref = selection.getDataRef();
         ref = (ColumnRef) normalizeColumn(ref, ocols);

         // if there is no aggregate field referenced by new conditions,
         // we don't need to separate the assembly, just add columns.
         if(!ainfo.containsGroup(AssetUtil.getOuterAttribute(otable.getName(), ref))) {
            moveable = true;
            break;
         }
      }

      if(!moveable) {
         return null;
      }

      if(mirror == null) {
         Worksheet ws = table.getWorksheet();

         // Renaming frees the old name for the mirror, so assemblies that refer to it now read the
         // mirror.
         String newassm = getUniqueName(oname, ws);
         table.getInfo().setName(newassm);
         parent.setName(newassm);

         mirror = new MirrorTableAssembly(ws, oname, null, false, table);
         mirror.setDistinct(table.isDistinct());
         mirror.setMaxRows(table.getMaxRows());
         // Distinct and row limits must apply after the final aggregation, so they move to the
         // mirror.
         table.setDistinct(false);
         table.setMaxRows(0);

         ws.addAssembly(mirror);
         names.remove(oname);
         names.add(newassm);
         mtables.put(newassm, mirror);

         // Selection columns are re-keyed under the parent's new name.
         desc.renameSelectionColumns(oname, newassm);

         mirror.setAggregateInfo((AggregateInfo) ainfo.clone());

         // when create a mirror, the column references in
         // aggregateInfo should be rewritten
         fixAggregateInfo(mirror, table);

         rewriteFormula(mirror, false);
      }

      ColumnSelection cols = table.getColumnSelection();
      ainfo = table.getAggregateInfo();

      for(int k = 0; k < selections.size(); k++) {
         WSColumn selection = (WSColumn) selections.get(k);
         DataRef ref = selection.getDataRef();
         ref = (ColumnRef) normalizeColumn(ref, ocols);
         ref = getParentColumnRef(cols, otable.getName(), ref);
         ainfo.addGroup(new GroupRef(ref));

         // sharing of column selection could cause 'duplicated field
         // name' problem, so when add a new column to a column selection,
         // it needs re-setColumnSelection()
         table.resetColumnSelection();
      }

      table.resetColumnSelection();

      return mirror;
   }

   /**
    * Move up the selection conditions.
    */
   private void moveSelectionUp0(XNode parent, XNode self,
                                 OptimizationDescriptor desc)
   {
      TableAssembly table = ((OptimizationTool.QNode) parent).getTable();
      TableAssembly otable = ((OptimizationTool.QNode) self).getTable();
      TableAssembly mirror = createMirror(parent, self, desc);

      ConditionListWrapper cs = table.getPreRuntimeConditionList();
      ConditionListWrapper ocs = otable.getPreRuntimeConditionList();

      cs = mergeConditions(table, otable.getName(), ocs, cs, desc);

      // make the runtime conditions applied before source conditions, since
      // we want do aggregate later
      ocs = otable.getPostRuntimeConditionList();

      ocs = mergeConditions(table, otable.getName(), ocs, cs, desc);
      table.setPreRuntimeConditionList(ocs);

      ColumnSelection ocols = otable.getColumnSelection();
      ColumnSelection cols = table.getColumnSelection();

      List selections = desc.getSelectionColumns(otable.getName());
      List oselections = desc.getSelectionColumns(table.getName());

      for(int k = 0; k < selections.size(); k++) {
         WSColumn selection = (WSColumn) selections.get(k);
         DataRef ref = selection.getDataRef();
         ref = (ColumnRef) normalizeColumn(ref, ocols);

         // the column ref in parent could be calculated column reference
         // if rename a mirror table. handle this by replace it with column
         // query result.
         ref = getParentColumnRef(cols, otable.getName(), ref);
         ref = getSelectionDataRef(ref);

         selection = new WSColumn(table.getName(), ref);
         oselections.add(selection);

         if(mirror != null) {
            mcols.add(selection);
         }

         desc.addInfo(TransformationInfo.moveUp(selection));
      }
   }

   /**
    * Rewrite the column references in the aggregate info of a mirror to
    * refer to the mirrored table.
    */
   private void fixAggregateInfo(TableAssembly mirror, TableAssembly ptable) {
      AggregateInfo ainfo = mirror.getAggregateInfo();
      ColumnSelection pcols = mirror.getColumnSelection();
      ColumnSelection cols = ptable.getColumnSelection();
      String assm = ptable.getName();

      for(int i = 0; i < ainfo.getAggregateCount(); i++) {
         AggregateRef agg = ainfo.getAggregate(i);
         ColumnRef col = getParentColumnRef(pcols, assm, agg.getDataRef());
         agg.setDataRef(col);

         // rewrite column for secondary column.
         DataRef sref = agg.getSecondaryColumn();

         if(sref != null) {
            col = getParentColumnRef(pcols, assm, sref);
            agg.setSecondaryColumn(col);
         }
      }

      for(int i = 0; i < ainfo.getGroupCount(); i++) {
         GroupRef group = ainfo.getGroup(i);
         DataRef ref = group.getDataRef();
         int index = cols.indexOfAttribute(ref);
         ColumnRef pcol = getParentColumnRef(pcols, assm, ref);

         // make a hidden dimension visible, otherwise the grouping
         // will be incorrect
         if(index >= 0) {
            ColumnRef col = (ColumnRef) cols.getAttribute(index);

            if(!col.isVisible()) {
               col.setVisible(true);

               pcol.setVisible(false);
               pcols.addAttribute(pcol);
            }
         }

         group.setDataRef(pcol);
      }
   }

   /**
    * Merge conditions.
    * @param table cube table assembly
    * @param assm the src' names
    * @param conds1 the conditions to be merged into the table
    * @param conds2 the conditions they are merged with
    */
   private ConditionListWrapper mergeConditions(TableAssembly table, String assm,
      ConditionListWrapper conds1, ConditionListWrapper conds2,
      OptimizationDescriptor desc)
   {
      // empty conds1? assume conds2 can handle it
      if(isEmpty(conds1)) {
         return conds2;
      }

      ColumnSelection ocols = table.getColumnSelection();

      for(int i = 0; i < conds1.getSize(); i += 2) {
         ConditionItem citem = conds1.getConditionItem(i);
         DataRef ref = citem.getAttribute();
         ref = AssetUtil.getOuterAttribute(assm, ref);

         int index = ocols.indexOfAttribute(ref);
         DataRef ocol;

         if(index == -1) {
            ocol = new ColumnRef(ref);
            ((ColumnRef) ocol).setVisible(false);
            ocols.addAttribute(ocol);
         }
         else {
            ocol = ocols.getAttribute(index);
         }

         ref = citem.getAttribute();
         ref = getSelectionDataRef(ref);
         WSColumn selection = new WSColumn(assm, ref);
         citem.setAttribute(ocol);
      }

      ConditionList ds = conds1.getConditionList();

      // merge ds and conds2
      if(!isEmpty(conds2)) {
         List list = new ArrayList();
         list.add(ds);
         list.add(conds2.getConditionList());
         ds = AssetUtil.mergeConditionList(list, 0);
      }

      return ds;
   }

   /**
    * Test if ref column is moveable to table assembly.
    * @param table table to check for
    * @param ptable the table ref column is located
    * @return <tt>true</tt> moveable, <tt>false</tt> otherwise
    * @param ref the column ref to be checked
    */
   private boolean isMoveableColumn(TableAssembly table,
                                    TableAssembly ptable, DataRef ref)
   {
      ColumnSelection cols = ptable.getColumnSelection();
      ref = (ColumnRef) normalizeColumn(ref, cols);
      ColumnRef col = (ColumnRef) cols.getAttribute(cols.indexOfAttribute(ref));

      return col.isVisible();
   }

   /**
    * Test if the table assembly nodes are moveable to a parent.
    * @param parents the parent nodes.
    * @param self the table assembly node.
    */
   private boolean isMoveableToParents(List parents, XNode self,
      OptimizationDescriptor desc)
   {
      for(int i = 0; i < parents.size(); i++) {
         TableAssembly parent = ((OptimizationTool.QNode)
            parents.get(i)).getTable();
         TableAssembly table = ((OptimizationTool.QNode) self).getTable();

         if(((OptimizationTool.QNode) parents.get(i)).isSelectionNested()) {
            return false;
         }

         if(!isMoveableToParent(parent, table, desc)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Test the table assembly node is moveable to a parent.
    * @param parent the parent node.
    * @param self the table assembly node.
    */
   private boolean isMoveableToParent(TableAssembly parent, TableAssembly self,
                                      OptimizationDescriptor desc)
   {
      String assname = parent.getName();

      if(isSelectionOnAggregate(parent, desc)) {
         desc.addFault(TransformationFault.selectionOnAggregate(assname));
         return false;
      }

      if(parent.getAggregateInfo().isCrosstab()) {
         desc.addFault(TransformationFault.crosstabAggregate2(assname));
         return false;
      }

      if(parent instanceof JoinTableAssembly) {
         Enumeration joins = ((JoinTableAssembly) parent).getOperators();
         int joint;

         while(joins.hasMoreElements()) {
            TableAssemblyOperator join = (TableAssemblyOperator)
               joins.nextElement();
            joint = join.getKeyOperation();

            // outer joins
            if(joint == 7 || joint == 11 || joint == 15) {
               desc.addFault(TransformationFault.outerJoin(assname));
               return false;
            }
         }

         return true;
      }

      if(parent instanceof MirrorTableAssembly) {
         return true;
      }

      if(parent instanceof ConcatenatedTableAssembly) {
         ConcatenatedTableAssembly concat = (ConcatenatedTableAssembly) parent;

         // A concatenation with at most one table is refused.
         if(concat.getTableAssemblyCount() <= 1) {
            return false;
         }

         Enumeration joins = concat.getOperators();

         if(joins.hasMoreElements()) {
            TableAssemblyOperator join = (TableAssemblyOperator)
               joins.nextElement();
            int joint = join.getKeyOperation();

            switch(joint) {
            // union
            case 1536:
               desc.addFault(TransformationFault.moveUpUnion(self, parent));
               return false;
            case 2560:
            case 4608:
               TableAssembly otable = concat.getTableAssemblies(false)[0];
               boolean moveable = self.getName().equals(otable.getName());

               if(!moveable) {
                  desc.addFault(TransformationFault.moveUpConcatenated(self, parent));
               }

               return moveable;
            }
         }
      }

      return false;
   }

   /**
    * Copy a tree of table assembles to list.
    */
   private void copyToList(XNode tree, List list) {
      list.add(tree);

      for(int i = 0; i < tree.getChildCount(); i++) {
         copyToList(tree.getChild(i), list);
      }
   }

   /**
    * Find parent table assemblies for a given table.
    */
   private void findParentNodes(XNode tree, String table, List parents) {
      if(tree.getName().equals(table) && tree.getParent() != null) {
         parents.add(tree.getParent());
      }

      for(int i = 0; i < tree.getChildCount(); i++) {
         findParentNodes(tree.getChild(i), table, parents);
      }
   }

   // nodes of the query tree in processing order
   private List list = new ArrayList();
   private Map mtables = new HashMap(); // renamed table name -> mirror
   private List names = new ArrayList(); // processed assembly names
   private List mcols = new ArrayList(); // mirror affected selections,no op
}
