package fendato.report.painter;

import fendato.report.Presenter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import javax.swing.JEditorPane;

/**
 * Presents a value as HTML.
 */
public class HTMLPresenter implements Presenter {
   /**
    * Create the presenter.
    */
   public HTMLPresenter() {
   }

   @Override
   public void paint(Graphics g, Object val, int x, int y, int w, int h) {
      JEditorPane pane = createPane(val);
      new ComponentPainter(pane).paint(g, x, y, w, h);
   }

   @Override
   public Dimension getPreferredSize(Object val) {
      return createPane(val).getPreferredSize();
   }

   @Override
   public boolean isPresenterOf(Object val) {
      return true;
   }

   @Override
   public boolean isPresenterOf(Class cls) {
      return true;
   }

   @Override
   public boolean isFill() {
      return false;
   }

   @Override
   public void setFont(Font font) {
      this.font = font;
   }

   @Override
   public void setBackground(Color bg) {
      this.bg = bg;
   }

   /**
    * Get the background.
    */
   public Color getBackground() {
      return bg;
   }

   @Override
   public String getDisplayName() {
      return "HTML";
   }

   @Override
   public boolean isRawDataRequired() {
      return false;
   }

   /**
    * Get the part of an HTML text shown in a vertical window of its
    * rendering: the text in a box of the window's size, moved up so that
    * the window's top is at the box's top.
    * @param html the HTML text (a value presented as HTML).
    * @param y the top of the window in the rendering.
    * @param w the width of the rendering.
    * @param h the height of the window.
    */
   public String getFragment(Object html, float y, float w, float h) {
      String style = font == null ? "" : "font-family:" + font.getFamily() +
         ";font-size:" + font.getSize() + "pt;";
      return "<div style=\"position:relative;overflow:hidden;width:" + (int) w +
         "px;height:" + (int) Math.ceil(h) + "px\"><div style=\"position:absolute;top:" +
         (int) -y + "px;width:" + (int) w + "px;" + style + "\">" + html + "</div></div>";
   }

   /**
    * Create a pane that renders a value as HTML.
    */
   private JEditorPane createPane(Object val) {
      JEditorPane pane = new JEditorPane("text/html", val == null ? "" : val.toString());
      pane.setOpaque(false);

      if(font != null) {
         pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
         pane.setFont(font);
      }

      return pane;
   }

   private Font font;
   private Color bg;
}
