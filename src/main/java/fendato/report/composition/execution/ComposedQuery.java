package fendato.report.composition.execution;

import fendato.report.TableLens;
import fendato.report.composition.QueryTreeModel;
import fendato.report.lens.DefaultTableLens;
import fendato.uql.VariableTable;
import fendato.uql.asset.ComposedTableAssembly;
import fendato.uql.asset.CompositeTableAssembly;
import fendato.uql.asset.ConcatenatedTableAssembly;
import fendato.uql.asset.JoinTableAssembly;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.TableAssemblyOperator;
import fendato.uql.asset.internal.AssetUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * ComposedQuery runs a table made of other tables: each of them runs by its
 * own query, then their rows are mirrored, joined or concatenated. The
 * columns of a joined or mirrored table are named "table.column".
 */
public class ComposedQuery extends AssetQuery {
   /**
    * Create the query of a composed table.
    */
   public ComposedQuery(ComposedTableAssembly table, int mode, AssetQuerySandbox box,
                        boolean stable)
   {
      super(mode, box, stable);
      this.table = table;
   }

   @Override
   protected TableAssembly getTable() {
      return table;
   }

   /**
    * Get the plan of the query, with the plans of the tables the table is
    * made of under it.
    */
   @Override
   public QueryTreeModel.QueryNode getQueryPlan() throws Exception {
      QueryTreeModel.QueryNode node = super.getQueryPlan();
      TableAssembly[] tables = table.getTableAssemblies(false);

      for(int i = 0; i < tables.length; i++) {
         if(tables[i] != null) {
            AssetQuery query = createAssetQuery(tables[i], getMode(), getSandbox(), false, -1L);
            query.setLevel(getLevel() + 1);
            node.addNode(query.getQueryPlan());
         }
      }

      return node;
   }

   /**
    * Get the rows of the tables the table is made of, put together.
    */
   @Override
   protected TableLens getBaseTableLens(VariableTable vars) throws Exception {
      TableAssembly[] tables = table.getTableAssemblies(false);
      List[] data = new List[tables.length];

      for(int i = 0; i < tables.length; i++) {
         if(tables[i] == null) {
            throw new Exception("A table of " + table.getName() + " is missing");
         }

         data[i] = rows(createAssetQuery(tables[i], getMode(), getSandbox(), false, -1L)
            .getTableLens(vars), table instanceof ConcatenatedTableAssembly && i > 0 ?
            null : tables[i].getName());
      }

      List result = data[0];

      for(int i = 1; i < tables.length; i++) {
         TableAssemblyOperator op = ((CompositeTableAssembly) table).getOperator(
            tables[i - 1].getName(), tables[i].getName());

         if(table instanceof JoinTableAssembly) {
            result = join(result, data[i], op);
         }
         else {
            result = concat(result, data[i], op == null ? 0 : op.getKeyOperation());
         }
      }

      DefaultTableLens lens = new DefaultTableLens((Object[][]) result.toArray(new Object[0][]));
      lens.setHeaderRowCount(1);
      return lens;
   }

   /**
    * Get the rows of a table, its header first; the headers are prefixed
    * with the table name unless it is null.
    */
   private static List rows(TableLens lens, String prefix) {
      List rows = new ArrayList();

      for(int r = 0; lens.moreRows(r); r++) {
         Object[] row = new Object[lens.getColCount()];

         for(int c = 0; c < row.length; c++) {
            Object val = lens.getObject(r, c);
            row[c] = r == 0 && prefix != null ? prefix + "." + val : val;
         }

         rows.add(row);
      }

      return rows;
   }

   /**
    * Join the rows of two tables: a pair of rows is kept when the key
    * columns of each operator hold equal values; an outer join keeps the
    * rows of its outer side that match none, with empty cells on the
    * other.
    */
   private static List join(List left, List right, TableAssemblyOperator op) {
      Object[] lh = (Object[]) left.get(0);
      Object[] rh = (Object[]) right.get(0);
      List lkeys = new ArrayList();
      List rkeys = new ArrayList();
      int type = op == null ? 0 : op.getKeyOperation();

      for(int i = 0; op != null && i < op.getOperatorCount(); i++) {
         TableAssemblyOperator.Operator oper = op.getOperator(i);

         if(oper.getLeftAttribute() != null && oper.getRightAttribute() != null) {
            lkeys.add(Integer.valueOf(find(lh, oper.getLeftTable(), oper.getLeftAttribute())));
            rkeys.add(Integer.valueOf(find(rh, oper.getRightTable(), oper.getRightAttribute())));
         }
      }

      boolean louter = type == 7 || type == 15;
      boolean router = type == 11 || type == 15;
      List result = new ArrayList();
      result.add(concatRow(lh, rh));
      boolean[] rmatched = new boolean[right.size()];

      for(int i = 1; i < left.size(); i++) {
         Object[] lrow = (Object[]) left.get(i);
         boolean matched = false;

         for(int j = 1; j < right.size(); j++) {
            Object[] rrow = (Object[]) right.get(j);

            if(matches(lrow, rrow, lkeys, rkeys)) {
               result.add(concatRow(lrow, rrow));
               matched = rmatched[j] = true;
            }
         }

         if(!matched && louter) {
            result.add(concatRow(lrow, new Object[rh.length]));
         }
      }

      for(int j = 1; router && j < right.size(); j++) {
         if(!rmatched[j]) {
            result.add(concatRow(new Object[lh.length], (Object[]) right.get(j)));
         }
      }

      return result;
   }

   private static boolean matches(Object[] lrow, Object[] rrow, List lkeys, List rkeys) {
      for(int k = 0; k < lkeys.size(); k++) {
         int lc = ((Integer) lkeys.get(k)).intValue();
         int rc = ((Integer) rkeys.get(k)).intValue();

         if(lc < 0 || rc < 0 || lrow[lc] == null ||
            !String.valueOf(lrow[lc]).equals(String.valueOf(rrow[rc])))
         {
            return false;
         }
      }

      return true;
   }

   /**
    * Find the column of a table's header row that holds a column.
    */
   private static int find(Object[] header, String tname, fendato.uql.erm.DataRef ref) {
      String attr = AssetUtil.getAttributeString(ref);

      for(int i = 0; i < header.length; i++) {
         if(String.valueOf(header[i]).equals(tname + "." + ref.getAttribute())) {
            return i;
         }
      }

      for(int i = 0; i < header.length; i++) {
         String name = String.valueOf(header[i]);

         if(name.equals(attr) || name.endsWith("." + ref.getAttribute())) {
            return i;
         }
      }

      return -1;
   }

   private static Object[] concatRow(Object[] r1, Object[] r2) {
      Object[] row = new Object[r1.length + r2.length];
      System.arraycopy(r1, 0, row, 0, r1.length);
      System.arraycopy(r2, 0, row, r1.length, r2.length);
      return row;
   }

   /**
    * Concatenate the rows of two tables, column by column: a union keeps
    * the distinct rows of both, an intersection the distinct rows of the
    * first that the second holds, a difference those it lacks.
    */
   private static List concat(List first, List second, int type) {
      Set rows2 = new LinkedHashSet();

      for(int i = 1; i < second.size(); i++) {
         rows2.add(Arrays.asList((Object[]) second.get(i)));
      }

      Set rows = new LinkedHashSet();

      for(int i = 1; i < first.size(); i++) {
         List row = Arrays.asList((Object[]) first.get(i));

         if(type == UNION || type == INTERSECT && rows2.contains(row) ||
            type == MINUS && !rows2.contains(row))
         {
            rows.add(row);
         }
      }

      if(type == UNION) {
         rows.addAll(rows2);
      }

      List result = new ArrayList();
      result.add(first.get(0));

      for(Object row : rows) {
         result.add(((List) row).toArray());
      }

      return result;
   }

   private static final int UNION = 1536;
   private static final int INTERSECT = 2560;
   private static final int MINUS = 4608;
   private ComposedTableAssembly table;
}
