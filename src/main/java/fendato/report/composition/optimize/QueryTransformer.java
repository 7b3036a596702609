package fendato.report.composition.optimize;

import fendato.uql.ColumnSelection;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionListWrapper;
import fendato.uql.asset.AggregateFormula;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.AggregateRef;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.ComposedTableAssembly;
import fendato.uql.asset.GroupRef;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.erm.AttributeRef;
import fendato.uql.erm.DataRef;
import fendato.util.Tool;

import java.util.List;

/**
 * QueryTransformer is the base of the transformers that rewrite the table
 * assemblies of a query tree. It holds the column lookups between a table
 * and the tables it is made of, and the aggregate rewriting they share.
 */
public abstract class QueryTransformer extends Transformer {
   /**
    * Find a column in a column selection: the equal column, else the column
    * of the same name, else the column of the same attribute.
    * @return the column of the selection, or null if it has none.
    */
   public static DataRef normalizeColumn(DataRef ref, ColumnSelection cols) {
      if(ref == null || cols == null) {
         return null;
      }

      DataRef col = cols.findAttribute(ref);
      return col != null ? col : cols.getAttribute(ref.getAttribute());
   }

   /**
    * Get the column of a parent table that reads a column of one of its
    * tables.
    * @param pcols the columns of the parent table.
    * @param tname the name of the child table.
    * @param ref the column of the child table.
    * @return the parent's column, or a new column on the child's column if
    * the parent has none.
    */
   protected ColumnRef getParentColumnRef(ColumnSelection pcols, String tname, DataRef ref) {
      DataRef outer = AssetUtil.getOuterAttribute(tname, ref);

      for(int i = 0; i < pcols.getAttributeCount(); i++) {
         DataRef col = pcols.getAttribute(i);

         if(col instanceof ColumnRef && outer.equals(((ColumnRef) col).getDataRef())) {
            return (ColumnRef) col;
         }
      }

      return new ColumnRef(outer);
   }

   /**
    * Get the column of a child table that a column of its parent reads.
    * @param cols the columns of the child table.
    * @param tname the name of the child table.
    * @param ref the attribute the parent's column reads.
    * @return the child's column, or null if the column is not of the child.
    */
   protected ColumnRef getChildColumnRef(ColumnSelection cols, String tname, DataRef ref) {
      if(ref.getEntity() != null && !ref.getEntity().equals(tname)) {
         return null;
      }

      DataRef col = cols.getAttribute(ref.getAttribute());
      return col instanceof ColumnRef ? (ColumnRef) col : null;
   }

   /**
    * Get the column a selection names: the attribute of the column alone.
    */
   protected DataRef getSelectionDataRef(DataRef ref) {
      AttributeRef attr = new AttributeRef(null, ref.getAttribute());
      attr.setDataType(ref.getDataType());
      return new ColumnRef(attr);
   }

   /**
    * Check if a condition list is null or empty.
    */
   protected boolean isEmpty(ConditionListWrapper conds) {
      return conds == null || conds.isEmpty();
   }

   /**
    * Check if a selection of a table is on one of its aggregates.
    */
   protected boolean isSelectionOnAggregate(TableAssembly table, OptimizationDescriptor desc) {
      AggregateInfo ainfo = table.getAggregateInfo();
      List cols = desc.getSelectionColumns(table.getName());

      for(int i = 0; !ainfo.isEmpty() && i < cols.size(); i++) {
         DataRef ref = normalizeColumn(((WSColumn) cols.get(i)).getDataRef(),
                                       table.getColumnSelection());

         if(ref != null && ainfo.containsAggregate(ref)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Check if the aggregates of a table can be computed again from the
    * aggregates of its parts: sums, counts, maximums and minimums.
    */
   protected boolean isAggregateCombinable(TableAssembly table, AggregateInfo ainfo) {
      for(int i = 0; i < ainfo.getAggregateCount(); i++) {
         if(getCombinedFormula(ainfo.getAggregate(i).getFormula()) == null) {
            return false;
         }
      }

      return true;
   }

   /**
    * Get the formula that combines partial results of a formula, null if
    * the partial results can't be combined.
    */
   private static AggregateFormula getCombinedFormula(AggregateFormula formula) {
      if(formula == AggregateFormula.SUM || formula == AggregateFormula.COUNT_ALL) {
         return AggregateFormula.SUM;
      }

      if(formula == AggregateFormula.MAX || formula == AggregateFormula.MIN) {
         return formula;
      }

      return null;
   }

   /**
    * Rewrite the aggregates of a table to combine the partial results of
    * its rows: a count becomes the sum of the counts.
    * @param table the table.
    * @param down true to push the aggregation down to the tables it is made
    * of: each gets the groups of the columns the table reads from it and the
    * original aggregates of its columns.
    */
   protected void rewriteFormula(TableAssembly table, boolean down) {
      AggregateInfo ainfo = table.getAggregateInfo();

      if(down && table instanceof ComposedTableAssembly) {
         TableAssembly[] children = ((ComposedTableAssembly) table).getTableAssemblies(false);
         ColumnSelection pcols = table.getColumnSelection();

         for(int i = 0; i < children.length; i++) {
            pushDown(ainfo, pcols, children[i]);
         }
      }

      for(int i = 0; i < ainfo.getAggregateCount(); i++) {
         AggregateRef agg = ainfo.getAggregate(i);
         AggregateFormula formula = getCombinedFormula(agg.getFormula());

         if(formula != null) {
            agg.setFormula(formula);
         }
      }

      table.resetColumnSelection();
   }

   /**
    * Give a child table the aggregation of its parent.
    */
   private void pushDown(AggregateInfo pinfo, ColumnSelection pcols, TableAssembly child) {
      AggregateInfo cinfo = new AggregateInfo();
      ColumnSelection cols = child.getColumnSelection();
      String cname = child.getName();

      for(int i = 0; i < pinfo.getAggregateCount(); i++) {
         AggregateRef agg = pinfo.getAggregate(i);
         ColumnRef col = getChildColumnRef(cols, cname, getInner(agg.getDataRef()));

         if(col != null) {
            cinfo.addAggregate(new AggregateRef(col, agg.getFormula()));
         }
      }

      // every other column the parent reads from the child is a group
      for(int i = 0; i < pcols.getAttributeCount(); i++) {
         DataRef inner = getInner(pcols.getAttribute(i));
         ColumnRef col = inner == null || !cname.equals(inner.getEntity()) ? null :
            getChildColumnRef(cols, cname, inner);

         if(col != null && !cinfo.containsAggregate(col) && !cinfo.containsGroup(col)) {
            cinfo.addGroup(new GroupRef(col));
         }
      }

      if(!cinfo.isEmpty()) {
         child.setAggregateInfo(cinfo);
         child.resetColumnSelection();
      }
   }

   /**
    * Get the attribute a column reads.
    */
   private static DataRef getInner(DataRef ref) {
      return ref instanceof ColumnRef ? ((ColumnRef) ref).getDataRef() : ref;
   }

   /**
    * Set up the columns of a new concatenated table: the public columns of
    * its first table.
    */
   protected void initColumnSelection(ComposedTableAssembly table) {
      TableAssembly first = table.getTableAssemblies(false)[0];
      ColumnSelection fcols = first.getColumnSelection(true);
      ColumnSelection cols = new ColumnSelection();

      for(int i = 0; i < fcols.getAttributeCount(); i++) {
         cols.addAttribute(new ColumnRef(
            AssetUtil.getOuterAttribute(first.getName(), fcols.getAttribute(i))));
      }

      table.setColumnSelection(cols);
   }

   /**
    * Point the conditions moved from a table to a table made of it at the
    * columns that read the table's columns.
    * @param table the table the conditions moved to.
    * @param oname the name of the table they moved from.
    * @param conds the conditions.
    * @param add true to add a hidden column where the table has none.
    */
   protected void fixConditionList(TableAssembly table, String oname,
                                   ConditionListWrapper conds, boolean add)
   {
      ColumnSelection cols = table.getColumnSelection();

      for(int i = 0; conds != null && i < conds.getSize(); i += 2) {
         ConditionItem item = conds.getConditionItem(i);
         ColumnRef col = getParentColumnRef(cols, oname, item.getAttribute());

         if(add && cols.indexOfAttribute(col) < 0) {
            col.setVisible(false);
            cols.addAttribute(col);
         }

         item.setAttribute(col);
      }
   }

   /**
    * Get a name no assembly of a worksheet has, made of a name.
    */
   protected String getUniqueName(String name, Worksheet ws) {
      return AssetUtil.getNextName(ws, name + "_");
   }
}
