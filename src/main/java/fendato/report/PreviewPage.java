package fendato.report;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import javax.swing.JComponent;

/**
 * A page of a report shown on the screen: the laid out page (a StylePage)
 * painted at the preview's zoom on white paper. Editors of form fields can
 * be placed on it as child components.
 */
public class PreviewPage extends JComponent {
   /**
    * Create a page.
    * @param pwidth the paper width in inches.
    * @param pheight the paper height in inches.
    * @param res the screen pixels per inch.
    */
   public PreviewPage(double pwidth, double pheight, int res) {
      this.pwidth = pwidth;
      this.pheight = pheight;
      this.res = res;
      setLayout(null);
      setOpaque(true);
   }

   /**
    * Set the page shown, null for a blank page.
    */
   public void setStylePage(StylePage page) {
      this.page = page;

      if(page != null) {
         Dimension d = page.getPageDimension();
         double pres = page.getPageResolution();

         pwidth = d.width / pres;
         pheight = d.height / pres;
      }

      revalidate();
      repaint();
   }

   /**
    * Get the page shown.
    */
   public StylePage getStylePage() {
      return page;
   }

   /**
    * Set the size of the paper.
    * @param size the size in points (72 per inch).
    */
   public void setPageSize(Dimension size) {
      pwidth = size.width / 72.0;
      pheight = size.height / 72.0;
      revalidate();
   }

   /**
    * Get the size of the paper in inches.
    */
   public Size getPageSizeInch() {
      return new Size(pwidth, pheight);
   }

   /**
    * Paint the child components (the editors placed on the page).
    */
   protected void paintContainer(Graphics g) {
      paintChildren(g);
   }

   /**
    * Set the index (0 based) of the page in the report.
    */
   public void setPageIndex(int idx) {
      this.idx = idx;
   }

   /**
    * Get the index (0 based) of the page in the report.
    */
   public int getPageIndex() {
      return idx;
   }

   /**
    * Set the zoom of the page.
    */
   public void setZoom(double zoom) {
      this.zoom = zoom;
      revalidate();
      repaint();
   }

   /**
    * Get the zoom of the page.
    */
   public double getZoom() {
      return zoom;
   }

   /**
    * Get the size of the paper at the zoom.
    */
   @Override
   public Dimension getPreferredSize() {
      return new Dimension((int) Math.ceil(pwidth * res * zoom),
                           (int) Math.ceil(pheight * res * zoom));
   }

   /**
    * Paint the paper and the page on it.
    */
   @Override
   protected void paintComponent(Graphics g) {
      Dimension size = getSize();

      g.setColor(Color.white);
      g.fillRect(0, 0, size.width, size.height);

      if(page != null) {
         Graphics2D g2 = (Graphics2D) g.create();
         double scale = res * zoom / page.getPageResolution();

         g2.scale(scale, scale);
         page.print(g2);
         g2.dispose();
      }
   }

   private double pwidth, pheight;
   private int res;
   private double zoom = 1;
   private int idx = 0;
   private transient StylePage page;
}
