package fendato.report.internal.info;

import fendato.report.ReportLog;
import fendato.report.Size;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.SourceAttr;
import fendato.uql.schema.StringType;
import fendato.uql.schema.XSchema;
import fendato.uql.schema.XTypeNode;
import fendato.uql.schema.XValueNode;
import fendato.util.ItemList;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * ParameterElementInfo contains the parameter info of a parameter element.
 *
 */
public class ParameterElementInfo extends ElementInfo {
   /**
    * Get the xml tag name of this element.
    * @return the xml tag name of this element.
    */
   public String getTagName() {
      return "parameterElementInfo";
   }

   /**
    * Set the name for this parameter.
    * @param name the name of this parameter.
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * Get the name for this parameter.
    * @return the name for this parameter.
    */
   public String getName() {
      return name;
   }

   /**
    * Set the label for this parameter.
    * @param label the label for this parameter.
    */
   public void setLabel(String label) {
      this.label = label;
   }

   /**
    * Get the label for this parameter.
    * @return the label for this parameter.
    */
   public String getLabel() {
      return label;
   }


   /**
    * Check if the parameter is an optional parameter.
    */
   public boolean isOptional() {
      return optional;
   }

   /**
    * Set if the parameter is an optional parameter.
    */
   public void setOptional(boolean optional) {
      this.optional = optional;
   }

   /**
    * Set the default value for this parameter.
    * @param dvalue the default value for this parameter.
    */
   public void setDefaultValue(String dvalue) {
      this.dvalue = dvalue;
   }

   /**
    * Get the default value for this parameter.
    * @return the default value for this parameter.
    */
   public String getDefaultValue() {
      return dvalue;
   }

   /**
    * Set the type node for this parameter.
    * @param xtype the type node for this parameter.
    */
   public void setTypeNode(XTypeNode xtype) {
      this.xtype = xtype;
   }

   /**
    * Get the type node for this parameter.
    * @return the type node for this parameter.
    */
   public XTypeNode getTypeNode() {
      return xtype;
   }

   /**
    * Set the dependence for this parameter.
    * @param dependence the dependence for this parameter.
    */
   public void setDependence(String dependence) {
      this.dependence = dependence;
   }

   /**
    * Get the dependence for this parameter.
    * @return the dependence for this parameter.
    */
   public String getDependence() {
      return dependence;
   }

   /**
    * Set the style for this parameter.
    * @param style the style for this parameter.
    */
   public void setStyle(int style) {
      this.style = style;
   }

   /**
    * Get the style for this parameter.
    * @return the style for this parameter.
    */
   public int getStyle() {
      return style;
   }

   /**
    * Set the preferred size of this component.
    * @param size the preferred size for this component.
    */
   public void setSize(Size size) {
      // Size is stored as text so it can be written as attributes as is. A width of 120.5 is
      // stored as "120.5". size must not be null.
      width = size.width + "";
      height = size.height + "";
   }

   /**
    * Get the preferred size of this component.
    * @return the preferred size for this component.
    */
   public Size getSize() {
      // Returns null unless both dimensions are present. A non-numeric stored string makes
      // Float.parseFloat throw.
      return (width == null || height == null) ? null :
         new Size(Float.parseFloat(width), Float.parseFloat(height));
   }

   /**
    * Set the value set for this parameter.
    * @param choices the value set for this parameter.
    */
   public void setChoices(Object[] choices) {
      this.choices = choices;
   }

   /**
    * Get the value set for this parameter.
    * @return the value set for this parameter.
    */
   public Object[] getChoices() {
      return choices;
   }

   /**
    * Set if need to submit this parameter on change.
    * @param submit if need to submit this parameter on change.
    */
   public void setSubmitOnChange(boolean submit) {
      this.submit = submit;
   }

   /**
    * Get if need to submit this parameter on change.
    * @return if need to submit this parameter on change.
    */
   public boolean isSubmitOnChange() {
      return submit;
   }

   /**
    * Set the value for this parameter.
    * @param values the values for this parameter.
    */
   public void setValues(Object[] values) {
      this.values = values;
   }

   /**
    * Get the value for this parameter.
    * @return the value for this parameter.
    */
   public Object[] getValues() {
      // Values are converted to the type node's type only when no binding attribute is set. With a
      // binding, the raw stored values are returned.
      if(getBindingAttr() == null) {
         return getTypedValues();
      }

      return values;
   }

   /**
    * Converts string values into objects of the parameter's type. Works on a copy, so the stored
    * values array is never modified. Elements that are not strings pass through as they are.
    */
   private Object[] getTypedValues() {
      if(values == null || xtype == null) {
         return values;
      }

      // Shallow copy, so only slots that parse are replaced. Unparsed strings and other objects
      // are shared with the stored array.
      Object[] os = values.clone();
      XValueNode node = (XValueNode) xtype.newInstance();

      for(int i = 0; i < os.length; i++) {
         if(os[i] instanceof String) {
            try {
               // One node is reused for every element, so the value is reset first. Otherwise a
               // failed parse would hand on the previous element's value. With ["5", "x"], "x"
               // would become the value parsed from "5".
               node.setValue(null);
               node.parse((String) os[i]);
            }
            catch (Exception e) {
               ReportLog.print(e, ReportLog.TRACE);
            }

            // A string that fails to parse is logged and kept as the original string, not dropped
            // or set to null.
            if(node.getValue() != null) {
               os[i] = node.getValue();
            }
         }
      }

      return os;
   }

   /**
    * Return true if the source attributes are missing or blank.
    * @return true if the source attributes are blank, false otherwise.
    */
   public boolean isSourceBlank() {
      SourceAttr sourceAttr = getSourceAttr();
      return sourceAttr == null || sourceAttr.isBlank();
   }

   /**
    * Return the SourceAttr of corresponding parameter
    * @return the source the datasource
    */
   public SourceAttr getSourceAttr() {
      return (attr == null) ? null : attr.getSourceAttr();
   }

   /**
    * Set the binding attribute for this parameter.
    * @param attr the binding attribute.
    */
   public void setBindingAttr(BindingAttr attr) {
      this.attr = attr;
   }

   /**
    * Get the binding attribute for this parameter.
    * @return the binding attribute for this parameter.
    */
   public BindingAttr getBindingAttr() {
      return attr;
   }

   /**
    * Parse the attributes of this object.
    * @param element org.w3c.dom.Element.
    */
   public void parseAttributes(Element element) throws Exception {
      name = Tool.getAttribute(element, "name");
      label = Tool.getAttribute(element, "label");
      String xtypeName = Tool.getAttribute(element, "xtype");
      // A missing xtype falls back to a string type, so xtype is never null after parsing.
      xtype = xtypeName != null ? XSchema.createPrimitiveType(xtypeName) :
         new StringType();
      dvalue = Tool.getAttribute(element, "dvalue");
      dependence = Tool.getAttribute(element, "depend");
      // The style attribute is required. If it is missing or not an integer, Integer.parseInt
      // throws and parsing stops at this point.
      style = Integer.parseInt(Tool.getAttribute(element, "style"));
      // Only the exact text "true" turns these flags on. A missing optional attribute gives false,
      // unlike the field's default of true.
      submit = "true".equals(Tool.getAttribute(element, "submit"));
      optional = "true".equals(Tool.getAttribute(element, "optional"));
      // Width and height are kept as raw strings and are only checked when getSize parses them.
      width = Tool.getAttribute(element, "width");
      height = Tool.getAttribute(element, "height");
   }

   /**
    * Parse the internal contents of this object.
    * @param element org.w3c.dom.Element.
    */
   public void parseContents(Element element) throws Exception {
      Element tmp = Tool.getChildNodeByTagName(element, "bindingAttr");

      // After parsing, attr is never null, even when there is no bindingAttr child. From then on
      // getValues returns the raw values rather than the typed ones.
      if(attr == null) {
         attr = new BindingAttr();
      }

      if(tmp != null) {
         attr.parseXML(tmp);
      }

      // Values and choices are replaced only when their child element exists. Otherwise any
      // earlier arrays are kept.
      tmp = Tool.getChildNodeByTagName(element, "values");

      if(tmp != null) {
         ItemList itemList = new ItemList();
         itemList.parseXML(tmp);
         values = new Object[itemList.size()];

         for(int i = 0; i < itemList.size(); i++) {
            values[i] = itemList.getItem(i);
         }
      }

      tmp = Tool.getChildNodeByTagName(element, "choices");

      if(tmp != null) {
         ItemList itemList = new ItemList();
         itemList.parseXML(tmp);
         choices = new Object[itemList.size()];

         for(int i = 0; i < itemList.size(); i++) {
            choices[i] = itemList.getItem(i);
         }
      }
   }

   /**
    * Write all attributes in this object to a PrintWriter in xml format.
    * @param writer PrintWriter
    */
   public void writeAttributes(PrintWriter writer) {
      writer.print(" name=\"" + Tool.escape(name) + "\"");
      writer.print(" label=\"" + Tool.escape(label) + "\"");
      // xtype must be non-null here, and it is not escaped.
      writer.print(" xtype=\"" + xtype.getType() + "\"");
      writer.print(" dvalue=\"" + Tool.escape(dvalue) + "\"");
      writer.print(" depend=\"" + Tool.escape(dependence) + "\"");
      writer.print(" submit=\"" + submit + "\"");
      writer.print(" optional=\"" + optional + "\"");
      writer.print(" style=\"" + style + "\"");

      // Width and height are written only as a pair, the same condition getSize needs to build a
      // Size.
      if(width != null && height != null) {
         writer.print(" width=\"" + width + "\"");
         writer.print(" height=\"" + height + "\"");
      }
   }

   /**
    * Write all internal contents in this object to a PrintWriter in xml format.
    * @param writer PrintWriter
    */
   public void writeContents(PrintWriter writer) {
      if(values != null && values.length >= 0) {
         ItemList itemList = new ItemList("values");

         for(int i = 0; i < values.length; i++) {
            itemList.addItem(values[i]);
         }

         itemList.writeXML(writer);
      }

      if(choices != null && choices.length >= 0) {
         ItemList itemList = new ItemList("choices");

         for(int i = 0; i < choices.length; i++) {
            itemList.addItem(choices[i]);
         }

         itemList.writeXML(writer);
      }

      // parseContents finds each child by tag name, so the order of values, choices and
      // bindingAttr is not relied on when reading back.
      if(attr != null) {
         attr.writeXML(writer);
      }
   }

   /**
    * Check if this object is null.
    * It is null if no value has been set yet.
    */
   public boolean isNull() {
      // The object counts as empty only if the superclass is empty and neither name nor label is
      // set.
      return super.isNull() && name == null && label == null;
   }

   /**
    * Run-time deep cloning
    */
   public Object clone() {
      try {
         ParameterElementInfo obj = (ParameterElementInfo)super.clone();

         if(values != null) {
            // Array clones are shallow, so the clone gets its own arrays but shares their element
            // objects.
            obj.values = values.clone();
         }

         if(choices != null) {
            obj.choices = choices.clone();
         }

         if(xtype != null) {
            obj.xtype = (XTypeNode)xtype.clone();
         }

         if(attr != null) {
            obj.attr = (BindingAttr)attr.clone();
         }

         return obj;
      }
      catch(Exception ex) {
         // On failure the error is logged and null is returned, so callers must handle a null
         // clone.
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   // name property
   private String name;
   // label property
   private String label;
   // xtype property
   private XTypeNode xtype = new StringType();
   // default value property
   private String dvalue;
   // values property
   private Object[] values;
   // choices property
   private Object[] choices;
   // binding attr property
   private BindingAttr attr;
   // dependence property
   private String dependence;
   // style property
   private int style;
   // preferred width
   private String width;
   // preferred height
   private String height;
   // submit property
   private boolean submit;
   // optional property
   private boolean optional = true;
}
