package fendato.report.lens;

import fendato.report.FormLens;
import fendato.report.StyleConstants;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;

/**
 * The base of a form: a form gives its fields and their labels; this
 * class gives the rest of the form its defaults (two fields a row, widths
 * by content, a thin underline, the element's fonts and colors).
 */
public abstract class AbstractFormLens implements FormLens, Serializable {
   @Override
   public int getFieldPerRow() {
      return 2;
   }

   @Override
   public int getWidth(int col) {
      return -1;
   }

   @Override
   public int getUnderline() {
      return StyleConstants.THIN_LINE;
   }

   @Override
   public Font getLabelFont(int idx) {
      return null;
   }

   @Override
   public Color getLabelForeground(int idx) {
      return null;
   }

   @Override
   public Color getLabelBackground(int idx) {
      return null;
   }

   @Override
   public Font getFont(int idx) {
      return null;
   }

   @Override
   public Color getForeground(int idx) {
      return null;
   }

   @Override
   public Color getBackground(int idx) {
      return null;
   }
}
