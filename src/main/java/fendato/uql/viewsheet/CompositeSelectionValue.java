package fendato.uql.viewsheet;

import fendato.util.Tool;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * CompositeSelectionValue is a value of a selection tree: a value with the
 * values of the next level under it.
 */
public class CompositeSelectionValue extends SelectionValue {
   /**
    * Create an empty composite value, to be read from XML.
    */
   public CompositeSelectionValue() {
      super();
   }

   /**
    * Create a composite value.
    * @param label the label shown for the value.
    * @param value the value.
    */
   public CompositeSelectionValue(String label, String value) {
      super(label, value);
   }

   /**
    * Get the values under this value.
    */
   public SelectionList getSelectionList() {
      return list;
   }

   /**
    * Set the values under this value.
    */
   public void setSelectionList(SelectionList list) {
      this.list = list == null ? new SelectionList() : list;
   }

   /**
    * Write the value and the values under it in binary form.
    */
   @Override
   public void writeData(DataOutputStream out) throws IOException {
      super.writeData(out);
      list.writeData(out);
   }

   /**
    * Write the values under this value down to some levels.
    * @param levels the levels written: 0 none, a negative number all.
    */
   @Override
   protected void writeContents(PrintWriter writer, int levels, VSFormat fmt) {
      if(levels == 0) {
         return;
      }

      writer.println("<SelectionList class=\"" + list.getClass().getName() + "\">");

      for(int i = 0; i < list.getSelectionValueCount(); i++) {
         list.getSelectionValue(i).writeXML(writer, levels < 0 ? levels : levels - 1, fmt);
      }

      writer.println("</SelectionList>");
   }

   /**
    * Get the value under this one at a path: the values of each level
    * from the next one down, joined by '/'.
    * @param path the path, empty for this value.
    * @return the value, null if none is at the path.
    */
   public SelectionValue getNode(String path) {
      SelectionValue node = this;
      String[] values = path == null || path.length() == 0 ?
         new String[0] : Tool.split(path, '/');

      for(int i = 0; i < values.length; i++) {
         if(!(node instanceof CompositeSelectionValue)) {
            return null;
         }

         SelectionList list = ((CompositeSelectionValue) node).getSelectionList();
         SelectionValue next = null;

         for(int j = 0; j < list.getSelectionValueCount(); j++) {
            if(Tool.equals(values[i], list.getSelectionValue(j).getValue())) {
               next = list.getSelectionValue(j);
               break;
            }
         }

         if(next == null) {
            return null;
         }

         node = next;
      }

      return node;
   }

   /**
    * Write the values under this value.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      list.writeXML(writer);
   }

   /**
    * Read the value and the values under it.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      super.parseXML(elem);
      Element node = Tool.getChildNodeByTagName(elem, "SelectionList");
      list = new SelectionList();

      if(node != null) {
         list.parseXML(node);
      }
   }

   /**
    * Clone the value with a copy of the values under it.
    */
   @Override
   public Object clone() {
      CompositeSelectionValue value = (CompositeSelectionValue) super.clone();
      value.list = (SelectionList) list.clone();
      return value;
   }

   private SelectionList list = new SelectionList();
}
