package fendato.report.internal;

import fendato.report.Painter;
import fendato.report.PainterElement;
import fendato.report.Position;
import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.report.StylePage;

import java.awt.Dimension;
import java.awt.Insets;

/**
 * A painter element draws a painter (image, chart, component ...) in a box of a given size. A
 * breakable painter taller than the room left in an area is split over areas and pages; an
 * anchored painter floats at its anchor position and text wraps around it.
 */
public class PainterElementDef extends BaseElement
   implements PainterElement, fendato.report.HyperlinkSupport
{
   /**
    * Create an empty painter element.
    */
   public PainterElementDef() {
      super();
   }

   /**
    * Create a painter element that takes the painter's preferred size.
    */
   public PainterElementDef(ReportSheet report, Painter painter) {
      this(report, painter, -1, -1);
   }

   /**
    * Create a painter element of a size in inches (-1 for the painter's preferred size).
    */
   public PainterElementDef(ReportSheet report, Painter painter, double winch, double hinch) {
      super(report, false);
      this.painter = painter;

      if(winch > 0 && hinch > 0) {
         size = new Size(winch, hinch);
      }

      if(report != null) {
         layout = report.getCurrentPainterLayout();
         margin = report.getCurrentPainterMargin();
         wrapping = report.getCurrentWrapping();
         anchor = report.getAnchor();
      }
   }

   /**
    * Get the painter.
    */
   public Painter getPainter() {
      return painter;
   }

   /**
    * Set the painter.
    */
   public void setPainter(Painter painter) {
      this.painter = painter;
   }

   /**
    * Get the size in inches, or null if the painter's preferred size is used.
    */
   @Override
   public Size getSize() {
      return size;
   }

   /**
    * Set the size in inches.
    */
   @Override
   public void setSize(Size size) {
      this.size = size;
   }

   /**
    * Get the layout, PAINTER_BREAKABLE or PAINTER_NON_BREAK.
    */
   public int getLayout() {
      return layout;
   }

   @Override
   public void setLayout(int layout) {
      this.layout = layout;
   }

   /**
    * Get the margin around the painter.
    */
   public Insets getMargin() {
      return margin;
   }

   @Override
   public void setMargin(Insets margin) {
      this.margin = margin;
   }

   /**
    * Get how text wraps around an anchored painter.
    */
   public int getWrapping() {
      return wrapping;
   }

   @Override
   public void setWrapping(int wrapping) {
      this.wrapping = wrapping;
   }

   /**
    * Get the anchor position in inches, or null if the painter is in the flow. A negative y
    * is an offset below the line.
    */
   public Position getAnchor() {
      return anchor;
   }

   /**
    * Set the anchor position in inches.
    */
   public void setAnchor(Position anchor) {
      this.anchor = anchor;
   }

   /**
    * Get the horizontal anchor position in points inside the area.
    */
   public float getAnchorX() {
      return anchor == null ? 0 : anchor.x * 72;
   }

   /**
    * Get the part of the anchor offset (inches) already used in earlier areas.
    */
   public float getAnchorDepth() {
      return anchorDepth;
   }

   /**
    * Set the part of the anchor offset already used.
    */
   public void setAnchorDepth(float depth) {
      this.anchorDepth = depth;
   }

   /**
    * Get the element the anchor is relative to.
    */
   public ReportElement getAnchorElement() {
      return anchorElem;
   }

   /**
    * Set the element the anchor is relative to.
    */
   public void setAnchorElement(ReportElement elem) {
      this.anchorElem = elem;
   }

   /**
    * Get the rotation of the painter in degrees.
    */
   public int getRotation() {
      return rotation;
   }

   /**
    * Set the rotation of the painter in degrees.
    */
   public void setRotation(int rotation) {
      this.rotation = rotation;
   }

   /**
    * Get the hyperlink of the painter.
    */
   @Override
   public fendato.report.Hyperlink getHyperlink() {
      return link;
   }

   /**
    * Set the hyperlink of the painter.
    */
   @Override
   public void setHyperlink(fendato.report.Hyperlink link) {
      this.link = link;
   }

   /**
    * Check if the painter is completely printed.
    */
   public boolean isFinished() {
      return finished;
   }

   /**
    * Only breakable painters are split over areas.
    */
   @Override
   public boolean isBreakable() {
      return layout == ReportSheet.PAINTER_BREAKABLE;
   }

   /**
    * An anchored painter or a painter of the full width takes its own line.
    */
   @Override
   public boolean isBlock() {
      return super.isBlock();
   }

   /**
    * Get the least height (points) a part of the painter must have on an area.
    */
   public float getMinimumHeight() {
      return isBreakable() ? Math.min(getPreferredSize().height, 10) :
         getPreferredSize().height;
   }

   /**
    * Get the size in points, margin included.
    */
   @Override
   public Size getPreferredSize() {
      Size psize;

      if(size != null) {
         psize = new Size(size.width * 72, size.height * 72);
      }
      else if(painter != null) {
         Dimension d = painter.getPreferredSize();
         psize = new Size(d.width, d.height);

         // a negative size is thousandths of the printable width
         if((d.width < 0 || d.height < 0) && getReport() != null) {
            ReportSheet rpt = getReport();
            double pw = (rpt.getPageSize().width - rpt.getMargin().left -
               rpt.getMargin().right) * 72;

            psize.width = d.width < 0 ? (float) (-d.width * pw / 1000) : d.width;
            psize.height = d.height < 0 ? (float) (-d.height * pw / 1000) : d.height;
         }
      }
      else {
         psize = new Size(0, 0);
      }

      if(margin != null) {
         psize.width += margin.left + margin.right;
         psize.height += margin.top + margin.bottom;
      }

      if(rotation == 90 || rotation == 270) {
         psize = psize.rotate();
      }

      return psize;
   }

   /**
    * Reset the print state.
    */
   @Override
   public void resetPrint() {
      super.resetPrint();
      printed0 = 0;
      finished = false;
      anchorDepth = 0;
   }

   /**
    * Print the painter, or the part of it that fits in the area.
    * @return true if a part remains for the next area.
    */
   @Override
   public boolean print(StylePage page, ReportSheet report) {
      super.print(page, report);

      if(!checkVisible() || painter == null) {
         finished = true;
         return false;
      }

      Size psize = getPreferredSize();
      Insets m = margin == null ? new Insets(0, 0, 0, 0) : margin;
      float w = Math.min(psize.width, report.printBox.width - report.printHead.x);
      float remain = psize.height - printed0;
      float room = report.printBox.height - report.printHead.y;
      float h = remain;
      boolean more = false;

      // a breakable painter that doesn't fit prints the part that does
      if(remain > room && isBreakable() && room > 0) {
         h = room;
         more = true;
      }

      float x = report.printBox.x + report.printHead.x;
      float y = report.printBox.y + report.printHead.y;
      Dimension pd = new Dimension((int) (psize.width - m.left - m.right),
                                   (int) (psize.height - m.top - m.bottom));

      PainterPaintable pt = createPaintable(x + m.left, y + (printed0 == 0 ? m.top : 0),
         w - m.left - m.right, h - (printed0 == 0 ? m.top : 0) - (more ? 0 : m.bottom), pd,
         (int) psize.width, (int) psize.height, this, painter, 0, (int) printed0, rotation);
      page.addPaintable(pt);

      // the line measures the element by how far the head moved
      report.printHead.x += w;
      report.printHead.y += h;

      if(more) {
         printed0 += h;
         setContinuation(true);
         return true;
      }

      finished = true;
      return false;
   }

   /**
    * Create the paintable of the painter. Subclasses create their own paintable kinds.
    * @param x left of the painter on the page.
    * @param y top of the printed part on the page.
    * @param w width of the printed part.
    * @param h height of the printed part.
    * @param pd size of the whole painter.
    * @param prefW preferred width of the element.
    * @param prefH preferred height of the element.
    * @param elem the element.
    * @param painter the painter.
    * @param offsetX horizontal offset of the printed part in the painter.
    * @param offsetY vertical offset of the printed part in the painter.
    * @param rotation rotation in degrees.
    */
   protected PainterPaintable createPaintable(float x, float y, float w, float h,
                                              Dimension pd, int prefW, int prefH,
                                              ReportElement elem, Painter painter,
                                              int offsetX, int offsetY, int rotation)
   {
      return new PainterPaintable(x, y, w, h, pd, prefW, prefH, elem, painter,
                                  offsetX, offsetY, rotation);
   }

   /**
    * Create a copy of the element.
    */
   @Override
   public Object clone() {
      PainterElementDef elem = (PainterElementDef) super.clone();

      if(size != null) {
         elem.size = new Size(size);
      }

      return elem;
   }

   /**
    * Get the element type.
    */
   @Override
   public String getType() {
      return "Painter";
   }

   private Painter painter;
   private Size size;
   private int layout = ReportSheet.PAINTER_BREAKABLE;
   private Insets margin;
   private int wrapping = ReportSheet.WRAP_NONE;
   private Position anchor;
   private float anchorDepth = 0;
   private transient ReportElement anchorElem;
   private int rotation = 0;
   private fendato.report.Hyperlink link;
   private transient float printed0 = 0;
   private transient boolean finished = false;
}
