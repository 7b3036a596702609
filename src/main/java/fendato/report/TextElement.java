package fendato.report;

/**
 * An element of text.
 */
public interface TextElement extends ReportElement {
   /**
    * Get the text.
    */
   public String getText();

   /**
    * Set the text.
    */
   public void setText(String text);

   /**
    * Get the space in pixels after the text.
    */
   public int getTextAdvance();

   /**
    * Check if the lines are justified.
    */
   public boolean isJustify();

   /**
    * Set if the lines are justified.
    */
   public void setJustify(boolean justify);

   /**
    * Check if a single line is kept from being left alone at the top or bottom of a page.
    */
   public boolean isOrphanControl();

   /**
    * Set the orphan control.
    */
   public void setOrphanControl(boolean orphan);
}
