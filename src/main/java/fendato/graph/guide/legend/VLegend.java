package fendato.graph.guide.legend;

import fendato.graph.TextSpec;
import fendato.graph.Visualizable;
import fendato.graph.aesthetic.LegendFrame;
import fendato.graph.guide.VLabel;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * VLegend is the legend of a frame: a title row, then one row per value of
 * the frame's field, laid out from the top of its bounds.
 */
public class VLegend implements Visualizable {
   /**
    * The height of the title and of each item.
    */
   public static final double ROW_HEIGHT = 18;

   /**
    * Create a legend.
    * @param frame the frame the legend shows.
    * @param title the title, or null for none.
    * @param values the values listed.
    * @param spec the attributes of the texts.
    * @param bounds the area of the legend.
    */
   public VLegend(LegendFrame frame, Object title, Object[] values, TextSpec spec,
                  Rectangle2D bounds)
   {
      this.frame = frame;
      this.bounds = bounds;
      double x = bounds.getX(), y = bounds.getY(), w = bounds.getWidth();
      double th = title == null ? 0 : ROW_HEIGHT;

      this.title = title == null ? null :
         new VLabel(title, spec, new Rectangle2D.Double(x, y, w, th));
      items = new Object[values.length][1];

      for(int i = 0; i < values.length; i++) {
         items[i][0] = new VLegendItem(values[i], frame, spec, new Rectangle2D.Double(
            x, y + th + i * ROW_HEIGHT, w, ROW_HEIGHT));
      }
   }

   /**
    * Get the frame the legend shows.
    */
   public LegendFrame getLegendFrame() {
      return frame;
   }

   /**
    * Get the title, or null.
    */
   public VLabel getTitle() {
      return title;
   }

   /**
    * Get the bounds of the title (empty at the top if there is none).
    */
   public Rectangle2D getTitleBounds() {
      return title == null ? new Rectangle2D.Double(bounds.getX(), bounds.getY(), 0, 0) :
         title.getBounds();
   }

   /**
    * Get the bounds of the items: the legend below the title.
    */
   public Rectangle2D getContentBounds() {
      double th = getTitleBounds().getHeight();
      return new Rectangle2D.Double(bounds.getX(), bounds.getY() + th, bounds.getWidth(),
                                    Math.max(0, bounds.getHeight() - th));
   }

   /**
    * Get the items as a grid of rows and columns (a null cell is empty).
    */
   public Object[][] getItems() {
      return items;
   }

   /**
    * Get the bounds of the legend.
    */
   @Override
   public Rectangle2D getBounds() {
      return bounds;
   }

   /**
    * Draw the title and the items.
    */
   @Override
   public void paint(Graphics2D g) {
      if(title != null) {
         title.paint(g);
      }

      for(int i = 0; i < items.length; i++) {
         for(int j = 0; j < items[i].length; j++) {
            if(items[i][j] != null) {
               ((VLegendItem) items[i][j]).paint(g);
            }
         }
      }
   }

   private LegendFrame frame;
   private VLabel title;
   private Object[][] items;
   private Rectangle2D bounds;
}
