package fendato.widget;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * A grid bag layout placed by row and column. A cell is given by at(): its
 * row, column, the rows and columns it spans, and flags that align it in the
 * cell (LEFT, CENTER, RIGHT or'ed with TOP, MIDDLE, BOTTOM) and stretch it
 * (FILL_H, FILL_V); without flags a component fills its cell. Cells share
 * the extra space evenly unless their weights are set.
 */
public class Grid2Layout extends GridBagLayout {
   /**
    * Align to the left of the cell.
    */
   public static final int LEFT = 1;
   /**
    * Center horizontally in the cell.
    */
   public static final int CENTER = 2;
   /**
    * Align to the right of the cell.
    */
   public static final int RIGHT = 4;
   /**
    * Align to the top of the cell.
    */
   public static final int TOP = 8;
   /**
    * Center vertically in the cell.
    */
   public static final int MIDDLE = 16;
   /**
    * Align to the bottom of the cell.
    */
   public static final int BOTTOM = 32;
   /**
    * Stretch to the width of the cell.
    */
   public static final int FILL_H = 64;
   /**
    * Stretch to the height of the cell.
    */
   public static final int FILL_V = 128;

   /**
    * Create a layout without gaps around the cells.
    */
   public Grid2Layout() {
      this(new Insets(0, 0, 0, 0));
   }

   /**
    * Create a layout.
    * @param insets the gaps around each cell unless a cell sets its own.
    */
   public Grid2Layout(Insets insets) {
      this.insets = insets;
   }

   /**
    * Set the gaps around each cell that sets none of its own.
    */
   public void setGaps(Insets insets) {
      this.insets = insets;
   }

   /**
    * Get the constraint of a cell of one row and column that fills it.
    */
   public Constraint at(int row, int col) {
      return at(row, col, 1, 1);
   }

   /**
    * Get the constraint of a cell that fills it.
    * @param rows the number of rows the cell spans.
    * @param cols the number of columns the cell spans.
    */
   public Constraint at(int row, int col, int rows, int cols) {
      return at(row, col, rows, cols, 0);
   }

   /**
    * Get the constraint of a cell.
    * @param flags the alignment and fill flags, 0 to fill the cell.
    */
   public Constraint at(int row, int col, int rows, int cols, int flags) {
      return at(row, col, rows, cols, flags, insets);
   }

   /**
    * Get the constraint of a cell with its own gaps.
    */
   public Constraint at(int row, int col, int rows, int cols, int flags,
                        Insets insets)
   {
      Constraint c = new Constraint();
      c.gridy = row;
      c.gridx = col;
      c.gridheight = rows;
      c.gridwidth = cols;
      c.insets = (Insets) insets.clone();
      c.weightx = 1;
      c.weighty = 1;

      if(flags == 0) {
         c.fill = GridBagConstraints.BOTH;
         return c;
      }

      boolean fillh = (flags & FILL_H) != 0;
      boolean fillv = (flags & FILL_V) != 0;
      c.fill = fillh && fillv ? GridBagConstraints.BOTH :
         fillh ? GridBagConstraints.HORIZONTAL :
         fillv ? GridBagConstraints.VERTICAL : GridBagConstraints.NONE;

      int h = (flags & LEFT) != 0 ? -1 : (flags & RIGHT) != 0 ? 1 : 0;
      int v = (flags & TOP) != 0 ? -1 : (flags & BOTTOM) != 0 ? 1 : 0;
      c.anchor = ANCHORS[v + 1][h + 1];

      return c;
   }

   /**
    * The constraint of a cell; the weights can be set in line.
    */
   public static class Constraint extends GridBagConstraints {
      /**
       * Set the share of the extra width the cell takes.
       */
      public Constraint setWeightX(double weight) {
         weightx = weight;
         return this;
      }

      /**
       * Set the share of the extra height the cell takes.
       */
      public Constraint setWeightY(double weight) {
         weighty = weight;
         return this;
      }
   }

   private static final int[][] ANCHORS = {
      {GridBagConstraints.NORTHWEST, GridBagConstraints.NORTH, GridBagConstraints.NORTHEAST},
      {GridBagConstraints.WEST, GridBagConstraints.CENTER, GridBagConstraints.EAST},
      {GridBagConstraints.SOUTHWEST, GridBagConstraints.SOUTH, GridBagConstraints.SOUTHEAST}};

   private Insets insets;
}
