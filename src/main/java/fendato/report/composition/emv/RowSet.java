package fendato.report.composition.emv;

import java.util.BitSet;

/**
 * RowSet is a set of row indexes of an embedded materialized view, such as
 * the rows that hold one value of an indexed column. Combining two sets
 * gives a new set; neither is changed.
 */
public class RowSet {
   /**
    * Create an empty set.
    */
   public RowSet() {
      this(new BitSet());
   }

   /**
    * Create a set of the rows whose bits are set.
    */
   public RowSet(BitSet bits) {
      this.bits = bits;
   }

   /**
    * Add a row.
    */
   public void set(int row) {
      bits.set(row);
   }

   /**
    * Get the first row of the set at or after a row.
    * @return the row, or -1 if the set holds none there.
    */
   public int nextRow(int from) {
      return bits.nextSetBit(from);
   }

   /**
    * Get the rows of this set or another.
    */
   public RowSet or(RowSet set) {
      BitSet nbits = (BitSet) bits.clone();
      nbits.or(set.bits);
      return new RowSet(nbits);
   }

   /**
    * Get the rows of both this set and another.
    */
   public RowSet and(RowSet set) {
      BitSet nbits = (BitSet) bits.clone();
      nbits.and(set.bits);
      return new RowSet(nbits);
   }

   /**
    * Check if this set and another share a row.
    */
   public boolean intersects(RowSet set) {
      return bits.intersects(set.bits);
   }

   /**
    * Get the rows as bits, row n at bit n.
    */
   public BitSet getBits() {
      return bits;
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof RowSet && bits.equals(((RowSet) obj).bits);
   }

   @Override
   public int hashCode() {
      return bits.hashCode();
   }

   @Override
   public String toString() {
      return "RowSet" + bits;
   }

   private final BitSet bits;
}
