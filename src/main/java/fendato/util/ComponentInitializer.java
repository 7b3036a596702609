package fendato.util;

/**
 * Initializes a licensed component of the product (dashboards, worksheets,
 * ad hoc, alerts, OLAP) when its licence is found.
 */
public interface ComponentInitializer {
   /**
    * Initialize the component.
    */
   public void init() throws Exception;
}
