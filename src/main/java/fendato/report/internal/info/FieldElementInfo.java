package fendato.report.internal.info;

import fendato.util.Tool;
import java.io.PrintWriter;
import org.w3c.dom.Element;

/**
 * The element info of a form field: its name, the form it belongs to, whether it
 * is enabled and whether a change submits the form.
 */
public class FieldElementInfo extends ElementInfo {
   /**
    * Get the XML tag of the info.
    */
   @Override
   public String getTagName() {
      return "fieldElementInfo";
   }

   /**
    * Get the field name.
    */
   public String getName() {
      return name;
   }

   /**
    * Set the field name.
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * Get the name of the form the field belongs to.
    */
   public String getForm() {
      return form;
   }

   /**
    * Set the name of the form the field belongs to.
    */
   public void setForm(String form) {
      this.form = form;
   }

   /**
    * Get whether the field takes input.
    */
   public boolean isEnabled() {
      return enabled;
   }

   /**
    * Set whether the field takes input.
    */
   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   /**
    * Get whether a change of the value submits the form.
    */
   public boolean isSubmitOnChange() {
      return submitOnChange;
   }

   /**
    * Set whether a change of the value submits the form.
    */
   public void setSubmitOnChange(boolean submitOnChange) {
      this.submitOnChange = submitOnChange;
   }

   /**
    * Get whether the field may be left empty.
    */
   public boolean isOptional() {
      return optional;
   }

   /**
    * Set whether the field may be left empty.
    */
   public void setOptional(boolean optional) {
      this.optional = optional;
   }

   @Override
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);
      if(name != null) {
         writer.print(" name=\"" + Tool.escape(name) + "\"");
      }

      if(form != null) {
         writer.print(" form=\"" + Tool.escape(form) + "\"");
      }

      writer.print(" enabled=\"" + enabled + "\"");
      writer.print(" submitOnChange=\"" + submitOnChange + "\"");
      writer.print(" optional=\"" + optional + "\"");
   }

   @Override
   protected void parseAttributes(Element elem) throws Exception {
      super.parseAttributes(elem);
      String val;

      if((val = Tool.getAttribute(elem, "name")) != null) {
         name = val;
      }

      if((val = Tool.getAttribute(elem, "form")) != null) {
         form = val;
      }

      if((val = Tool.getAttribute(elem, "enabled")) != null) {
         enabled = "true".equals(val);
      }

      if((val = Tool.getAttribute(elem, "submitOnChange")) != null) {
         submitOnChange = "true".equals(val);
      }

      if((val = Tool.getAttribute(elem, "optional")) != null) {
         optional = "true".equals(val);
      }
   }

   private String name;
   private String form;
   private boolean enabled = true;
   private boolean submitOnChange;
   private boolean optional;
}
