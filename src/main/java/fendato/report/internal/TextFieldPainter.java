package fendato.report.internal;

import fendato.report.ReportElement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Shape;

/**
 * Painter that draws a text field as a sunken box with its text.
 */
public class TextFieldPainter extends FieldPainter {
   /**
    * Constructor.
    */
   public TextFieldPainter(ReportElement elem) {
      super(elem);
   }

   /**
    * Get the value from this element.
    */
   @Override
   public Object getValue() {
      // The value of a text field is its text, which may be null if the text was never set.
      return getText();
   }

   /**
    * Set the value to this element.
    */
   @Override
   public void setValue(Object value) {
      // A null value clears the text to an empty string. Any other value is stored as its toString
      // form.
      setText(value == null ? "" : value.toString());
   }

   /**
    * Get the text.
    */
   public String getText() {
      return text;
   }

   /**
    * Set the text.
    */
   public void setText(String text) {
      // After this call the text is never null, but it starts as null until this method first
      // runs.
      this.text = text == null ? "" : text;
   }

   /**
    * Get the number of columns. The preferred width of the field fits
    * this many "M" characters.
    */
   public int getCols() {
      return cols;
   }

   /**
    * Set the number of columns.
    */
   public void setCols(int cols) {
      this.cols = cols;
   }

   /**
    * Get the warning string.
    */
   public String getWarningMessage() {
      // While the default warning is in effect, this returns null whatever message is stored.
      return useDefault ? null : warning;
   }

   /**
    * Set the warning string.
    */
   public void setWarningMessage(String warning) {
      this.warning = warning;
   }

   /**
    * Get whether the element is an optional.
    */
   public boolean isOptional() {
      return optional;
   }

   /**
    * Set whether the element is an optional.
    */
   public void setOptional(boolean optional) {
      this.optional = optional;
   }

   /**
    * Get whether the warning message is default.
    */
   public boolean isWarningDefault() {
      return useDefault;
   }

   /**
    * Set whether the warning message is default.
    */
   public void setWarningDefault(boolean useDefault) {
      this.useDefault = useDefault;
   }

   /**
    * Get the maximum length that text in this field can be.
    * @return the maximum length
    */
   public int getMaxLength() {
      return maxLength;
   }

   /**
    * Set the maximum length that text in this field can be.
    * @param max the maximum length
    */
   public void setMaxLength(int max) {
      this.maxLength = max;
   }

   /**
    * Paint the field.
    */
   public void paint(Graphics g, int x, int y, int w, int h) {
      g = transformGraphics(g);

      Shape prev = g.getClip();
      g.setColor(elem.getForeground());
      g.setFont(elem.getFont());

      // Clipping to the area inside the 1-pixel frame keeps long text from drawing over the
      // border.
      g.clipRect(x + 1, y + 1, w - 2, h - 2);

      FontMetrics fm = Common.getFontMetrics(g.getFont());
      float height = Common.getHeight(g.getFont(), fm);

      // The text is vertically centred with a 2-pixel left inset. For example, with h=20,
      // height=14 and ascent=11, the baseline is at y+3+11 = y+14.
      Common.drawString(g, text, x + 2,
         y + (h - height) / 2 + fm.getAscent());

      // The clip is restored first, because the frame lies outside the inner clip.
      g.setClip(prev);
      g.setColor(Color.gray);
      // Passing false draws the box sunken. draw3DRect spans width+1 pixels, hence the reduced
      // size.
      g.draw3DRect(x, y, w - 2, h - 2, false);
   }

   /**
    * Get the preferred size of this field.
    */
   public Dimension getPreferredSize() {
      // The width is cols widths of "M". For example, an 8px "M" with 15 columns gives 120. The 2
      // extra pixels of height leave room for the frame.
      return new Dimension((int) (Common.stringWidth("M", elem.getFont()) *
         cols), (int) Common.getHeight(elem.getFont(), null) + 2);
   }

   private boolean optional = true;
   private boolean useDefault = true;
   private String text = null;
   private String warning = null;
   private int cols = 15;
   private int maxLength;
}
