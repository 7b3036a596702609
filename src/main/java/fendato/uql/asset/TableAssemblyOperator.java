package fendato.uql.asset;

import fendato.uql.erm.AbstractDataRef;
import fendato.uql.erm.DataRef;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * TableAssemblyOperator joins two tables of a composite table: its
 * operators each join a column of the left table to a column of the right
 * one (an inner join 3, a left outer join 7, a right outer join 11, a full
 * outer join 15, a merge join 129), or concatenate the two tables (union
 * 1536, intersection 2560, difference 4608).
 */
public class TableAssemblyOperator implements AssetObject {
   /**
    * One operation between two tables.
    */
   public static class Operator implements AssetObject {
      /**
       * Create an operator.
       */
      public Operator() {
         super();
      }

      /**
       * Get the operation.
       */
      public int getOperation() {
         return operation;
      }

      /**
       * Set the operation.
       */
      public void setOperation(int operation) {
         this.operation = operation;
      }

      /**
       * Get the name of the left table.
       */
      public String getLeftTable() {
         return ltable;
      }

      /**
       * Set the name of the left table.
       */
      public void setLeftTable(String ltable) {
         this.ltable = ltable;
      }

      /**
       * Get the name of the right table.
       */
      public String getRightTable() {
         return rtable;
      }

      /**
       * Set the name of the right table.
       */
      public void setRightTable(String rtable) {
         this.rtable = rtable;
      }

      /**
       * Get the column of the left table, or null.
       */
      public DataRef getLeftAttribute() {
         return lref;
      }

      /**
       * Set the column of the left table.
       */
      public void setLeftAttribute(DataRef lref) {
         this.lref = lref;
      }

      /**
       * Get the column of the right table, or null.
       */
      public DataRef getRightAttribute() {
         return rref;
      }

      /**
       * Set the column of the right table.
       */
      public void setRightAttribute(DataRef rref) {
         this.rref = rref;
      }

      /**
       * Check if the operator joins on equal keys: an inner or outer join.
       */
      public boolean isKey() {
         return (operation & EQUAL_JOIN) == EQUAL_JOIN && operation < 128;
      }

      /**
       * Check if the operator concatenates the tables.
       */
      public boolean isConcatenation() {
         return (operation & CONCATENATION) != 0;
      }

      @Override
      public void writeXML(PrintWriter writer) {
         writer.print("<operator operation=\"" + operation + "\"");

         if(!distinct) {
            writer.print(" distinct=\"false\"");
         }

         if(ltable != null) {
            writer.print(" ltable=\"" + Tool.escape(ltable) + "\"");
         }

         if(rtable != null) {
            writer.print(" rtable=\"" + Tool.escape(rtable) + "\"");
         }

         writer.println(">");

         if(lref != null) {
            writer.println("<left>");
            lref.writeXML(writer);
            writer.println("</left>");
         }

         if(rref != null) {
            writer.println("<right>");
            rref.writeXML(writer);
            writer.println("</right>");
         }

         writer.println("</operator>");
      }

      @Override
      public void parseXML(Element elem) throws Exception {
         operation = Integer.parseInt(Tool.getAttribute(elem, "operation"));
         ltable = Tool.getAttribute(elem, "ltable");
         rtable = Tool.getAttribute(elem, "rtable");
         lref = parseRef(elem, "left");
         rref = parseRef(elem, "right");
         distinct = !"false".equals(Tool.getAttribute(elem, "distinct"));
      }

      private static DataRef parseRef(Element elem, String tag) throws Exception {
         Element node = Tool.getChildNodeByTagName(Tool.getChildNodeByTagName(elem, tag),
            "dataRef");
         return node == null ? null : AbstractDataRef.createDataRef(node);
      }

      @Override
      public Object clone() {
         try {
            Operator op = (Operator) super.clone();
            op.lref = lref == null ? null : (DataRef) lref.clone();
            op.rref = rref == null ? null : (DataRef) rref.clone();
            return op;
         }
         catch(CloneNotSupportedException ex) {
            return null;
         }
      }

      /**
       * Operators of the same tables, columns and operation are equal.
       */
      @Override
      public boolean equals(Object obj) {
         if(!(obj instanceof Operator)) {
            return false;
         }

         Operator op = (Operator) obj;
         return operation == op.operation && Tool.equals(ltable, op.ltable) &&
            Tool.equals(rtable, op.rtable) && Tool.equals(lref, op.lref) &&
            Tool.equals(rref, op.rref);
      }

      @Override
      public int hashCode() {
         return operation + (lref == null ? 0 : lref.hashCode()) +
            (rref == null ? 0 : rref.hashCode());
      }

      @Override
      public String toString() {
         return "Operator[" + ltable + "." + lref + " " + operation + " " + rtable + "." +
            rref + "]";
      }

      /**
       * Set if a concatenation keeps distinct rows only (false for all rows).
       */
      public void setDistinct(boolean distinct) {
         this.distinct = distinct;
      }

      /**
       * Check if a concatenation keeps distinct rows only (false for all rows).
       */
      public boolean isDistinct() {
         return distinct;
      }

      private int operation = INNER_JOIN;
      private boolean distinct = true;
      private String ltable;
      private String rtable;
      private DataRef lref;
      private DataRef rref;
   }

   /**
    * Create an operator holding no operation.
    */
   public TableAssemblyOperator() {
      super();
   }

   /**
    * Create an operator holding one operation.
    * @param left the column of the left table, null for a concatenation.
    * @param right the column of the right table, null for a concatenation.
    * @param operation the operation.
    */
   public TableAssemblyOperator(DataRef left, DataRef right, int operation) {
      Operator op = new Operator();
      op.setLeftAttribute(left);
      op.setRightAttribute(right);
      op.setOperation(operation);
      addOperator(op);
   }

   /**
    * Get the number of operations.
    */
   public int getOperatorCount() {
      return operators.size();
   }

   /**
    * Get the operation at an index.
    */
   public Operator getOperator(int idx) {
      return (Operator) operators.get(idx);
   }

   /**
    * Replace the operation at an index.
    */
   public void setOperator(int idx, Operator op) {
      operators.set(idx, op);
   }

   /**
    * Get the operations.
    */
   public Operator[] getOperators() {
      Operator[] arr = new Operator[operators.size()];
      operators.copyInto(arr);
      return arr;
   }

   /**
    * Add an operation.
    */
   public void addOperator(Operator op) {
      operators.add(op);
   }

   /**
    * Remove all operations.
    */
   public void clear() {
      operators.clear();
   }

   /**
    * Check if the operator is a cross join: its one operation joins no
    * columns.
    */
   public boolean isCrossJoin() {
      return operators.size() == 1 && !getOperator(0).isConcatenation() &&
         getOperator(0).getLeftAttribute() == null && getOperator(0).getRightAttribute() == null;
   }

   /**
    * Get the operation that decides how the tables are put together: that
    * of the first key join or concatenation, else that of the first
    * operation, 0 for none.
    */
   public int getKeyOperation() {
      for(int i = 0; i < operators.size(); i++) {
         if(getOperator(i).isKey() || getOperator(i).isConcatenation()) {
            return getOperator(i).getOperation();
         }
      }

      return operators.size() == 0 ? 0 : getOperator(0).getOperation();
   }

   /**
    * Rename a table the operations name.
    */
   public void renameDepended(String oname, String nname) {
      for(int i = 0; i < operators.size(); i++) {
         Operator op = getOperator(i);

         if(Tool.equals(oname, op.getLeftTable())) {
            op.setLeftTable(nname);
         }

         if(Tool.equals(oname, op.getRightTable())) {
            op.setRightTable(nname);
         }
      }
   }

   /**
    * Check that the operator is complete: it holds an operation, and a join
    * names a column on each side.
    */
   public void checkValidity() throws Exception {
      if(operators.size() == 0) {
         throw new Exception("No operation joins the tables");
      }

      for(int i = 0; i < operators.size(); i++) {
         Operator op = getOperator(i);

         if(!op.isConcatenation() && !isCrossJoin() &&
            (op.getLeftAttribute() == null || op.getRightAttribute() == null))
         {
            throw new Exception("A join needs a column of each table: " + op);
         }
      }
   }

   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<tableAssemblyOperator>");

      for(int i = 0; i < operators.size(); i++) {
         getOperator(i).writeXML(writer);
      }

      writer.println("</tableAssemblyOperator>");
   }

   @Override
   public void parseXML(Element elem) throws Exception {
      operators.clear();
      NodeList list = Tool.getChildNodesByTagName(elem, "operator");

      for(int i = 0; i < list.getLength(); i++) {
         Operator op = new Operator();
         op.parseXML((Element) list.item(i));
         operators.add(op);
      }
   }

   @Override
   public Object clone() {
      try {
         TableAssemblyOperator top = (TableAssemblyOperator) super.clone();
         top.operators = new Vector();

         for(int i = 0; i < operators.size(); i++) {
            top.operators.add(getOperator(i).clone());
         }

         return top;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof TableAssemblyOperator &&
         operators.equals(((TableAssemblyOperator) obj).operators);
   }

   @Override
   public int hashCode() {
      return operators.hashCode();
   }

   private static final int EQUAL_JOIN = 3;
   private static final int INNER_JOIN = 3;
   private static final int CONCATENATION = 512;
   private Vector operators = new Vector();
}
