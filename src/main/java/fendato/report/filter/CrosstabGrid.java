package fendato.report.filter;

import fendato.report.ReportLog;
import fendato.util.XMLSerializable;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The grid lines of a crosstab: a line style and color for each kind of line
 * of the column labels, the row labels and the cells. A line not set keeps
 * the table's own (style -1, color null).
 */
public class CrosstabGrid implements XMLSerializable, Cloneable, Serializable {
   /**
    * Column label top border.
    */
   public static final int COL_TOP = 0;
   /**
    * Column label left border.
    */
   public static final int COL_LEFT = 1;
   /**
    * Column label right border.
    */
   public static final int COL_RIGHT = 2;
   /**
    * Column label bottom border.
    */
   public static final int COL_BOTTOM = 3;
   /**
    * Lines between column labels.
    */
   public static final int COL_VERTICAL = 4;
   /**
    * Lines between column label rows.
    */
   public static final int COL_HORIZONTAL = 5;
   /**
    * Row label top border.
    */
   public static final int ROW_TOP = 6;
   /**
    * Row label left border.
    */
   public static final int ROW_LEFT = 7;
   /**
    * Row label right border.
    */
   public static final int ROW_RIGHT = 8;
   /**
    * Row label bottom border.
    */
   public static final int ROW_BOTTOM = 9;
   /**
    * Lines between row label columns.
    */
   public static final int ROW_VERTICAL = 10;
   /**
    * Lines between row labels.
    */
   public static final int ROW_HORIZONTAL = 11;
   /**
    * Cells right border.
    */
   public static final int CELL_RIGHT = 12;
   /**
    * Cells bottom border.
    */
   public static final int CELL_BOTTOM = 13;
   /**
    * Lines between cell columns.
    */
   public static final int CELL_VERTICAL = 14;
   /**
    * Lines between cell rows.
    */
   public static final int CELL_HORIZONTAL = 15;

   /**
    * Create a grid that keeps the table's lines.
    */
   public CrosstabGrid() {
      java.util.Arrays.fill(styles, -1);
   }

   /**
    * Get the line style of a kind of line, -1 if not set.
    */
   public int getBorder(int type) {
      return type < 0 || type >= COUNT ? -1 : styles[type];
   }

   /**
    * Set the line style of a kind of line.
    */
   public void setBorder(int type, int style) {
      styles[type] = style;
   }

   /**
    * Get the color of a kind of line, null if not set.
    */
   public Color getBorderColor(int type) {
      return type < 0 || type >= COUNT ? null : colors[type];
   }

   /**
    * Set the color of a kind of line.
    */
   public void setBorderColor(int type, Color color) {
      colors[type] = color;
   }

   /**
    * Write the grid as a CrosstabGrid element with a Border of each line
    * set.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<CrosstabGrid>");

      for(int i = 0; i < COUNT; i++) {
         if(styles[i] >= 0) {
            writer.print("<Border type=\"" + i + "\" style=\"" + styles[i] + "\"");

            if(colors[i] != null) {
               writer.print(" color=\"" + (colors[i].getRGB() & 0xffffff) + "\"");
            }

            writer.println("/>");
         }
      }

      writer.println("</CrosstabGrid>");
   }

   /**
    * Read the grid from a CrosstabGrid element.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      NodeList list = elem.getElementsByTagName("Border");

      for(int i = 0; i < list.getLength(); i++) {
         Element node = (Element) list.item(i);
         int type = Integer.parseInt(node.getAttribute("type"));
         setBorder(type, Integer.parseInt(node.getAttribute("style")));

         if(node.getAttribute("color").length() > 0) {
            setBorderColor(type, new Color(Integer.parseInt(node.getAttribute("color"))));
         }
      }
   }

   @Override
   public Object clone() {
      try {
         CrosstabGrid grid = (CrosstabGrid) super.clone();
         grid.styles = styles.clone();
         grid.colors = colors.clone();
         return grid;
      }
      catch(CloneNotSupportedException ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   private static final int COUNT = 16;
   private int[] styles = new int[COUNT];
   private Color[] colors = new Color[COUNT];
}
