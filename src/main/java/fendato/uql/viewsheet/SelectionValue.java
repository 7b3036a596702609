package fendato.uql.viewsheet;

import fendato.uql.asset.AssetObject;
import fendato.util.Tool;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * SelectionValue is one value a user may select in a viewsheet: a value,
 * the label shown for it, whether it is selected, and its level in a tree
 * of values.
 */
public class SelectionValue implements AssetObject {
   /**
    * Create an empty selection value, to be read from XML.
    */
   public SelectionValue() {
      super();
   }

   /**
    * Create a selection value.
    * @param label the label shown for the value.
    * @param value the value.
    */
   public SelectionValue(String label, String value) {
      this.label = label;
      this.value = value;
   }

   /**
    * Get the label shown for the value.
    */
   public String getLabel() {
      return label;
   }

   /**
    * Get the value.
    */
   public String getValue() {
      return value;
   }

   /**
    * Check if the value is selected.
    */
   public boolean isSelected() {
      return selected;
   }

   /**
    * Set if the value is selected.
    */
   public void setSelected(boolean selected) {
      this.selected = selected;
   }

   /**
    * Get the level of the value in a tree of values, 0 at the top.
    */
   public int getLevel() {
      return level;
   }

   /**
    * Set the level of the value in a tree of values.
    */
   public void setLevel(int level) {
      this.level = level;
   }

   /**
    * Check if the value stands for all the values of its level.
    */
   public boolean isAll() {
      return ALL.equals(value);
   }

   /**
    * Check if the value is the null value.
    */
   public boolean isNull() {
      return value == null;
   }

   /**
    * Check if another selection value holds the same value, whether it is
    * selected or not.
    */
   public boolean equalsValue(SelectionValue val) {
      return val != null && Tool.equals(value, val.value);
   }

   /**
    * Two selection values are equal when their value, label, level and
    * selected state are.
    */
   public boolean equals(Object obj) {
      if(!(obj instanceof SelectionValue)) {
         return false;
      }

      SelectionValue val = (SelectionValue) obj;
      return equalsValue(val) && Tool.equals(label, val.label) && level == val.level &&
         selected == val.selected;
   }

   /**
    * Get the hash code of the value.
    */
   public int hashCode() {
      return value == null ? 0 : value.hashCode();
   }

   /**
    * Get the value converted to a data type.
    * @param dtype the data type, an XSchema type.
    */
   public Object getObject(String dtype) {
      return Tool.getData(dtype, value);
   }

   /**
    * Check if the value is excluded: selected here, but filtered out by the
    * selections of other assemblies.
    */
   public boolean isExcluded() {
      return excluded;
   }

   /**
    * Set if the value is excluded by the selections of other assemblies.
    */
   public void setExcluded(boolean excluded) {
      this.excluded = excluded;
   }

   /**
    * Check if the value is included: found in the data left by the
    * selections of other assemblies.
    */
   public boolean isIncluded() {
      return included;
   }

   /**
    * Set if the value is found in the data left by the selections of other
    * assemblies.
    */
   public void setIncluded(boolean included) {
      this.included = included;
   }

   /**
    * Get the format the value is shown in, or null for the default.
    */
   public VSFormat getFormat() {
      return format;
   }

   /**
    * Set the format the value is shown in.
    */
   public void setFormat(VSFormat format) {
      this.format = format;
   }

   /**
    * Write the value in binary form: label, value and state.
    */
   public void writeData(DataOutputStream out) throws IOException {
      out.writeUTF(label == null ? "" : label);
      out.writeUTF(value == null ? "" : value);
      out.writeBoolean(selected);
      out.writeBoolean(excluded);
      out.writeInt(level);
   }

   /**
    * Set the state of the value: bit 1 for selected.
    */
   public void setState(int state) {
      setSelected((state & 1) == 1);
   }

   /**
    * Write the value.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<VSValue class=\"" + getClass().getName() + "\" selected=\"" +
         selected + "\" excluded=\"" + excluded + "\" included=\"" + included +
         "\" level=\"" + level + "\">");

      if(label != null) {
         writer.print("<label><![CDATA[" + label + "]]></label>");
      }

      if(value != null) {
         writer.print("<value><![CDATA[" + value + "]]></value>");
      }

      writeContents(writer);
      writer.println("</VSValue>");
   }

   /**
    * Write what a subclass adds to the value.
    */
   protected void writeContents(PrintWriter writer) {
   }

   /**
    * Read the value written by writeXML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      selected = "true".equals(Tool.getAttribute(elem, "selected"));
      excluded = "true".equals(Tool.getAttribute(elem, "excluded"));
      included = "true".equals(Tool.getAttribute(elem, "included"));
      String val = Tool.getAttribute(elem, "level");
      level = val == null ? 0 : Integer.parseInt(val);
      Element node = Tool.getChildNodeByTagName(elem, "label");
      label = node == null ? null : Tool.getValue(node);
      node = Tool.getChildNodeByTagName(elem, "value");
      value = node == null ? null : Tool.getValue(node);
   }

   /**
    * Clone the value.
    */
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
    * Get the string form of the value.
    */
   public String toString() {
      return "SelectionValue[" + label + "," + value + (selected ? ",selected" : "") + "]";
   }

   private static final String ALL = "__all__";
   private String label;
   private String value;
   private boolean selected;
   private boolean excluded;
   private boolean included;
   private transient VSFormat format;
   private int level;
}
