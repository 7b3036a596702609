package fendato.graph.internal;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Displays a label at the specified position and a lead line to the
 * given location.
 *
 */
public class LabelInfo {
   public static final int LEFT = 1;
   public static final int CENTER = 2;
   public static final int RIGHT = 3;

   /**
    * Draw the string at the center with no lead line.
    */
   public static void drawCenter(Graphics2D g, String str, double x, double y)
   {
      // Centered horizontally on x, with no lead line.
      new LabelInfo(str, new Point2D.Double(x, y), CENTER).paint(g);
   }

   /**
    * Constructor.
    * @param label the label text.
    * @param labelPoint the location of the label.
    * @param alignment the text alignment.
    */
   public LabelInfo(String label, Point2D labelPoint, int alignment) {
      this.label = label;
      this.labelPos = labelPoint;
      this.alignment = alignment;
   }

   /**
    * Specify a leadLine for the label, this is optional
    */
   public void setLeadLine(Point2D leadPoint) {
      this.leadPos = leadPoint;
   }

   /**
    * Set the lead line color.
    */
   public void setLeadColor(Color color) {
      this.leadColor = color;
   }

   /**
    * Draw the label, and the lead line if not null.
    */
   public void paint(Graphics2D g) {
      FontMetrics fontMetrics = g.getFontMetrics(font);
      // Alignment shifts x left by half or all of the text width; any other alignment value draws
      // as LEFT.
      double x = labelPos.getX();
      double y = labelPos.getY();

      g.setFont(font);
      g.setColor(Color.darkGray);

      // align the text
      switch(alignment) {
      case CENTER:
         x -= (fontMetrics.stringWidth(label) / 2);
         break;
      case LEFT:
         break;
      case RIGHT:
         x -= fontMetrics.stringWidth(label);
         break;
      }

      // Raising the baseline by descent + 1 keeps descenders just above y once drawString flips
      // the axis.
      GTool.drawString(g, label, (int) x, (int) y + fontMetrics.getDescent() + 1);

      // The lead line starts from the aligned x, not from labelPos.
      if(leadPos != null) {
         g.setColor(leadColor);
         g.drawLine((int) x, (int) y, (int) leadPos.getX(),
                    (int) leadPos.getY());
      }
   }

   /**
    * Get the bounds of the label.
    */
   public Rectangle2D getBounds() {
      // Uses toolkit metrics because no Graphics is available here.
      FontMetrics fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
      double x = labelPos.getX();
      double y = labelPos.getY();
      double width = fontMetrics.stringWidth(label);

      // align the text
      switch(alignment) {
      case CENTER:
         x -= width / 2;
         break;
      case LEFT:
         break;
      case RIGHT:
         x -= width;
         break;
      }

      return new Rectangle2D.Double(x, y, width, fontMetrics.getHeight() - 1);
   }

   /**
    * Always replaced by the constructor argument.
    */
   private int alignment = LEFT;
   private Font font = GTool.DEFAULT_FONT;
   private String label;
   private Point2D labelPos;
   private Point2D leadPos;
   private Color leadColor = Color.gray;
}
