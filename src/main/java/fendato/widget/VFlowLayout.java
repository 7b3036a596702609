package fendato.widget;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * A layout that places the visible components of a container one below
 * another, each as high as it prefers and all as wide as the widest one
 * prefers. The column is put at the TOP, MIDDLE or BOTTOM of the container.
 */
public class VFlowLayout implements LayoutManager {
   /**
    * Put the column at the top of the container.
    */
   public static final int TOP = 8;
   /**
    * Put the column in the middle of the container.
    */
   public static final int MIDDLE = 16;
   /**
    * Put the column at the bottom of the container.
    */
   public static final int BOTTOM = 32;

   /**
    * Create a layout at the top with 5 pixel gaps.
    */
   public VFlowLayout() {
      this(TOP, 5, 5);
   }

   /**
    * Create a layout.
    * @param align TOP, MIDDLE or BOTTOM.
    * @param hgap the gap at the left and right.
    * @param vgap the gap between the components and at the ends.
    */
   public VFlowLayout(int align, int hgap, int vgap) {
      this.align = align;
      this.hgap = hgap;
      this.vgap = vgap;
   }

   @Override
   public void addLayoutComponent(String name, Component comp) {
   }

   @Override
   public void removeLayoutComponent(Component comp) {
   }

   @Override
   public Dimension preferredLayoutSize(Container parent) {
      Dimension size = getColumnSize(parent);
      Insets in = parent.getInsets();
      return new Dimension(size.width + in.left + in.right + hgap * 2,
                           size.height + in.top + in.bottom + vgap * 2);
   }

   @Override
   public Dimension minimumLayoutSize(Container parent) {
      return preferredLayoutSize(parent);
   }

   @Override
   public void layoutContainer(Container parent) {
      Dimension size = getColumnSize(parent);
      Insets in = parent.getInsets();
      int width = Math.min(size.width,
                           parent.getWidth() - in.left - in.right - hgap * 2);
      int space = parent.getHeight() - in.top - in.bottom - vgap * 2 - size.height;
      int y = in.top + vgap + (align == MIDDLE ? space / 2 : align == BOTTOM ? space : 0);

      for(int i = 0; i < parent.getComponentCount(); i++) {
         Component comp = parent.getComponent(i);

         if(comp.isVisible()) {
            int h = comp.getPreferredSize().height;
            comp.setBounds(in.left + hgap, y, width, h);
            y += h + vgap;
         }
      }
   }

   /**
    * Get the size of the column of the visible components.
    */
   private Dimension getColumnSize(Container parent) {
      int w = 0;
      int h = 0;
      int n = 0;

      for(int i = 0; i < parent.getComponentCount(); i++) {
         Component comp = parent.getComponent(i);

         if(comp.isVisible()) {
            Dimension psize = comp.getPreferredSize();
            w = Math.max(w, psize.width);
            h += psize.height;
            n++;
         }
      }

      return new Dimension(w, h + Math.max(0, n - 1) * vgap);
   }

   private int align;
   private int hgap;
   private int vgap;
}
