/*
 * Draws one pie per dataset, laid out in a grid of equal cells inside the coord bounds, and hands
 * the drawing of each pie to a renderer made by ChartFactory. With one dataset or none, a single
 * renderer gets the whole bounds less a 3-pixel margin. With more datasets, getGridDimensions
 * picks the columns and rows, getClientBounds(index) gives each cell in row-major order, and paint
 * keeps a label strip at the top of each cell. paintAxes draws the cell borders and the dataset
 * titles. The shape container is shifted by the same offset as the graphics while each renderer
 * paints, then shifted back.
 */
package fendato.report.chart.coord;

import fendato.report.ReportLog;
import fendato.report.StyleConstants;
import fendato.report.chart.ChartConfig;
import fendato.report.chart.ChartCoord;
import fendato.report.chart.ChartFactory;
import fendato.report.chart.ChartRenderer;
import fendato.report.chart.CoordTranslator;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.chart.renderer.PieCoordRenderer;
import fendato.report.chart.renderer.SpeedometerCoordRenderer;
import fendato.report.internal.Common;
import fendato.report.internal.MetaImage;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

/**
 * PieCoord - plots data on pie chart.
 */
public class PieCoord extends ChartCoord {
   /**
    * Constructor.
    */
   public PieCoord() {}

   /**
    * Render charts.
    * @param g Graphics the graphics.
    */
   public void paint(Graphics g) {
      final int margin = 3;
      // Height kept free above each pie in the multi-dataset case, so the dataset title drawn by
      // paintAxesLabel does not overlap the plot.
      int labelHeight = Common.getFontMetrics(getFont()).getHeight() + margin;

      // Is empty in this class, so calling it here does nothing unless a subclass overrides it.
      layout();

      // Zero or one dataset: renderer index 0 gets the whole coord and no label strip is reserved.
      if(getChartLens().getDatasetCount() <= 1) {
         ChartRenderer impl = ChartFactory.createChartRenderer(
            getChartLens(), getChartPainter(), getChartDescriptor(), 0);
         impl.setCoordTranslator(getCoordTranslator());
         impl.setShapeContainer(getShapeContainer());

         // draw background
         Rectangle cbounds = new Rectangle(getBounds());
         paintPlotBackground(g, cbounds);
         paintAxes(g);

         Graphics g2 = g.create();
         g2.translate(margin, margin);
         getShapeContainer().translate(margin, margin);
         cbounds.x = 0;
         cbounds.y = 0;
         // The compound assignments shrink cbounds in place, so the clip and the renderer bounds
         // agree: 200x150 becomes 194x144.
         g2.clipRect(0, 0, cbounds.width -= 2 * margin,
                     cbounds.height -= 2 * margin);
         impl.setBounds(cbounds);
         impl.paint(g2, 0);
         getShapeContainer().translate(-margin, -margin);
         g2.dispose();
         return;
      }
      
      // the renderer returns the index to continue with
      for(int i = 0; i < getChartLens().getDatasetCount();) {
         // A dataset whose style cannot be combined with the main chart style is logged and
         // skipped one index at a time.
         if(!ChartConfig.areStylesCompatible(getChartDescriptor().getChartStyle(), 
            getChartDescriptor().getChartStyle(i)))
         {
            ReportLog.print(ChartConfig.getDisplayName(getChartDescriptor().getChartStyle()) + 
                            " and " + 
                            ChartConfig.getDisplayName(getChartDescriptor().getChartStyle(i)) + 
                            " charts cannot be rendered together.", ReportLog.ERROR);
            i++;
            continue;
         }

         ChartRenderer impl = ChartFactory.createChartRenderer(getChartLens(), 
            getChartPainter(), getChartDescriptor(), i);
         impl.setCoordTranslator(getCoordTranslator());
         impl.setShapeContainer(getShapeContainer());
         // The cell is moved down by labelHeight and shortened by the same amount. For a cell at
         // y=3, height 144, with labelHeight 18, the plot gets y=21, height 126.
         Rectangle cbounds = getClientBounds(i);
         cbounds.y += labelHeight;
         cbounds.height -= labelHeight;
         paintPlotBackground(g, cbounds);
         paintAxes(g, i);

         int x_offset = cbounds.x;
         int y_offset = cbounds.y;

         Graphics g2 = g.create();
         g2.translate(x_offset, y_offset);
         getShapeContainer().translate(x_offset, y_offset);
         cbounds.x = 0;
         cbounds.y = 0;
         g2.clipRect(0, 0, cbounds.width, cbounds.height);
         impl.setBounds(cbounds);
         // The renderer returns the next index to paint, so one renderer can draw several
         // datasets.
         i = impl.paint(g2, i);
         getShapeContainer().translate(-x_offset, -y_offset);
         g2.dispose();
      }

   }

   /**
    * Layout plot.
    */
   protected void layout() {
   }
   
   private void paintPlotBackground(Graphics g, Rectangle cbounds) {
      // Draws nothing unless the plot descriptor asks for a plot-only background.
      if(!getPlotDescriptor().isBackgroundPlotOnly()) {
         return;
      }
      
      if(getChartDescriptor().getBackgroundImage() != null) {
         Image bgimg = getChartDescriptor().getBackgroundImage();
         
         if(bgimg instanceof MetaImage) {
            // A MetaImage is unwrapped to its inner image. A null result skips the image and does
            // not fall back to the colour.
            bgimg = ((MetaImage) bgimg).getImage();
         }
         
         // draw background image scaled to the bounds
         if(bgimg != null) {
            // Waits for the image to load so that its width and height are known before scaling.
            Tool.waitForImage(bgimg);
            
            Graphics2D g2 = ChartUtil.createGraphics2D(g);
            AffineTransform pt = new AffineTransform();
            double x = cbounds.x;
            double y = cbounds.y;
            double w = cbounds.width;
            double h = cbounds.height;
            pt.setToTranslation(x, y);
            // Stretches the image to fill the bounds. A 100x50 image in a 200x150 area scales by 2
            // and 3.
            pt.scale(w / bgimg.getWidth(null), h / bgimg.getHeight(null));
            g2.transform(pt);
            g2.drawImage(bgimg, 0, 0, null);
            g2.dispose();
         }
      }
      // if no background image, use background color
      else if(getBackground() != null) {
         Common.fill(g, cbounds, getBackground());
      }
   }

   /**
    * Draw axes.
    * @param g Graphics the graphics.
    */
   protected void paintAxes(Graphics g) {
      this.paintAxes(g, -1);
   }

   /**
    * Paint axes.
    * @param g the graphics.
    * @param index the index of the data set.
    */
   protected void paintAxes(Graphics g, int index) {
      if(getChartLens().getDatasetCount() < 1) {
	return;
      }

      boolean pborder = getPlotDescriptor().isPlotAreaBorder();
      Color bcolor = null;

      if(pborder) {
         bcolor = getChartDescriptor().getBorderColor();

         if(bcolor == null) {
            bcolor = getForeground();
         }
      }
      
      // One dataset: only an optional thin border around the whole bounds is drawn, and no title.
      if(getChartLens().getDatasetCount() == 1) {
         if(pborder) {
            Rectangle bounds = getBounds();
            Color ocolor = g.getColor();
            g.setColor(bcolor);
            Common.drawRect(g, 0.0F, 0.0F, bounds.width, bounds.height, StyleConstants.THIN_LINE);
            g.setColor(ocolor);
            return;
         }

         return;
      }

      if(pborder) {
         Rectangle bounds = new Rectangle(getBounds());
         Dimension grid = getGridDimensions();
         final int margin = 3;
         // Cell size without the margins, as in getClientBounds. A 400-wide bounds with 2 columns
         // gives 400/2-6 = 194.
         float width = (float) bounds.width / grid.width - 2 * margin;
         float height = (float) bounds.height / grid.height - 2 * margin;

         float x1 = bounds.x + margin;
         // Right edge spans all cells plus the gaps between them: 3+2*194+6 = 397.
         float x2 = x1 + width * grid.width + 2 * margin * (grid.width - 1);
         float y1 = bounds.y + margin;
         float y2 = y1 + height * grid.height + 2 * margin * (grid.height - 1);

         Color ocolor = g.getColor();
         g.setColor(bcolor);

         // top horizontal line
         Common.drawHLine(g, y1, x1, x2, StyleConstants.THIN_LINE, 0, 0);
         // bottom horizontal line
         Common.drawHLine(g, y2, x1, x2, StyleConstants.THIN_LINE, 0, 0);
         // left vertical line
         Common.drawVLine(g, x1, y1, y2, StyleConstants.THIN_LINE, 0, 0);
         // right vertical line
         Common.drawVLine(g, x2, y1, y2, StyleConstants.THIN_LINE, 0, 0);

         // internal horizontal lines
         for(int i = 0; i < grid.height - 1; i++) {
            // Each inner line falls in the middle of the 6-pixel gap between cells. For i=0 that
            // is 3+194+3 = 200.
            float y = y1 + (i + 1) * height + (2 * i + 1) * margin;
            Common.drawHLine(g, y, x1, x2, StyleConstants.THIN_LINE, 0, 0);
         }

         // internal vertical lines
         for(int i = 0; i < grid.width - 1; i++) {
            float x = x1 + (i + 1) * width + (2 * i + 1) * margin;
            Common.drawVLine(g, x, y1, y2, StyleConstants.THIN_LINE, 0, 0);
         }
	 g.setColor(ocolor);
      }

      // An index of -1 draws the titles of all datasets.
      if(index != -1) {
	 paintAxesLabel(g, index);
      }
      else {
	 for(int i = 0; i < getChartLens().getDatasetCount(); i++) {
	    paintAxesLabel(g, i);
	 }
      }
   }

   private void paintAxesLabel(Graphics g, int index) {
      Rectangle cbounds = getClientBounds(index);
      Graphics g2 = g.create();
      g2.clipRect(cbounds.x, cbounds.y, cbounds.width, cbounds.height);

      // draw title
      String str = getChartLens().getDatasetLabel(index);
      // A null label is treated as empty, and no title is drawn.
      str = (str == null) ? "" : str;

      if(str.length() > 0) {
	 g2.setFont(getFont());
	 g2.setColor(getForeground());
	 FontMetrics fmetrics = g2.getFontMetrics();
	 // Centres the title across the cell. ty puts the baseline one text line below the cell top.
	 float tx = cbounds.x +
         (cbounds.width - fmetrics.stringWidth(str)) / 2.0F;
	 // baseline position of the title
	 float ty = cbounds.y + fmetrics.getHeight() -
	     fmetrics.getDescent();

	 Common.drawString(g2, str, tx, ty);
      }

      g2.dispose();
   }

   /**
    * Get current coord translator.
    * @return always null, pie charts have no coord translator.
    */
   protected CoordTranslator getCoordTranslator() throws IllegalStateException {
      // Renderers are therefore given a null translator.
      return null;
   }

   /**
    * Check if renderer is supported by this coord.
    * @param renderer the specified renderer.
    * @return true if the renderer is support.
    */
   protected boolean isRendererSupported(ChartRenderer renderer) {
      return renderer instanceof PieCoordRenderer ||
         renderer instanceof SpeedometerCoordRenderer;
   }

   private Dimension getGridDimensions() {
      Dimension grid;

      Dimension pref = getChartDescriptor().getCoordDescriptor().getPreferredSize();
      grid = new Dimension();
      int count = getChartLens().getDatasetCount();

      if(pref != null) {
         // With a preferred size, the column count is 400 divided by the preferred width (integer
         // division), capped at the dataset count, and at least 1. For width 150 and 5 datasets: 2
         // columns and 3 rows.
         grid.width = Math.max(1,
            Math.min((int)Math.floor(400/pref.width), count));
         grid.height = (int)Math.ceil((float)count / grid.width);
      }
      else {
         double maxz = 0;
         double wd = getBounds().getWidth();
         double ht = getBounds().getHeight();

         // pick the column count that gives the largest cell size
         for(int i = 1; i < count + 1; i++) {
            // Each column count i is scored by the smaller side of the cell it would give. Because
            // the test is >=, a tie goes to the larger count. For 300x200 and 4 datasets the
            // scores are 50, 100, 100, 75, so 3 columns and 2 rows are chosen.
            double z2 = Math.min(wd/i, ht/Math.ceil((double)count/i));

            if(z2 >= maxz) {
               maxz = z2;
               grid.width = i;
            }
         }
         grid.height = (int)Math.ceil((double)count/grid.width);
      }

      return grid;
   }

   /**
    * Get work area size.
    * @return the bounding rectangle for client objects.
    */
   protected Rectangle getClientBounds() {
      // Returns null; paint and paintAxes use the indexed overload.
      return null;
   }

   private Rectangle getClientBounds(int index) {
      final int margin = 3;
      Dimension grid = getGridDimensions();

      // Row-major placement: with 3 columns, index 4 is row 1, column 1.
      int r = index / grid.width;
      int c = index % grid.width;

      Rectangle bounds = getBounds();

      Rectangle rect = new Rectangle();
      rect.width = bounds.width / grid.width - 2 * margin;

      rect.height = bounds.height / grid.height - 2 * margin;

      // Offsets count from 0 rather than bounds.x/y, with a margin on each side of each cell:
      // column c starts at c*(width+6)+3.
      rect.x = rect.width * c + margin * (2 * c + 1);
      rect.y = rect.height * r + margin * (2 * r + 1);

      return rect;
   }

   /**
    * Get preferred size of pie plot.
    * @return the preferred plot size.
    */
   public Dimension getPreferredSize() {
      Dimension pref = getChartDescriptor().getCoordDescriptor().getPreferredSize();
      int count = getChartLens().getDatasetCount();
      // Six extra pixels on each dimension when a border style is set.
      int mg = getChartDescriptor().getBorderStyle() != 0
         ? 2 * 3 : 0;

      if(pref != null) {
         pref = new Dimension(pref);
         int width = pref.width;
         // Same column count as getGridDimensions uses with a preferred size.
         int hcount =  Math.max(1, Math.min((int) Math.floor(400 / width), count));

         // Rows are sized by the preferred width, so cells are square. For 150x150 and 5 datasets:
         // width max(150,300) = 300; rows ceil(5/2) = 3, so height 450, before mg.
         pref.width = Math.max(pref.width, (count > 1) ? hcount * width : width) +
            mg;
         pref.height = Math.max(pref.height, (int) (((count % hcount) == 0 && count > 1) ?
            Math.floor((double) count / (double) hcount) * width :
            Math.ceil((double) count / (double) hcount) * width)) +
            mg;
      }

      // Returns null when no preferred size is set in the coord descriptor.
      return pref;
   }

   /**
    * Check if current state is valid.
    * Always valid.
    */
   public boolean isValid() {
      return true;
   }
}
