package fendato.report.lens;

import fendato.report.HeadingFormat;
import fendato.report.HeadingLens;

import java.io.Serializable;

/**
 * A heading: its text, level and numbering format.
 */
public class DefaultHeadingLens implements HeadingLens, Serializable, Cloneable {
   /**
    * Create a heading.
    * @param level the level, 1 for the top level.
    */
   public DefaultHeadingLens(String text, int level) {
      this.text = text;
      this.level = level;
   }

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

   @Override
   public int getLevel() {
      return level;
   }

   /**
    * Set the level.
    */
   public void setLevel(int level) {
      this.level = level;
   }

   @Override
   public HeadingFormat getFormat() {
      return format;
   }

   /**
    * Set the numbering format (a DefaultHeadingFormat unless set).
    */
   public void setFormat(HeadingFormat format) {
      this.format = format;
   }

   /**
    * Make a copy.
    */
   @Override
   public Object clone() {
      try {
         return super.clone();
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private String text;
   private int level;
   private HeadingFormat format = new DefaultHeadingFormat();
}
