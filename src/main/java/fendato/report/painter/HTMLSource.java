package fendato.report.painter;

import fendato.report.Painter;
import fendato.report.ReportElement;

import java.awt.Dimension;
import java.awt.Graphics;
import javax.swing.JEditorPane;

/**
 * A painter of HTML content: it is written as is into HTML output and
 * rendered by a Swing HTML pane elsewhere.
 */
public class HTMLSource implements Painter {
   /**
    * Create an empty HTML source.
    */
   public HTMLSource() {
      this("");
   }

   /**
    * Create an HTML source.
    */
   public HTMLSource(String html) {
      this.html = html;
   }

   /**
    * Get the HTML.
    */
   public String getHTML() {
      return html;
   }

   /**
    * Set the HTML.
    */
   public void setHTML(String html) {
      this.html = html;
   }

   /**
    * Set the element the HTML is shown in; its font and color are the
    * default style of the HTML.
    */
   public void setContext(ReportElement elem) {
      this.elem = elem;
   }

   @Override
   public void paint(Graphics g, int x, int y, int w, int h) {
      new ComponentPainter(createPane(w)).paint(g, x, y, w, h);
   }

   @Override
   public Dimension getPreferredSize() {
      return createPane(WIDTH).getPreferredSize();
   }

   @Override
   public boolean isScalable() {
      return true;
   }

   /**
    * Create a pane that renders the HTML at a width.
    */
   private JEditorPane createPane(int w) {
      JEditorPane pane = new JEditorPane("text/html", html == null ? "" : html);
      pane.setOpaque(false);

      if(elem != null) {
         pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);

         if(elem.getFont() != null) {
            pane.setFont(elem.getFont());
         }

         if(elem.getForeground() != null) {
            pane.setForeground(elem.getForeground());
         }
      }

      pane.setSize(w, Short.MAX_VALUE);
      return pane;
   }

   private static final int WIDTH = 300;
   private String html;
   private transient ReportElement elem;
}
