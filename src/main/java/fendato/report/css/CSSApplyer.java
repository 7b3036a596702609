package fendato.report.css;

/**
 * An element that applies a CSS style to itself (and to the elements it
 * holds), instead of taking the style's colors and font as they are.
 */
public interface CSSApplyer {
   /**
    * Apply a style to this element.
    */
   public void applyCSSStyle(CSSStyle style);
}
