package fendato.report;

/**
 * A check box form field.
 */
public interface CheckBoxElement extends FieldElement {
   /**
    * Check if the box is checked.
    */
   public boolean isSelected();

   /**
    * Set if the box is checked.
    */
   public void setSelected(boolean selected);

   /**
    * Check if the box is a parameter.
    */
   public boolean isParameterized();

   /**
    * Set if the box is a parameter.
    */
   public void setParameterized(boolean param);

   /**
    * Get the check box label.
    */
   public String getText();

   /**
    * Set the check box label.
    */
   public void setText(String text);
}
