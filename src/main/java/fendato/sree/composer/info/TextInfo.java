package fendato.sree.composer.info;

import fendato.report.ReportElement;
import fendato.report.TextElement;
import fendato.report.TextLens;

/** 
 * Text information
 */
public class TextInfo extends TabInfo {
   /**
    * Constructor
    */
   public TextInfo() {
      super();
   }

   /**
    * Constructor.
    */
   public TextInfo(ReportElement element) {
      // The element must be a TextElement, since it is cast for each property.
      super(element);

      setText(((TextElement) element).getText());
      setJustify(((TextElement) element).isJustify());
      setTextAdvance(((TextElement) element).getTextAdvance());
      setOrphanControl(((TextElement) element).isOrphanControl());

   }

   /**
    * Get text content.
    */
   public String getText() {
      return text;
   }

   /**
    * Set text content.
    */
   public void setText(String text) {
      this.text = text;
   }

   /**
    * Set the text content of this element.
    */
   public void setText(TextLens text) {
      // This stores the lens's text as it is at the time of the call. Later changes to the lens
      // are not seen here.
      this.text = text.getText();
   }

   /**
    * Check if justify the text.
    */
   public boolean isJustify() {
      return justify;
   }

   /**
    * Set if justify the text.
    */
   public void setJustify(boolean justify) {
      this.justify = justify;
   }

   /**
    * Get the text advance of the text element.
    */
   public int getTextAdvance() {
      return textadv;
   }

   /**
    * Set the text advance of the text element.
    */
   public void setTextAdvance(int textadv) {
      this.textadv = textadv;
   }

   /**
    * Get if keep element in one page.
    * <br>
    * <u>For text/image element only</u>.
    */
   public boolean isOrphanControl() {
      return orphan;
   }

   /**
    * Set if keep element in one page.
    * <br>
    * <u>For text/image element only</u>.
    */
   public void setOrphanControl(boolean orphan) {
      // This field belongs to this class and is read and written only through these two methods.
      this.orphan = orphan;
   }

   private String text = null;
   private boolean justify = false;
   private int textadv;
   private boolean orphan = false;
}
