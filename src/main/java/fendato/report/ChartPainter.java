package fendato.report;

import fendato.report.chart.ChartConfig;
import fendato.report.chart.ChartCoord;
import fendato.report.chart.ChartDescriptor;
import fendato.report.chart.ChartFactory;
import fendato.report.chart.LegendPainter;
import fendato.report.chart.ShapeContainer;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.chart.internal.EmptyShapeContainer;
import fendato.report.internal.Bounds;
import fendato.report.internal.ChartElementDef;
import fendato.report.internal.Common;
import fendato.report.internal.MetaImage;
import fendato.report.internal.RectangleRegion;
import fendato.report.internal.Util;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.PrintGraphics;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Chart painter. Draws a chart element.
 */
public class ChartPainter implements LinkedShapePainter, Cloneable {
   /**
    * Protected constructor.
    */
   protected ChartPainter() {
   }

   /**
    * Constructor of ChartPainter.
    * @param lens the specified ChartLens.
    * @param chart the specified ChartElement.
    * @param descriptor the specified ChartDescriptor.
    */
   public ChartPainter(ChartLens lens, ChartElement chart,
                       ChartDescriptor descriptor)
   {
      this.lens = lens;
      this.descriptor = descriptor;
      this.chart = chart;
      // chart must not be null here. The getters below read from chart again on each call, so
      // these copies are used only while chart is null, as in the protected constructor or after
      // deserialization, since chart is transient.
      this.font_ = chart.getFont();
      this.fg_ = chart.getForeground();
      this.bg_ = chart.getBackground();
      // The descriptor field is replaced by whatever descriptor.validate() returns.
      validate();
   }

   /**
    * Get the preferred size of the painter.
    * @return preferred dimension.
    */
   public Dimension getPreferredSize() {
      ChartCoord coord =
         ChartFactory.createChartCoord(lens, this, descriptor, 0);
      Dimension size = coord == null ? null : coord.getPreferredSize();

      if(size != null) {
         // A negative size from the coordinate is replaced by -1000 / -500. Every addition below
         // is guarded by >= 0, so a negative dimension comes back unchanged.
         size.width = size.width < 0 ? -1000 : size.width;
         size.height = size.height < 0 ? -500 : size.height;
         LegendPainter legend = new LegendPainter(coord, descriptor);
         legend.setChartPainter(this);
         // The real size is not known yet, so the legend is measured against a fixed 1000x1000
         // box.
         Rectangle legendBox = legend.getBounds(new Rectangle(0, 0, 1000,
                                                              1000));
         int position = descriptor.getLegendPosition();

         // automatic legend position
         if(position == 2) {
            position = legend.isHideLegend(lens.getDatasetCount()) ? 0 : 32;
         }

         // Example: coordinate 300x200 with a 120x40 bottom legend gives 300x240. A non-empty x
         // title then makes it 300x255, and a non-empty y title makes it 315x255.
         switch(position) {
         case 32: // bottom
         case 8: // top
            if(size.height >= 0) {
               size.height += legendBox.height;
            }

            if(size.width >= 0) {
               size.width = Math.max(legendBox.width, size.width);
            }

            break;
         case 1: // left
         case 4: // right
            if(size.width >= 0) {
               size.width += legendBox.width;
            }

            if(size.height >= 0) {
               size.height = Math.max(legendBox.height, size.height);
            }

            break;
         }

         if(size.height >= 0) {
            size.height +=
               (descriptor.getXTitle() != null &&
                descriptor.getXTitle().length() > 0) ? 15 : 0;
         }

         if(size.width >= 0) {
            size.width +=
               (descriptor.getYTitle() != null &&
                descriptor.getYTitle().length() > 0) ? 15 : 0;
         }
      }
      else {
         // A null preferred size from the coordinate gives the same negative default.
         size = new Dimension(-1000, -500);
      }

      return size;
   }

   /**
    * Test if this painter can support the given size.
    */
   public boolean isScalable() {
      return true;
   }

   /**
    * Paint the component in a graphics, retain the shape container for
    * later query.
    * @param g graphics object.
    * @param x the x position of the component in the graphics.
    * @param y the y position of the component in the graphics.
    * @param w the width of the component.
    * @param h the height of the component.
    */
   public void paint(Graphics g, int x, int y, int w, int h) {
      paint(g, x, y, w, h, true);
   }

   /**
    * Paint the component in a graphics.
    * @param g graphics object.
    * @param x the x position of the component in the graphics.
    * @param y the y position of the component in the graphics.
    * @param w the width of the component.
    * @param h the height of the component.
    * @param retainShapes true to retain shapes information for later query.
    */
   public void paint(Graphics g, int x, int y, int w, int h,
                     boolean retainShapes)
   {
      boolean success = false;
      Graphics g2 = null;

      try {
         g2 = Common.getGraphics2D(g).create();

         // paint0 works in local coordinates from 0,0 to w,h.
         g2.translate(x, y);

         // Antialiasing is on unless the image.antialias property is set to something other than
         // "true".
         if(ReportEnv.getProperty("image.antialias", "true").equals("true")) {
            ((Graphics2D) g2).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
               RenderingHints.VALUE_ANTIALIAS_ON);
         }

         if(getFont() != null) {
            g2.setFont(getFont());
         }

         paint(g2, w, h, retainShapes);
         success = true;
      }
      catch(RuntimeException exc) {
      }
      finally {
         if(g2 != null) {
            g2.dispose();
         }
      }

      // Reached when direct painting threw a RuntimeException. The chart is drawn again into a w x
      // h ARGB image, which is then copied at x, y. w and h must both be positive or BufferedImage
      // rejects them, and an exception here is not caught.
      if(!success) {
         // fall back to drawing the graph in an ARGB image
         Image img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
         Graphics tg = img.getGraphics();

         tg.setColor(Color.black);

         if(ReportEnv.getProperty("image.antialias", "true").equals("true")) {
            ((Graphics2D) tg).setRenderingHint(
               RenderingHints.KEY_ANTIALIASING,
               RenderingHints.VALUE_ANTIALIAS_ON);
         }

         if(getFont() != null) {
            tg.setFont(getFont());
         }

         paint(tg, w, h, retainShapes);
         tg.dispose();
         g.drawImage(img, x, y, null);
      }
   }

   /**
    * Paint the chart.
    */
   private void paint(Graphics g, int w, int h, boolean retainShapes) {
      ShapeContainer container = shapes;
      paint0(g, w, h);
      // paint0 always installs a new container. When retainShapes is false the previous container
      // is put back, so getShapes and locate keep answering for the last retained paint.
      shapes = retainShapes ? shapes : container;
   }

   /**
    * Real painting method.
    */
   private void paint0(Graphics g, int w, int h) {
      ChartCoord coord =
         ChartFactory.createChartCoord(lens, this, descriptor, 0);
      Rectangle bounds = new Rectangle(0, 0, w, h);
      LegendPainter legend = new LegendPainter(coord, descriptor);

      // Print graphics get an EmptyShapeContainer instead of a new ShapeContainer.
      if(g instanceof PrintGraphics) {
         shapes = new EmptyShapeContainer();
      }
      else {
         shapes = new ShapeContainer();
      }

      // Report formats apply only when the chart is a ChartElementDef that belongs to a report.
      if(chart instanceof ChartElementDef) {
         ReportSheet report = ((ChartElementDef) chart).getReport();

         if(report != null && coord != null) {
            coord.setFormats(report.getFormats());
         }
      }

      legend.setChartPainter(this);

      int borderType = descriptor.getBorderStyle();

      // paint background image if exists
      if(descriptor.getBackgroundImage() != null &&
         !descriptor.getPlotDescriptor().isBackgroundPlotOnly())
      {
         Image backgroundImage = descriptor.getBackgroundImage();

         if(backgroundImage instanceof MetaImage) {
            backgroundImage = ((MetaImage) backgroundImage).getImage();
         }

         if(backgroundImage != null) {
            // Waits for the image to load first, because AWT reports a width or height of -1 until
            // then. The image is then tiled at its own size from the top-left corner over the
            // whole w x h. Images with no positive size are not drawn.
            Tool.waitForImage(backgroundImage);
            int imgW = backgroundImage.getWidth(null);
            int imgH = backgroundImage.getHeight(null);

            if(imgW > 0 && imgH > 0) {
               // draw image by its size
               for(int i = 0; i < h; i += imgH) {
                  for(int j = 0; j < w; j += imgW) {
                     g.drawImage(backgroundImage, j, i, imgW, imgH, null);
                  }
               }
            }
         }
      }
      // or paint background of plot
      else if(getBackground() != null &&
              !descriptor.getPlotDescriptor().isBackgroundPlotOnly()) {
         Color old = g.getColor();
         float linew = Common.getLineWidth(borderType);
         // The fill is kept inside the border by half the line width, at most 0.5. Example: widths
         // 0.5, 1 and 3 give 0.25, 0.5 and 0.5.
         float off = linew > 1 ? 0.5f : linew / 2f;

         g.setColor(getBackground());
         Common.fillRect(g, bounds.x, bounds.y, bounds.width - off,
                         bounds.height - off);
         g.setColor(old);
      }

      if(borderType != 0) {
         Color old = g.getColor();
         Color bColor = descriptor.getBorderColor();
         g.setColor(bColor == null ? getForeground() : bColor);

         int off = 0;
         String version = System.getProperty("java.version");

         if(version != null && version.startsWith("1.6")) {
            off = 1;
         }

         Common.drawRect(g, bounds.x, bounds.y, (float) bounds.width - off,
                         (float) bounds.height - off, borderType);
         // Border style 0 means no border. Otherwise the plot is inset by BORDER_GAP on every
         // side; width 400 gives x=3 and width 394.
         bounds.x += BORDER_GAP;
         bounds.y += BORDER_GAP;
         bounds.width -= BORDER_GAP * 2 ;
         bounds.height -= BORDER_GAP * 2;
         g.setColor(old);
      }

      if(coord == null) {
         ReportLog.print("Coordinate renderer was not created", ReportLog.ERROR);
         return;
      }

      ChartConfig.getCoordDatasetDimension(descriptor.getChartStyle());
      // get legend bounds and position of legend box
      Rectangle legendBox = legend.getBounds(bounds);
      int position = descriptor.getLegendPosition();

      // automatic legend position
      if(position == 2) {
         // Automatic position: no legend when it is hidden or when it is taller than two thirds of
         // the remaining height, otherwise bottom. Example: bounds.height 300 gives a limit of 200
         // in integer arithmetic. getPreferredSize only applies the hidden test, so it can reserve
         // a legend that paint0 then leaves out.
         position = legend.isHideLegend(lens.getDatasetCount()) ||
            legendBox.height > (bounds.height * 2 / 3) ? 0 : 32;
      }

      if(position != 0) {
         legend.paint(g, legendBox.x, legendBox.y, legendBox.width,
                      legendBox.height);
      }

      // Each case removes the legend box plus BORDER_GAP from the side it occupies. Example, left:
      // bounds x=3 width=394, legend x=3 width=80 gives x=86 width=311, keeping the right edge at
      // 397. Position 0 or any other code leaves bounds unchanged.
      switch(position) {
      case 1: // left
         bounds.width = bounds.x + bounds.width - legendBox.width - legendBox.x -
            BORDER_GAP;
         bounds.x = legendBox.x + legendBox.width + BORDER_GAP;
         break;
      case 4: // right
         bounds.width = legendBox.x - bounds.x - BORDER_GAP;
         break;
      case 8: // top
         bounds.height = bounds.y + bounds.height - legendBox.y - legendBox.height -
            BORDER_GAP;
         bounds.y = legendBox.y + legendBox.height + BORDER_GAP;
         break;
      case 32: // bottom
         bounds.height = legendBox.y - bounds.y - BORDER_GAP;
         break;
      }

      // draw x axis title and get Y axis bounds
      Rectangle xTitleBounds = new Rectangle();
      Rectangle yTitleBounds = new Rectangle();
      Font titleFont = descriptor.getTitleFont();

      if(titleFont == null) {
         titleFont = getFont();
      }

      // Styles 27 and 28 use the 3D layout. There only the y title's box shortens the plot, from
      // its top edge upward.
      if(descriptor.getChartStyle() == 27 ||
         descriptor.getChartStyle() == 28)
      {
         // 3d chart titles
         xTitleBounds = ChartConfig.hasXYAxis(descriptor.getChartStyle()) ?
            draw3DXTitle(g, titleFont, bounds) : xTitleBounds;
         yTitleBounds = ChartConfig.hasXYAxis(descriptor.getChartStyle()) ?
            draw3DYTitle(g, titleFont, bounds) : yTitleBounds;

         if(yTitleBounds.height > 0) {
            bounds.height = yTitleBounds.y - bounds.y - 1;
         }
      }
      else {
         xTitleBounds = ChartConfig.hasXYAxis(descriptor.getChartStyle()) ?
            drawXTitle(g, titleFont, bounds) : xTitleBounds;
         yTitleBounds = ChartConfig.hasXYAxis(descriptor.getChartStyle()) ?
            drawYTitle(g, titleFont, bounds) : yTitleBounds;

         // The x title normally takes space at the bottom. Inverted charts with the primary Y axis
         // on top take it at the top instead. Each title leaves a 1-pixel gap.
         if(xTitleBounds.height > 0) {
            if(ChartConfig.isInverted(descriptor.getChartStyle()) &&
               ChartConfig.isPrimaryYOnTop(descriptor.getChartStyle()))
            {
               bounds.height =
                  bounds.y + bounds.height - xTitleBounds.y - xTitleBounds.height - 1;
               bounds.y = xTitleBounds.y + xTitleBounds.height + 1;
            }
            else {
               bounds.height = xTitleBounds.y - bounds.y - 1;
            }
         }

         if(yTitleBounds.width > 0) {
            bounds.width = bounds.x + bounds.width - yTitleBounds.x - yTitleBounds.width - 1;
            bounds.x = yTitleBounds.x + yTitleBounds.width + 1;
         }
      }

      // handle secondary Y axis
      Rectangle y2Bounds = ChartConfig.hasSecondaryYAxis(descriptor.getChartStyle()) ?
         (descriptor.getCoordDescriptor().getFirstDatasetOfSecondaryAxis() < 0 ?
            null : drawSecondaryYTitle(g, titleFont, bounds))
         : null;

      // When inverted, the secondary title sits at the top of the box, so it is taken off the top.
      // Otherwise it sits at the right edge and only shortens the width.
      if(ChartConfig.isInverted(descriptor.getChartStyle()) &&
         y2Bounds != null && y2Bounds.height > 0)
      {
         bounds.height = bounds.y + bounds.height - y2Bounds.y - y2Bounds.height - 1;
         bounds.y = y2Bounds.y + y2Bounds.height + 1;
      }
      else if(y2Bounds != null && y2Bounds.width > 0) {
         bounds.width = y2Bounds.x - bounds.x - 1;
      }

      // protection
      bounds.x = Math.max(0, bounds.x);
      bounds.width = Math.min(Math.max(0, bounds.width), w - bounds.x);
      bounds.y = Math.max(0, bounds.y);
      bounds.height = Math.min(Math.max(0, bounds.height), h - bounds.y);

      // paint chart
      if(!coord.isValid()) {
         String msg = Catalog.getCatalog().getString("Invalid Data");
         g.setColor(getForeground());
         g.setFont(titleFont);

         FontMetrics fm = g.getFontMetrics();
         g.drawString(msg,
            bounds.x + (bounds.width - fm.stringWidth(msg)) / 2,
            bounds.y + (bounds.height - fm.getAscent()) / 2);

         return;
      }

      // make sure the translation won't be remove further
      g = g.create();
      g.setColor(getForeground());

      // shift the coordinate axis
      g.translate(bounds.x, bounds.y);

      // shift shapes
      shapes.translate(bounds.x, bounds.y);

      bounds.x = 0;
      bounds.y = 0;

      coord.setBounds(bounds);
      coord.setShapeContainer(shapes);

      // set clip to avoid from invading the surroundings when the shape is oversize
      g.clipRect(-1, -1, bounds.width + 1, bounds.height + 1);
      coord.paint(g);

      g.dispose();
      // Legend regions are updated only when painting reaches this point. The early returns for a
      // missing coordinate or invalid data keep the previous regions.
      this.legendRegions = legend.getLegendRegions();
   }

   /**
    * Return the shapes at given dataset and row that are within view plus
    * painted shapes. This method should be called immediately after painting
    * or the returned shapes may not be correct. A negative index selects
    * all datasets or rows.
    * @param dataset dataset index.
    * @param row row index.
    */
   public Shape[] getShapes(int dataset, int row) {
      // Returns an empty array before the first paint.
      if(shapes == null) {
         return new Shape[0];
      }

      if(dataset >= 0 && row >= 0) {
         return shapes.getShapes(dataset, row);
      }

      ChartLens lens = getChartLens();
      List shapeNodes = new ArrayList();
      List datasets = new ArrayList();
      List rows = new ArrayList();

      // A negative index expands to every dataset, or to every row of the current lens. Example:
      // dataset 2 and row -1 with 5 rows joins the shapes of (2,0) through (2,4) in row order.
      if(dataset >= 0) {
         datasets.add(new Integer(dataset));
      }
      else {
         for(int i = 0; i < lens.getDatasetCount(); i++) {
            datasets.add(new Integer(i));
         }
      }

      if(row >= 0) {
         rows.add(new Integer(row));
      }
      else {
         for(int i = 0; i < lens.getDatasetSize(); i++) {
            rows.add(new Integer(i));
         }
      }

      for(int i = 0; i < datasets.size(); i++) {
         for(int j = 0; j < rows.size(); j++) {
            int d = ((Integer) datasets.get(i)).intValue();
            int r = ((Integer) rows.get(j)).intValue();
            Shape[] shapes = this.shapes.getShapes(d, r);
            shapeNodes.addAll(Arrays.asList(shapes));
         }
      }

      return (Shape[]) shapeNodes.toArray(new Shape[shapeNodes.size()]);
   }

   /**
    * Compute the row and column of the given position.
    */
   public Point locate(int x, int y) {
      if(shapes == null) {
         return null;
      }

      // The container's point comes back with x and y swapped. The result is null before painting
      // or when nothing is found at the position.
      Point loc = shapes.locate(x, y);
      return loc == null ? null : new Point(loc.y, loc.x);
   }

   /** draw 3D x Title */
   private Rectangle draw3DXTitle(Graphics g, Font titleFont, Rectangle box) {
      FontMetrics fm = Common.getFontMetrics(titleFont);
      String xTitle = descriptor.getXTitle();
      double xTitleRotation = descriptor.getXTitleRotation();
      String title = null;

      if(xTitle != null) {
         xTitle = xTitle.trim();
      }

      double theta = ChartUtil.normalizeRotation(xTitleRotation);
      title = xTitle == null ? "" : xTitle;

      if(title.length() == 0) {
         return new Rectangle();
      }

      // Reserves a quarter of the width and a third of the height left after the gap and one text
      // line for the y title.
      double rw = box.width / 4.0; // maximum reseverd x width
      double rh = (box.height - BORDER_GAP - fm.getHeight()) / 3.0; // maximum reserved y height

      int w = 0;
      int h = 0;
      boolean needm = false;

      // fit the xTitle in rw * rh
      boolean isVert = Math.abs(theta) > Math.PI / 4 &&
         Math.abs(theta) < Math.PI * 3 / 4;

      StringTokenizer tok = isVert ? new StringTokenizer(title, "\n") :
         new StringTokenizer(title);
      int endIdx = 0;

      while(tok.hasMoreElements()) {
         String s = tok.nextToken();
         float sw = Common.stringWidth(s, titleFont);
         int cw = (int) Math.max(sw, w);
         // A token wider than rw is counted as ceil(cw / rw) wrapped lines. Example: cw 250, rw
         // 100 gives 3 lines.
         int line = cw > rw ? ((int) Math.ceil(cw / rw)) : 1;
         h += (fm.getHeight() * line);
         w = (int) Math.min(cw, rw);

         if(h > rh) {
            endIdx += s.length();
            needm = true; // needs "..." to indicate unpainted area
            break;
         }
         else {
            endIdx += s.length() + 1;
         }
      }

      // The cut keeps text through the token that overflowed and then appends "...". The height is
      // capped at rh.
      title = needm ? title.substring(0, endIdx) + "..." : title;
      h = needm ? (int) rh : h;

      // expanding rectangle
      w += 6;
      double vw = 0; // virtual expanding width
      double vh = 0;// virtual expanding height

      if(theta != 0) {
         double oldTheta = Math.atan((double) h / w); // in {0, 1/2 * pi}
         double angle = Math.abs(theta); // in {0, pi} now

         // Angles between pi/2 and pi are mirrored to pi - angle. The sign was already dropped
         // because the bounding box of a turned rectangle is the same for angle and -angle, so the
         // formula below only needs 0..pi/2.
         if(angle >= Math.PI / 2 && angle <= Math.PI) {
            angle = Math.PI - angle; // in {0, 1/2 * PI}
         }

         // This is the bounding box of a w x h box turned by angle, equal to w*cos(angle) +
         // h*sin(angle) for angle in 0..pi/2. Example: w=100, h=20 at 90 degrees gives vw=20 and
         // vh=100; at 45 degrees both come to about 85.
         vw = Math.sqrt(Math.pow(w, 2.0) + Math.pow(h, 2.0)) * Math.abs(Math.cos(angle - oldTheta));
         vh = Math.sqrt(Math.pow(w, 2.0) + Math.pow(h, 2.0)) *
            Math.abs(Math.cos(oldTheta + angle - Math.PI / 2));
      }
      else {
         vw = w;
         vh = h;
      }

      // apply clip
      vw = isVert ? Math.min(vw, rh) : Math.min(vw, rw);
      vh = isVert ? Math.min(vh, rw) : Math.min(vh, rh);

      // position of y title
      float yw = (float) Math.min(rw, Common.stringWidth(descriptor.getYTitle(),
         titleFont));

      double yTheta = ChartUtil.normalizeRotation(descriptor.getYTitleRotation());
      double yOldTheta = Math.atan(fm.getHeight() / (double) yw);
      double vyw = 0;

      if(yTheta == 0) {
         vyw = fm.getHeight();
      }
      else {
         vyw = Math.sqrt(Math.pow(yw, 2.0) + Math.pow(fm.getHeight(), 2.0)) *
            Math.abs(Math.cos(yOldTheta + Math.abs(yTheta) - Math.PI / 2));
      }

      // position of x title box
      int x = box.x + box.width * 3 / 4;
      int y = (int) (box.y + (box.height - vyw - BORDER_GAP) * 5 / 6.0);

      Font oldFont = g.getFont();
      Color oldColor = g.getColor();
      Shape oldClip = g.getClip();

      g.setFont(titleFont);
      g.setColor(getForeground());

      float rtx = x;
      float rty = y;
      rtx = (float) ((theta != 0) ? x + w / 2.0 - vw / 2.0 : x);
      rty = (float) ((theta != 0) ? y + (h - vh) / 2.0 : y);

      Common.clipRect(g, new Bounds((int) rtx, (int) rty, (int) vw, (int) vh));
      // rotate
      Graphics2D g2d = ChartUtil.createGraphics2D(g);

      AffineTransform trans = new AffineTransform();

      if(theta != 0) {
         trans.setToTranslation(x, y);
         // Rotation is about the centre of the unturned w x h box, after translating to its
         // top-left corner. AWT's y axis points down, so -theta turns the text counterclockwise on
         // screen for a positive theta.
         trans.rotate(-theta, w / 2.0, h / 2.0);
      }
      else {
         trans.setToTranslation(rtx, rty);
      }

      g2d.transform(trans);
      Common.paintText(g2d, title, new Bounds(0, 0, (float) w, (float) h),
         18, true, false, 0);

      g2d.dispose();

      g.setFont(oldFont);
      g.setColor(oldColor);
      g.setClip(oldClip);

      return new Rectangle((int) rtx, (int) rty, (int) vw, (int) vh);
   }

   private Rectangle draw3DYTitle(Graphics g, Font titleFont, Rectangle box) {
      FontMetrics fm = Common.getFontMetrics(titleFont);
      String yTitle = descriptor.getYTitle();
      double yTitleRotation = descriptor.getYTitleRotation();
      String title = null;

      if(yTitle != null) {
         yTitle = yTitle.trim();
      }

      double theta = ChartUtil.normalizeRotation(yTitleRotation);
      title = yTitle == null ? "" : yTitle;

      if(title.length() == 0) {
         return new Rectangle();
      }

      // fit the title in w * h
      boolean isVert = Math.abs(theta) > Math.PI / 4 &&
         Math.abs(theta) < Math.PI * 3 / 4;
      float w = 0f;
      float h = 0f;
      float margin = BORDER_GAP;
      double rw = box.width / 2.0; // maximum reserved width
      double rh = box.height; // maximum reserved height
      int endIdx = 0;

      // The 3D y title is always one line. If the whole title is wider than half the box, tokens
      // are added until their widths pass rw, and the rest is replaced by "...".
      if(Common.stringWidth(title, titleFont) > rw) { // needs clip, line wrap
         StringTokenizer tok = isVert ? new StringTokenizer(title, "\n") :
            new StringTokenizer(title);

         while(tok.hasMoreElements()) {
            String s = tok.nextToken();
            float sw = Common.stringWidth(s, titleFont);
            w += sw;

            if(w > rw) { // needs break and clip by "..."
               break;
            }
            else {
               endIdx = title.indexOf(s, endIdx) + s.length();
            }
         }

         title = title.substring(0, endIdx) + "...";
         w = (float) rw;
         h = fm.getHeight();
      }
      else { // w basically fits one line
         w = Common.stringWidth(title, titleFont);
         h = fm.getHeight();
      }

      w += 6;

      // position
      int x = (int) (box.x + box.width / 4 - w / 2.0f);
      int y = (int) (box.y + box.height - h - margin);

      // path computation
      double vw = 0; // virtual width of path
      double vh = 0; // virtual height of path

      if(theta != 0) {
         double oldTheta = Math.atan((double) h / w); // in {0, 1/2 * pi}
         double angle = Math.abs(theta); // in {0, pi} now

         if(angle >= Math.PI / 2 && angle <= Math.PI) {
            angle = Math.PI - angle; // in {0, 1/2 * PI}
         }

         vw = Math.sqrt(Math.pow(w, 2.0) + Math.pow(h, 2.0)) * Math.abs(Math.cos(angle - oldTheta));
         vh = Math.sqrt(Math.pow(w, 2.0) + Math.pow(h, 2.0)) *
            Math.abs(Math.cos(oldTheta + angle - Math.PI / 2));
      }
      else {
         vw = w;
         vh = h;
      }

      // apply clip
      vw = isVert ? Math.min(vw, rh) : Math.min(vw, rw);
      vh = isVert ? Math.min(vh, rw) : Math.min(vh, rh);

      Font oldFont = g.getFont();
      Color oldColor = g.getColor();
      Shape oldClip = g.getClip();

      g.setFont(titleFont);
      g.setColor(getForeground());

      float rtx = x;
      float rty = y;
      rtx = (float) ((theta != 0) ? x + w / 2.0 - vw / 2.0 : x);
      rty = ((theta != 0) ? (box.y + box.height) - (float) vh - margin : y);

      Common.clipRect(g, new Bounds((int) rtx, (int) rty, (int) vw, (int) vh));
      // rotate
      Graphics2D g2d = ChartUtil.createGraphics2D(g);

      AffineTransform trans = new AffineTransform();

      if(theta != 0) {
         trans.setToTranslation(x, y + (h - vh) / 2.0);
         trans.rotate(-theta, w / 2.0, h / 2.0);
      }
      else {
         trans.setToTranslation(rtx, rty);
      }

      g2d.transform(trans);
      Common.paintText(g2d, title, new Bounds(0, 0, w, h),
         18, true, false, 0);
      g2d.dispose();

      g.setFont(oldFont);
      g.setColor(oldColor);
      g.setClip(oldClip);

      return new Rectangle((int) rtx, (int) rty, (int) vw, (int) vh);
   }

   /** draw X Title */
   private Rectangle drawXTitle(Graphics g, Font titleFont, Rectangle box) {
      boolean inverted = ChartConfig.isInverted(descriptor.getChartStyle());
      // In inverted charts the axes swap, so the bottom title shows the Y title text and rotation.
      // drawYTitle swaps the other way.
      String xTitle = inverted ?
         descriptor.getYTitle() : descriptor.getXTitle();
      double xTitleRotation = inverted ?
         descriptor.getYTitleRotation() : descriptor.getXTitleRotation();
      String title = null;

      if(xTitle != null) {
         xTitle = xTitle.trim();
      }

      double theta = ChartUtil.normalizeRotation(xTitleRotation);
      title = xTitle;

      // Inverted charts with the primary Y axis on top use the top-edge layout of drawTitle2.
      if(inverted && ChartConfig.isPrimaryYOnTop(descriptor.getChartStyle())) {
         return drawTitle2(g, titleFont, box, inverted, title, theta);
      }

      return drawTitle0(g, titleFont, box, inverted, title, theta);
   }

   /** draw X Title */
   private Rectangle drawTitle0(Graphics g, Font titleFont, Rectangle box,
                                boolean inverted, String title, double theta)
   {
      Rectangle xTitleBounds = new Rectangle();
      FontMetrics fm = Common.getFontMetrics(titleFont);

      title = title == null ? "" : title;

      if(title.length() == 0) {
         return xTitleBounds;
      }

      // fit the title within rw * rh
      double rw = box.width; // maximum reseverd x width
      // Full width and a quarter of the height are available. The text height is the line count
      // times the font height plus 6; two lines of a 12-pixel font give 30.
      double rh = box.height / 4.0; // maximum reserved y height
      String[] lines = Tool.split(title, '\n');
      int h = fm.getHeight() * lines.length + 6;
      int w = 0;

      // get maximum required width
      for(int i = 0; i < lines.length; i++) {
         int line = (int) Common.stringWidth(lines[i], titleFont, fm);
         w = Math.max(w, line);
      }

      w += 6;

      // rotate box
      double originAngle = theta; // in {-pi, pi}
      double oldTheta = Math.atan((double) h / w); // in {0, 1/2 * pi}
      theta = Math.abs(originAngle); // in {0, pi} now

      if(theta >= Math.PI / 2 && theta <= Math.PI) {
         theta = Math.PI - theta; // in {0, 1/2 * PI}
      }

      double vw = Math.sqrt(Math.pow(w, 2.0) + Math.pow(h, 2.0)) * Math.abs(Math.cos(theta - oldTheta));
      double vh = Math.sqrt(Math.pow(w, 2.0) + Math.pow(h, 2.0)) * Math.abs(Math.cos(oldTheta + theta - Math.PI / 2.0));

      // clip
      double nvw = Math.min(vw, rw);
      double nvh = Math.min(vh, rh);

      // If the turned box is clipped, the text box is rebuilt. w becomes the diagonal of the
      // clipped box, and h is multiplied by one more than the overflow ratio. Example: vw 500
      // against rw 400 doubles h. When the cosine term drops below 0.3, h is used as the width.
      if(nvw != vw || nvh != vh) { // expands w and h
         int num = (vw > rw) ? ((int) (vw / rw)) : ((int) (vh / rh));
         w = (int) Math.sqrt(Math.pow(nvw, 2.0) + Math.pow(nvh, 2.0));
         h = (num + 1) * h;
         vw = (Math.abs(Math.cos(theta - oldTheta)) < 0.3) ? h :
            (Math.sqrt(Math.pow(w, 2.0) + Math.pow(h, 2.0)) * Math.abs(Math.cos(theta - oldTheta)));
         vh = Math.sqrt(Math.pow(w, 2.0) + Math.pow(h, 2.0)) * Math.abs(Math.cos(oldTheta + theta - Math.PI / 2.0));
      }

      // position of x title
      int x = box.x + Math.max(box.width - w, 0) / 2;
      int y = (box.y + box.height - h - 3);

      // Unturned lines are each cut with "..." to fit the box width.
      if(originAngle == 0) { // clip for rotation == 0
         for(int i = 0; i < lines.length; i++) {
            lines[i] = Util.clipString(lines[i], (int) vw + 1, titleFont,
               fm, "...");
         }

         title = Tool.concat(lines, '\n');
      }

      Font oldFont = g.getFont();
      Color oldColor = g.getColor();
      Shape oldClip = g.getClip();

      g.setFont(titleFont);
      g.setColor(getForeground());

      float rtx = x;
      float rty = y;
      rtx = (float) ((originAngle != 0) ? x + w / 2.0 - vw / 2.0 : x);
      rty = ((originAngle != 0) ? (box.y + box.height) - (float) vh - 3 : y);

      Common.clipRect(g, new Bounds((int) rtx, (int) rty, (int) vw, (int) vh));

      // rotate
      Graphics2D g2d = ChartUtil.createGraphics2D(g);

      AffineTransform trans = new AffineTransform();

      if(originAngle != 0) {
         trans.setToTranslation(x, y + (h - vh) / 2.0);
         trans.rotate(-originAngle, w / 2.0, h / 2.0);
      }
      else {
         trans.setToTranslation(rtx, rty);
      }

      g2d.transform(trans);
      Common.paintText(g2d, title, new Bounds(0f, 0f, w, h),
         18, true, false, 0);

      g2d.dispose();

      g.setFont(oldFont);
      g.setColor(oldColor);
      g.setClip(oldClip);

      // return dimension by taking rotation into account
      return new Rectangle((int) rtx, (int) rty, (int) vw, (int) vh);
   }

   /** draw Y Title, auto detect primary or secondary */
   private Rectangle drawYTitle(Graphics g, Font titleFont, Rectangle box) {
      boolean inverted = ChartConfig.isInverted(descriptor.getChartStyle());
      String yTitle = inverted ?
         descriptor.getXTitle() : descriptor.getYTitle();
      double yTitleRotation = inverted ?
         descriptor.getXTitleRotation() : descriptor.getYTitleRotation();
      String title = null;

      if(yTitle != null) {
         yTitle = yTitle.trim();
      }

      double theta = ChartUtil.normalizeRotation(yTitleRotation);
      title = yTitle;

      return drawTitle1(g, titleFont, box, inverted, title, theta);
   }

   /** this primary or secondary title */
   private Rectangle drawTitle1(Graphics g, Font titleFont, Rectangle box,
                                boolean inverted, String title, double theta)
   {
      FontMetrics fm = Common.getFontMetrics(titleFont);
      title = title == null ? "" : title;

      if(title.length() == 0) {
         return new Rectangle();
      }

      // fit the title within rw * rh
      boolean isVert = Math.abs(theta) > Math.PI / 4 &&
         Math.abs(theta) < Math.PI * 3 / 4;
      float w = 0f;
      float h = BORDER_GAP;
      boolean needm = false;

      // maximum reseverd x width
      double tempRw = inverted ? box.width : box.width / 4.0;
      // maximum reserved y height
      double tempRh = inverted ? box.height / 4.0 : box.height;
      double rw = isVert ? tempRh : tempRw;
      double rh = isVert ? tempRw : tempRh;
      StringTokenizer tok = isVert ? new StringTokenizer(title, "\n") :
         new StringTokenizer(title);
      int endIdx = 0;

      while(tok.hasMoreElements()) {
         String s = tok.nextToken();
         float sw = Common.stringWidth(s, titleFont);
         float cw = Math.max(sw, w);
         // For rotated titles, a token narrower than the widest one so far adds only sw / cw of a
         // line height. Example: cw 80, sw 40 adds half a line. Unrotated titles add a full line
         // per token.
         float adjustedln =
            cw == 0 ? 0 : (theta == 0 ? 1 : sw / cw);
         h += fm.getHeight() * (cw > rw ? ((int) Math.ceil(cw / rw)) : adjustedln);
         w = (float) Math.min(cw, rw);

         if(h > rh) {
            endIdx += s.length();
            needm = true; // need "..." for indicating unpainted area
            break;
         }
         else {
            endIdx += s.length() + 1;
         }
      }

      title = needm ? title.substring(0, endIdx) + "..." : title;
      // A truncated title gets exactly the reserved height.
      h = needm ? (float) rh : h;

      // position of y title
      w += 6;
      int x = box.x;
      int y = (int) (box.y + (box.height - h) / 2.0);

      // rotate
      double vw = 0; // virtual width of path
      double vh = 0;// virtual height of path

      if(theta != 0) {
         double oldTheta = Math.atan((double) h / w); // in {0, 1/2 * pi}
         double angle = Math.abs(theta); // in {0, pi} now

         if(angle >= Math.PI / 2 && angle <= Math.PI) {
            angle = Math.PI - angle; // in {0, 1/2 * PI}
         }

         vw = Math.sqrt(Math.pow(w, 2.0) + Math.pow(h, 2.0)) * Math.abs(Math.cos(angle - oldTheta));
         vh = Math.sqrt(Math.pow(w, 2.0) + Math.pow(h, 2.0)) *
            Math.abs(Math.cos(oldTheta + angle - Math.PI / 2));
      }
      else {
         vw = w;
         vh = h;
      }

      // apply clip
      vw = isVert ? Math.min(vw, rh) : Math.min(vw, rw);
      vh = isVert ? Math.min(vh, rw) : Math.min(vh, rh);

      Font oldFont = g.getFont();
      Color oldColor = g.getColor();
      Shape oldClip = g.getClip();

      g.setFont(titleFont);
      g.setColor(getForeground());

      float rtx = x;
      float rty = y;
      rtx = x;
      rty = (float) ((theta != 0) ? y + h / 2.0 - vh / 2.0 : y);
      Common.clipRect(g, new Bounds((int) rtx, (int) rty, (int) vw,
                                    (int) vh));
      // rotate and clip
      Graphics2D g2d = ChartUtil.createGraphics2D(g);

      AffineTransform trans = new AffineTransform();

      if(theta != 0) {
         trans.setToTranslation(x - (w - vw) / 2.0, y);
         trans.rotate(-theta, w / 2.0, h / 2.0);
      }
      else {
         trans.setToTranslation(rtx, rty);
      }

      g2d.transform(trans);
      Common.paintText(g2d, title, new Bounds(0, 0, w, h),
         18, true, false, 0);
      g2d.dispose();

      g.setFont(oldFont);
      g.setColor(oldColor);
      g.setClip(oldClip);

      return new Rectangle((int) rtx, (int) rty, (int) vw, (int) vh);
   }

   /**
    * Draw secondary Y title.
    */
   private Rectangle drawSecondaryYTitle(Graphics g, Font titleFont, Rectangle box) {
      boolean inverted = ChartConfig.isInverted(descriptor.getChartStyle());
      String yTitle = descriptor.getSecondaryYTitle();
      double yTitleRotation = descriptor.getSecondaryYTitleRotation();
      double theta = ChartUtil.normalizeRotation(yTitleRotation);

      return drawTitle2(g, titleFont, box, inverted, yTitle, theta);
   }

   /**
    * Draw Y2 title. This seems to contain some differences to drawTitle1
    */
   private Rectangle drawTitle2(Graphics g, Font titleFont, Rectangle box,
                                boolean inverted, String title, double theta)
   {
      title = title == null ? "" : title;
      FontMetrics fm = Common.getFontMetrics(titleFont);

      // fit the title within rw * rh
      boolean isVert = Math.abs(theta) > Math.PI / 4 &&
         Math.abs(theta) < Math.PI * 3 / 4;

      // The title is rejoined with single separators and trimmed. This lets a blank title return
      // an empty box, and it keeps endIdx below in step with the text, since each token is
      // followed by exactly one separator.
      StringTokenizer tok = isVert ? new StringTokenizer(title, "\n") :
         new StringTokenizer(title);
      String newTitle = "";

      while(tok.hasMoreElements()) {
         String s = tok.nextToken();
         newTitle += s + (isVert ? "\n" : " ");
      }

      newTitle = newTitle.trim();

      if(newTitle.length() == 0) {
         return new Rectangle();
      }

      float w = 0f;
      float h = BORDER_GAP;
      boolean needm = false;

      // maximum reseverd x width
      double tempRw = inverted ? box.width : box.width / 4.0;
      // maximum reserved y height
      double tempRh = inverted ? box.height / 4.0 : box.height;
      double rw = isVert ? tempRh : tempRw;
      double rh = isVert ? tempRw : tempRh;
      // Words become separate tokens only when the title is neither vertical nor inverted.
      // Otherwise the text is split at newlines.
      tok = !isVert && !inverted ? new StringTokenizer(newTitle) : new StringTokenizer(newTitle, "\n");
      int endIdx = 0;

      while(tok.hasMoreElements()) {
         String s = tok.nextToken();
         float sw = Common.stringWidth(s, titleFont);
         float cw = Math.max(sw, w);
         h += fm.getHeight() * (cw > rw ? ((int) Math.ceil(cw / rw)) : cw == 0 ? 0 : 1);
         w = (float) Math.min(cw, rw);

         if(h > rh) {
            endIdx += s.length();
            needm = true; // need "..." for indicating unpainted area
            break;
         }
         else {
            endIdx += s.length() + 1;
         }
      }

      newTitle = needm ? newTitle.substring(0, endIdx) + "..." : newTitle;

      // position of y title
      w += 6;
      // Not inverted: the title hugs the right edge and is centred vertically. Inverted: it sits
      // at the top of the box and is centred horizontally.
      int x = (int) (inverted ? (box.x + (box.width - w) / 2.0) : (box.x + box.width - w));
      int y = (int) (inverted ? box.y : (box.y + (box.height - h) / 2.0));

      // rotate
      double vw = 0; // virtual width of path
      double vh = 0;// virtual height of path

      if(theta != 0) {
         double oldTheta = Math.atan((double) h / w); // in {0, 1/2 * pi}
         double angle = Math.abs(theta); // in {0, pi} now

         if(angle >= Math.PI / 2 && angle <= Math.PI) {
            angle = Math.PI - angle; // in {0, 1/2 * PI}
         }

         vw = Math.sqrt(Math.pow(w, 2.0) + Math.pow(h, 2.0)) * Math.abs(Math.cos(angle - oldTheta));
         vh = Math.sqrt(Math.pow(w, 2.0) + Math.pow(h, 2.0)) *
            Math.abs(Math.cos(oldTheta + angle - Math.PI / 2));
      }
      else {
         vw = w;
         vh = h;
      }

      // apply clip
      vw = isVert ? Math.min(vw, rh) : Math.min(vw, rw);
      vh = isVert ? Math.min(vh, rw) : Math.min(vh, rh);

      Font oldFont = g.getFont();
      Color oldColor = g.getColor();
      Shape oldClip = g.getClip();

      g.setFont(titleFont);
      g.setColor(getForeground());

      float rtx = inverted ? (theta != 0 ? (float) (x + (w - vw) / 2.0) : x) : (float) (x + w - vw);
      float rty = inverted ? box.y : (float) ((theta != 0) ? y + (h - vh) / 2.0 : y);

      Common.clipRect(g, new Bounds((int) rtx, (int) rty, (int) vw, (int) vh));

      // rotate and clip
      Graphics2D g2d = ChartUtil.createGraphics2D(g);

      AffineTransform trans = new AffineTransform();

      if(theta != 0) {
         if(!inverted) {
            trans.setToTranslation(x + (w - vw) / 2.0, y);
         }
         else {
            trans.setToTranslation(x, y - (h - vh) / 2.0);
         }

         trans.rotate(-theta, w / 2.0, h / 2.0);
      }
      else {
         trans.setToTranslation(rtx, rty);
      }

      g2d.transform(trans);
      Common.paintText(g2d, newTitle, new Bounds(0, 0, w, h),
         18, true, false, 0);

      g2d.dispose();

      g.setFont(oldFont);
      g.setColor(oldColor);
      g.setClip(oldClip);

      return new Rectangle((int) rtx, (int) rty, (int) vw, (int) vh);
   }

   protected void setChartLens(ChartLens lens) {
      this.lens = lens;
   }

   /**
    * Get the ChartDescriptor.
    */
   public ChartDescriptor getChartDescriptor() {
      return descriptor;
   }

   /**
    * Get ChartLens.
    */
   public ChartLens getChartLens() {
      return lens;
   }

   /**
    * Get data expressions count.
    *
    * @return dataset count, -1 if dataset count is unknown
    */
   public int getDatasetCount() {
      int dsCount = -1;

      if(getChartLens() != null) {
         dsCount = getChartLens().getDatasetCount();
      }

      return dsCount;
   }

   /**
    * Get dataset size.
    *
    * @return size of row, -1 if unknown
    */
   public int getDatasetSize() {
      int dsSize = -1;

      if(getChartLens() != null) {
         dsSize = getChartLens().getDatasetSize();
      }

      return dsSize;
   }

   /**
    * Get specified data from data lens.
    *
    * @param col dataset column index.
    * @param row dataset row index.
    *
    * @return data at specified location, null if doesn't exists.
    */
   public Object getData(int col, int row) {
      Number data = null;

      if(getChartLens() != null) {
         data = getChartLens().getData(col, row);
      }

      return data;
   }

   /**
    * Get the font.
    */
   public Font getFont() {
      // only get from element, not from dom which could be inherited
      // from style.
      if(chart != null) {
         font_ = chart.getFont();
         return font_;
      }
      else {
         return font_;
      }
   }

   /**
    * Get the foreground color.
    */
   public Color getForeground() {
      // only get from element, not from dom which could be inherited
      // from style.
      if(chart != null) {
         fg_ = chart.getForeground();
         return fg_;
      }
      else {
         return fg_;
      }
   }

   /**
    * Get the background color.
    */
   public Color getBackground() {
      // only get from element, not from dom which could be inherited
      // from style.
      if(chart != null) {
         bg_ = chart.getBackground();
         return bg_;
      }
      else {
         return bg_;
      }
   }

   /**
    * Get the legend regions, should be called after painting.
    */
   public RectangleRegion[] getLegendRegions() {
      return legendRegions;
   }

   /**
    * Clone this object.
    */
   @Override
   public Object clone() {
      try {
         // A shallow copy: the clone shares descriptor, lens, chart and the shape container.
         // Returns null after logging if cloning fails.
         return (ChartPainter) super.clone();
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
         return null;
      }
   }

   /**
    * Validate.
    */
   private void validate() {
      descriptor = descriptor.validate();
   }

   /**
    * Get minimum y value of previous painting, could be null.
    */
   public Number getLastYMin() {
      return lastyMin;
   }

   /**
    * Set minimum y value. This method is used during painting.
    * @param lastyMin the minimum y value.
    */
   public void setLastYMin(Number lastyMin) {
      this.lastyMin = lastyMin;
   }

   /**
    * Get maximum y value of previous painting, could be null.
    */
   public Number getLastYMax() {
      return lastyMax;
   }

   /**
    * Set maximum y value. This method is used during painting.
    * @param lastyMax the maximum y value.
    */
   public void setLastYMax(Number lastyMax) {
      this.lastyMax = lastyMax;
   }

   /**
    * Get minimum secondary y value of previous painting, could be null.
    */
   public Number getLastSecondaryYMin() {
      return lastsecondaryYMin;
   }

   /**
    * Set minimum secondary y value. This method is used during painting.
    * @param lastsecondaryYMin the minimum secondary y value.
    */
   public void setLastSecondaryYMin(Number lastsecondaryYMin) {
      this.lastsecondaryYMin = lastsecondaryYMin;
   }

   /**
    * Get maximum secondary y value of previous painting, could be null.
    */
   public Number getLastSecondaryYMax() {
      return lastsecondaryYMax;
   }

   /**
    * Set maximum secondary y value. This method is used during painting.
    * @param lastsecondaryYMax the maximum secondary y value.
    */
   public void setLastSecondaryYMax(Number lastsecondaryYMax) {
      this.lastsecondaryYMax = lastsecondaryYMax;
   }

   /**
    * Gap in pixels between border, legend and plot. Also used as a title margin and as the
    * starting height of side titles.
    */
   public static final int BORDER_GAP = 3;

   private ChartDescriptor descriptor = null;
   private ChartLens lens = null;

   private java.awt.Font font_;
   private java.awt.Color fg_;
   private java.awt.Color bg_;
   private transient ChartElement chart;

   private transient ShapeContainer shapes = null;
   private transient RectangleRegion[] legendRegions = null;

   // min/max values kept from the last painting
   private transient Number lastyMin, lastyMax;
   private transient Number lastsecondaryYMin, lastsecondaryYMax;
}
