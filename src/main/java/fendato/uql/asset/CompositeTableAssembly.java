package fendato.uql.asset;

import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * CompositeTableAssembly is a table made of other tables put together by
 * operators, each between a left and a right table.
 */
public abstract class CompositeTableAssembly extends ComposedTableAssembly {
   /**
    * Constructor used when a table is read from XML.
    */
   protected CompositeTableAssembly() {
      super();
   }

   /**
    * Create a table.
    * @param ws the worksheet of the table.
    * @param name the name of the table.
    * @param tables the tables it is made of.
    * @param ops the operators between each table and the next.
    */
   protected CompositeTableAssembly(Worksheet ws, String name, TableAssembly[] tables,
                                    TableAssemblyOperator[] ops)
   {
      super(ws, name, tables);

      for(int i = 0; ops != null && i < ops.length && i + 1 < tables.length; i++) {
         setOperator(tables[i].getName(), tables[i + 1].getName(), ops[i]);
      }
   }

   /**
    * Get the operator between two tables, or null.
    */
   public TableAssemblyOperator getOperator(String ltable, String rtable) {
      int idx = indexOfOperator(ltable, rtable);
      return idx < 0 ? null : (TableAssemblyOperator) operators.get(idx);
   }

   /**
    * Set the operator between two tables; null removes it. Its operations
    * name the two tables.
    */
   public void setOperator(String ltable, String rtable, TableAssemblyOperator op) {
      int idx = indexOfOperator(ltable, rtable);

      if(idx >= 0) {
         pairs.remove(idx);
         operators.remove(idx);
      }

      if(op != null) {
         for(int i = 0; i < op.getOperatorCount(); i++) {
            op.getOperator(i).setLeftTable(ltable);
            op.getOperator(i).setRightTable(rtable);
         }

         pairs.add(new String[] {ltable, rtable});
         operators.add(op);
      }
   }

   /**
    * Set the operator between a table and the next of the tables the table
    * is made of.
    * @param idx the index of the left table.
    * @param op the operator; null removes it.
    */
   public void setOperator(int idx, TableAssemblyOperator op) {
      TableAssembly[] tables = getTableAssemblies(false);
      setOperator(tables[idx].getName(), tables[idx + 1].getName(), op);
   }

   /**
    * Get the operators.
    */
   public Enumeration getOperators() {
      return operators.elements();
   }

   /**
    * Get the pairs of tables that have an operator, each a String[] of the
    * left and the right table.
    */
   public Enumeration getOperatorTables() {
      return pairs.elements();
   }

   /**
    * Check that each operator is complete and is between tables of the
    * table.
    */
   public void checkValidity() throws Exception {
      for(int i = 0; i < pairs.size(); i++) {
         String[] pair = (String[]) pairs.get(i);

         if(getTableAssembly(pair[0]) == null || getTableAssembly(pair[1]) == null) {
            throw new Exception("An operator joins a table that is not part of " +
               getName() + ": " + pair[0] + ", " + pair[1]);
         }

         ((TableAssemblyOperator) operators.get(i)).checkValidity();
      }
   }

   /**
    * Rename one of the tables the table is made of, in its operators too.
    */
   @Override
   public void renameDepended(String oname, String nname) {
      super.renameDepended(oname, nname);

      for(int i = 0; i < pairs.size(); i++) {
         String[] pair = (String[]) pairs.get(i);

         for(int j = 0; j < 2; j++) {
            if(pair[j].equals(oname)) {
               pair[j] = nname;
            }
         }

         ((TableAssemblyOperator) operators.get(i)).renameDepended(oname, nname);
      }
   }

   private int indexOfOperator(String ltable, String rtable) {
      for(int i = 0; i < pairs.size(); i++) {
         String[] pair = (String[]) pairs.get(i);

         if(pair[0].equals(ltable) && pair[1].equals(rtable)) {
            return i;
         }
      }

      return -1;
   }

   @Override
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);
      writer.println("<operators>");

      for(int i = 0; i < pairs.size(); i++) {
         String[] pair = (String[]) pairs.get(i);
         writer.println("<pair left=\"" + Tool.escape(pair[0]) + "\" right=\"" +
            Tool.escape(pair[1]) + "\">");
         ((TableAssemblyOperator) operators.get(i)).writeXML(writer);
         writer.println("</pair>");
      }

      writer.println("</operators>");
   }

   @Override
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);
      pairs = new Vector();
      operators = new Vector();
      NodeList list = Tool.getChildNodesByTagName(
         Tool.getChildNodeByTagName(elem, "operators"), "pair");

      for(int i = 0; i < list.getLength(); i++) {
         Element node = (Element) list.item(i);
         TableAssemblyOperator op = new TableAssemblyOperator();
         op.parseXML(Tool.getChildNodeByTagName(node, "tableAssemblyOperator"));
         pairs.add(new String[] {Tool.getAttribute(node, "left"),
                                 Tool.getAttribute(node, "right")});
         operators.add(op);
      }
   }

   /**
    * Clone the table with copies of its operators.
    */
   @Override
   public Object clone() {
      CompositeTableAssembly table = (CompositeTableAssembly) super.clone();
      table.pairs = new Vector();
      table.operators = new Vector();

      for(int i = 0; i < pairs.size(); i++) {
         table.pairs.add(((String[]) pairs.get(i)).clone());
         table.operators.add(((TableAssemblyOperator) operators.get(i)).clone());
      }

      return table;
   }

   private Vector pairs = new Vector();
   private Vector operators = new Vector();
}
