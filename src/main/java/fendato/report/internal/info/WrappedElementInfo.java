package fendato.report.internal.info;

/**
 * An element info that wraps the info of the element shown in its place, such
 * as a cube element shown as a table or a chart.
 */
public interface WrappedElementInfo {
   /**
    * Get the info of the element shown.
    */
   public ElementInfo unwrap();

   /**
    * Set the info of the element shown.
    */
   public void setElementInfo(ElementInfo info);
}
