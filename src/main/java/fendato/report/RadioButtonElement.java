package fendato.report;

/**
 * A radio button form field: a check box in a group.
 */
public interface RadioButtonElement extends CheckBoxElement {
   /**
    * Get the name of the group of radio buttons the button belongs to.
    */
   public String getGroup();
}
