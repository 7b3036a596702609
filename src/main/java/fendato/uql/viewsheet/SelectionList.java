package fendato.uql.viewsheet;

import fendato.uql.asset.AssetObject;
import fendato.util.DataSerializable;
import fendato.util.Tool;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SelectionList is the list of values a selection of a viewsheet offers.
 */
public class SelectionList implements AssetObject, DataSerializable {
   /**
    * Create an empty list.
    */
   public SelectionList() {
      super();
   }

   /**
    * Get the number of values.
    */
   public int getSelectionValueCount() {
      return values.size();
   }

   /**
    * Get a value.
    * @param idx the index of the value.
    */
   public SelectionValue getSelectionValue(int idx) {
      return (SelectionValue) values.get(idx);
   }

   /**
    * Get the value of the list that has the value of a selection value.
    * @return the value of the list, null if none has it.
    */
   public SelectionValue getSelectionValue(SelectionValue value) {
      for(int i = 0; i < values.size(); i++) {
         if(getSelectionValue(i).equalsValue(value)) {
            return getSelectionValue(i);
         }
      }

      return null;
   }

   /**
    * Get all the values.
    */
   public SelectionValue[] getSelectionValues() {
      SelectionValue[] arr = new SelectionValue[values.size()];
      values.copyInto(arr);
      return arr;
   }

   /**
    * Add a value at the end of the list.
    */
   public void addSelectionValue(SelectionValue value) {
      values.add(value);
   }

   /**
    * Remove a value.
    * @param idx the index of the value.
    */
   public void removeSelectionValue(int idx) {
      values.remove(idx);
   }

   /**
    * Two lists are equal when they hold equal values in the same order.
    */
   public boolean equals(Object obj) {
      return obj instanceof SelectionList && values.equals(((SelectionList) obj).values);
   }

   /**
    * Get the hash code of the list.
    */
   public int hashCode() {
      return values.hashCode();
   }

   /**
    * Write the list and its values.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writeXML(writer, 0, values.size());
   }

   /**
    * Write the list with a range of its values.
    * @param start the index of the first value written.
    * @param end the index after the last value written; past the end of
    * the list, the values up to its end are written.
    */
   public void writeXML(PrintWriter writer, int start, int end) {
      writer.println("<SelectionList class=\"" + getClass().getName() + "\">");

      for(int i = Math.max(0, start); i < Math.min(end, values.size()); i++) {
         getSelectionValue(i).writeXML(writer);
      }

      writer.println("</SelectionList>");
   }

   /**
    * Write the list in binary form: the count of values, then each value.
    */
   @Override
   public void writeData(DataOutputStream out) throws IOException {
      out.writeInt(values.size());

      for(int i = 0; i < values.size(); i++) {
         getSelectionValue(i).writeData(out);
      }
   }

   /**
    * Read the list written by writeXML; each value is created by its class.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      values.clear();
      NodeList list = Tool.getChildNodesByTagName(elem, "VSValue");

      for(int i = 0; i < list.getLength(); i++) {
         Element node = (Element) list.item(i);
         String cls = Tool.getAttribute(node, "class");
         SelectionValue value = cls == null ? new SelectionValue() :
            (SelectionValue) Class.forName(cls).getDeclaredConstructor().newInstance();
         value.parseXML(node);
         values.add(value);
      }
   }

   /**
    * Remove all values.
    */
   public void clear() {
      values.clear();
   }

   /**
    * Sort the values, and the values under each composite value.
    * @param type 1 ascending, 2 descending, 8 the selected values first,
    * each part ascending; the values keep their order for any other type.
    */
   public void sort(final int type) {
      if(type != 1 && type != 2 && type != 8) {
         return;
      }

      Collections.sort(values, new Comparator() {
         public int compare(Object o1, Object o2) {
            SelectionValue v1 = (SelectionValue) o1;
            SelectionValue v2 = (SelectionValue) o2;

            if(type == 8 && v1.isSelected() != v2.isSelected()) {
               return v1.isSelected() ? -1 : 1;
            }

            int rc = Tool.compare(v1.getLabel(), v2.getLabel(), false);
            return type == 2 ? -rc : rc;
         }
      });

      for(int i = 0; i < values.size(); i++) {
         if(values.get(i) instanceof CompositeSelectionValue) {
            ((CompositeSelectionValue) values.get(i)).getSelectionList().sort(type);
         }
      }
   }

   /**
    * Clone the list with clones of its values.
    */
   @Override
   public Object clone() {
      try {
         SelectionList list = (SelectionList) super.clone();
         list.values = new Vector();

         for(int i = 0; i < values.size(); i++) {
            list.values.add(getSelectionValue(i).clone());
         }

         return list;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Get the string form of the list.
    */
   public String toString() {
      return "SelectionList" + values;
   }

   private Vector values = new Vector();
}
