package fendato.report.filter;

import fendato.report.TableLens;
import fendato.report.lens.AttributeTableLens;
import fendato.util.Comparer;

import java.awt.Color;
import java.text.Format;
import java.text.NumberFormat;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Turns a table into a crosstab: the distinct values of the row header
 * columns become rows, the distinct values of the column header columns
 * become columns, and each cell holds the summary (formula) of the summary
 * columns over the rows of the table with those values.
 * <p>
 * Each row or column header column is a level; the values of an outer
 * level enclose those of the inner ones. A level can have a group total
 * (a row or column after, or before, the values of each of its groups), a
 * sort order (which may gather values in ranges or named groups) and a top
 * N. A grand total row and column summarize over all columns and rows.
 * Summaries stand side by side in columns, or one below the other in rows.
 * A percentage formula is divided by the total of its column (percentage
 * direction 1) or of its row (direction 2), the group's or the grand one.
 */
public class CrossTabFilter extends AttributeTableLens {
   /**
    * Create a crosstab with one row header, one column header and one
    * summary column.
    */
   public CrossTabFilter(TableLens table, int rowh, int colh, int sum, Formula formula) {
      this(table, new int[] {rowh}, new int[] {colh}, new int[] {sum},
           new Formula[] {formula});
   }

   /**
    * Create a crosstab.
    * @param table the table.
    * @param rowh the row header columns.
    * @param colh the column header columns.
    * @param sums the summary columns.
    * @param formulas the formula of each summary column.
    */
   public CrossTabFilter(TableLens table, int[] rowh, int[] colh, int[] sums,
                         Formula[] formulas) {
      super(table);
      this.rowh = rowh == null ? new int[0] : rowh;
      this.colh = colh == null ? new int[0] : colh;
      this.sums = sums;
      this.formulas = formulas;
      this.rowComps = new Comparer[this.rowh.length];
      this.colComps = new Comparer[this.colh.length];
      this.rowTopN = new TopN[this.rowh.length];
      this.colTopN = new TopN[this.colh.length];
      this.sumHeaders = sums.length > 1;
   }

   /**
    * Compute again on next access.
    */
   @Override
   public synchronized void invalidate() {
      data = null;
   }

   @Override
   public void setTable(TableLens table) {
      super.setTable(table);
      invalidate();
   }

   /**
    * Leave out the total row of all rows.
    */
   public void setSuppressRowGrandTotal(boolean suppress) {
      this.noTotalRow = suppress;
      invalidate();
   }

   /**
    * Leave out the total column of all columns.
    */
   public void setSuppressColumnGrandTotal(boolean suppress) {
      this.noTotalCol = suppress;
      invalidate();
   }

   /**
    * Set which row header levels have no group total: a true item leaves
    * out the total row of each group of that level. The innermost level has
    * no group total.
    */
   public void setSuppressRowGroupTotal(boolean[] suppress) {
      this.noRowGroup = suppress == null ? new boolean[0] : suppress;
      invalidate();
   }

   /**
    * Set which column header levels have no group total.
    */
   public void setSuppressColumnGroupTotal(boolean[] suppress) {
      this.noColGroup = suppress == null ? new boolean[0] : suppress;
      invalidate();
   }

   /**
    * Leave out the subtotal rows: the group totals of the row header levels
    * that the group total flags don't name.
    */
   public void setSuppressRowSubtotal(boolean suppress) {
      this.noRowSub = suppress;
      invalidate();
   }

   /**
    * Leave out the subtotal columns: the group totals of the column header
    * levels that the group total flags don't name.
    */
   public void setSuppressColumnSubtotal(boolean suppress) {
      this.noColSub = suppress;
      invalidate();
   }

   /**
    * Set if the top N of an inner level is ranked over the values
    * aggregated across all outer groups (the same values are kept in every
    * group), rather than inside each outer group.
    */
   public void setAggregateTopN(boolean agg) {
      this.aggTopN = agg;
      invalidate();
   }

   /**
    * Keep the top (or bottom) N values of a row header level, ranked by a
    * summary.
    * @param level the row header level.
    * @param sumcol the index of the summary ranked by.
    * @param n the number of values kept, 0 for all.
    * @param reverse true to keep the smallest.
    * @param others true to gather the other values in one "Others" row.
    */
   public void setRowTopN(int level, int sumcol, int n, boolean reverse, boolean others) {
      if(level >= 0 && level < rowTopN.length) {
         rowTopN[level] = n > 0 ? new TopN(sumcol, n, reverse, others) : null;
         invalidate();
      }
   }

   /**
    * Keep the top (or bottom) N values of a column header level.
    * @see #setRowTopN
    */
   public void setColTopN(int level, int sumcol, int n, boolean reverse, boolean others) {
      if(level >= 0 && level < colTopN.length) {
         colTopN[level] = n > 0 ? new TopN(sumcol, n, reverse, others) : null;
         invalidate();
      }
   }

   /**
    * Set the order of the values of a row header level; values the order
    * finds equal (a range, a named group) are one row.
    */
   public void setRowHeaderComparer(int level, SortOrder order) {
      if(level >= 0 && level < rowComps.length) {
         rowComps[level] = order;
         invalidate();
      }
   }

   /**
    * Set the order of the values of a column header level.
    */
   public void setColHeaderComparer(int level, SortOrder order) {
      if(level >= 0 && level < colComps.length) {
         colComps[level] = order;
         invalidate();
      }
   }

   /**
    * Sort the values of every row header level in an order of SortOrder
    * (SORT_ASC, SORT_DESC, SORT_ORIGINAL).
    */
   public void setRowHeaderSorting(int order) {
      for(int i = 0; i < rowComps.length; i++) {
         rowComps[i] = new SortOrder(order);
      }

      invalidate();
   }

   /**
    * Sort the values of every column header level in an order of SortOrder.
    */
   public void setColHeaderSorting(int order) {
      for(int i = 0; i < colComps.length; i++) {
         colComps[i] = new SortOrder(order);
      }

      invalidate();
   }

   /**
    * Put the summaries side by side in columns (default), or one below the
    * other in rows of each row header value.
    */
   public void setSummarySideBySide(boolean side) {
      this.sideBySide = side;
      invalidate();
   }

   /**
    * Show the headers of the row header columns in the first row.
    */
   public void setKeepColumnHeaders(boolean keep) {
      this.keepHeaders = keep;
      invalidate();
   }

   /**
    * Show a label (formula and column) for each summary; by default shown
    * when there is more than one summary.
    */
   public void setShowSummaryHeaders(boolean show) {
      this.sumHeaders = show;
      invalidate();
   }

   /**
    * Show a row header value on every row of its group instead of only the
    * first (default true).
    */
   public void setRepeatRowLabels(boolean repeat) {
      this.repeatLabels = repeat;
      invalidate();
   }

   /**
    * Put the total rows above the rows they total.
    */
   public void setRowTotalOnTop(boolean top) {
      this.rowTotalTop = top;
      invalidate();
   }

   /**
    * Put the total columns before the columns they total.
    */
   public void setColumnTotalOnFirst(boolean first) {
      this.colTotalFirst = first;
      invalidate();
   }

   /**
    * Set what a percentage summary is a percentage of: 1 the total of its
    * column, 2 the total of its row. Other values are ignored.
    */
   public void setPercentageDirection(int dir) {
      if(dir == 1 || dir == 2) {
         this.pctDir = dir;
         invalidate();
      }
   }

   /**
    * Set the format of the percentage summaries; null leaves them numbers
    * (the ratio).
    */
   public void setPercentFormat(Format fmt) {
      this.pctFormat = fmt;
      invalidate();
   }

   /**
    * Set the grid lines of the column labels, row labels and cells.
    */
   public void setGrid(CrosstabGrid grid) {
      this.grid = grid;
   }

   /**
    * Show a header (a summary label, a total label, a row header name or a
    * header value) as another text.
    */
   public void setHeader(Object key, Object val) {
      if(key != null) {
         if(val == null) {
            headers.remove(key);
         }
         else {
            headers.put(key, val);
         }

         invalidate();
      }
   }

   /**
    * Get the labels of the summaries, as they are before setHeader.
    */
   public Object[] getHeaders() {
      Object[] arr = new Object[sums.length];

      for(int i = 0; i < arr.length; i++) {
         arr[i] = sumHeader(i);
      }

      return arr;
   }

   /**
    * Set the label of the total rows and columns, null for "Total".
    */
   public void setTotalLabel(String label) {
      this.totalLabel = label == null ? "Total" : label;
      invalidate();
   }

   /**
    * Show 0 instead of an empty cell where no row has the header values.
    */
   public void setFillBlankWithZero(boolean fill) {
      this.fillZero = fill;
      invalidate();
   }

   /**
    * Set if the formulas give a default result when there is no value.
    */
   public void setDefaultResult(boolean def) {
      for(int i = 0; i < formulas.length; i++) {
         if(formulas[i] != null) {
            formulas[i].setDefaultResult(def);
         }
      }

      invalidate();
   }

   @Override
   public int getRowCount() {
      return getData().length;
   }

   @Override
   public boolean moreRows(int row) {
      return row < getData().length;
   }

   @Override
   public int getColCount() {
      Object[][] data = getData();
      return data.length == 0 ? 0 : data[0].length;
   }

   @Override
   public int getHeaderRowCount() {
      getData();
      return hrows;
   }

   @Override
   public int getHeaderColCount() {
      getData();
      return hcols;
   }

   @Override
   public int getTrailerRowCount() {
      getData();
      return trows;
   }

   @Override
   public int getTrailerColCount() {
      getData();
      return tcols;
   }

   @Override
   public int getBaseRowIndex(int row) {
      return -1;
   }

   @Override
   public int getBaseColIndex(int col) {
      return col >= 0 && col < rowh.length ? rowh[col] : -1;
   }

   @Override
   protected int getAttributeRow(int r) {
      return r < 0 ? r : Math.min(r, table.getHeaderRowCount());
   }

   @Override
   public Class getColType(int col) {
      return col >= 0 && col < rowh.length ? table.getColType(rowh[col]) : Object.class;
   }

   @Override
   public Object getObject(int r, int c) {
      return getData()[r][c];
   }

   @Override
   public int getRowBorder(int r, int c) {
      int type = getRowLine(r, c);
      int style = grid == null || type < 0 ? -1 : grid.getBorder(type);
      return style >= 0 ? style : super.getRowBorder(r, c);
   }

   @Override
   public int getColBorder(int r, int c) {
      int type = getColLine(r, c);
      int style = grid == null || type < 0 ? -1 : grid.getBorder(type);
      return style >= 0 ? style : super.getColBorder(r, c);
   }

   @Override
   public Color getRowBorderColor(int r, int c) {
      int type = getRowLine(r, c);
      Color color = grid == null || type < 0 ? null : grid.getBorderColor(type);
      return color != null ? color : super.getRowBorderColor(r, c);
   }

   @Override
   public Color getColBorderColor(int r, int c) {
      int type = getColLine(r, c);
      Color color = grid == null || type < 0 ? null : grid.getBorderColor(type);
      return color != null ? color : super.getColBorderColor(r, c);
   }

   /**
    * Get the grid line below a cell (r -1 is the top edge).
    */
   private int getRowLine(int r, int c) {
      Object[][] res = getData();
      int nrow = res.length;
      int ncol = nrow == 0 ? 0 : res[0].length;

      if(c < 0 || c >= ncol) {
         return -1;
      }

      if(c >= hcols) {
         if(r < hrows - 1) {
            return r < 0 ? CrosstabGrid.COL_TOP : CrosstabGrid.COL_HORIZONTAL;
         }

         if(r == hrows - 1) {
            return CrosstabGrid.COL_BOTTOM;
         }

         return r == nrow - 1 ? CrosstabGrid.CELL_BOTTOM : CrosstabGrid.CELL_HORIZONTAL;
      }

      if(r < hrows - 1) {
         return -1;
      }

      if(r == hrows - 1) {
         return CrosstabGrid.ROW_TOP;
      }

      return r == nrow - 1 ? CrosstabGrid.ROW_BOTTOM : CrosstabGrid.ROW_HORIZONTAL;
   }

   /**
    * Get the grid line on the right of a cell (c -1 is the left edge).
    */
   private int getColLine(int r, int c) {
      Object[][] res = getData();
      int nrow = res.length;
      int ncol = nrow == 0 ? 0 : res[0].length;

      if(r < 0 || r >= nrow) {
         return -1;
      }

      if(r < hrows) {
         if(c < hcols - 1) {
            return -1;
         }

         if(c == hcols - 1) {
            return CrosstabGrid.COL_LEFT;
         }

         return c == ncol - 1 ? CrosstabGrid.COL_RIGHT : CrosstabGrid.COL_VERTICAL;
      }

      if(c < hcols - 1) {
         return c < 0 ? CrosstabGrid.ROW_LEFT : CrosstabGrid.ROW_VERTICAL;
      }

      if(c == hcols - 1) {
         return CrosstabGrid.ROW_RIGHT;
      }

      return c == ncol - 1 ? CrosstabGrid.CELL_RIGHT : CrosstabGrid.CELL_VERTICAL;
   }

   /**
    * Get the header values of a cell: the name of each row header column
    * and column header column of the table (its header), to the value of
    * the cell's row or column. A total row or column has no value of the
    * headers it totals.
    * @param map the map to add to, null for a new one.
    */
   public java.util.Map getKeyValuePairs(int r, int c, java.util.Map map) {
      getData();
      map = map == null ? new Hashtable() : map;

      if(r >= hrows && r < rowEntries.length) {
         for(int j = 0; j < rowh.length; j++) {
            putKey(map, rowh[j], rowEntries[r].keys[j]);
         }
      }

      if(c >= hcols && c < colEntries.length) {
         for(int i = 0; i < colh.length; i++) {
            putKey(map, colh[i], colEntries[c].keys[i]);
         }
      }

      return map;
   }

   private void putKey(java.util.Map map, int col, Object val) {
      Object hdr = table.getHeaderRowCount() > 0 ? table.getObject(0, col) : null;

      if(hdr != null && val != null) {
         map.put(hdr.toString(), val);
      }
   }

   /**
    * Build the crosstab on first use.
    */
   private synchronized Object[][] getData() {
      if(data != null) {
         return data;
      }

      int from = table.getHeaderRowCount();
      int to = from;

      while(table.moreRows(to)) {
         to++;
      }

      to -= table.getTrailerRowCount();
      BitSet all = new BitSet();
      all.set(from, Math.max(from, to));
      int nsum = sums.length;
      boolean stacked = !sideBySide && nsum > 1;
      int rstep = stacked ? nsum : 1; // rows of a row value
      int cstep = stacked ? 1 : nsum; // columns of a column value

      Vector rlist = entries(all, rowh, rowComps, rowTopN, noRowGroup, noRowSub,
                             noTotalRow, rowTotalTop);
      Vector clist = entries(all, colh, colComps, colTopN, noColGroup, noColSub,
                             noTotalCol, colTotalFirst);
      hrows = Math.max(1, colh.length) + (!stacked && sumHeaders ? 1 : 0);
      hcols = rowh.length + (stacked && sumHeaders ? 1 : 0);
      int nrow = hrows + rlist.size() * rstep;
      int ncol = hcols + clist.size() * cstep;
      Object[][] res = new Object[nrow][ncol];
      Entry[] rows = new Entry[nrow];
      Entry[] cols = new Entry[ncol];
      int[] rsum = new int[nrow];
      int[] csum = new int[ncol];
      trows = !noTotalRow && !rowTotalTop ? rstep : 0;
      tcols = !noTotalCol && !colTotalFirst ? cstep : 0;

      // row header names
      for(int j = 0; j < rowh.length && keepHeaders && from > 0; j++) {
         res[0][j] = table.getObject(0, rowh[j]);
      }

      // column header values, summary labels
      for(int k = 0; k < clist.size(); k++) {
         Entry ce = (Entry) clist.elementAt(k);

         for(int s = 0; s < cstep; s++) {
            int c = hcols + k * cstep + s;
            cols[c] = ce;
            csum[c] = s;

            for(int i = 0; i < colh.length; i++) {
               res[i][c] = ce.labels[i];
            }

            if(colh.length == 0 && ce.total == GRAND) {
               res[0][c] = totalLabel;
            }

            if(!stacked && sumHeaders) {
               res[hrows - 1][c] = sumHeader(s);
            }
         }
      }

      // row header values, cells
      for(int i = 0; i < rlist.size(); i++) {
         Entry re = (Entry) rlist.elementAt(i);

         for(int s = 0; s < rstep; s++) {
            int r = hrows + i * rstep + s;
            rows[r] = re;
            rsum[r] = s;
            Entry prev = r > hrows ? rows[r - 1] : null;
            boolean same = prev != null && !repeatLabels;

            for(int j = 0; j < rowh.length; j++) {
               same = same && equalsValue(prev.labels[j], re.labels[j]);
               res[r][j] = same ? null : re.labels[j];
            }

            if(rowh.length == 0 && re.total == GRAND && hcols > 0) {
               res[r][0] = totalLabel;
            }

            if(stacked && sumHeaders) {
               res[r][rowh.length] = sumHeader(s);
            }

            for(int c = hcols; c < ncol; c++) {
               res[r][c] = cell(re, cols[c], stacked ? s : csum[c], all);
            }
         }
      }

      // headers shown as other texts
      for(int r = 0; r < nrow && !headers.isEmpty(); r++) {
         for(int c = 0; c < ncol; c++) {
            if((r < hrows || c < hcols) && res[r][c] != null &&
               headers.containsKey(res[r][c]))
            {
               res[r][c] = headers.get(res[r][c]);
            }
         }
      }

      rowEntries = rows;
      colEntries = cols;
      return data = res;
   }

   /**
    * Compute a cell: a summary over the rows of the table with the row and
    * column values; a percentage summary divided by the total of its column
    * or row.
    */
   private Object cell(Entry re, Entry ce, int s, BitSet all) {
      BitSet rows = (BitSet) re.rows.clone();
      rows.and(ce.rows);
      Object val = rows.isEmpty() ? null : summarize(s, rows);

      if(val == null) {
         return fillZero ? Integer.valueOf(0) : null;
      }

      Formula f = formulas[s];
      int ptype = f instanceof PercentageFormula ?
         ((PercentageFormula) f).getPercentageType() : PercentageFormula.PERCENTAGE_NONE;

      if(ptype == PercentageFormula.PERCENTAGE_NONE || !(val instanceof Number)) {
         return val;
      }

      boolean group = ptype == PercentageFormula.PERCENTAGE_OF_GROUP;
      BitSet trows;

      if(pctDir == 1) {
         trows = (BitSet) (group ? re.parent : all).clone();
         trows.and(ce.rows);
      }
      else {
         trows = (BitSet) re.rows.clone();
         trows.and(group ? ce.parent : all);
      }

      Object total = summarize(s, trows);
      double d = total instanceof Number ? ((Number) total).doubleValue() : 0;

      if(d == 0) {
         return null;
      }

      Double pct = Double.valueOf(((Number) val).doubleValue() / d);
      return pctFormat == null ? (Object) pct : pctFormat.format(pct);
   }

   /**
    * Get the rows or columns of the crosstab of one direction, in order.
    */
   private Vector entries(BitSet all, int[] dims, Comparer[] comps, TopN[] topn,
                          boolean[] nogroup, boolean nosub, boolean nogrand,
                          boolean first)
   {
      Vector list = new Vector();
      Entry grand = null;

      if(!nogrand) {
         grand = new Entry(dims.length, all, all, GRAND);

         if(dims.length > 0) {
            grand.labels[0] = totalLabel;
         }
      }

      if(grand != null && first) {
         list.addElement(grand);
      }

      if(dims.length == 0) {
         list.addElement(new Entry(0, all, all, DETAIL));
      }
      else {
         Vector nodes = groups(all, 0, dims, comps, topn);
         flatten(nodes, 0, new Object[dims.length], all, dims, comps, topn, nogroup,
                 nosub, first, list);
      }

      if(grand != null && !first) {
         list.addElement(grand);
      }

      return list;
   }

   /**
    * Add the entries of the groups of a level, with their group totals.
    */
   private void flatten(Vector nodes, int level, Object[] path, BitSet parent, int[] dims,
                        Comparer[] comps, TopN[] topn, boolean[] nogroup, boolean nosub,
                        boolean first, Vector list)
   {
      for(int i = 0; i < nodes.size(); i++) {
         Node node = (Node) nodes.elementAt(i);
         path[level] = node.label;

         if(level == dims.length - 1) {
            Entry entry = new Entry(dims.length, node.rows, parent, DETAIL);
            System.arraycopy(path, 0, entry.labels, 0, dims.length);
            System.arraycopy(path, 0, entry.keys, 0, dims.length);
            list.addElement(entry);
            continue;
         }

         boolean total = level < nogroup.length ? !nogroup[level] : !nosub;
         Entry entry = null;

         if(total) {
            entry = new Entry(dims.length, node.rows, parent, level);
            System.arraycopy(path, 0, entry.labels, 0, level + 1);
            System.arraycopy(path, 0, entry.keys, 0, level + 1);
            entry.labels[level + 1] = totalLabel;
         }

         if(entry != null && first) {
            list.addElement(entry);
         }

         Vector children = groups(node.rows, level + 1, dims, comps, topn);
         flatten(children, level + 1, path, node.rows, dims, comps, topn, nogroup, nosub,
                 first, list);

         if(entry != null && !first) {
            list.addElement(entry);
         }
      }
   }

   /**
    * Gather the rows into the groups of a level, in order, keeping the top
    * N groups.
    * @param rows the rows of the enclosing group.
    */
   private Vector groups(BitSet rows, int level, int[] dims, Comparer[] comps,
                         TopN[] topn)
   {
      Vector nodes = split(rows, dims[level], comps[level]);
      TopN top = topn[level];

      if(top == null || top.sumcol < 0 || top.sumcol >= sums.length) {
         return nodes;
      }

      Vector kept;

      if(aggTopN && level > 0) {
         // rank over the values of the level in all rows, keep those values
         Vector ranked = rank(split(getAllRows(), dims[level], comps[level]), top);
         kept = new Vector();

         for(int i = 0; i < ranked.size() && i < top.n; i++) {
            Node best = (Node) ranked.elementAt(i);

            for(int j = 0; j < nodes.size(); j++) {
               Node node = (Node) nodes.elementAt(j);

               if(compare(comps[level], node.value, best.value) == 0) {
                  kept.addElement(node);
               }
            }
         }
      }
      else {
         Vector ranked = rank(nodes, top);
         kept = new Vector(ranked.subList(0, Math.min(top.n, ranked.size())));
      }

      if(top.others && kept.size() < nodes.size()) {
         Node rest = new Node(null, OTHERS);

         for(int i = 0; i < nodes.size(); i++) {
            Node node = (Node) nodes.elementAt(i);

            if(!kept.contains(node)) {
               rest.rows.or(node.rows);
            }
         }

         kept.addElement(rest);
      }

      return kept;
   }

   /**
    * Get all data rows of the table.
    */
   private BitSet getAllRows() {
      BitSet all = new BitSet();
      int from = table.getHeaderRowCount();
      int to = from;

      while(table.moreRows(to)) {
         to++;
      }

      all.set(from, Math.max(from, to - table.getTrailerRowCount()));
      return all;
   }

   /**
    * Sort groups by a summary, largest first (smallest first if reversed).
    */
   private Vector rank(Vector nodes, TopN top) {
      Object[] vals = new Object[nodes.size()];
      Integer[] idx = new Integer[vals.length];

      for(int i = 0; i < vals.length; i++) {
         vals[i] = summarize(top.sumcol, ((Node) nodes.elementAt(i)).rows);
         idx[i] = Integer.valueOf(i);
      }

      java.util.Arrays.sort(idx, (a, b) -> {
         Object v1 = vals[a.intValue()];
         Object v2 = vals[b.intValue()];

         // empty summaries rank last
         if(v1 == null || v2 == null) {
            return v1 == v2 ? 0 : (v1 == null ? 1 : -1);
         }

         int rc = SortFilter.compareValues(v1, v2);
         return top.reverse ? rc : -rc;
      });

      Vector res = new Vector();

      for(int i = 0; i < idx.length; i++) {
         res.addElement(nodes.elementAt(idx[i].intValue()));
      }

      return res;
   }

   /**
    * Split rows into groups of equal values of a column, in the order of the
    * comparer (ascending without one). A sort order keeping the original
    * order groups equal values in the order they first come.
    */
   private Vector split(BitSet rows, int col, Comparer comp) {
      Vector nodes = new Vector();

      if(comp instanceof SortOrder &&
         ((SortOrder) comp).getOrder() == SortOrder.SORT_ORIGINAL)
      {
         for(int r = rows.nextSetBit(0); r >= 0; r = rows.nextSetBit(r + 1)) {
            Object val = table.getObject(r, col);
            Node node = null;

            for(int i = 0; i < nodes.size() && node == null; i++) {
               Node n = (Node) nodes.elementAt(i);
               node = equalsValue(n.value, val) ? n : null;
            }

            if(node == null) {
               nodes.addElement(node = new Node(val, val));
            }

            node.rows.set(r);
         }

         return nodes;
      }

      Integer[] idx = new Integer[rows.cardinality()];

      for(int r = rows.nextSetBit(0), i = 0; r >= 0; r = rows.nextSetBit(r + 1)) {
         idx[i++] = Integer.valueOf(r);
      }

      java.util.Arrays.sort(idx, (a, b) -> compare(comp, table.getObject(a.intValue(), col),
                                                     table.getObject(b.intValue(), col)));
      Node node = null;

      for(int i = 0; i < idx.length; i++) {
         int r = idx[i].intValue();
         Object val = table.getObject(r, col);

         if(node == null || compare(comp, node.value, val) != 0) {
            String name = comp instanceof SortOrder ?
               ((SortOrder) comp).getGroupName(val) : null;
            nodes.addElement(node = new Node(val, name != null ? name : val));
         }

         node.rows.set(r);
      }

      return nodes;
   }

   private static int compare(Comparer comp, Object v1, Object v2) {
      return comp != null ? comp.compare(v1, v2) : SortFilter.compareValues(v1, v2);
   }

   private static boolean equalsValue(Object v1, Object v2) {
      return SortFilter.compareValues(v1, v2) == 0;
   }

   private Object sumHeader(int s) {
      Object hdr = table.getHeaderRowCount() > 0 ? table.getObject(0, sums[s]) : null;
      return (formulas[s] == null ? "" : formulas[s].getName()) + "(" + hdr + ")";
   }

   /**
    * Summarize a summary column over rows.
    */
   private Object summarize(int s, BitSet rows) {
      Formula f = formulas[s];

      if(f == null) {
         return null;
      }

      f.reset();

      for(int r = rows.nextSetBit(0); r >= 0; r = rows.nextSetBit(r + 1)) {
         if(f instanceof Formula2) {
            int[] cols = ((Formula2) f).getSecondaryColumns();
            Object[] vals = new Object[cols.length + 1];
            vals[0] = table.getObject(r, sums[s]);

            for(int k = 0; k < cols.length; k++) {
               vals[k + 1] = table.getObject(r, cols[k]);
            }

            ((Formula2) f).addValue(vals);
         }
         else {
            f.addValue(table.getObject(r, sums[s]));
         }
      }

      return f.getResult();
   }

   /**
    * A group of rows with one value (or one range, one named group) of a
    * header level.
    */
   private static class Node {
      Node(Object value, Object label) {
         this.value = value;
         this.label = label;
      }

      Object value;
      Object label;
      BitSet rows = new BitSet();
   }

   /**
    * A row (or column) of the crosstab: the header labels shown, the header
    * values it stands for (null for a level it totals), the table rows it
    * covers and those of its enclosing group.
    */
   private static class Entry {
      Entry(int n, BitSet rows, BitSet parent, int total) {
         this.labels = new Object[n];
         this.keys = new Object[n];
         this.rows = rows;
         this.parent = parent;
         this.total = total;
      }

      Object[] labels;
      Object[] keys;
      BitSet rows;
      BitSet parent;
      int total;
   }

   /**
    * The top N of a level.
    */
   private static class TopN implements java.io.Serializable {
      TopN(int sumcol, int n, boolean reverse, boolean others) {
         this.sumcol = sumcol;
         this.n = n;
         this.reverse = reverse;
         this.others = others;
      }

      int sumcol;
      int n;
      boolean reverse;
      boolean others;
   }

   private static final int DETAIL = -1;
   private static final int GRAND = -2;
   private static final String OTHERS = "Others";
   private int[] rowh;
   private int[] colh;
   private int[] sums;
   private Formula[] formulas;
   private Comparer[] rowComps;
   private Comparer[] colComps;
   private TopN[] rowTopN;
   private TopN[] colTopN;
   private boolean noTotalRow;
   private boolean noTotalCol;
   private boolean[] noRowGroup = new boolean[0];
   private boolean[] noColGroup = new boolean[0];
   private boolean noRowSub = true;
   private boolean noColSub = true;
   private boolean aggTopN;
   private boolean sideBySide = true;
   private boolean keepHeaders = true;
   private boolean sumHeaders;
   private boolean repeatLabels = true;
   private boolean rowTotalTop;
   private boolean colTotalFirst;
   private int pctDir = 1;
   private Format pctFormat = NumberFormat.getPercentInstance();
   private CrosstabGrid grid;
   private Hashtable headers = new Hashtable();
   private boolean fillZero;
   private String totalLabel = "Total";
   private transient Object[][] data;
   private transient Entry[] rowEntries;
   private transient Entry[] colEntries;
   private transient int hrows;
   private transient int hcols;
   private transient int trows;
   private transient int tcols;
}
