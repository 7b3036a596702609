package fendato.report;

import java.io.Serializable;

/**
 * The content of a composite element: a sequence of elements, or of
 * layout items (space, tab, separator, line break) that the sheet turns
 * into elements, produced one by one.
 */
public interface CompositeLens {
   /**
    * A line break item.
    */
   public static final Object NEWLINE = new Newline();

   /**
    * Get the next element or layout item, null at the end.
    * @param context the attributes of the next element; the lens may change
    * them.
    */
   public Object nextElement(Context context);

   /**
    * Start again from the first element.
    */
   public void reset();

   /**
    * A line break.
    */
   public static class Newline implements Serializable {
   }

   /**
    * Horizontal space in pixels.
    */
   public static class Space implements Serializable {
      /**
       * Create a space.
       * @param pixels the width in pixels.
       */
      public Space(int pixels) {
         this.pixels = pixels;
      }

      /**
       * The width in pixels.
       */
      public int pixels;
   }

   /**
    * A tab to the next tab stop, the gap filled with a leader line.
    */
   public static class Tab implements Serializable {
      /**
       * Create a tab.
       * @param fill the line style of the leader, NO_BORDER for none.
       * @param right true to align what follows to the right of the stop.
       */
      public Tab(int fill, boolean right) {
         this.fill = fill;
         this.right = right;
      }

      /**
       * The line style of the leader.
       */
      public int fill;
      /**
       * True to align right at the tab stop.
       */
      public boolean right;
   }

   /**
    * A separator line ending the current line, followed by spacing.
    */
   public static class Separator implements Serializable {
      /**
       * Create a separator.
       * @param style the line style, NO_BORDER for only spacing.
       * @param spacing the spacing in pixels after the line.
       */
      public Separator(int style, int spacing) {
         this.style = style;
         this.spacing = spacing;
      }

      /**
       * The line style.
       */
      public int style;
      /**
       * The spacing in pixels after the line.
       */
      public int spacing;
   }
}
