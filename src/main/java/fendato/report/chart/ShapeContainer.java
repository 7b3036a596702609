/*
 * Records the outlines of chart items by grid cell, finds which cell holds a point, and keeps the
 * boxes of labels already placed so that new labels can be laid out without overlap. Every
 * incoming shape goes through translateShape, which applies the transform built up by translate,
 * so stored geometry is in translated space. addShape fills the cell map that getShapes and locate
 * read; addValueLabel and addLabel fill the label lists that valueLabelIntersect, labelIntersects
 * and getValueLabelLocation check. The transform is applied when a shape is added, so a later
 * translate call does not move shapes stored before it.
 */
package fendato.report.chart;

import fendato.report.ReportLog;
import fendato.report.internal.SerializableArea;
import fendato.util.DEllipse2D;
import fendato.util.DPoint;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class ShapeContainer implements Cloneable, Serializable {
   public ShapeContainer() {
      shapes = new HashMap();
   }
   
   /**
    * Files the shape under the cell key (i, j), creating that cell's set on first use; equal
    * translated shapes in one cell are stored only once.
    */
   public void addShape(int i, int j, Shape shape) {
      Point point = new Point(i, j);     
      HashSet set = (HashSet) shapes.get(point);
      
      if(set == null) {
         set = new HashSet();
         shapes.put(point, set);
      }
   	
      set.add(translateShape(shape));
   }

   /**
    * Translate the shape by the transform.
    */
   private Shape translateShape(Shape obj) {
      if(obj instanceof Rectangle) {
         Rectangle rect = ((Rectangle) obj);
         Point2D loc = transform.transform(rect.getLocation(), null);
         obj = new Rectangle((int)loc.getX(), (int)loc.getY(),
                             rect.width, rect.height);
      }
      else if(obj instanceof Polygon) {
         Polygon poly = (Polygon) obj;
         double[] src = new double[poly.npoints * 2];
         double[] dst = new double[poly.npoints * 2];
      
         for(int i = 0, k = 0; i < poly.npoints; i++) {
            src[k++] = poly.xpoints[i];
            src[k++] = poly.ypoints[i];
         }
      
         // Transforms all points in one call; src and dst hold the points as interleaved x,y
         // pairs.
         transform.transform(src, 0, dst, 0, poly.npoints);
      	
         int[] xs = new int[poly.npoints];
         int[] ys = new int[poly.npoints];
      
         for(int i = 0, k = 0; i < poly.npoints; i++) {
            xs[i] = (int) dst[k++];
            ys[i] = (int) dst[k++];
         }
      	
         // HashPolygon compares by points, so an identical polygon added twice to a cell's HashSet
         // is kept once.
         obj = new HashPolygon(xs, ys, poly.npoints);
      }
      else if(obj instanceof Ellipse2D) {
         Ellipse2D ellipse = (Ellipse2D) obj;
         DPoint src = new DPoint(ellipse.getX(), ellipse.getY());
         Point2D dst = transform.transform(src, null);
         obj = new DEllipse2D(dst.getX(), dst.getY(),
                             ellipse.getWidth(), ellipse.getHeight());
      }
      else {
         // Any other shape, including an Area, is turned into an area and transformed as a whole.
         obj = new SerializableArea(obj).
           createTransformedArea(transform);
      }
      
      return obj;
   }
   
   /**
    * Returns a new array each call, empty rather than null for an unused cell, in the set's
    * iteration order.
    */
   public Shape[] getShapes(int i, int j) {
      Point point = new Point(i, j);     
      HashSet set = (HashSet) shapes.get(point);

      if(set == null) {
         return new Shape[0];
      }
   	
      Shape[] ret = new Shape[set.size()];
      set.toArray(ret);
      return ret;
   }
   
   /**
    * Tests (i, j) against the stored, already translated shapes and returns the first cell key
    * whose set has a shape containing it, or null. Keys are scanned in HashMap order, so if shapes
    * of two cells overlap the point, which key is returned depends on that order.
    */
   public Point locate(int i, int j) {
      Point point = null;
      Iterator itr = shapes.keySet().iterator();
      
      // The point == null check stops the outer scan once the inner break has found a match.
      for(; itr.hasNext() && point == null;) {
         Point apoint = (Point) itr.next();
         HashSet set = (HashSet) shapes.get(apoint);
         
         for(Iterator iter = set.iterator(); iter.hasNext();) {
            Shape shape = (Shape) iter.next();
         	
            if(shape.contains(i, j)) {
               point = apoint;
               break;
            }
         }	
      }
     	
      return point;
   }

   /**
    * Stores the translated box for overlap checks and the boundary object, which
    * getValueLabelLocation uses through vset to decide whether to give up on an overlap.
    */
   public void addValueLabel(Rectangle bounds, Object boundary) {
      vlabels.add(translateShape(bounds));
      vset.add(boundary);
   }

   public void clearValueLabels() {
      vlabels = new Vector();
      vset = new HashSet();
   }

   /**
    * Check if the bounds intersects any existing value label bounds.
    */   
   public Rectangle valueLabelIntersect(Rectangle bounds) {
      // When several stored labels overlap, the result is the intersection with the last one in
      // insertion order.
      Rectangle result = null;
      Rectangle nbounds = (Rectangle) translateShape(bounds);

      for(int i = 0; i < vlabels.size(); i++) {
         Rectangle lbounds = (Rectangle) vlabels.elementAt(i);

         if(nbounds.intersects(lbounds)) {
	    result = lbounds.intersection(nbounds);
	    // Removes the current translation so the overlap is in the caller's untranslated
	    // coordinates. For example, with a translation of (10, 5), bounds (0,0,20,10) become
	    // (10,5,20,10); a label at (20,5,20,10) overlaps at (20,5,10,10), returned as
	    // (10,0,10,10).
	    result.x -= transform.getTranslateX();
	    result.y -= transform.getTranslateY();
         }
      }

      return result;
   }

   public void addLabel(Area area) {
      labels.add(translateShape(area));
   }

   public void clearLabels() {
      labels = new Vector();
   }

   /**
    * Returns false when no labels are stored.
    */
   public boolean labelIntersects(Area bounds) {
      for(int i = 0; i < labels.size(); i++) {
         Area area = (Area) labels.elementAt(i);
	 // Translated again on each pass because Area.intersect below changes narea in place.
	 Area narea = (Area) translateShape(bounds);

	 narea.intersect(area);

	 if(!narea.isEmpty()) {
	    return true;
         }
      }

      return false;
   }

   /**
    * Get the value label's location.
    */
   public Rectangle getValueLabelLocation(Rectangle bbox, Object vl,
					  Rectangle dbox, int align)
   {
      return getValueLabelLocation(bbox, vl, dbox, align, false);
   }

   /**
    * Get the value label's location.
    */
   public Rectangle getValueLabelLocation(Rectangle bbox, Object vl,
					  Rectangle dbox, int align,
					  boolean longv) 
   {
      return getValueLabelLocation(bbox, vl, dbox, align, longv, false);
   }

   /**
    * Get the value label's location.
    */
   public Rectangle getValueLabelLocation(Rectangle bbox, Object vl,
					  Rectangle dbox, int align,
					  boolean longv, boolean lbOnTop)
   {
      // A box lying outside dbox widens dbox to cover it, so the later clamping cannot pull the
      // label away from its own box.
      if(!bbox.intersects(dbox)) {
	 dbox = dbox.union(bbox);
      }

      // already intersects an existing value label
      if(valueLabelIntersect(bbox) != null && (vset.contains(vl) || lbOnTop)) {
         // The result is only computed, not recorded; callers get null when the label overlaps and
         // either this boundary object was already placed or lbOnTop is set.
         return null;
      }

      Rectangle rect = null;
      Rectangle bounds = new Rectangle(bbox);

      // Bit 4 treats bbox.x as the right edge and bit 2 as the centre; both shift to a left edge
      // here and are reversed before returning.
      if(!longv) {
         if((align & 4) == 4) {
	    bounds.x -= bounds.width;
         }
	 else if((align & 2) == 2) {
	    bounds.x -= bounds.width / 2;
         }
      }

      if(!dbox.contains(bounds)) {
	 adjustInBounds(bounds, dbox);
      }
      
      rect = new Rectangle(bounds);
      boolean above = false;
      boolean below = false;
      boolean left = false;
      boolean right = false;
      // Each direction flag, once set, is never tried again; every pass sets at least one flag, so
      // the loop runs at most four times.
      Rectangle arect;

      // if intersects, move within bounds
      while((arect = valueLabelIntersect(rect)) != null && 
	    (!above || !below || !left || !right))
      {
	 // intersecting and 'above'
	 if(!longv) {
	    // Flags first mark directions in which the current overlap already lies, so no move is
	    // made that way.
	    if(!above && rect.y > arect.y && 
	       rect.y < arect.y + arect.height) 
	    {
	       above = true;
	    }
	    // intersecting and 'below'
	    if(!below && rect.y < arect.y && 
	       arect.y < rect.y + rect.height)
	    {
	       below = true;
	    }
	    // intersecting and 'left'
	    if(!left && rect.x < arect.x && 
	       arect.x + arect.width < rect.x + rect.width)
	    {
	       left = true;
	    }
	    // intersecting and 'right'
	    if(!right && rect.x > arect.x &&
	       rect.x < arect.x + arect.width)
	    {
	       right = true;
	    }
         }
	 else {
	    if(!left && rect.x < arect.x && 
	       arect.x < rect.x + rect.width)
	    {
	       left = true;
	    }
	    // intersecting and 'right'
	    if(!right && rect.x > arect.x &&
	       rect.x < arect.x + arect.width)
	    {
	       right = true;
	    }
	    // intersecting and 'above'
	    if(!above && rect.y > arect.y && 
	       rect.y < arect.y + arect.height) 
	    {
	       above = true;
	    }
	    // intersecting and 'below'
	    if(!below && rect.y < arect.y && 
	       arect.y < rect.y + rect.height)
	    {
	       below = true;
	    }
         }

	 // Each try starts from the clamped start box, and arect is the overlap region, not the whole
	 // label, so moves are measured from that region.
	 rect = new Rectangle(bounds);

	 if(!longv) {
	    if(!above) {
	       // Simplifies to arect.y - rect.height, placing the box directly on top of the overlap
	       // region.
	       rect.y = rect.y - (rect.y - arect.y) - rect.height;
	       above = true;
	    }
	    else if(!below) {
	       rect.y = rect.y + (arect.y - rect.y) + arect.height;
	       below = true;
	    }
	    else if(!left) {
	       // Simplifies to arect.x + arect.width, putting the box just to the right of the overlap
	       // region.
	       rect.x = rect.x + (arect.x - rect.x) + arect.width;
	       left = true;
	    }
	    else if(!right) {
	       rect.x = rect.x - (rect.x - arect.x) - rect.width;
	       right = true;
	    }
         }
	 else {
	    // Long labels try sideways moves before vertical ones.
	    if(!left) {
	       rect.x = rect.x + (arect.x - rect.x) + arect.width;
	       left = true;
	    }
	    else if(!right) {
	       rect.x = rect.x - (rect.x - arect.x) - rect.width;
	       right = true;
	    }
	    else if(!above) {
	       rect.y = rect.y - (rect.y - arect.y) - rect.height;
	       above = true;
	    }
	    else if(!below) {
	       rect.y = rect.y + (arect.y - rect.y) + arect.height;
	       below = true;
	    }
         }
      }

      // if still intersects
      if((arect = valueLabelIntersect(rect)) != null) {
	 rect = new Rectangle(bounds);

	 if(!longv) {
	    // move up as far as possible
	    while((arect = valueLabelIntersect(rect)) != null && 
	       rect.y > dbox.y)
	    {
	       // Each step lifts the box above the current overlap, never above dbox.y, and the loop
	       // ends at the top of dbox even if overlap remains.
	       rect.y = Math.max(dbox.y, arect.y - rect.height);
	    }
         }
	 else {
	    // move left as far as possible
	    while((arect = valueLabelIntersect(rect)) != null &&
	      rect.x < dbox.x - rect.width)
	    {
	       rect.x = Math.max(dbox.x - rect.width,
		  arect.x + rect.width);
	    }
         }
      }

      // still intersects, restore the original bounds
      if(above && below && left && right && (arect = valueLabelIntersect(rect)) != null) {
	 rect = new Rectangle(bounds);
      }
      
      if(!longv) {
         if((align & 4) == 4) {
	    // Undoes the alignment shift; with align 4, a bbox at x 100, width 40 becomes 60 above and
	    // returns to 100 here if not moved.
	    rect.x += bounds.width;
         }
	 else if((align & 2) == 2) {
	    rect.x += bounds.width / 2;
         }
      }

      return rect;
   }

   /**
    * The right and bottom limits are applied before the left and top ones, so a box larger than
    * dbox ends up aligned to its left or top edge.
    */
   private void adjustInBounds(Rectangle rect, Rectangle dbox) {
      if(rect.x + rect.width > dbox.x + dbox.width) {
	 rect.x = dbox.x + dbox.width - rect.width;
      }

      if(rect.x < dbox.x) {
	 rect.x = dbox.x;
      }

      if(rect.y + rect.height > dbox.y + dbox.height) {
	 // A box that overflows the bottom is placed its full height above the bottom edge, so
	 // it lies inside. For example, dbox y 0, height 100 and box height 30 give y
	 // 70.
	 rect.y = dbox.y + dbox.height - rect.height;
      }

      if(rect.y < dbox.y) {
	 rect.y = dbox.y;
      }
   }

   /**
    * Only the transform is copied; the shape map and label collections are shared with the clone.
    * Any failure is logged and null is returned.
    */
   public Object clone() {
      try {
         ShapeContainer info = (ShapeContainer) super.clone();
	 info.transform = (AffineTransform) transform.clone();
	 return info;
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
	 return null;
      }
   }

   /**
    * Adds to the current translation; it is applied only to shapes and labels added afterwards,
    * and valueLabelIntersect subtracts the total translation.
    */
   public void translate(int x, int y) {
      transform.translate(x, y);
   }

   public String toString() {
      return "ShapeContainer: [" + shapes + "]";
   }

   /**
    * A Polygon with equality and hash by its points, for use as a HashSet member.
    */
   static public class HashPolygon extends Polygon
   {
      public HashPolygon() {
         super();
      }

      public HashPolygon(int[] xpoints, int[] ypoints, int npoints) {
         super(xpoints, ypoints, npoints);
      }

      /**
       * Combines every point in order, so the same points in another order usually hash
       * differently. For points (1,2): 31*1+1 = 32, then 31*32+2 = 994.
       */
      public int hashCode() {
         int result = 1;

	 for(int i = 0; i < npoints; i++) {
            result = 31 * result + xpoints[i];
	    result = 31 * result + ypoints[i];
         }

	 return result;
      }

      public boolean equals(Object obj) {
         // Any Polygon with the same points in the same order is equal; other objects use
         // Polygon's own equals.
         if(obj instanceof Polygon) {
            Polygon poly = (Polygon) obj;

            if(npoints != poly.npoints) {
               return false;
            }

	    for(int i = 0; i < npoints; i++) {
               if(xpoints[i] != poly.xpoints[i] ||
		  ypoints[i] != poly.ypoints[i])
               {
                  return false;
               }
            }

	    return true;
         }
	 else {
            return super.equals(obj);
         }
      }

      public String toString() {
         StringBuffer buf = new StringBuffer("Polygon[");

	 for(int i = 0; i < npoints; i++) {
            if(i > 0) {
               buf.append(" ");
            }

	    buf.append("(" + xpoints[i] + "," + ypoints[i] + ")");
         }

	 return buf.toString() + "]";
      }
   }

   /**
    * Maps each cell Point to a HashSet of translated shapes.
    */
   private HashMap shapes; // hashmap for shapes
   /**
    * Translated value label boxes, searched in insertion order by valueLabelIntersect.
    */
   private Vector vlabels = new Vector();
   private Set vset = new HashSet();

   /**
    * Shared by every add and check method, and moved only by translate.
    */
   private AffineTransform transform = new AffineTransform();
   private Vector labels = new Vector();
}
