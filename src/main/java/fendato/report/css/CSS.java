package fendato.report.css;

import fendato.report.ReportElement;

import java.util.Hashtable;

/**
 * A parsed CSS style sheet: the styles of its selectors. An element takes
 * the style of its type (a selector such as Text or Table) merged under the
 * style of its ID (#Text1), which wins where both set a property.
 */
public class CSS {
   /**
    * Set the style of a selector; a selector given twice merges its
    * styles, the later winning.
    * @param selector an element type, or # and an element ID.
    */
   public void addStyle(String selector, CSSStyle style) {
      String key = selector.startsWith("#") ? selector :
         selector.toLowerCase();
      CSSStyle old = (CSSStyle) styles.get(key);

      styles.put(key, old == null ? style : CSSStyle.mergeStyles(style, old));
   }

   /**
    * Get the style of an element.
    * @return the style, or null if no selector matches the element.
    */
   public CSSStyle getStyle(ReportElement element) {
      CSSStyle tstyle = element.getType() == null ? null :
         (CSSStyle) styles.get(element.getType().toLowerCase());
      CSSStyle istyle = element.getID() == null ? null :
         (CSSStyle) styles.get("#" + element.getID());

      return CSSStyle.mergeStyles(istyle, tstyle);
   }

   private Hashtable styles = new Hashtable();
}
