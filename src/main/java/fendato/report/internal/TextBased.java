package fendato.report.internal;

import fendato.report.Hyperlink;

/**
 * An element whose content is text: the text, its localization key and
 * the data it shows.
 */
public interface TextBased {
   /**
    * Get the text.
    */
   public String getText();

   /**
    * Set the text.
    */
   public void setText(String text);

   /**
    * Get the key of the localized text, null if none.
    */
   public String getTextID();

   /**
    * Set the key of the localized text.
    */
   public void setTextID(String id);

   /**
    * Get the value the text shows.
    */
   public Object getData();

   /**
    * Set the value the text shows.
    */
   public void setData(Object data);

   /**
    * Get the highlights of the text, or null.
    */
   public fendato.report.filter.HighlightGroup getHighlightGroup();

   /**
    * Set the highlights of the text.
    */
   public void setHighlightGroup(fendato.report.filter.HighlightGroup group);

   /**
    * Get the drill hyperlinks of the text's value, or null.
    */
   public Hyperlink.Ref[] getDrillHyperlinks();
}
