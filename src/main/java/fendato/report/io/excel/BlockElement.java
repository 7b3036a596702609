package fendato.report.io.excel;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The cell table of a sheet: the column records, the DIMENSIONS record and
 * the rows in blocks of 32, each block its ROW records, its cells in row and
 * column order and a DBCELL record. getIndexArray gives the positions of the
 * DBCELL records for the INDEX record.
 */
public class BlockElement implements BiffElement {
   /**
    * Create an empty cell table.
    */
   public static BlockElement createBlockElement() {
      return new BlockElement();
   }

   /**
    * Add the record of a column.
    */
   public void addCol(ColInfoBiffElement col) {
      cols.addElement(col);
      layout = null;
   }

   /**
    * Add the record of a row. A row added twice keeps the last record.
    */
   public void addRow(RowBiffElement row) {
      rows.put(Integer.valueOf(row.getRowNumber()), row);
      layout = null;
   }

   /**
    * Add a cell. A cell added again at the same place replaces the first.
    */
   public void addCell(CellBiffElement cell) {
      cells.put(Long.valueOf(((long) cell.getRow() << 16) | cell.getCol()), cell);
      layout = null;
   }

   /**
    * Get the positions of the DBCELL records, from the start of this table.
    */
   public int[] getIndexArray() {
      getLayout();
      int[] arr = new int[dbcells.size()];

      for(int i = 0; i < arr.length; i++) {
         arr[i] = dbcells.get(i).intValue();
      }

      return arr;
   }

   @Override
   public void write(DataOutput output) throws IOException {
      for(BiffElement elem : getLayout()) {
         elem.write(output);
      }
   }

   @Override
   public int getBinaryLength() {
      int len = 0;

      for(BiffElement elem : getLayout()) {
         len += elem.getBinaryLength();
      }

      return len;
   }

   /**
    * Lay out the records in their order in the stream.
    */
   private List<BiffElement> getLayout() {
      if(layout != null) {
         return layout;
      }

      layout = new ArrayList<>();
      dbcells = new ArrayList<>();
      int pos = 0;

      for(int i = 0; i < cols.size(); i++) {
         pos += add((BiffElement) cols.elementAt(i));
      }

      pos += add(createDimensions());

      TreeMap<Integer, List<CellBiffElement>> byrow = new TreeMap<>();

      for(CellBiffElement cell : cells.values()) {
         byrow.computeIfAbsent(Integer.valueOf(cell.getRow()),
                               k -> new ArrayList<>()).add(cell);
      }

      List<Integer> rownums = new ArrayList<>(rows.keySet());

      for(Integer r : byrow.keySet()) {
         if(!rows.containsKey(r)) {
            rownums.add(r);
         }
      }

      rownums.sort(null);

      for(int start = 0; start < rownums.size(); start += 32) {
         int end = Math.min(start + 32, rownums.size());
         int blockStart = pos;
         int prev = pos;

         for(int i = start; i < end; i++) {
            Integer r = rownums.get(i);
            RowBiffElement row = rows.get(r);
            pos += add(row != null ? row :
                       new RowBiffElement(r.intValue(), 15, 15));

            if(i == start) {
               prev = pos;
            }
         }

         byte[] db = new byte[4 + (end - start) * 2];
         int k = 4;

         for(int i = start; i < end; i++) {
            List<CellBiffElement> list = byrow.get(rownums.get(i));
            int off = pos - prev;
            prev = pos;
            db[k++] = (byte) off;
            db[k++] = (byte) (off >>> 8);

            if(list != null) {
               for(CellBiffElement cell : list) {
                  pos += add(cell);
               }
            }
         }

         int back = pos - blockStart;
         db[0] = (byte) back;
         db[1] = (byte) (back >>> 8);
         db[2] = (byte) (back >>> 16);
         db[3] = (byte) (back >>> 24);
         dbcells.add(Integer.valueOf(pos));
         pos += add(new BaseBiffElement(0xD7, db));
      }

      return layout;
   }

   private int add(BiffElement elem) {
      layout.add(elem);
      return elem.getBinaryLength();
   }

   /**
    * Create the DIMENSIONS record: the first row and column used and the
    * ones after the last.
    */
   private BiffElement createDimensions() {
      int r1 = 0, r2 = 0, c1 = 0, c2 = 0;

      if(!cells.isEmpty()) {
         r1 = Integer.MAX_VALUE;
         c1 = Integer.MAX_VALUE;

         for(CellBiffElement cell : cells.values()) {
            r1 = Math.min(r1, cell.getRow());
            r2 = Math.max(r2, cell.getRow() + 1);
            c1 = Math.min(c1, cell.getCol());
            c2 = Math.max(c2, cell.getCol() + 1);
         }
      }

      boolean biff8 = BiffConstants.getVersion() == BiffConstants.BIFF8;
      byte[] data = new byte[biff8 ? 14 : 10];
      int i = 0;
      int[] vals = biff8 ? new int[] {r1, r1 >>> 16, r2, r2 >>> 16, c1, c2, 0}
         : new int[] {r1, r2, c1, c2, 0};

      for(int v : vals) {
         data[i++] = (byte) v;
         data[i++] = (byte) (v >>> 8);
      }

      return new BaseBiffElement(0x200, data);
   }

   private Vector cols = new Vector();
   private Map<Integer, RowBiffElement> rows = new TreeMap<>();
   private Map<Long, CellBiffElement> cells = new TreeMap<>();
   private List<BiffElement> layout;
   private List<Integer> dbcells;
}
