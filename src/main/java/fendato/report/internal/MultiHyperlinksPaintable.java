package fendato.report.internal;

import java.util.Enumeration;

/**
 * A paintable that has several hyperlinks (one per chart point, map shape
 * or table cell) rather than one.
 */
public interface MultiHyperlinksPaintable {
   /**
    * Get all the hyperlinks (Hyperlink.Ref) of the paintable.
    */
   public Enumeration getHyperlinkEnumeration();
}
