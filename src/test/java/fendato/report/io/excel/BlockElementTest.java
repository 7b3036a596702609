/*
 * Writes a block of three number cells in two rows, then walks the bytes record by record to find
 * the row, cell and DBCELL positions, and checks the DBCELL's two row offsets against them.
 */
package fendato.report.io.excel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BlockElementTest {
   @Test
   void dbcellGivesTheOffsetsOfEachRowsFirstCell() throws Exception {
      BlockElement block = BlockElement.createBlockElement();
      block.addCell(NumberBiffElement.createNumberBiffElement(0, 0, 15, 1));
      block.addCell(NumberBiffElement.createNumberBiffElement(0, 1, 15, 2));
      block.addCell(NumberBiffElement.createNumberBiffElement(1, 0, 15, 3));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      block.write(new DataOutputStreamLfirst(out));
      ByteBuffer buf = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
      List<Integer> rows = new ArrayList<>();
      List<Integer> cells = new ArrayList<>();
      int dbcell = -1;

      while(buf.hasRemaining()) {
         int pos = buf.position();
         // The mask reads the type and the length as unsigned 16-bit values.
         int type = buf.getShort() & 0xFFFF;
         int len = buf.getShort() & 0xFFFF;

         if(type == 0x0208) {
            rows.add(pos);
         }
         else if(type == 0x0203) {
            cells.add(pos);
         }
         else if(type == 0xD7) {
            dbcell = pos;
         }

         // Each record is a four-byte header, type then length, followed by len body bytes.
         buf.position(pos + 4 + len);
      }

      // the first from the second ROW record, the next from the first cell of the row before
      assertEquals(cells.get(0) - rows.get(1), buf.getShort(dbcell + 8));
      // Row 0 holds cells 0 and 1, so cells.get(2) is the first cell of row 1.
      assertEquals(cells.get(2) - cells.get(0), buf.getShort(dbcell + 10));
   }
}
