package fendato.uql.schema;

import fendato.util.Tool;
import java.io.PrintWriter;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * UserVariable is a variable whose value the user gives, typed by a type
 * node, with an optional default value and a list of choices.
 */
public class UserVariable extends XVariable {
   /**
    * Create an unnamed variable.
    */
   public UserVariable() {
      this(null);
   }

   /**
    * Create a variable with the name, of the string type.
    */
   public UserVariable(String name) {
      setName(name);
   }

   /**
    * Get the label shown for the variable, or its name if no alias is set.
    */
   public String getAlias() {
      return alias == null ? getName() : alias;
   }

   /**
    * Set the label shown for the variable.
    */
   public void setAlias(String alias) {
      this.alias = alias;
   }

   /**
    * Get the type of the value.
    */
   public XTypeNode getTypeNode() {
      return type;
   }

   /**
    * Set the type of the value.
    */
   public void setTypeNode(XTypeNode type) {
      this.type = type == null ? new StringType() : type;
   }

   /**
    * Get the node holding the default value, or null.
    */
   public XValueNode getValueNode() {
      return value;
   }

   /**
    * Set the node holding the default value.
    */
   public void setValueNode(XValueNode value) {
      this.value = value;
   }

   /**
    * Get the values the user can choose from, or null.
    */
   public Object[] getChoices() {
      return choices;
   }

   /**
    * Set the values the user can choose from.
    */
   public void setChoices(Object[] choices) {
      this.choices = choices;
   }

   /**
    * Get the values of the choices as text, or null to use the choices.
    */
   public Object[] getValues() {
      return values;
   }

   /**
    * Set the values of the choices, as text.
    */
   public void setValues(Object[] values) {
      this.values = values;
   }

   /**
    * Get the values of the choices converted to the type of the variable.
    */
   public Object[] getTypedValues() {
      if(values == null) {
         return null;
      }

      Object[] typed = new Object[values.length];

      for(int i = 0; i < values.length; i++) {
         typed[i] = Tool.getData(type.getType(), values[i]);
      }

      return typed;
   }

   /**
    * Set whether the variable belongs to a query local to a report.
    */
   public void setLocalQuery(boolean localQuery) {
      this.localQuery = localQuery;
   }

   /**
    * Set the name of the source, such as a worksheet, the variable comes
    * from.
    */
   public void setSource(String source) {
      this.source = source;
   }

   /**
    * Get the name of the query whose result gives the choices.
    */
   public String getChoiceQuery() {
      return choiceQuery;
   }

   /**
    * Set the name of the query whose result gives the choices.
    */
   public void setChoiceQuery(String choiceQuery) {
      this.choiceQuery = choiceQuery;
   }

   /**
    * Check if the user is prompted for the value.
    */
   public boolean isPrompt() {
      return prompt;
   }

   /**
    * Set if the user is prompted for the value.
    */
   public void setPrompt(boolean prompt) {
      this.prompt = prompt;
   }

   /**
    * Check if the value is set by customization.
    */
   public boolean isCustomization() {
      return customization;
   }

   /**
    * Set if the value is set by customization.
    */
   public void setCustomization(boolean customization) {
      this.customization = customization;
   }

   /**
    * Check if several choices can be selected.
    */
   public boolean isMultipleSelection() {
      return multiple;
   }

   /**
    * Set if several choices can be selected.
    */
   public void setMultipleSelection(boolean multiple) {
      this.multiple = multiple;
   }

   /**
    * Check if the variable is hidden from the user.
    */
   public boolean isHidden() {
      return hidden;
   }

   /**
    * Set if the variable is hidden from the user.
    */
   public void setHidden(boolean hidden) {
      this.hidden = hidden;
   }

   /**
    * Get the display style of the input: 0 default, 1 combo box, 2 list,
    * 3 radio buttons, 4 check boxes.
    */
   public int getDisplayStyle() {
      return style;
   }

   /**
    * Set the display style of the input.
    */
   public void setDisplayStyle(int style) {
      this.style = style;
   }

   /**
    * Write the variable as XML.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<variable class=\"" + getClass().getName() + "\" name=\"" +
         Tool.escape(getName()) + "\" type=\"" + type.getType() + "\" prompt=\"" +
         prompt + "\" customization=\"" + customization + "\" multiple=\"" +
         multiple + "\" hidden=\"" + hidden + "\" style=\"" + style + "\"");

      if(alias != null) {
         writer.print(" alias=\"" + Tool.escape(alias) + "\"");
      }

      if(choiceQuery != null) {
         writer.print(" choiceQuery=\"" + Tool.escape(choiceQuery) + "\"");
      }

      writer.println(">");

      if(value != null && value.getValue() != null) {
         writer.println("<value><![CDATA[" + Tool.getDataString(value.getValue()) +
            "]]></value>");
      }

      for(int i = 0; choices != null && i < choices.length; i++) {
         writer.println("<choice><![CDATA[" + Tool.getDataString(choices[i]) +
            "]]></choice>");
      }

      writer.println("</variable>");
   }

   /**
    * Read the variable from XML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      setName(Tool.getAttribute(elem, "name"));
      alias = Tool.getAttribute(elem, "alias");
      choiceQuery = Tool.getAttribute(elem, "choiceQuery");
      String tname = Tool.getAttribute(elem, "type");
      type = XSchema.createPrimitiveType(tname == null ? XSchema.STRING : tname);
      prompt = !"false".equals(Tool.getAttribute(elem, "prompt"));
      customization = "true".equals(Tool.getAttribute(elem, "customization"));
      multiple = "true".equals(Tool.getAttribute(elem, "multiple"));
      hidden = "true".equals(Tool.getAttribute(elem, "hidden"));
      String val = Tool.getAttribute(elem, "style");
      style = val == null ? 0 : Integer.parseInt(val);

      NodeList list = Tool.getChildNodesByTagName(elem, "value");

      if(list != null && list.getLength() > 0) {
         value = XValueNode.createValueNode(getName(), type.getType());
         value.setValue(Tool.getValue(list.item(0)));
      }

      list = Tool.getChildNodesByTagName(elem, "choice");

      if(list != null && list.getLength() > 0) {
         choices = new Object[list.getLength()];

         for(int i = 0; i < choices.length; i++) {
            choices[i] = Tool.getData(type.getType(), Tool.getValue(list.item(i)));
         }
      }
   }

   /**
    * Clone the variable.
    */
   @Override
   public Object clone() {
      UserVariable var = (UserVariable) super.clone();

      if(var != null && value != null) {
         var.value = (XValueNode) value.clone();
      }

      return var;
   }

   private String alias;
   private XTypeNode type = new StringType();
   private XValueNode value;
   private Object[] choices;
   private Object[] values;
   private String choiceQuery;
   private boolean prompt = true;
   private boolean customization = false;
   private boolean multiple = false;
   private boolean hidden = false;
   private int style = 0;
   private boolean localQuery = false;
   private String source;
}
