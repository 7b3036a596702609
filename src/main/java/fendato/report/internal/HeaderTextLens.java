package fendato.report.internal;

import fendato.report.TextLens;

/**
 * The text of a header or footer element: the page fields of the text ({P}, {N}, {D}) are
 * replaced by the report's header/footer formatter of the page being printed.
 */
public class HeaderTextLens implements TextLens, java.io.Serializable {
   /**
    * Create a header text over a text lens.
    */
   public HeaderTextLens(TextLens text) {
      this.text = text;
   }

   /**
    * Set the formatter of the page being printed.
    */
   public void setFormatter(HFTextFormatter fmt) {
      this.fmt = fmt;
   }

   /**
    * Get the lens this text formats.
    */
   public TextLens getTextLens() {
      return text;
   }

   /**
    * Get the text with its page fields replaced.
    */
   @Override
   public String getText() {
      String str = text == null ? null : text.getText();

      return fmt == null ? str : fmt.format(str);
   }

   private TextLens text;
   private transient HFTextFormatter fmt;
}
