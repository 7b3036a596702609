package fendato.uql;

import fendato.uql.erm.AbstractDataRef;
import fendato.uql.erm.DataRef;
import fendato.util.Tool;
import fendato.util.XMLSerializable;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ColumnSelection is the list of columns a query or table selects, each a
 * data reference, without duplicates.
 */
public class ColumnSelection implements XMLSerializable, Cloneable, Serializable {
   /**
    * Create a column selection written under the tag "ColumnSelection".
    */
   public ColumnSelection() {
      this("ColumnSelection");
   }

   /**
    * Create a column selection.
    * @param name the name of the selection, the tag it is written under.
    */
   public ColumnSelection(String name) {
      super();
      this.name = name;
   }

   /**
    * Get the name of the selection, the tag it is written under.
    */
   public String getName() {
      return name;
   }

   /**
    * Get a property of the selection, such as one kept for a column.
    */
   public Object getProperty(String key) {
      return props.get(key);
   }

   /**
    * Set a property of the selection. A null value removes it.
    */
   public void setProperty(String key, Object val) {
      if(val == null) {
         props.remove(key);
      }
      else {
         props.put(key, val);
      }
   }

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
    * Find the selected column of a data ref: the column equal to it, else
    * the first column of the same name (a group or an aggregate has the name
    * of the column it reads).
    * @return the column of this selection, or null.
    */
   public DataRef findAttribute(DataRef ref) {
      int idx = ref == null ? -1 : refs.indexOf(ref);

      if(idx >= 0) {
         return getAttribute(idx);
      }

      for(int i = 0; ref != null && i < refs.size(); i++) {
         if(Tool.equals(ref.getName(), getAttribute(i).getName())) {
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
    * Add a column at the end.
    * @param unique true to skip a column that is selected already, false to
    * add it even so (a second copy keeps the places of the columns after it).
    */
   public void addAttribute(DataRef ref, boolean unique) {
      if(!unique || !refs.contains(ref)) {
         refs.add(ref);
      }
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
      writer.println("<" + name + ">");

      for(int i = 0; i < refs.size(); i++) {
         getAttribute(i).writeXML(writer);
      }

      for(Enumeration keys = props.keys(); keys.hasMoreElements();) {
         String key = (String) keys.nextElement();
         writer.println("<property name=\"" + Tool.escape(key) + "\" value=\"" +
            Tool.escape(Tool.getDataString(props.get(key))) + "\"/>");
      }

      writer.println("</" + name + ">");
   }

   @Override
   public void parseXML(Element elem) throws Exception {
      refs.removeAllElements();
      NodeList list = Tool.getChildNodesByTagName(elem, "dataRef");

      for(int i = 0; i < list.getLength(); i++) {
         addAttribute(AbstractDataRef.createDataRef((Element) list.item(i)), false);
      }

      props.clear();
      list = Tool.getChildNodesByTagName(elem, "property");

      for(int i = 0; i < list.getLength(); i++) {
         Element prop = (Element) list.item(i);
         setProperty(Tool.getAttribute(prop, "name"), Tool.getAttribute(prop, "value"));
      }
   }

   @Override
   public Object clone() {
      try {
         ColumnSelection sel = (ColumnSelection) super.clone();
         sel.refs = new Vector();
         sel.props = (Hashtable) props.clone();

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

   private String name;
   private Vector refs = new Vector();
   private Hashtable props = new Hashtable();
}
