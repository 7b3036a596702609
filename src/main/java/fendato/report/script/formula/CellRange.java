package fendato.report.script.formula;

/**
 * A rectangular range of cells in a formula, written
 * <code>[r1,c1]:[r2,c2]</code>: the cells from row r1, column c1 to row r2,
 * column c2 (either corner first). Formulas of calc and freehand tables use
 * it in summaries, and it is moved with the cells when rows or columns are
 * inserted, removed or cells are moved.
 */
public class CellRange {
   /**
    * Create a range from two corners.
    */
   public CellRange(int row1, int col1, int row2, int col2) {
      this.row1 = row1;
      this.col1 = col1;
      this.row2 = row2;
      this.col2 = col2;
   }

   /**
    * Parse a range in the <code>[r1,c1]:[r2,c2]</code> form.
    * @throws Exception if the text is not a range.
    */
   public static CellRange parse(String text) throws Exception {
      String spec = text.trim();
      int colon = spec.indexOf("]:[");

      if(!spec.startsWith("[") || !spec.endsWith("]") || colon < 0) {
         throw new Exception("Invalid cell range: " + text);
      }

      int[] from = parseCell(spec.substring(1, colon), text);
      int[] to = parseCell(spec.substring(colon + 3, spec.length() - 1), text);

      return new CellRange(from[0], from[1], to[0], to[1]);
   }

   /**
    * Parse one corner, <code>row,col</code>.
    */
   private static int[] parseCell(String cell, String text) throws Exception {
      int comma = cell.indexOf(',');

      if(comma < 0) {
         throw new Exception("Invalid cell range: " + text);
      }

      return new int[] {Integer.parseInt(cell.substring(0, comma).trim()),
                        Integer.parseInt(cell.substring(comma + 1).trim())};
   }

   /**
    * Move the range with the cells it refers to. Cells at or after row
    * <code>row</code> have moved by <code>rmove</code> rows, and cells at
    * or after column <code>col</code> by <code>cmove</code> columns; the
    * corners of the range in those rows and columns move with them. Passing
    * -1 for row and col moves the whole range.
    * @param row the first row that moved.
    * @param col the first column that moved.
    * @param rmove the rows moved.
    * @param cmove the columns moved.
    */
   public void adjustIndex(int row, int col, int rmove, int cmove) {
      if(row1 >= row) {
         row1 += rmove;
      }

      if(row2 >= row) {
         row2 += rmove;
      }

      if(col1 >= col) {
         col1 += cmove;
      }

      if(col2 >= col) {
         col2 += cmove;
      }
   }

   /**
    * Get the first row of the range.
    */
   public int getFirstRow() {
      return Math.min(row1, row2);
   }

   /**
    * Get the last row of the range.
    */
   public int getLastRow() {
      return Math.max(row1, row2);
   }

   /**
    * Get the first column of the range.
    */
   public int getFirstCol() {
      return Math.min(col1, col2);
   }

   /**
    * Get the last column of the range.
    */
   public int getLastCol() {
      return Math.max(col1, col2);
   }

   /**
    * Get the range in the form parse reads.
    */
   public String toString() {
      return "[" + row1 + "," + col1 + "]:[" + row2 + "," + col2 + "]";
   }

   private int row1, col1, row2, col2;
}
