package fendato.report.io.viewsheet.ppt;

import fendato.uql.viewsheet.BorderColors;
import fendato.uql.viewsheet.VSFormat;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Rectangle;

import org.apache.poi.hslf.model.Line;
import org.apache.poi.hslf.model.Slide;

/**
 * Drawing helpers of the PowerPoint export of a viewsheet.
 */
public class PPTVSUtil {
   /**
    * The cell is the first (or only) of a column: all its borders.
    */
   public static final int CELL_HEADER = 0;
   /**
    * The cell is inside a column: its left and right borders.
    */
   public static final int CELL_CONTENT = 1;
   /**
    * The cell is the last of a column: left, right and bottom borders.
    */
   public static final int CELL_TAIL = 2;

   /**
    * Paint the borders of a format around a box, as lines on the slide.
    * @param bounds the box in points.
    * @param fmt the format holding the borders and their colors.
    * @param slide the slide.
    * @param where CELL_HEADER, CELL_CONTENT or CELL_TAIL.
    */
   public static void paintBorders(Rectangle bounds, VSFormat fmt,
                                   Slide slide, int where)
   {
      if(fmt == null || fmt.getBorders() == null) {
         return;
      }

      Insets borders = fmt.getBorders();
      BorderColors colors = fmt.getBorderColors();
      int x1 = bounds.x;
      int y1 = bounds.y;
      int x2 = bounds.x + bounds.width;
      int y2 = bounds.y + bounds.height;

      paintLine(slide, x1, y1, x1, y2, borders.left,
                colors == null ? null : colors.leftColor);
      paintLine(slide, x2, y1, x2, y2, borders.right,
                colors == null ? null : colors.rightColor);

      if(where == CELL_HEADER) {
         paintLine(slide, x1, y1, x2, y1, borders.top,
                   colors == null ? null : colors.topColor);
      }

      if(where == CELL_HEADER || where == CELL_TAIL) {
         paintLine(slide, x1, y2, x2, y2, borders.bottom,
                   colors == null ? null : colors.bottomColor);
      }
   }

   /**
    * Paint one border line; a style without width paints nothing.
    */
   private static void paintLine(Slide slide, int x1, int y1, int x2, int y2,
                                 int style, Color color)
   {
      int width = style & 0x0F;

      if(width == 0) {
         return;
      }

      Line line = new Line();
      line.setAnchor(new Rectangle(x1, y1, x2 - x1, y2 - y1));
      line.setLineColor(color == null ? Color.black : color);
      line.setLineWidth(width);
      slide.addShape(line);
   }
}
