package fendato.report.internal;

/**
 * A graphics of a printer or document writer that lays out each page in its
 * own orientation, told before the page is printed on it.
 */
public interface CustomGraphics {
   /**
    * Set the orientation of the next page: 0 for landscape, 1 for portrait.
    */
   public void setOrientation(int orient);
}
