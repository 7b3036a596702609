package fendato.uql;

import fendato.util.Tool;
import java.io.PrintWriter;
import org.w3c.dom.Element;

/**
 * JunctionOperator joins two items of a condition list, by and or or.
 */
public class JunctionOperator implements HierarchyItem {
   /**
    * Both conditions hold.
    */
   public static final int AND = 0;
   /**
    * Either condition holds.
    */
   public static final int OR = 1;

   /**
    * Create an and at the top level.
    */
   public JunctionOperator() {
      this(AND, 0);
   }

   /**
    * Create an and at a level.
    */
   public JunctionOperator(int level) {
      this(AND, level);
   }

   /**
    * Create a junction at a level.
    */
   public JunctionOperator(int junc, int level) {
      this.junc = junc;
      this.level = level;
   }

   /**
    * Get the junction, AND or OR.
    */
   public int getJunction() {
      return junc;
   }

   /**
    * Set the junction, AND or OR.
    */
   public void setJunction(int junc) {
      this.junc = junc;
   }

   @Override
   public int getLevel() {
      return level;
   }

   @Override
   public void setLevel(int level) {
      this.level = level;
   }

   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<junctionOperator junction=\"" + junc + "\" level=\"" + level + "\"/>");
   }

   @Override
   public void parseXML(Element elem) throws Exception {
      junc = Integer.parseInt(Tool.getAttribute(elem, "junction"));
      level = Integer.parseInt(Tool.getAttribute(elem, "level"));
   }

   @Override
   public Object clone() {
      try {
         return super.clone();
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Get "and" or "or".
    */
   @Override
   public String toString() {
      return junc == OR ? "or" : "and";
   }

   /**
    * Get the string form.
    * @param indent true to indent it by its level, as in a list of
    * conditions shown one a line.
    */
   public String toString(boolean indent) {
      StringBuffer sb = new StringBuffer();

      for(int i = 0; indent && i < level; i++) {
         sb.append("   ");
      }

      return sb.append(toString()).toString();
   }

   private int junc;
   private int level;
}
