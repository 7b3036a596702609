package fendato.report.io.excel;

import fendato.report.ChartPainter;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

/**
 * A chart of the sheet, written as the picture of the chart painted in its
 * preferred size.
 */
public class ChartBiffElement extends ImdataBiffElement {
   /**
    * Create the object of a chart.
    * @param biffs the tables of the workbook.
    * @param fg the color of the chart's text and lines.
    * @param bg the background of the chart.
    * @param font the font of the chart.
    * @param painter the chart.
    */
   public static OBJBiffElement createChartBiffElement(BiffElementsHolder biffs,
      Color fg, Color bg, Font font, ChartPainter painter)
   {
      ChartBiffElement elem = new ChartBiffElement();
      Dimension size = painter.getPreferredSize();
      int w = Math.max(1, size.width);
      int h = Math.max(1, size.height);
      Image img = Tool.createImage(w, h, false);
      Graphics g = img.getGraphics();

      g.setColor(bg == null ? Color.white : bg);
      g.fillRect(0, 0, w, h);
      g.setColor(fg == null ? Color.black : fg);

      if(font != null) {
         g.setFont(font);
      }

      painter.paint(g, 0, 0, w, h);
      g.dispose();
      elem.setImage(img);
      return elem;
   }

   /**
    * Create the object of a chart whose colors are in the container's
    * palette.
    */
   public static OBJBiffElement createChartBiffElement(BiffElementsHolder biffs,
      Color fg, Color bg, Font font, ChartPainter painter,
      PaintableContainer container)
   {
      return createChartBiffElement(biffs, fg, bg, font, painter);
   }
}
