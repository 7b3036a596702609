/*
 * Paints the face of a menu button as one icon: an optional image, then optional text, then a
 * small arrow at the right edge. Width and height are measured up front from the font metrics
 * taken at construction, so changing the component's font later does not resize an existing icon.
 * The enabled flag chooses the arrow's colors and whether an ImageIcon is grayed.
 */
package fendato.widget;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

class MenuButtonIcon implements Icon {
   /**
    * Constructor with icon message.
    *
    * @param c specified component.
    * @param s specified text string.
    * @param icon specified icon.
    * @param enabled indicates if it is enabled.
    */
   public MenuButtonIcon(Component c, String s, Icon icon, boolean enabled) {
      font = c.getFont();
      fontMetrics = c.getFontMetrics(font);
      text = s;

      // Only an ImageIcon can be grayed, because GrayFilter needs its image; any other Icon is
      // kept as is even when disabled.
      if(!enabled && (icon instanceof ImageIcon)) {
         Image img = ((ImageIcon) icon).getImage();
         Image img2 = GrayFilter.createDisabledImage(img);
         this.icon = new ImageIcon(img2);
      }
      else {
         this.icon = icon;
      }

      this.enabled = enabled;
   }

   public void paintIcon(Component c, Graphics g, int x, int y) {
      int x0 = x;
      int y0 = y;
      int width = getIconWidth();
      int height = getIconHeight();

      if(icon != null) {
         // Centers the image vertically, e.g. height 16 and an image 12 high give y + 2.
         int y2 = y + (height - icon.getIconHeight()) / 2;

         icon.paintIcon(c, g, x0, y2);
         x0 += icon.getIconWidth() + 2;
      }

      if(text != null) {
         Font oldFont = g.getFont();
         Color oldColor = g.getColor();

         g.setFont(font);
         g.setColor(Color.black);
         FontMetrics fm = g.getFontMetrics();
         // The baseline is placed so the font's full line height is centered, e.g. height 20, font
         // height 14 and ascent 11 give y + 11 + 3.
         int y2 = y + fm.getAscent() + (height - fm.getHeight()) / 2;
         g.drawString(text, x0, y2);

         g.setFont(oldFont);
         g.setColor(oldColor);
      }

      // The arrow's rows are 5, 3 and 1 pixels wide, narrowing downward, and start 4 pixels left
      // of the right edge.
      int x2 = x + width - 4;
      int y2 = y + (height - 4) / 2;
      Color oldColor = g.getColor();
      g.setColor(enabled ? Color.black : c.getBackground().darker());
      g.drawLine(x2, y2, x2 + 4, y2);
      g.drawLine(x2 + 1, y2 + 1, x2 + 3, y2 + 1);
      g.drawLine(x2 + 2, y2 + 2, x2 + 2, y2 + 2);

      // A disabled arrow gets extra lines in the lighter shade of the background, drawn below its
      // tip.
      if(!enabled) {
         g.setColor(c.getBackground().brighter());
         g.drawLine(x2 + 3, y2 + 3, x2 + 4, y2 + 1);
         g.drawLine(x2 + 3, y2 + 3, x2 + 5, y2 + 1);
      }

      g.setColor(oldColor);
   }

   public int getIconWidth() {
      // The 10 pixels hold the arrow; e.g. text 40 wide and an image 16 wide give 10 + 40 + 16 + 2
      // = 68.
      int iw = 10;

      if(text != null) {
         iw += fontMetrics.stringWidth(text);
      }

      if(icon != null) {
         iw += icon.getIconWidth();
      }

      // The 2-pixel gap matches the spacing paintIcon leaves after the image.
      if(text != null && icon != null) {
         iw += 2;
      }

      return iw;
   }

   public int getIconHeight() {
      // The height is the taller of text and image, or 0 when both are absent.
      int tdh = 0;

      if(text != null) {
         tdh = Math.max(tdh, fontMetrics.getHeight());
      }

      if(icon != null) {
         tdh = Math.max(tdh, icon.getIconHeight());
      }

      return tdh;
   }

   private Font font = null; // font of text
   private FontMetrics fontMetrics = null; // fm for given font
   private String text = null;
   private Icon icon = null;
   private boolean enabled = true;
}
