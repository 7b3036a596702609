package fendato.graph.region;

import fendato.graph.VGraph;
import fendato.graph.coord.FacetCoord;
import fendato.graph.coord.RectCoord;
import fendato.graph.guide.VTitle;

import java.awt.geom.Rectangle2D;

/**
 * Computes the graph's plot, content, title and axis areas, rounded to whole pixels. Every public
 * getter returns null when the graph is null.
 */
public class GraphBounds {
   /**
    * Constructor.
    */
   public GraphBounds(VGraph graph) {
      super();
      this.graph = graph;
   }

   /**
    * Get the plot bounds of the graph.
    */
   public Rectangle2D getPlotBounds() {
      if(graph == null) {
	 return null;
      }

      Rectangle2D bounds = graph.getPlotBounds();

      // Only the origin moves in by one pixel and each size shrinks by one, so the far edges stay
      // where they were.
      if(isFacet()) {
	 FacetCoord co = (FacetCoord) graph.getCoordinate();
	 // shift the facet plot area inward by one pixel
	 bounds = new Rectangle2D.Double(bounds.getX() + 1, bounds.getY() + 1,
	    bounds.getWidth() - 1, bounds.getHeight() - 1);
      }

      return roundRectangle(bounds);
   }

   /**
    * Get the content bounds of the graph.
    */
   public Rectangle2D getContentBounds() {
      if(graph == null) {
	 return null;
      }

      Rectangle2D bounds = roundRectangle(graph.getContentBounds());

      // The extra pixel of width is added after rounding, so the facet content width stays a whole
      // number.
      if(graph.getCoordinate() instanceof FacetCoord) {
	 bounds = new Rectangle2D.Double(bounds.getX(), bounds.getY(),
	    bounds.getWidth() + 1, bounds.getHeight());
      }

      return bounds;
   }

   /**
    * Get the x title bounds of the graph.
    */
   public Rectangle2D getXTitleBounds() {
      if(graph == null) {
	 return null;
      }

      VTitle xTitle = graph.getXTitle();

      // A missing title gives an empty rectangle at the origin. The axis methods test for zero
      // width or height to detect this.
      if(xTitle == null) {
	 return new Rectangle2D.Double(0, 0, 0, 0);
      }

      return roundRectangle(xTitle.getBounds());
   }

   /**
    * Get the y title bounds of the graph.
    */
   public Rectangle2D getYTitleBounds() {
      if(graph == null) {
	 return null;
      }

      VTitle yTitle = graph.getYTitle();

      if(yTitle == null) {
	 return new Rectangle2D.Double(0, 0, 0, 0);
      }

      return roundRectangle(yTitle.getBounds());
   }

   /**
    * Get the bounds of one of the four axes by side.
    * 0 -- top x-axis
    * 1 -- left y-axis
    * 2 -- bottom x-axis
    * 4 -- right y-axis
    * @param side the side of the axis.
    */
   public Rectangle2D getAxisBounds(int side) {
      if(graph == null) {
	 return null;
      }

      Rectangle2D bounds = null;

      // Only sides 0, 1, 2 and 4 are recognised. Any other value, including 3, returns null.
      switch(side) {
      case 0:
	 bounds = getTopXAxisBounds();
	 break;
      case 2:
	 bounds = getBottomXAxisBounds();
	 break;
      case 1:
	 bounds = getLeftYAxisBounds();
	 break;
      case 4:
	 bounds = getRightYAxisBounds();
	 break;
      default:
	 break;
      }

      return bounds;
   }

   /**
    * Get the top x-axis anchor area bounds.
    */
   private Rectangle2D getTopXAxisBounds() {
      Rectangle2D content = getContentBounds();
      Rectangle2D plot = getPlotBounds();
      // One pixel of overhang on each side of the plot. Non-facet graphs replace this with the
      // full content span below.
      double x = plot.getX() - 1;
      double width = plot.getWidth() + 2;
      Rectangle2D xtitle = getXTitleBounds();
      // The axis height is the gap between the far edges of the plot and the content.
      double y = content.getY() + content.getHeight();
      double ay = plot.getY() + plot.getHeight();
      double ah = y - ay;

      // if we don't have facet coord, by default, axis will start from the left side
      if(!isFacet()) {
	 x = content.getX();
	 width = content.getWidth();
      }

      // rect and facet coords keep the axis at least one pixel high
      if(graph.getCoordinate() instanceof RectCoord || isFacet()) {
	 ah = Math.max(ah, 1);
      }

      return new Rectangle2D.Double(x, ay, width, ah);
   }

   /**
    * Get the bottom x-axis anchor area.
    */
   private Rectangle2D getBottomXAxisBounds() {
      if(graph == null) {
	 return null;
      }

      Rectangle2D content = getContentBounds();
      Rectangle2D plot = getPlotBounds();
      Rectangle2D xtitle = getXTitleBounds();
      // The same one-pixel overhang on each side as the top axis.
      double x = plot.getX() - 1;
      double width = plot.getWidth() + 2;
      // If there is no title bounds, the content bottom coord is used.
      double y = (xtitle.getHeight() == 0) ?
	 content.getY() : (xtitle.getY() + xtitle.getHeight());
      // If there is no title bounds, the plot bottom coord is used.
      double h = (xtitle.getHeight() == 0) ? plot.getY() - content.getY() :
	 (plot.getY() - xtitle.getY() - xtitle.getHeight());

      // if we don't have facet coord, by default, axis will start from the left side
      if(!isFacet()) {
	 x = content.getX();
	 width = content.getWidth();
      }

      return roundRectangle(new Rectangle2D.Double(x, y, width, h));
   }

   /**
    * Get the left y-axis anchor area bounds.
    */
   private Rectangle2D getLeftYAxisBounds() {
      Rectangle2D content = getContentBounds();
      Rectangle2D title = getYTitleBounds();
      Rectangle2D plot = getPlotBounds();
      // The axis starts after the title's right edge, or at the content's left edge when there is
      // no title.
      double x = (title.getWidth() == 0) ? (content.getX()) :
	 (title.getX() + title.getWidth());
      double w = title.getWidth();
      // Despite the names, ah is the axis width and ax and aw are its y and height, matching the
      // x, y, w, h order below.
      double ah = plot.getX() - content.getX() - w;
      double ax = plot.getY() - 1;
      double aw = plot.getHeight() + 2;

      // a plot height with a fractional part gets one extra pixel
      Rectangle2D plotBounds = graph.getPlotBounds();

      // This checks the raw plot height, because the value from getPlotBounds() above is already
      // floored.
      if(plotBounds.getHeight() != Math.ceil(plotBounds.getHeight())) {
	 aw += 1;
      }

      return new Rectangle2D.Double(x, ax, ah, aw);
   }

   /**
    * Get the right y-axis anchor area bounds.
    */
   private Rectangle2D getRightYAxisBounds() {
      Rectangle2D content = getContentBounds();
      Rectangle2D plot = getPlotBounds();
      double x = plot.getX() + plot.getWidth();
      double w = content.getX() + content.getWidth() - plot.getX() -
         plot.getWidth();
      double ay = plot.getY() - 1;
      double ah = plot.getHeight() + 2;

      // A facet axis is moved one pixel left and widened by one, so it is at least two pixels
      // wide.
      if(isFacet()) {
	 x -= 1;
	 w = Math.max(w, 1) + 1;
      }
      // in case of rect coord, keep the right y axis at least one pixel wide
      else if(graph.getCoordinate() instanceof RectCoord) {
	 w = Math.max(w, 1);
      }

      return new Rectangle2D.Double(x, ay, w, ah);
   }
   
   /**
    * Round rectangle border value.
    */
   private Rectangle2D roundRectangle(Rectangle2D rect) {
      // The origin is rounded up and the size down, e.g. (10.3, 4.6, 5.9, 2.2) becomes (11, 5, 5,
      // 2).
      double x = Math.ceil(rect.getX());
      double y = Math.ceil(rect.getY());
      double w = Math.floor(rect.getWidth());
      double h = Math.floor(rect.getHeight());

      return new Rectangle2D.Double(x, y, w, h);
   }

   /**
    * Check if contain facet coord.
    */
   private boolean isFacet() {
      return graph.getCoordinate() instanceof FacetCoord;
   }

   private VGraph graph;
}
