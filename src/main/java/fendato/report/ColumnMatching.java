package fendato.report;

import fendato.util.Tool;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The columns of a table matched to the columns of its data: each pair names a column of the
 * table and the data column it shows, so the table keeps its layout when its data changes.
 */
public class ColumnMatching implements Serializable, Cloneable {
   /**
    * Match a table column to a data column.
    */
   public void setMatch(String column, String data) {
      int idx = columns.indexOf(column);

      if(idx >= 0) {
         matches.setElementAt(data, idx);
      }
      else {
         columns.addElement(column);
         matches.addElement(data);
      }
   }

   /**
    * Get the data column of a table column, or null.
    */
   public String getMatch(String column) {
      int idx = columns.indexOf(column);

      return idx < 0 ? null : (String) matches.elementAt(idx);
   }

   /**
    * Enumerate the matched table columns.
    */
   public Enumeration getColumns() {
      return columns.elements();
   }

   /**
    * Write the matching as a columnMatching tag.
    */
   public void writeXML(PrintWriter writer) {
      writer.println("<columnMatching>");

      for(int i = 0; i < columns.size(); i++) {
         writer.println("<match column=\"" + Tool.escape((String) columns.elementAt(i)) +
                        "\" data=\"" + Tool.escape((String) matches.elementAt(i)) + "\"/>");
      }

      writer.println("</columnMatching>");
   }

   /**
    * Read the matching from a columnMatching tag.
    */
   public void parseXML(Element tag) {
      columns.removeAllElements();
      matches.removeAllElements();
      NodeList list = tag.getElementsByTagName("match");

      for(int i = 0; i < list.getLength(); i++) {
         Element node = (Element) list.item(i);

         setMatch(Tool.getAttribute(node, "column"), Tool.getAttribute(node, "data"));
      }
   }

   @Override
   public Object clone() {
      try {
         ColumnMatching copy = (ColumnMatching) super.clone();

         copy.columns = (Vector) columns.clone();
         copy.matches = (Vector) matches.clone();
         return copy;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private Vector columns = new Vector();
   private Vector matches = new Vector();
}
