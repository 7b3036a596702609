/*
 * Paints a map from a MapTableLens, or a placeholder map when no such table is found. For a map
 * table, it fills the area, paints the legend and shrinks the drawing area by the legend's size,
 * then scales the table's view rectangle into what is left with an affine transform. It then fills
 * and outlines each row's feature, records pixel polygons for hit lookup, and lays out labels so
 * they avoid overlapping. Without a map table it draws the lowest-level layer over a 360 by 180
 * extent under a "No Data" message. The shapes, scale factors and map bounds that the query
 * methods return are the values left by the most recent paint.
 */
package fendato.report.map;

import fendato.report.LinkedShapePainter;
import fendato.report.MapElement;
import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.report.TableFilter;
import fendato.report.TableLens;
import fendato.report.chart.ShapeContainer;
import fendato.report.filter.Highlight;
import fendato.report.filter.HighlightGroup;
import fendato.report.internal.AbstractLegendPainter;
import fendato.report.internal.Common;
import fendato.report.internal.LegendLabel;
import fendato.report.internal.Util;
import fendato.report.internal.binding.MapAttr;
import fendato.sree.SreeLog;
import fendato.uql.util.XMapInfo;
import fendato.uql.util.XUtil;
import fendato.uql.viewsheet.internal.MapVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSMapInfo;
import fendato.util.Catalog;
import fendato.util.DPoint;
import fendato.util.DRectangle;
import fendato.util.Tool;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Painter that draws map features and their labels.
 */
public class MapPainter implements LinkedShapePainter, Cloneable {
   /**
    * Takes font and colors from the element, defaulting to black text on a blue background. It
    * accepts a MapTableLens directly or finds one by walking down a chain of TableFilters. The
    * table is stored only when a map table is found, so getTable returns null otherwise.
    */
   public MapPainter(TableLens table, MapElement info) {
      this.element = info;
      font = info.getFont();
      foreground = info.getForeground();
      background = info.getBackground();

      if(foreground == null) {
         foreground = Color.black;
      }

      if(background == null) {
         background = new Color(104, 172, 255);
      }

      if(table != null) {
         if(table instanceof MapTableLens){
            mapTable = (MapTableLens) table;
         }
         else if(table instanceof TableFilter) {
            // Each step moves to the wrapped table. The walk stops at the first MapTableLens below
            // the given table, or when the chain reaches a table that is not a filter.
            for(TableLens table1 = table; table1 != null && table1 instanceof TableFilter; ) {
               TableFilter f = (TableFilter) table1;

               if(f.getTable() instanceof MapTableLens) {
                  mapTable = (MapTableLens)f.getTable();

                  break;
               }

               table1 = f.getTable();
            }
         }
      }

      if(mapTable != null) {
         this.table = table;
      }
   }

   /**
    * Get the preferred size.
    */
   public Dimension getPreferredSize() {
      return new Dimension(-1000, -400);
   }

   /**
    * Is the painter scalable.
    */
   public boolean isScalable() {
      return true;
   }

   /**
    * Paint the component.
    * @param g the specified graphics.
    * @param x the horizontal X of the upper-left corner of the shape.
    * @param y the vertical Y of the upper-left corner of the shape.
    * @param w the width of the shape.
    * @param h the height of the shape.
    */
   public void paint(Graphics g, int x, int y, int w, int h) {
      // Only LabelOutOfBoundsException reaches the caller. Any other exception is logged and
      // swallowed, and whatever was drawn up to that point stays on the graphics.
      try {
         if(mapTable != null) {
            paintMap(g, x, y, w, h);
         }
         else {
            paintNoData(g, x, y, w, h);
         }
      }
      catch(LabelOutOfBoundsException ex) {
         throw ex;
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
      finally {
         // Runs after every paint, whether it succeeds or fails.
         MapFeature.close();
      }
   }

   /**
    * Paint a map.
    */
   private void paintMap(Graphics g, int x, int y, int w, int h) throws Exception {
      // Fills the whole area, including the part the legend is about to cover.
      g.setColor(background);
      g.fillRect(x, y, w, h);

      int legendPosition = element.getLegendPosition();
      int origh = h, origw = w, origy = y;

      // The legend is painted only when a position is set and the highlight group yields labels.
      // Positions 1 and 4 take width (1 also shifts x right), while 8 and 32 take height (8 also
      // shifts y down). Any other position paints the legend without reserving space. For example,
      // w=400, legend width 80, border 1 and position 1 give x+=81 and w=319.
      if(legendPosition != 0 && legend.getLabels().length != 0) {
         int bw = Math.round(Common.getLineWidth(legend.getBorderStyle()));
         Rectangle legb = new Rectangle(x, y, w - bw, h - bw);
         Rectangle bounds = legend.getBounds(legb);
         legend.paint(g, bounds.x, bounds.y, bounds.width, bounds.height);

         switch(legendPosition) {
         case 1:
         case 4:
            if(legendPosition == 1) {
               x += bounds.width + bw;
            }

            w -= bounds.width + bw;
            break;
         case 8:
         case 32:
            if(legendPosition == 8) {
               y += bounds.height + bw;
            }

            h -= bounds.height + bw;
            break;
         }
      }

      double xs, ys;
      Rectangle2D dataB = mapTable.getXMapInfo().getViewRectangle();

      // xs and ys are pixels per map unit. With aspect ratio kept, both take the larger scale, so
      // the map fills one direction and may overflow the other. For example, a 200x100 view in
      // 400x300 gives xs=2 and ys=3, so both become 3 and the map is 600 wide.
      xs = (double) w / dataB.getWidth();
      ys = (double) h / dataB.getHeight();

      if(element.isMaintainAspectRatio()) {
         xs = ys = Math.max(xs, ys);
      }

      scaleX = xs;
      scaleY = ys;

      // Shifts the view's minimum corner onto x,y. Half of any leftover space is added only when
      // the scaled extent is smaller than the area, which centres the map.
      double x1 = x - xs * dataB.getMinX();
      double y1 = y - ys * dataB.getMinY();

      if(xs * dataB.getWidth() < w) {
         x1 += (w - xs * dataB.getWidth()) / 2;
      }

      if(ys * dataB.getHeight() < h) {
         y1 += (h - ys * dataB.getHeight()) / 2;
      }

      // Works on a copy of g, so the transform, clip and stroke set below do not leak into g. The
      // copy is disposed after the feature loop.
      Graphics2D g2d = Common.getGraphics2D(g.create());
      String aa = ReportEnv.getProperty("image.antialias", "true");

      if(aa.equalsIgnoreCase("true")) {
         g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      }

      // transform maps map units to pixels relative to g's origin and is used for hit polygons and
      // label anchors. transform0 adds g's existing transform and is used only for drawing
      // features.
      AffineTransform transform = new AffineTransform(xs, 0d, 0d, ys, x1, y1);
      AffineTransform transform0 = g2d.getTransform();

      if(transform0 == null) {
         transform0 = new AffineTransform();
      }

      transform0.concatenate(transform);

      g2d.setTransform(transform0);
      Shape s0 = g.getClip();

      // When g has a clip, the view rectangle is shrunk by the clip's share of the original area.
      // The last factor equals xs2/xs, which is below 1 only when keeping the aspect ratio raised
      // xs. For example, xs=3 and xs2=2 keep two thirds of the width.
      if(s0 != null) {
         Rectangle2D cb = s0.getBounds2D();
         double xs2 = (double) w / dataB.getWidth();
         double ys2 = (double) h / dataB.getHeight();
         dataB = new DRectangle(dataB.getX(), dataB.getY(),
            dataB.getWidth() * (cb.getWidth() / origw) * (1 - (xs - xs2) / xs),
            dataB.getHeight() * (cb.getHeight() / origh) * (1 - (ys - ys2) / ys));
      }

      // The view rectangle is used as a clip only for MapAttr map info.
      if(mapTable.getXMapInfo() instanceof MapAttr) {
         g2d.setClip(dataB); // keep inside bounds
      }

      // Divides by the scale so that outlines stay about half a pixel wide after transforming. For
      // example, a scale of 3 gives a stroke of 0.1667 map units.
      g2d.setStroke(new BasicStroke(Math.abs(0.5f / (float) transform0.getScaleX())));
      // Stores the pixel bounds of the possibly shrunk view rectangle for getMapBounds.
      mapBounds = transform0.createTransformedShape(dataB).getBounds2D();
      mapBounds = new DRectangle(mapBounds);

      // assigned holds labels accepted for drawing, and labels holds candidates that do not fit
      // inside their feature. lbsize is the total pixel area of accepted labels. The min and max
      // values build the union of feature bounds in map units.
      LinkedList assigned = new LinkedList();
      ArrayList labels = new ArrayList();
      double lbsize = 0;
      double minx = Double.POSITIVE_INFINITY,
         miny = Double.POSITIVE_INFINITY,
         maxx = Double.NEGATIVE_INFINITY,
         maxy = Double.NEGATIVE_INFINITY;

      // Rebuilt on each map paint, so getShapes and locate reflect only the last paint.
      shapes = new ShapeContainer();
      XMapInfo xmap = mapTable.getXMapInfo();
      MapVSAssemblyInfo vinfo = null;

      if(xmap instanceof VSMapInfo) {
         vinfo = ((VSMapInfo) xmap).getInfo();
      }

      // lzoom ends as the largest zoom threshold among all rows' layers. For example, thresholds
      // 2, 5 and 5 give 5.
      double lzoom = -1D;

      for(int i = mapTable.getHeaderRowCount(); mapTable.moreRows(i); i++) {
         MapLayer l = mapTable.getLayer(i);

         if(lzoom == -1D || lzoom < l.getZoomThreshold()) {
            lzoom = l.getZoomThreshold();
         }
      }

      // Column 0 is the label, column 1 the value and column 2 the MapFeature. j is the row index
      // without headers and keys the hit shapes.
      for(int i = mapTable.getHeaderRowCount(); mapTable.moreRows(i); i++) {
         int j = i - mapTable.getHeaderRowCount();
         Object v = mapTable.getObject(i, 0);
         MapLayer layer = mapTable.getLayer(i);
         int lrow = mapTable.getLayerRow(i);
         LayerTableLens ltable = mapTable.getLayerTable(layer.getName());
         MapVSAssemblyInfo.MapLayerHighlight highlight = null;

         if(vinfo != null) {
            highlight = vinfo.getHighlight(layer.getId());
         }

         String label = v == null ? null : Tool.toString(v);
         Object value = mapTable.getObject(i, 1);
         // A null value or a NaN Double counts as no value. Such features are filled but get no
         // hit polygon and show no value text.
         boolean nullValue = value == null;

         if(!nullValue && value instanceof Double) {
            nullValue = ((Double) value).isNaN();
         }

         MapFeature feature = (MapFeature) mapTable.getObject(i, 2);
         Shape shape = feature.getShape();
         Color background = null;
         Color foreground = null;

         // Highlight colors come from the view-sheet layer highlight for the numeric value.
         // Non-numbers are parsed from their text, and a parse failure is logged and falls through
         // to the defaults.
         if(highlight != null && !nullValue) {
            try {
               double dval = value instanceof Number ? ((Number) value).doubleValue() :
                  Double.parseDouble(value.toString());

               foreground = highlight.getForeground(dval);
               background = highlight.getBackground(dval);
            }
            catch(Exception e) {
               SreeLog.print(e, SreeLog.ERROR);
            }
         }

         // Fallback order for colors: highlight first, then the table's color for the value cell,
         // then the element's feature background or this painter's foreground.
         if(background == null) {
            background = table.getBackground(i, 1);
         }

         if(background == null) {
            background = element.getFeatureBackground();
         }

         if(foreground == null) {
            foreground = table.getForeground(i, 1);
         }

         if(foreground == null) {
            foreground = this.foreground;
         }

         Font font = table.getFont(i, 1);

         // The utility default font counts as unset, so the element font is used instead.
         if(font == null || Util.DEFAULT_FONT.equals(font)) {
            font = this.font;
         }

         boolean point = false;

         // A shape made only of move-to segments is replaced by a closed curve of radius 2 pixels
         // around its first point. For example, xs=4 gives offsets of 0.5 map units. The
         // replacement is a GeneralPath, so it can also get a hit polygon.
         if(isPoint(shape)) {
            point = true;
            PathIterator it = shape.getPathIterator(null);

            if(!it.isDone()) {
               float[] segments = new float[6];
               it.currentSegment(segments);
               float offx = 2f / (float) xs;
               float offy = 2f / (float) ys;
               float x0 = segments[0], y0 = segments[1];
               float left = x0 - offx, right = x0 + offx;
               float top = y0 - offy, bottom = y0 + offy;

               GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
               path.moveTo(x0, top);
               path.quadTo(right, top, right, y0);
               path.quadTo(right, bottom, x0, bottom);
               path.quadTo(left, bottom, left, y0);
               path.quadTo(left, top, x0, top);
               path.closePath();
               shape = path;
            }
         }

         // Hit polygons are built only for rows with a value on layers at the highest zoom
         // threshold. Vertices are rounded, clamped and made relative to x,y by fixPoint. For quad
         // segments only the first point pair is kept. Each closed ring is added under dataset 0
         // and row j.
         if(shape instanceof GeneralPath && layer.getZoomThreshold() >= lzoom &&
            !nullValue)
         {
            Polygon curpolygon = null;
            Rectangle vwindow = new Rectangle(x, y, w, h);
            GeneralPath path = (GeneralPath) shape;
            PathIterator it = path.getPathIterator(transform);
            float[] segments = new float[6];

            while(!it.isDone()) {
               int seg = it.currentSegment(segments);
               Point point0;

               switch(seg) {
               case PathIterator.SEG_MOVETO:
                  curpolygon = new Polygon();
                  point0 = new Point(
                     Math.round(segments[0]),
                     Math.round(segments[1]));
                  fixPoint(vwindow, point0);
                  curpolygon.addPoint(point0.x, point0.y);
                  break;
               case PathIterator.SEG_LINETO:
               case PathIterator.SEG_QUADTO:
                  point0 = new Point(
                     Math.round(segments[0]),
                     Math.round(segments[1]));
                  fixPoint(vwindow, point0);
                  // Assumes a move-to opened the current ring; a line before any move-to would
                  // find curpolygon null.
                  curpolygon.addPoint(point0.x, point0.y);
                  break;
               case PathIterator.SEG_CLOSE:
                  this.shapes.addShape(0, j, curpolygon);
                  curpolygon = null;
                  break;
               }

               it.next();
            }
         }

         // Feature bounds are collected for every row, including rows without a value.
         Rectangle2D sbounds = shape.getBounds2D();

         minx = Math.min(minx, sbounds.getMinX());
         miny = Math.min(miny, sbounds.getMinY());
         maxx = Math.max(maxx, sbounds.getMaxX());
         maxy = Math.max(maxy, sbounds.getMaxY());

         g2d.setColor(background);
         g2d.fill(shape);

         // Outline gray depends on the layer level, see getBorderColor.
         g2d.setColor(getBorderColor(layer));
         g2d.draw(shape);

         Point2D point2 = transform.transform(feature.getAnchorPosition(), null);
         Format fmt = null;
         String fmtStr = null;
         // brow is the row in the layer's own table and is used to look up default formats.
         int brow = ltable.getBaseRowIndex(lrow);
         int lcol = ltable.getNameColumn();

         // Value text uses the element's value format, or the layer table's default format for the
         // value column.
         if(element.isShowValues() &&!nullValue) {
            int col = element.isShowValues() ? ltable.getValueColumn() : lcol;
            Format valueFmt = element.getValueFormat();
            fmt = valueFmt == null ? ltable.getTable().getDefaultFormat(brow, col)
               : valueFmt;
            fmtStr = Tool.toString(value);
         }

         // When labels are shown, or automatic labels are on and the value is null, a non-null
         // label replaces the value text and its format.
         if((element.isShowLabels() || value == null && element.isAutomaticLabel()) &&
            label != null) {
            fmtStr = label;

            if(brow != -1) {
               fmt = ltable.getTable().getDefaultFormat(brow, lcol);
            }
         }

         // Text becomes a label only for automatic-label elements or bound rows.
         if(fmtStr != null && (element.isAutomaticLabel() || mapTable.isBound(i))) {
            if(fmt != null) {
               fmtStr = XUtil.format(fmt, fmtStr);
            }

            FontMetrics fm = g.getFontMetrics(font);
            int ptx = (int) point2.getX();
            int pty = (int) point2.getY();
            // The box is ascent high and sits on the anchor's baseline, moved down by the descent.
            // Point labels start 5 pixels right of the anchor, and other labels are centred on it.
            // For example, text 40 pixels wide starts at ptx-20.
            Rectangle bounds = new Rectangle(ptx, pty + fm.getDescent() -
               fm.getAscent(), fm.stringWidth(fmtStr), fm.getAscent());

            if(point) {
               bounds.x += 5;
            }
            else {
               bounds.x -= bounds.width / 2;
            }

            Rectangle2D featureBounds = transform.createTransformedShape(shape).getBounds2D();
            LabelParameters params = new LabelParameters();
            params.bounds = bounds;
            params.label = fmtStr;
            params.foreground = foreground;
            params.background = background;
            params.font = font;
            params.row = i;
            params.column = 0;
            params.isbound = mapTable.isBound(i);
            params.displayWeight = feature.getDisplayWeight();
            params.anchor = feature.getAnchorPosition();

            // A label inside its feature's pixel bounds is accepted at once with no overlap check.
            // Other labels keep those bounds and are placed later.
            if(featureBounds.contains(bounds)) {
               assigned.add(params);
               lbsize += bounds.getWidth() * bounds.getHeight();
            }
            else {
               params.featureBounds = featureBounds;
               labels.add(params);
            }
         }
      }

      g2d.dispose();

      Color ocolor = g.getColor();
      Font ofont = g.getFont();

      // Clip is removed so labels can be drawn near edges; it is restored at the end.
      g.setClip(null);

      if(labels.size() > 0) {
         // Placement order: bound rows first, then higher display weight, then smaller feature
         // area.
         Collections.sort(labels, new Comparator() {
            public int compare(Object o1, Object o2) {
               LabelParameters l1 = (LabelParameters) o1;
               LabelParameters l2 = (LabelParameters) o2;

               if(l1.isbound != l2.isbound) {
                  return l1.isbound ? -1 : 1;
               }

               if(Double.compare(l2.displayWeight, l1.displayWeight) != 0) {
                  return Double.compare(l2.displayWeight, l1.displayWeight);
               }

               return Double.compare(l1.featureBounds.getWidth() * l1.featureBounds.getHeight(),
                  l2.featureBounds.getWidth() * l2.featureBounds.getHeight());
            }
         });
         // Placement stops once accepted label area exceeds a sixteenth of the area, computed with
         // integer division. For example, 400x300 gives 7500 square pixels.
         double rlimit = (w * h) / 16;

         // Accepted labels are removed and i is stepped back, so i moves forward only past labels
         // that could not be placed. Those labels are never drawn.
         for(int i = 0; i < labels.size() && lbsize <= rlimit; i++) {
            LabelParameters params = (LabelParameters) labels.get(i);
            Rectangle lbounds = params.bounds;
            boolean asigned = false;

            for(Iterator iter = assigned.iterator(); iter.hasNext();) {
               LabelParameters assinged = (LabelParameters) iter.next();
               Rectangle ab = assinged.bounds;

               // Uses labelIntersects, which ignores vertical overlaps of up to 2 pixels.
               if(labelIntersects(ab, lbounds)) {
                  asigned = true;
                  break;
               }
            }

            // find an empty space
            if(asigned) {
               Rectangle nbounds = new Rectangle(params.bounds); // adjusted label bounds
               boolean done;
               boolean found;
               FontMetrics fm = g.getFontMetrics(params.font);

               // keep moving up while the label overlaps and stays inside the feature
               do {
                  // Each pass puts the box just above the first accepted label it overlaps. A pass
                  // with no overlap accepts the spot. The search fails when the box would rise
                  // past the feature's top, measured with the descent added. Hitting the last
                  // accepted label in list order while still inside the feature also accepts.
                  int dup = 0;
                  done = true;
                  found = false;

                  for(Iterator iter = assigned.iterator(); iter.hasNext();) {
                     LabelParameters ass = (LabelParameters) iter.next();
                     Rectangle ab = ass.bounds;

                     if(labelIntersects(ab, nbounds)) {
                        // try to verticaly position the label
                        found = true;
                        nbounds.y = ab.y - nbounds.height;

                        if(nbounds.y + fm.getDescent() >= (int)params.featureBounds.getY()) {
                           if(dup < assigned.size() - 1) {
                              done = false;
                           }
                           else {
                              done = true;
                              found = false;
                           }
                        }

                        break;
                     }

                     dup++;
                  }
               }
               while(found && !done);

               // if we find an empty place up to position label up - use it - else try down
               if(!found) {
                  params.bounds = nbounds; // up
                  assigned.add(params);
                  lbsize += nbounds.getWidth() * nbounds.getHeight();
                  labels.remove(i);
                  i--;
                  continue;
               }
               else {
                  // Retries from the original position, now stepping below each overlapping label.
                  // The limit is the feature's bottom edge.
                  nbounds = new Rectangle(params.bounds);

                  do {
                     int dup = 0;
                     done = true;
                     found = false;

                     for(Iterator iter = assigned.iterator(); iter.hasNext();) {
                        LabelParameters ass = (LabelParameters) iter.next();
                        Rectangle ab = ass.bounds;

                        if(labelIntersects(ab, nbounds)) {
                           // try to verticaly position the label
                           found = true;
                           nbounds.y = ab.y + ab.height;

                           if(nbounds.y + nbounds.height <=
                              (int)(params.featureBounds.getY() + params.featureBounds.getHeight())) {
                              if(dup < assigned.size() - 1) {
                                 done = false;
                              }
                              else {
                                 done = true;
                                 found = false;
                              }
                           }

                           break;
                        }

                        dup++;
                     }
                  }
                  while(found && !done);

                  // if we find an empty place up to position label down - use it - else continue
                  if(!found) {
                     params.bounds = nbounds; // down
                     assigned.add(params);
                     lbsize += nbounds.getWidth() * nbounds.getHeight();
                     labels.remove(i);
                     i--;
                  }

                  // If both directions fail, the label stays in the list unplaced.
                  continue;
               }
            }

            // A label that overlaps nothing accepted keeps its original bounds.
            assigned.add(params);
            lbsize += lbounds.getWidth() * lbounds.getHeight();
            labels.remove(i);
            i--;
         }
      }

      ArrayList otherLabels = new ArrayList();
      int otherLabelsW = Integer.MAX_VALUE;
      int otherLabelsH = 0;
      int ol_tab = -1;

      ArrayList otherLabels1 = new ArrayList();
      int otherLabelsW1 = Integer.MAX_VALUE;
      int otherLabelsH1 = 0;
      int ol1_tab = -1;

      // Device y of the top-left and bottom-right corners of the union of feature bounds, through
      // the full drawing transform.
      int selfY =
         (int) transform0.transform(new DPoint(minx, miny), null).getY();
      int otherY =
         (int) transform0.transform(new DPoint(maxx, maxy), null).getY();

      if(otherLabelsH > 0) {
         if(otherLabelsW < selfY||otherLabelsW + otherLabelsH > otherY) {
            int totalH = selfY + (otherY - selfY - otherLabelsH) / 2;
            int positionY = 0;
            // Each row is start, end (exclusive) and step. Entries are stacked from index tab back
            // to 0, then from tab+1 onward. For example, tab=1 with three labels visits 1, 0, 2.
            // The stack starts at totalH, which centres a total height otherLabelsH between selfY
            // and otherY.
            int[][] ab = new int[][]{{ol_tab, -1, -1}, {ol_tab + 1, otherLabels.size(), 1}};

            for(int r = 0; r < ab.length; r++) {
               for(int k = ab[r][0]; k != ab[r][1]; k += ab[r][2]) {
                  LabelParameters param = (LabelParameters) otherLabels.get(k);
                  param.bounds.y = totalH + positionY;
                  positionY += param.bounds.height;
               }
            }
         }

         assigned.addAll(otherLabels);
      }

      if(otherLabelsH1 > 0) {
         if(otherLabelsW1 < selfY||otherLabelsW1 + otherLabelsH1 > otherY) {
            int totalH = selfY + (otherY - selfY - otherLabelsH1) / 2;
            int positionY = 0;
            int[][] ab = new int[][]{{ol1_tab, -1, -1}, {ol1_tab + 1, otherLabels1.size(), 1}};

            for(int r = 0; r < ab.length; r++) {
               for(int k = ab[r][0]; k != ab[r][1]; k += ab[r][2]) {
                  LabelParameters param = (LabelParameters) otherLabels1.get(k);
                  param.bounds.y = totalH + positionY;
                  positionY += param.bounds.height;
               }
            }
         }

         assigned.addAll(otherLabels1);
      }

      // A label is drawn only if it lies fully inside the visible box, with right and bottom edges
      // exclusive. The box is the clip bounds if g had a clip, else a centred box of the scaled
      // data size when aspect ratio is kept, else the drawing area. Width and height are capped at
      // w and h.
      for(Iterator it = assigned.iterator(); it.hasNext();) {
         LabelParameters params = (LabelParameters) it.next();
         double cx, cy, cw, ch;

         if(s0 != null) {
            Rectangle b = s0.getBounds();
            cx = b.getX(); cy = b.getY(); cw = b.getWidth(); ch = b.getHeight();
         }
         else {
            if(element.isMaintainAspectRatio()) {
               cw = dataB.getWidth() * xs;
               // Both extents use xs, matching the shared scale set when aspect ratio is kept.
               ch = dataB.getHeight() * xs;
               cx = (w - cw) / 2;
               cy = (h - ch) / 2;
            }
            else {
               cx = x;
               cy = y;
               cw = w;
               ch = h;
            }
         }

         cw = cw < w ? cw : w;
         ch = ch < h ? ch : h;

         if(params.bounds.x < cx ||
            params.bounds.x + params.bounds.width >= cx + cw ||
            params.bounds.y < cy ||
            params.bounds.y + params.bounds.height >= cy + ch)
         {
            continue;
         }

         // Half-transparent background (alpha 128) with corner arcs a quarter of the label height.
         // The text baseline is the box top plus the ascent.
         g.setColor(new Color(params.background.getRed(),
                              params.background.getGreen(),
                              params.background.getBlue(), 128));
         g.fillRoundRect(params.bounds.x, params.bounds.y, params.bounds.width,
                         params.bounds.height, params.bounds.height / 4,
                         params.bounds.height / 4);
         g.setColor(params.foreground);
         g.setFont(params.font);
         FontMetrics fm = g.getFontMetrics(params.font);
         Common.drawString(g, params.label, params.bounds.x,
                     params.bounds.y + fm.getAscent());
      }

      // Restores g's color, font and clip from before the label pass.
      g.setColor(ocolor);
      g.setFont(ofont);
      g.setClip(s0);
   }

   /**
    * Paint a map without data, with a "No Data" message.
    */
   private void paintNoData(Graphics g, int x, int y, int w, int h) throws Exception {
      // base is the layer with the smallest level. On ties the first one enumerated is kept.
      MapLayer base = null;
      Enumeration enumer = MapLayerManager.getManager().getLayers();

      while(enumer.hasMoreElements()) {
         MapLayer layer = (MapLayer) enumer.nextElement();

         if(base == null || layer.getLevel() < base.getLevel()) {
            base = layer;
         }
      }

      // Uses a fixed 360 by 180 extent. Keeping the aspect ratio takes the smaller scale so the
      // whole extent fits, then centres it. For example, 720x180 gives xs=ys=1 and a 180-pixel
      // offset on x.
      Rectangle2D dataB = new DRectangle(0, 0, 360, 180);
      double xs, ys;
      xs = (double) w / dataB.getWidth();
      ys = (double) h / dataB.getHeight();

      if(element.isMaintainAspectRatio()) {
         xs = ys = Math.min(xs, ys);
      }

      double x1 = x - xs * dataB.getMinX();
      double y1 = y - ys * dataB.getMinY();

      if(xs * dataB.getWidth() < w) {
         x1 += (w - xs * dataB.getWidth()) / 2;
      }

      if(ys * dataB.getHeight() < h) {
         y1 += (h - ys * dataB.getHeight()) / 2;
      }

      Graphics2D g2d = Common.getGraphics2D(g.create());
      String aa = ReportEnv.getProperty("image.antialias", "true");

      if(aa.equalsIgnoreCase("true")) {
         g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      }

      AffineTransform transform = new AffineTransform(xs, 0d, 0d, ys, x1, y1);
      AffineTransform transform0 = g2d.getTransform();

      if(transform0 == null) {
         transform0 = new AffineTransform();
      }

      transform0.concatenate(transform);

      g2d.setTransform(transform0);
      g2d.setStroke(new BasicStroke(Math.abs(0.5f / (float) transform0.getScaleX())));

      // Fills the extent, then the base layer's features with the feature background and level
      // gray outlines. No labels or hit polygons are produced, and shapes is left as it was.
      g2d.setColor(background);
      g2d.fill(dataB);

      mapBounds = transform0.createTransformedShape(dataB).getBounds2D();
      mapBounds = new DRectangle(mapBounds);

      Color background = element.getFeatureBackground();
      Color foreground = this.foreground;
      Enumeration features = base.getFeatures(dataB);

      while(features.hasMoreElements()) {
         MapFeature feature = (MapFeature) features.nextElement();
         Shape shape = feature.getShape();

         if(isPoint(shape)) {
            PathIterator it = shape.getPathIterator(null);

            if(!it.isDone()) {
               float[] segments = new float[6];
               it.currentSegment(segments);
               float offx = 2f / (float) xs;
               float offy = 2f / (float) ys;
               float x0 = segments[0], y0 = segments[1];
               float left = x0 - offx, right = x0 + offx;
               float top = y0 - offy, bottom = y0 + offy;

               GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
               path.moveTo(x0, top);
               path.quadTo(right, top, right, y0);
               path.quadTo(right, bottom, x0, bottom);
               path.quadTo(left, bottom, left, y0);
               path.quadTo(left, top, x0, top);
               path.closePath();
               shape = path;
            }
         }

         g2d.setColor(background);
         g2d.fill(shape);
         g2d.setColor(getBorderColor(feature.getLayer()));
         g2d.draw(shape);
      }

      g2d.dispose();
      g.setFont(font);

      FontMetrics fm = g.getFontMetrics();
      // Looked up through the catalog. The box is centred on the extent in pixels, using transform
      // without g's own transform. It is white at alpha 204, and its corner arc is half the text
      // height.
      String str = Catalog.getCatalog().getString("No Data");
      int width = fm.stringWidth(str);
      int height = fm.getHeight();
      Rectangle2D mdataB = transform.createTransformedShape(dataB).getBounds2D();
      int bx = (int) (mdataB.getCenterX() - width / 2);
      int by = (int) (mdataB.getCenterY() - fm.getAscent());
      g.setColor(new Color(255, 255, 255, 204));
      g.fillRoundRect(bx, by, width, height, height / 2, height / 2);
      g.setColor(foreground);
      g.drawString(str, bx, by + fm.getAscent());
   }

   /**
    * Clamps a point outside rect onto its edges, right and bottom included, then makes it relative
    * to rect's corner. For example, rect (10,10,100,50) and point (130,5) give (110,10), then
    * (100,0).
    */
   private void fixPoint(Rectangle rect, Point point){
      if(!rect.contains(point)) {
         if(point.x > rect.x + rect.width) {
            point.x = rect.x + rect.width;
         }
         else if(point.x < rect.x) {
            point.x = rect.x;
         }

         if(point.y > rect.y + rect.height) {
            point.y = rect.y + rect.height;
         }
         else if(point.y < rect.y) {
            point.y = rect.y;
         }
      }

      point.x -= rect.x;
      point.y -= rect.y;
   }

   /**
    * Rectangles whose vertical overlap is 2 pixels or less count as not intersecting. For example,
    * a box at y=0 with height 12 and one at y=10 do not intersect.
    */
   private boolean labelIntersects(Rectangle r1, Rectangle r2) {
      boolean intersects = false;

      if(r1.intersects(r2)) {
         intersects = true;

         if(r1.y < r2.y && r1.y + r1.height - 2 <= r2.y) {
            intersects = false;
         }
         else if(r2.y < r1.y && r2.y + r2.height - 2 <= r1.y) {
            intersects = false;
         }
      }

      return intersects;
   }

   /**
    * Clone this painter.
    */
   public Object clone() {
      MapPainter painter = null;

      try {
         painter = (MapPainter) super.clone();
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }

      return painter;
   }

   /**
    * True when every segment is a move-to, which includes an empty path.
    */
   private boolean isPoint(Shape shape) {
      PathIterator it = shape.getPathIterator(null);
      float[] segments = new float[6];
      boolean isPoint = true;

      while(!it.isDone()) {
         int type = it.currentSegment(segments);

         switch(type) {
         case PathIterator.SEG_MOVETO:
            break;
         default:
            isPoint = false;
            break;
         }

         if(!isPoint) {
            break;
         }

         it.next();
      }

      return isPoint;
   }

   /**
    * Get the map table lens.
    */
   public MapTableLens getMapTableLens() {
      return mapTable;
   }

   /**
    * Get the horizontal scale factor.
    */
   public double getScaleX() {
      return scaleX;
   }

   /**
    * Get the vertical scale factor.
    */
   public double getScaleY() {
      return scaleY;
   }

   /**
    * Get the map bounds.
    */
   public Rectangle2D getMapBounds() {
      return mapBounds;
   }

   /**
    * Get the number of pixels to pad a label.
    */
   public int getLabelPadding() {
      return labelPadding;
   }

   // ***************************  map interface  ****************************
   /**
    * Returns the value of this painter at the specified data row.
    * @param s dataset index.
    * @param r data row index, not counting the header rows.
    */
   public Object getData(int s, int r) {
      // s is not used; r is offset past the header rows and reads the value column.
      return mapTable == null ? null :
	     mapTable.getObject(r + mapTable.getHeaderRowCount(), 1);
   }

   /**
    * Returns the label of this painter at the specified data row.
    * @param s dataset index.
    * @param r data row index, not counting the header rows.
    */
   public Object getLabel(int s, int r) {
      // Reads column 0, the label column, with the same header offset.
      return mapTable == null ? null :
	     mapTable.getObject(r + mapTable.getHeaderRowCount(), 0);
   }

   /**
    * Get the number of dataset.
    * @return number of dataset.
    */
   public int getDatasetCount() {
      // Returns -1 when no map table was found, otherwise 1.
      return mapTable == null ? -1 : 1;
   }

   /**
    * Get the size of each dataset.
    */
   public int getDatasetSize() {
      // Data rows only, header rows excluded; -1 without a map table.
      int rc = -1;

      if(mapTable != null) {
	 rc = mapTable.getRowCount() - mapTable.getHeaderRowCount();
      }

      return rc;
   }

   /**
    * Get the shapes to the specified data point.
    * @return array of shapes, or null.
    */
   public Shape[] getShapes(int s, int r) {
      // Returns the hit polygons from the last map paint. They are in pixels relative to the
      // painted area, and polygons are stored under dataset 0.
      return shapes.getShapes(s, r);
   }

   /**
    * Get the table containing the map data.
    */
   public TableLens getTable() {
      return table;
   }

   /**
    * Get the point in the specified data series with the specified point index.
    * @param s dataset index.
    * @param r data index.
    * @return the location of the point, or null.
    */
   public Point locate(int s, int r) {
      // The container's point is returned with x and y exchanged.
      Point ds_r = shapes.locate(s, r);

      return ds_r == null ? null : new Point(ds_r.y, ds_r.x);
   }

   /**
    * Get the map layer color.
    */
   public Color getBorderColor(MapLayer layer) {
      // Gray level is level times 25, capped at 255. For example, level 4 gives 100 and level 11
      // gives 255.
      int color = Math.min(255, layer.getLevel() * 150 / 6);

      return new Color(color, color, color);
   }

   /**
    * Legend painter for map.
    */
   private class MapLegendPainter extends AbstractLegendPainter {
      @Override
      public LegendLabel[] getLabels() {
         // Builds one label per highlight name at the level the map table reports for the
         // element's group. Missing colors and fonts fall back to a light gray background and the
         // painter's font and foreground. With no map table, layer, group or level, the result is
         // empty, so no legend is painted.
         LegendLabel[] labels = new LegendLabel[0];

         if(mapTable != null && mapTable.getLayer() != null) {
            HighlightGroup hinfo = element.getHighlightGroup();
            String att = mapTable.getHighlightLevel(hinfo);

            if(hinfo != null && att != null) {
               String[] items = hinfo.getNames(att);
               labels = new LegendLabel[items.length];

               for(int i = 0; i < items.length; i++) {
                  Highlight hlig = hinfo.getHighlight(att, items[i]);
                  Color alightgray = new Color(0xf2efe9);
                  Color background = hlig.getBackground() == null ? alightgray : hlig.getBackground();
                  Font font = hlig.getFont() == null ? MapPainter.this.font : hlig.getFont();
                  Color foreground = hlig.getForeground() == null ? MapPainter.this.foreground : hlig.getForeground();
                  labels[i] = new LegendLabel(items[i], background, foreground, font, false);
               }
            }
         }

         return labels;
      }

      @Override
      public int getPosition() {
         return element.getLegendPosition();
      }

      @Override
      public int getBorderStyle() {
         return element.getLegendBorder();
      }

      @Override
      public Color getForeground() {
         return element.getForeground();
      }
   }

   /**
    * Label information holder.
    */
   static class LabelParameters implements Serializable {
      /**
       * bounds are in pixels. featureBounds is set only for labels that did not fit inside their
       * feature. row counts header rows.
       */
      Rectangle bounds = null;
      Rectangle2D featureBounds = null;
      String label = null;
      Color foreground = null;
      Color background = null;
      Font font = null;
      int row = -1;
      int column = -1;
      boolean isbound = false;
      double displayWeight;
      Point2D anchor;
   }

   /**
    * Null until a paint sets it.
    */
   private Rectangle2D mapBounds = null;
   /**
    * Stay 1 until a map paint stores the scales used.
    */
   private double scaleX = 1D;
   private double scaleY = 1D;
   private int labelPadding = 0;
   private MapTableLens mapTable;
   private TableLens table;
   /**
    * Created per painter and reads this painter's element, font and foreground.
    */
   private MapLegendPainter legend = new MapLegendPainter();
   private MapElement element;
   private Font font;
   private Color foreground;
   private Color background;
   private ShapeContainer shapes = new ShapeContainer();
}
