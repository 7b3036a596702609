package fendato.report.internal;

import fendato.report.Hyperlink;
import fendato.report.LinkedShapePainter;
import fendato.report.Painter;
import fendato.report.ReportElement;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Shape;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The paintable of a painter whose painted values have shapes (chart points
 * and bars, map features): each shape can carry a hyperlink and drill
 * hyperlinks, found by a point or written as an image map.
 */
public class LinkedShapePainterPaintable extends PainterPaintable
   implements MultiHyperlinksPaintable
{
   /**
    * Create an empty paintable of an element, read back with parseXML.
    */
   protected LinkedShapePainterPaintable(ReportElement elem) {
      super(elem);
   }

   /**
    * Create a paintable of a painter; see PainterPaintable.
    */
   public LinkedShapePainterPaintable(float x, float y, float w, float h, Dimension size,
                                      int lw, int lh, ReportElement elem, Painter painter,
                                      int xoff, int yoff, int rotation) {
      super(x, y, w, h, size, lw, lh, elem, painter, xoff, yoff, rotation);
   }

   /**
    * Set the hyperlink of a shape.
    */
   public void setHyperlink(Shape shape, Hyperlink.Ref link) {
      if(map == null) {
         map = new Hashtable<>();
      }

      if(link == null) {
         map.remove(shape);
      }
      else {
         map.put(shape, link);
      }
   }

   /**
    * Get the hyperlink of a shape, null if none.
    */
   public Hyperlink.Ref getHyperlink(Shape shape) {
      return map == null ? null : map.get(shape);
   }

   /**
    * Set the drill hyperlinks of a shape.
    */
   public void setDrillHyperlinks(Shape shape, Hyperlink.Ref[] links) {
      if(dmap == null) {
         dmap = new Hashtable<>();
      }

      if(links == null) {
         dmap.remove(shape);
      }
      else {
         dmap.put(shape, links);
      }
   }

   /**
    * Get the hyperlinks of a shape: its hyperlink, then its drill
    * hyperlinks.
    */
   public Hyperlink.Ref[] getHyperlinks(Shape shape) {
      Vector refs = new Vector();
      Hyperlink.Ref link = getHyperlink(shape);
      Hyperlink.Ref[] drills = dmap == null ? null : dmap.get(shape);

      if(link != null) {
         refs.addElement(link);
      }

      for(int i = 0; drills != null && i < drills.length; i++) {
         refs.addElement(drills[i]);
      }

      Hyperlink.Ref[] arr = new Hyperlink.Ref[refs.size()];
      refs.copyInto(arr);
      return arr;
   }

   /**
    * Get the hyperlinks of the shapes at a point (relative to the
    * paintable), else of the whole painting.
    */
   @Override
   public Hyperlink.Ref[] getHyperlinks(Point pt) {
      Enumeration areas = getHyperlinkAreas();
      int px = pt.x + getXOffset();
      int py = pt.y + getYOffset();

      while(areas.hasMoreElements()) {
         Shape shape = (Shape) areas.nextElement();

         if(shape.contains(px, py)) {
            return getHyperlinks(shape);
         }
      }

      return getHyperlinks();
   }

   /**
    * Get the shapes that have hyperlinks.
    */
   @Override
   public Enumeration getHyperlinkAreas() {
      Vector shapes = new Vector();
      LinkedShapePainter lpainter = painter instanceof LinkedShapePainter ?
         (LinkedShapePainter) painter : null;

      // the shapes in the painting order, so the image map lists them so
      if(lpainter != null) {
         for(int i = 0; i < lpainter.getDatasetCount(); i++) {
            for(int j = 0; j < lpainter.getDatasetSize(); j++) {
               Shape[] arr = lpainter.getShapes(i, j);

               for(int k = 0; arr != null && k < arr.length; k++) {
                  if(!shapes.contains(arr[k]) && (map != null && map.containsKey(arr[k]) ||
                     dmap != null && dmap.containsKey(arr[k])))
                  {
                     shapes.addElement(arr[k]);
                  }
               }
            }
         }
      }

      addKeys(shapes, map);
      addKeys(shapes, dmap);
      return shapes.elements();
   }

   private static void addKeys(Vector shapes, Hashtable table) {
      if(table != null) {
         Enumeration keys = table.keys();

         while(keys.hasMoreElements()) {
            Object key = keys.nextElement();

            if(!shapes.contains(key)) {
               shapes.addElement(key);
            }
         }
      }
   }

   /**
    * Get all hyperlinks: of the whole painting, then of each shape.
    */
   @Override
   public Enumeration getHyperlinkEnumeration() {
      Vector refs = new Vector();
      Hyperlink.Ref[] whole = getHyperlinks();

      for(int i = 0; i < whole.length; i++) {
         refs.addElement(whole[i]);
      }

      Enumeration areas = getHyperlinkAreas();

      while(areas.hasMoreElements()) {
         Hyperlink.Ref[] arr = getHyperlinks((Shape) areas.nextElement());

         for(int i = 0; i < arr.length; i++) {
            refs.addElement(arr[i]);
         }
      }

      return refs.elements();
   }

   /**
    * The hyperlinks of the shapes; created when the first is set, since
    * processHyperlink sets them while the paintable is constructed.
    */
   protected Hashtable<Shape, Hyperlink.Ref> map;
   /**
    * The drill hyperlinks of the shapes.
    */
   protected Hashtable<Shape, Hyperlink.Ref[]> dmap;
}
