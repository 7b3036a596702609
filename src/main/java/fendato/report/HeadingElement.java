package fendato.report;

/**
 * A heading listed in the table of contents.
 */
public interface HeadingElement extends TextElement {
   /**
    * Check if the table of contents shows the page number of the heading.
    */
   public boolean isShowPageNumber();
}
