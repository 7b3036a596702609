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
