package fendato.report.internal.table;

import fendato.report.TableLens;

/**
 * A table whose spanned cells are cut into rows of their own where a span crosses a page: a
 * split row continues a span started on an earlier page. The RTF export writes a split row only
 * as the first row of a page segment, and writes no merge continuation for such a table.
 */
public interface SpanTableLens extends TableLens {
   /**
    * Check if a row continues a span cut at an earlier page.
    * @param row the row index.
    */
   public boolean isSplitRow(int row);
}
