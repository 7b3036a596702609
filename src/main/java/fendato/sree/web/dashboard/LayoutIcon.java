package fendato.sree.web.dashboard;

import fendato.report.internal.Common;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.Icon;

import org.apache.pluto.portalImpl.aggregation.Fragment;
import org.apache.pluto.portalImpl.aggregation.RowFragment;

/**
 * Shows a layout that represents the portlets and their relative locations on
 * the dashboard page.
 */
public class LayoutIcon implements Icon {
   /**
    * Only the root's first child is drawn; a root with no children makes next() throw
    * NoSuchElementException.
    */
   public LayoutIcon(PortletDashboard dashboard) {
      layout = new LayoutFragment((Fragment) dashboard.getRootFragment()
                                     .getChildFragments().iterator().next());
      layout.layout();
   }

   /**
    * Paints the icon.
    * @param c the component to which the icon is painted. This argument is used
    * primarily when the icon needs a component on which to paint such as
    * Component.getForeground(). A <code>null</code> component may be passed in.
    * The icon implementation should be able to handle <code>null</code> for
    * the component parameter gracefully.
    * @param g the graphics context.
    * @param x the X coordinate of the icon's top-left corner.
    * @param y the Y coordinate of the icon's top-left corner.
    */
   public void paintIcon(Component c, Graphics g, int x, int y) {
      int swidth = getIconWidth();
      int sheight = getIconHeight();
      Graphics2D g2d = Common.getGraphics2D(g);

      g2d.setColor(Color.WHITE);
      g2d.fillRect(x, y, swidth, sheight);

      g2d.setColor(Color.BLACK);
      // drawRect covers width + 1 pixels, so the minus 1 keeps the border inside the 24x24 icon.
      g2d.drawRect(x, y, swidth - 1, sheight - 1);

      // Translated copy inset 2 pixels inside the border; children paint from 0,0 in a 20x20 area.
      g2d = (Graphics2D) g2d.create(x + 2, y + 2, swidth - 4, sheight - 4);
      paintFragment(layout, g2d, 0, 0, swidth - 4, sheight - 4);
      g2d.dispose();
   }

   /**
    * Leaf fractions are of the whole layout, not of the parent. Each level gives up 3 pixels per
    * gap and shifts later siblings by 3. Example: a row of two leaves at 20 wide leaves 17 usable,
    * giving boxes at 0 and 11.5, each 8.5 wide.
    */
   private void paintFragment(LayoutFragment fragment, Graphics2D g2d,
                              double x, double y, double swidth,
                              double sheight) {
      if(fragment.getChildFragments().size() == 0) {
         x += swidth * fragment.getLeft();
         y += sheight * fragment.getTop();
         swidth *= fragment.getWidth();
         sheight *= fragment.getHeight();

         Rectangle2D.Double rect =
            new Rectangle2D.Double(x, y, swidth, sheight);

         g2d.setColor(new Color(100, 110, 140));
         g2d.fill(rect);
      }
      else {
         if(fragment.isHorizontal()) {
            swidth -= 3 * (fragment.getChildFragments().size() - 1);
         }
         else {
            sheight -= 3 * (fragment.getChildFragments().size() - 1);
         }

         for(LayoutFragment fragment0 :
                (Collection<LayoutFragment>) fragment.getChildFragments())
         {
            paintFragment(fragment0, g2d, x, y, swidth, sheight);

            if(fragment.isHorizontal()) {
               x += 3;
            }
            else {
               y += 3;
            }
         }
      }
   }

   /**
    * Get the icon's width.
    * @return the width of the icon.
    */
   public int getIconWidth() {
      return 24;
   }

   /**
    * Get the icon's height.
    * @return the height of the icon.
    */
   public int getIconHeight() {
      return 24;
   }

   private static final class LayoutFragment {
      public LayoutFragment(Fragment fragment) {
         // A RowFragment places its children side by side; any other fragment stacks them.
         this.horizontal = fragment instanceof RowFragment;

         for(Iterator iterator = fragment.getChildFragments().iterator();
             iterator.hasNext();)
         {
            Fragment fragment0 = (Fragment) iterator.next();

            children.add(new LayoutFragment(fragment0));
         }
      }

      /**
       * A row splits its width among its children, and a column splits its height. Children start
       * at this fragment's top and left, so every value stays a fraction of the root's 1.0 by 1.0.
       * Example: in a row of two columns of three, widths are 0.5 and tops are 0, 1/3 and 2/3.
       */
      public void layout() {
         double width = this.width;
         double height = this.height;

         if(children.size() > 0) {
            if(horizontal) {
               width /= children.size();
            }
            else {
               height /= children.size();
            }
         }

         int index = 0;

         for(LayoutFragment fragment : (LinkedList<LayoutFragment>) children) {
            fragment.width = width;
            fragment.height = height;
            fragment.top = top;
            fragment.left = left;

            if(horizontal) {
               fragment.left += index * width;
            }
            else {
               fragment.top += index * height;
            }

            fragment.layout();
            index++;
         }
      }

      public boolean isHorizontal() {
         return horizontal;
      }

      public double getWidth() {
         return width;
      }

      public double getHeight() {
         return height;
      }

      public double getTop() {
         return top;
      }

      public double getLeft() {
         return left;
      }

      public Collection getChildFragments() {
         return children;
      }

      private double width = 1.0;
      private double height = 1.0;
      private double top = 0.0;
      private double left = 0.0;
      private final LinkedList children = new LinkedList();
      private final boolean horizontal;
   }

   private final LayoutFragment layout;
}
