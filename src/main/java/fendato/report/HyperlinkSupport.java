package fendato.report;

/**
 * An element that may carry a hyperlink (a text, a painter).
 */
public interface HyperlinkSupport {
   /**
    * Get the hyperlink, or null.
    */
   public Hyperlink getHyperlink();

   /**
    * Set the hyperlink.
    */
   public void setHyperlink(Hyperlink link);
}
