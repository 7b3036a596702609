package fendato.report.composition.emv;

/**
 * IndexVisitor is handed the values of an index of an embedded materialized
 * view, each with the rows that hold it.
 */
public interface IndexVisitor {
   /**
    * Visit a value of the index.
    * @param key the value.
    * @param rows the rows that hold the value.
    */
   public void visit(Object key, RowSet rows);
}
