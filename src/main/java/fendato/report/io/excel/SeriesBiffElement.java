package fendato.report.io.excel;

/**
 * A record of a series of records of one kind (the fonts, the number
 * formats, the palette colors), known by its index in the series.
 */
public abstract class SeriesBiffElement extends AbstractBiffElement {
   /**
    * Create a record.
    * @param type the record type.
    * @param length the length of the body in bytes.
    */
   protected SeriesBiffElement(int type, int length) {
      super(type, length);
   }

   /**
    * Get the index of the record in its series.
    */
   public int getIndex() {
      return index;
   }

   /**
    * Set the index of the record in its series.
    */
   public void setIndex(int index) {
      this.index = index;
   }

   private int index;
}
