package fendato.uql;

import fendato.uql.erm.AbstractDataRef;
import fendato.uql.erm.DataRef;
import fendato.util.Tool;
import fendato.util.XMLSerializable;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ColumnSelection is the list of columns a query or table selects, each a
 * data reference, without duplicates.
 */
public class ColumnSelection implements XMLSerializable, Cloneable, Serializable {
   /**
    * Get the number of columns.
    */
   public int getAttributeCount() {
      return refs.size();
   }

   /**
    * Get the column at the index.
    */
   public DataRef getAttribute(int idx) {
      return (DataRef) refs.elementAt(idx);
   }

   /**
    * Find a column by its name, "entity.attribute" or the attribute alone.
    */
   public DataRef getAttribute(String name) {
      for(int i = 0; i < refs.size(); i++) {
         if(Tool.equals(name, getAttribute(i).getName())) {
            return getAttribute(i);
         }
      }

      for(int i = 0; i < refs.size(); i++) {
         if(Tool.equals(name, getAttribute(i).getAttribute())) {
            return getAttribute(i);
         }
      }

      return null;
   }

   /**
    * Get the columns.
    */
   public Enumeration getAttributes() {
      return refs.elements();
   }

   /**
    * Add a column at the end, unless it is selected already.
    */
   public void addAttribute(DataRef ref) {
      addAttribute(refs.size(), ref);
   }

   /**
    * Insert a column at the index, unless it is selected already.
    */
   public void addAttribute(int idx, DataRef ref) {
      if(!refs.contains(ref)) {
         refs.insertElementAt(ref, idx);
      }
   }

   /**
    * Replace the column at the index.
    */
   public void setAttribute(int idx, DataRef ref) {
      refs.setElementAt(ref, idx);
   }

   /**
    * Get the index of a column, or -1.
    */
   public int indexOfAttribute(DataRef ref) {
      return refs.indexOf(ref);
   }

   /**
    * Check if a column is selected.
    */
   public boolean containsAttribute(DataRef ref) {
      return refs.contains(ref);
   }

   /**
    * Remove a column.
    */
   public void removeAttribute(DataRef ref) {
      refs.removeElement(ref);
   }

   /**
    * Remove the column at the index.
    */
   public void removeAttribute(int idx) {
      refs.removeElementAt(idx);
   }

   /**
    * Remove all columns.
    */
   public void removeAllAttributes() {
      refs.removeAllElements();
   }

   /**
    * Remove all columns.
    */
   public void clear() {
      removeAllAttributes();
   }

   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<ColumnSelection>");

      for(int i = 0; i < refs.size(); i++) {
         getAttribute(i).writeXML(writer);
      }

      writer.println("</ColumnSelection>");
   }

   @Override
   public void parseXML(Element elem) throws Exception {
      refs.removeAllElements();
      NodeList list = Tool.getChildNodesByTagName(elem, "dataRef");

      for(int i = 0; i < list.getLength(); i++) {
         addAttribute(AbstractDataRef.createDataRef((Element) list.item(i)));
      }
   }

   @Override
   public Object clone() {
      try {
         ColumnSelection sel = (ColumnSelection) super.clone();
         sel.refs = new Vector();

         for(int i = 0; i < refs.size(); i++) {
            sel.refs.addElement(getAttribute(i).clone());
         }

         return sel;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof ColumnSelection && refs.equals(((ColumnSelection) obj).refs);
   }

   @Override
   public int hashCode() {
      return refs.hashCode();
   }

   /**
    * Get the string form of the columns.
    */
   @Override
   public String toString() {
      return "ColumnSelection" + refs;
   }

   private Vector refs = new Vector();
}
