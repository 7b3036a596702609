package fendato.report.internal;

import fendato.report.RadioButtonElement;
import fendato.report.ReportSheet;
import fendato.report.internal.info.ElementInfo;
import fendato.report.internal.info.RadioButtonElementInfo;

/**
 * A radio button: a check box of a group in which one button is selected.
 */
public class RadioButtonElementDef extends CheckBoxElementDef implements RadioButtonElement {
   /**
    * Create an empty radio button.
    */
   public RadioButtonElementDef() {
      super();
   }

   /**
    * Create a radio button.
    * @param report the report.
    * @param name the field name.
    * @param col the label.
    * @param text the text at the right of the button.
    * @param selected true if selected.
    * @param group the group of the button.
    */
   public RadioButtonElementDef(ReportSheet report, String name, String col, String text,
                                boolean selected, String group)
   {
      super(report, name, col, text, selected);
      this.group = group;
   }

   @Override
   public String getGroup() {
      return group;
   }

   /**
    * Set the group of the button.
    */
   public void setGroup(String group) {
      this.group = group;
   }

   @Override
   protected ElementInfo createElementInfo() {
      return new RadioButtonElementInfo();
   }

   @Override
   public ElementInfo getElementInfo() {
      RadioButtonElementInfo info = (RadioButtonElementInfo) super.getElementInfo();
      info.setGroup(group);
      return info;
   }

   @Override
   public void setElementInfo(ElementInfo info) {
      super.setElementInfo(info);

      if(info instanceof RadioButtonElementInfo) {
         group = ((RadioButtonElementInfo) info).getGroup();
      }
   }

   @Override
   public String getType() {
      return "RadioButton";
   }

   private String group;
}
