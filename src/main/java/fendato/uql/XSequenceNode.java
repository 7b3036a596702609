package fendato.uql;

/**
 * XSequenceNode holds a sequence of repeating child nodes, each a record of
 * the same structure.
 */
public class XSequenceNode extends XNode {
   /**
    * Create an unnamed sequence.
    */
   public XSequenceNode() {
      super();
   }

   /**
    * Create a sequence with the name.
    */
   public XSequenceNode(String name) {
      super(name);
   }

   /**
    * Get the row limit that cut the sequence short, or 0 if it is complete.
    */
   public int getAppliedMaxRows() {
      return appliedMaxRows;
   }

   /**
    * Set the row limit that cut the sequence short.
    */
   public void setAppliedMaxRows(int rows) {
      this.appliedMaxRows = rows;
   }

   private int appliedMaxRows = 0;
}
