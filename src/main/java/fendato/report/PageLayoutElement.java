package fendato.report;

/**
 * An element that changes the page layout from its position on.
 */
public interface PageLayoutElement extends ReportElement {
   /**
    * Get the page layout that starts at the element.
    */
   public PageLayout getPageLayout();
}
