/*
 * Holds the state of a list element: the initially selected items, the stored values, the display
 * choices, an optional binding and a merged flag. parseAttributes and parseContents fill this
 * state from an XML element. writeAttributes and writeContents emit it in the same tag names, so
 * the two sides round-trip. clone gives the copy its own arrays and binding, and clear resets the
 * list data.
 */
package fendato.report.internal.info;

import fendato.report.ReportLog;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.SourceAttr;
import fendato.util.ItemList;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ListElementInfo extends FieldElementInfo implements BindableInfo {
   /*
    * Return the tagName of this component. When write out the xml. the tagName of the
    * component would be use at write the start tag and the cap compoent
    * @return the tagName of this component.
    */
   public String getTagName() {
      return "listElementInfo";
   }

   public void setMerged(boolean merged) {
      this.merged = merged;
   }

   public boolean isMerged() {
      return merged;
   }

   /**
    * Set initial selection.
    */
   public void setSelectedItems(Object[] objs) {
      selectedItems = objs;
   }

   /**
    * Get initial selection.
    */
   public Object[] getSelectedItems() {
      return selectedItems;
   }

   /**
    * Set values choice.
    */
   public void setChoices(Object[] vals) {
      choices = vals;
   }

   /**
    * Get values choice.
    */
   public Object[] getChoices() {
      return choices;
   }

   /**
    * Set values.
    */
   public void setValues(Object[] vals) {
      values = vals;
   }

   /**
    * Get values.
    */
   public Object[] getValues() {
      return values;
   }

   /**
    * Check if the source is blank.
    */
   public boolean isSourceBlank() {
      SourceAttr sattr = getSourceAttr();
      // True when there is no binding, when the binding has no source attribute, or when that
      // source reports itself blank. After clear() it is always true, because attr becomes null.
      return sattr == null || sattr.isBlank();
   }

   /**
    * Get the SourceAttr if available.
    */
   public SourceAttr getSourceAttr() {
      return attr == null ? null : attr.getSourceAttr();
   }

   /**
    * Set the binding information.
    */
   public void setBindingAttr(BindingAttr attr) {
      this.attr = attr;
   }

   /**
    * Get the binding information.
    */
   public BindingAttr getBindingAttr() {
      return attr;
   }

   /**
    * Parse the xml attributes.
    */
   protected void parseAttributes(Element elem) throws Exception {
      super.parseAttributes(elem);

      // Only a case-insensitive "true" sets the flag, so a missing attribute or any other text
      // gives false.
      setMerged("true".equalsIgnoreCase(Tool.getAttribute(elem, "merged")));
   }

   /**
    * Parse the xml content.
    */
   public void parseContents(Element elem) throws Exception {
      super.parseContents(elem);

      NodeList items = Tool.getChildNodesByTagName(elem, "selectedItem");

      // When a list is returned, it replaces the previous selection, even if it has no entries;
      // each entry keeps the document order and is stored as its text String.
      if(items != null) {
         Vector v = new Vector();

         for(int i = 0; i < items.getLength(); i++) {
            String cdstr = Tool.getValue(items.item(i));

            v.add(cdstr);
         }

         selectedItems = new Object[v.size()];
         v.copyInto(selectedItems);
      }

      Element binding = Tool.getChildNodeByTagName(elem, "bindingAttr");

      // A BindingAttr is created even when no bindingAttr child exists. After parsing,
      // getBindingAttr is therefore non-null and writeContents will emit a binding element.
      if(attr == null) {
         attr = new BindingAttr();
      }

      if(binding != null) {
         attr.parseXML(binding);
      }

      Element values = Tool.getChildNodeByTagName(elem, "values");

      // Values and choices are replaced only when their child element is present; otherwise the
      // arrays set earlier are kept.
      if(values != null) {
         ItemList list = new ItemList();

         list.parseXML(values);

         this.values = new Object[list.size()];

         for(int i = 0; i < list.size(); i++) {
            this.values[i] = list.getItem(i);
         }
      }

      Element choices = Tool.getChildNodeByTagName(elem, "choices");

      if(choices != null) {
         ItemList list = new ItemList();

         list.parseXML(choices);

         this.choices = new Object[list.size()];

         for(int i = 0; i < list.size(); i++) {
            this.choices[i] = list.getItem(i);
         }
      }
   }

   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);

      // Always written, whether true or false, so parseAttributes can restore it.
      writer.print(" merged=\"" + merged + "\"");
   }

   /**
    * Write out the xml content.
    */
   public void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      if(selectedItems != null) {
         for(int i = 0; i < selectedItems.length; i++) {
            writer.print("<selectedItem>");
            // Each selected item is wrapped in CDATA so that markup characters in the item text
            // are not read as XML when parsed back.
            writer.print("<![CDATA[");
            writer.print(selectedItems[i]);
            writer.print("]]>");
            writer.print("</selectedItem>");
         }
      }

      // Empty arrays are skipped, so after clear() no values or choices element is written, and
      // parsing that output leaves those arrays as they were.
      if(values != null && values.length > 0) {
         // item values
         ItemList list = new ItemList("values");

         for(int i = 0; i < values.length; i++) {
            list.addItem(values[i]);
         }

         list.writeXML(writer);
      }

      if(choices != null && choices.length > 0) {
         // item labels
         ItemList list = new ItemList("choices");

         for(int i = 0; i < choices.length; i++) {
            list.addItem(choices[i]);
         }

         list.writeXML(writer);
      }

      if(attr != null)  {
         attr.writeXML(writer);
      }
   }

   /**
    * Clone this object.
    */
   public Object clone() {
      try {
         // Object[].clone copies only the element references, so the copy gets its own arrays but
         // shares the item objects; the binding is cloned separately.
         ListElementInfo info = (ListElementInfo) super.clone();

         if(selectedItems != null) {
            info.selectedItems = selectedItems.clone();
         }

         if(values != null) {
            info.values = values.clone();
         }

         if(choices != null) {
            info.choices = choices.clone();
         }

         if(attr != null) {
            info.attr = (BindingAttr) attr.clone();
         }

         return info;
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
      // Reached only when cloning throws; the exception is logged and callers receive null.
      return null;
   }

   /**
    * Clear the information for this annotation.
    */
   public void clear() {
      super.clear();

      selectedItems = null;
      // values and choices become zero-length arrays rather than null, so their getters stay safe
      // to iterate; selectedItems and attr become null.
      values = new String[0];
      choices = new String[0];
      attr = null;
   }

   // selected (or initially checked) items
   private Object[] selectedItems;
   // list of values
   private Object[] values;
   // list of choices
   private Object[] choices;
   // binding attribute
   private BindingAttr attr;
   private boolean merged;
}
