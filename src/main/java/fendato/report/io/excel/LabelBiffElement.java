package fendato.report.io.excel;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * BIFF element for the <b>LABEL</b> record: a cell holding a string, in
 * 8 bit characters (BIFF5).
 */
public class LabelBiffElement extends CellBiffElement {
   /**
    * Create a label cell.
    * @param row the row of the cell.
    * @param col the column of the cell.
    * @param xfIdx the index of the cell format.
    * @param label the string.
    */
   protected LabelBiffElement(int row, int col, int xfIdx, String label) {
      super(0x0204, 0, row, col, xfIdx);
      setContent(label);
   }

   @Override
   public void write(DataOutput output) throws IOException {
      byte[] bytes = getContent().getBytes("ISO-8859-1");

      output.writeShort(getType());
      output.writeShort(getLength());
      output.writeShort(getRow());
      output.writeShort(getCol());
      output.writeShort(getCellXFIdx());
      output.writeShort(bytes.length);
      output.write(bytes, 0, bytes.length);
   }

   /**
    * Get the string of the cell.
    */
   public String getContent() {
      return content;
   }

   /**
    * Set the string of the cell; the body is the row, column, format and
    * length (8 bytes) and a byte a character.
    */
   public void setContent(String content) {
      this.content = content == null ? "" : content;
      setLength(this.content.getBytes(StandardCharsets.ISO_8859_1).length + 8);
   }

   /**
    * The string of the cell.
    */
   protected String content;
}
