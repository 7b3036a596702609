package fendato.report.composition.optimize;

import fendato.report.ReportLog;
import fendato.uql.ColumnSelection;
import fendato.uql.ConditionList;
import fendato.uql.ConditionListWrapper;
import fendato.uql.XNode;
import fendato.uql.asset.AbstractWSAssembly;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.ConcatenatedTableAssembly;
import fendato.uql.asset.JoinTableAssembly;
import fendato.uql.asset.MirrorTableAssembly;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.TableAssemblyOperator;
import fendato.uql.asset.Worksheet;
import fendato.uql.erm.DataRef;
import fendato.util.Tool;

import java.util.List;

/**
 * Concretely, a transformer rewrites a node in the query tree.
 */
public class AggregateTransformer extends QueryTransformer {
   /**
    * Transforms the mv in descriptor to improve performance.
    * @param descriptor describes the MV to transform.
    * @return true, if transformation can be performed safely.
    */
   @Override
   public boolean transform(OptimizationDescriptor descriptor) {
      // Problems are recorded as faults on the descriptor rather than through the return value,
      // which is always true.
      XNode assembly = OptimizationTool.buildQueryTree(
         descriptor.getWorksheet(), descriptor.getAssembly());
      pushDown(assembly, descriptor);
      return true;
   }

   private void pushDown(XNode assembly, OptimizationDescriptor descriptor) {
      TableAssembly obj = (TableAssembly) assembly.getValue();
      AggregateInfo vinfo = obj.getAggregateInfo();
      int defws = 1;

      // no selection on children and the data is available (embedded or
      // with a source), the aggregate is not pushed down here
      if(!descriptor.isSelectionOnChildren(assembly) &&
         (descriptor.isEmbeddedMV() || OptimizationTool.getSource(assembly) != null))
      {
         defws = 0;
      }

      // The checks run only when this node aggregates and pushing down is allowed. Any fault found
      // below returns at once, so the rest of this subtree is not visited either.
      if(defws != 0 && !vinfo.isEmpty()) {
         // save time, if the condition is false, we do not need check other rules.
         for(int i = 0; i < assembly.getChildCount(); i++) {
            XNode next = assembly.getChild(i);
            TableAssembly entry = (TableAssembly) next.getValue();
            String tname = entry.getName();
            ColumnSelection columns = entry.getColumnSelection();
            List curr = descriptor.getSelectionColumns(entry.getName());

            // case 2.2: definition check on child
            if(!entry.getAggregateInfo().isEmpty()) {
               descriptor.addFault(TransformationFault.adEmptyAggregate(tname));
               ReportLog.debug("AggregateTransformer-child contains aggregate: " + entry, "mv_debug");
               return;
            }

            if(entry.isDistinct()) {
               descriptor.addFault(TransformationFault.adDistinct(tname));
               ReportLog.debug("AggregateTransformer-child is distinct: " + entry, "mv_debug");
               return;
            }

            if(entry.getMaxRows() > 0) {
               descriptor.addFault(TransformationFault.adMaxRows(tname));
               ReportLog.debug("AggregateTransformer-child contains max rows: " + entry, "mv_debug");
               return;
            }

            // case 2.3: aggregate selection on child
            for(int j = 0; j < vinfo.getAggregateCount(); j++) {
               ColumnRef gpinfo = (ColumnRef) vinfo.getAggregate(j).getDataRef();
               DataRef ref = gpinfo.getDataRef();

               // get the inner column ref.
               if(ref instanceof ColumnRef) {
                  ref = ((ColumnRef) ref).getDataRef();

                  if(ref instanceof ColumnRef) {
                     ref = ((ColumnRef) ref).getDataRef();
                  }
               }

               // skip expression
               if(ref.isExpression()) {
                  continue;
               }

               ColumnRef vref = getChildColumnRef(
                  entry.getColumnSelection(), tname, ref);

               if(vref == null) {
                  ReportLog.debug("AggregateTransformer-child column is null: " + entry,
                                  "mv_debug");
                  continue;
               }

               // A selection on any column an aggregate reads blocks the push down, so the first
               // match records the fault and stops.
               for(int k = 0; k < curr.size(); k++) {
                  WSColumn selCol = (WSColumn) curr.get(k);
                  DataRef dref = normalizeColumn(selCol.getDataRef(), columns);

                  if(Tool.equals(dref, vref)) {
                     descriptor.addFault(
                        TransformationFault.adSelectionOnAggregate(tname));
                     ReportLog.debug("AggregateTransformer-aggregate selection: " +
                       entry, "mv_debug");
                     return;
                  }
               }
            }
         }

         // check for combinable
         if(!isAggregateCombinable(obj, vinfo)) {
            descriptor.addFault(
               TransformationFault.pushDownFormulaRewrite(obj, vinfo));
            return;
         }

         boolean next = false;

         // Only join and mirror tables can allow recursion. A concatenation records a fault, and
         // any other table type leaves next false, so their children are not visited.
         if(obj instanceof JoinTableAssembly) {
            next = pushDownJoin((JoinTableAssembly) obj, assembly, descriptor);
         }
         else if(obj instanceof ConcatenatedTableAssembly) {
            descriptor.addFault(TransformationFault.adConcatenation(obj.getName()));
         }
         else if(obj instanceof MirrorTableAssembly) {
            next = pushDownMirror((MirrorTableAssembly) obj, assembly, descriptor);
         }

         // continue after pushing down.
         if(next) {
            for(int i = 0; i < assembly.getChildCount(); i++) {
               pushDown(assembly.getChild(i), descriptor);
            }
         }
      }
      else {
         // There is nothing to push at this node, but a deeper table may still aggregate.
         for(int i = 0; i < assembly.getChildCount(); i++) {
            pushDown(assembly.getChild(i), descriptor);
         }
      }
   }

   private boolean pushDownJoin(JoinTableAssembly link,
                             XNode query, OptimizationDescriptor descriptor) {
      // apply push down rule 1
      if(isSelectionOnAggregate(link, descriptor)) {
         descriptor.addFault(TransformationFault.pushDownJoin(link));
         return false;
      }

      return pdRule1(link, query, descriptor);
   }

   // push down join rule 1.
   private boolean pdRule1(JoinTableAssembly join,
                          XNode query, OptimizationDescriptor descriptor) {
      rewriteFormula(join, true);
      descriptor.addInfo(TransformationInfo.pushDown(join));
      return true;
   }

   private boolean pushDownUnion(ConcatenatedTableAssembly union,
                              XNode query, OptimizationDescriptor descriptor) {
      TableAssembly[] children = union.getTableAssemblies(false);

      // apply push down union round.
      if(children.length != 2) {
         descriptor.addFault(TransformationFault.pushDownUnion2(union));

         return false;
      }

      union.getAggregateInfo();
      TableAssembly v1 = children[0];
      TableAssembly v2 = children[1];

      // table names
      boolean ds1Sel = descriptor.isSelectionOnTable(v1.getName());
      boolean ds2Sel = descriptor.isSelectionOnTable(v2.getName());

      // Exactly one side must have a selection. If both or neither do, there is no split to
      // rewrite around.
      if(ds1Sel == ds2Sel) {
         descriptor.addFault(TransformationFault.pushDownUnionSelection(union));
         return false;
      }

      // make sure ds2 is always on selection
      if(ds1Sel) {
         TableAssembly temp = v1;
         v1 = v2;
         v2 = temp;
      }

      // build sub chain demo.
      Worksheet ws = v1.getWorksheet();
      String n1 = v1.getName(); // v1's name
      String n2 = v2.getName(); // v2's name
      // For example, v2 "B" and v1 "A" give "B_minus_A".
      String uname = n2 + "_minus_" + n1;


      // The clone is renamed n1 + "_prime" (for example "A_prime"), so v1 and its copy can both be
      // operands.
      TableAssembly cloned = (TableAssembly) v1.clone();

      // rename cloned table
      ((AbstractWSAssembly) cloned).getInfo().setName(n1 + "_prime");
      ws.addAssembly(cloned);

      // base on variable x, build u = x-v1
      TableAssemblyOperator minus2 =
         new TableAssemblyOperator(null, null, 4608);

      ConcatenatedTableAssembly unionTbl =
         new ConcatenatedTableAssembly(
            ws, uname, new TableAssembly[] {v2, cloned}, new TableAssemblyOperator[]{minus2});

      initColumnSelection(unionTbl);

      // copy the conditions of v2
      ConditionListWrapper upcl = v2.getPreConditionList();
      // v2's pre and runtime conditions move to the new table and are then cleared on v2.
      // Selections on v2 are renamed to follow them.
      unionTbl.setPreConditionList(upcl);
      fixConditionList(unionTbl,
         v2.getName(), upcl, false);

      upcl = v2.getPreRuntimeConditionList();
      unionTbl.setPreRuntimeConditionList(upcl);
      fixConditionList(unionTbl,
         v2.getName(), upcl, false);

      // clean v2, may cause other conditions come with v2
      // need to fix this as inform graph does not accept the query now
      // when base table's condition fields are moved from base table (when it is deleted).
      v2.setPreConditionList(new ConditionList());
      v2.setPreRuntimeConditionList(new ConditionList());

      // fix v2 refs as the above set v2's pre conditions.
      descriptor.renameSelectionColumns(v2.getName(), unionTbl.getName());

      // The new table is registered before the union is pointed at it.
      ws.addAssembly(unionTbl);

      // set the last operator.
      TableAssemblyOperator last =
         new TableAssemblyOperator(null, null, 1536);

      // make sure that we have new last minus table,
      // the operator should be all
      last.getOperator(0).setDistinct(false);

      // push down minus node
      if(ds1Sel) {
         union.setTableAssemblies(new TableAssembly[] {unionTbl, v1});
         union.setOperator(uname, v1.getName(), last);

         // the v2 is renamed
         union.renameDepended(v2.getName(), uname);
      }
      else {
         union.setTableAssemblies(new TableAssembly[] {v1, unionTbl});
         union.setOperator(v1.getName(), uname, last);
      }

      rewriteFormula(union, true);
      descriptor.addInfo(TransformationInfo.pushDown(union));

      return true;
   }

   private boolean pushDownUnionAll(ConcatenatedTableAssembly unionAll,
                              XNode query, OptimizationDescriptor descriptor) {
      rewriteFormula(unionAll, true);
      descriptor.addInfo(TransformationInfo.pushDown(unionAll));
      return true;
   }

   private boolean pushDownMinus(ConcatenatedTableAssembly minus,
                              XNode query, OptimizationDescriptor descriptor) {
      TableAssembly[] children = minus.getTableAssemblies(false);

      // apply push down union round.
      if(children.length != 2) {
         return false;
      }

      TableAssembly v1 = children[0];
      TableAssembly v2 = children[1];

      // table names
      boolean ds1Sel = descriptor.isSelectionOnTable(v1.getName());
      boolean ds2Sel = descriptor.isSelectionOnTable(v2.getName());

      // The rewrite is allowed only when the second table v2 alone has a selection.
      if(ds1Sel == ds2Sel) {
         descriptor.addFault(TransformationFault.pushDownMinusSelection(minus));
         return false;
      }
      else if(ds1Sel) {
         descriptor.addFault(TransformationFault.pushDownMinusA(minus));
         return false;
      }

      Worksheet ws = v1.getWorksheet();
      String n1 = v1.getName(); // v1's name
      String n2 = v2.getName(); // v2's name

      // build r'x1_and_v2 = v1 minus v2
      String uname = n1 + "_minus_" + n2;
      TableAssemblyOperator minus1 =
         new TableAssemblyOperator(null, null, 4608);

      ConcatenatedTableAssembly x = new ConcatenatedTableAssembly(
         ws, uname, new TableAssembly[] {v1, v2}, new TableAssemblyOperator[]{minus1});

      initColumnSelection(x);

      // build x1 and v2 = x and v1
      uname = n2 + "_and_" + n1;
      TableAssemblyOperator and =
         new TableAssemblyOperator(null, null, 2560);

      // create new table for cloning
      // the same table cannot be cloned for an operator
      TableAssembly and_cloned = (TableAssembly) v1.clone();

      // rename cloned table
      ((AbstractWSAssembly) and_cloned).getInfo().setName(n1 + "_prime");
      ws.addAssembly(and_cloned);

      ConcatenatedTableAssembly x1v2 = new ConcatenatedTableAssembly(
         ws, uname, new TableAssembly[] {v2, and_cloned}, new TableAssemblyOperator[]{and});

      initColumnSelection(x1v2);

      // fix selections
      x1v2.renameDepended(v1.getName(), and_cloned.getName());

      // copy the conditions of v2
      ConditionListWrapper upcl = v2.getPreConditionList();
      x1v2.setPreConditionList(upcl);
      // Unlike the union rewrite, this passes true to fixConditionList.
      fixConditionList(x1v2, n2, upcl, true);

      upcl = v2.getPreRuntimeConditionList();
      x1v2.setPreRuntimeConditionList(upcl);
      fixConditionList(x1v2, n2, upcl, true);

      // clean v2, may cause other conditions come with v2
      // need to fix this as inform graph does not accept the query now
      // when base table's condition fields are moved from base table (when it is deleted).
      v2.setPreConditionList(new ConditionList());
      v2.setPreRuntimeConditionList(new ConditionList());

      // fix v2 refs as the above set v2's pre conditions.
      descriptor.renameSelectionColumns(n2, x1v2.getName());

      // push down minus node
      ws.addAssembly(x);
      ws.addAssembly(x1v2);

      // _existing_ (x1 and v2) minus x
      minus.setTableAssemblies(new TableAssembly[] {x, x1v2});

      // set the last operator.
      TableAssemblyOperator last =
         new TableAssemblyOperator(null, null, 1536);

      // make sure that we have new last minus table,
      // the operator should be all
      last.getOperator(0).setDistinct(false);

      // Column references to v2 and v1 are renamed to the new tables that replace them as
      // operands.
      minus.setOperator(n1, x1v2.getName(), last);
      minus.renameDepended(v2.getName(), x1v2.getName());
      minus.renameDepended(v1.getName(), x.getName());

      rewriteFormula(minus, true);
      descriptor.addInfo(TransformationInfo.pushDown(minus));

      return false;
   }

   private boolean pushDownMirror(MirrorTableAssembly mirror,
                                       XNode query, OptimizationDescriptor descriptor) {
      if(isSelectionOnAggregate(mirror, descriptor)) {
         descriptor.addFault(
            TransformationFault.adSelectionOnAggregate(mirror.getName()));
         return false;
      }

      // The push down is skipped only when a selection sits on one of the mirror's aggregate
      // columns.
      rewriteFormula(mirror, true);
      descriptor.addInfo(TransformationInfo.pushDown(mirror));

      return true;
   }
}
