/*
 * Gives every cell a gray raised 3D border on all row and column edges. Alignment, font,
 * foreground and background pass through unchanged from the table, by way of the inner Style that
 * createStyle returns.
 */
package fendato.report.style;

import fendato.report.TableLens;

import java.awt.Color;
import java.awt.Font;

/**
 * 所有单元格使用灰色的凸起三维边框。
 */
public class Raised3DGrid extends TableStyle {
   public Raised3DGrid() {
      super();
   }

   public Raised3DGrid(TableLens table) {
      super(table);
   }

   @Override
   protected TableLens createStyle(TableLens table) {
      return new Style();
   }

   class Style extends Transparent {
      @Override
      public Color getRowBorderColor(int row, int col) {
         return Color.gray;
      }

      @Override
      public Color getColBorderColor(int row, int col) {
         return Color.gray;
      }

      @Override
      public int getRowBorder(int row, int col) {
         return RAISED_3D;
      }

      @Override
      public int getColBorder(int row, int col) {
         return RAISED_3D;
      }

      @Override
      public int getAlignment(int row, int col) {
         // The border kind and color are fixed, but every content attribute is read back from the
         // table for each cell, so the data keeps its own formatting.
         return table.getAlignment(row, col);
      }

      @Override
      public Font getFont(int row, int col) {
         return table.getFont(row, col);
      }

      @Override
      public Color getForeground(int row, int col) {
         return table.getForeground(row, col);
      }

      @Override
      public Color getBackground(int row, int col) {
         return table.getBackground(row, col);
      }
   }
}
