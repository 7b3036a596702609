package fendato.report.lens;

import fendato.report.TextLens;

import java.io.Serializable;

/**
 * A text lens holding a string.
 */
public class DefaultTextLens implements TextLens, Serializable, Cloneable {
   /**
    * Create an empty text.
    */
   public DefaultTextLens() {
      this("");
   }

   /**
    * Create a text.
    */
   public DefaultTextLens(String text) {
      this.text = text;
   }

   /**
    * Get the text.
    */
   @Override
   public String getText() {
      return text;
   }

   /**
    * Set the text.
    */
   public void setText(String text) {
      this.text = text;
   }

   /**
    * Make a copy.
    */
   @Override
   public Object clone() {
      return new DefaultTextLens(text);
   }

   /**
    * The text.
    */
   public String toString() {
      return text;
   }

   private String text;
}
