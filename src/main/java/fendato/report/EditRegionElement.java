package fendato.report;

/**
 * A region of elements that can be edited in a viewer.
 */
public interface EditRegionElement extends CompositeElement {
   /**
    * Add an element to the region.
    */
   public void addElement(ReportElement elem);

   /**
    * Get the elements of the region.
    */
   public ReportElement[] getAllElements();

   /**
    * Find an element of the region by its ID, null if none.
    */
   public ReportElement getElement(String id);

   /**
    * Set the style sheet class of the element.
    */
   public void setCSSClass(String cssClass);
}
