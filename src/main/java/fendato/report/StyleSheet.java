package fendato.report;

import fendato.report.internal.AreaBreakElementDef;
import fendato.report.internal.BaseElement;
import fendato.report.internal.CondPageBreakElementDef;
import fendato.report.internal.NewlineElementDef;
import fendato.report.internal.PageBreakElementDef;
import fendato.report.internal.PageLayoutElementDef;
import fendato.report.internal.PainterElementDef;
import fendato.report.internal.SeparatorElementDef;
import fendato.report.internal.SpaceElementDef;
import fendato.report.internal.TabElementDef;
import fendato.report.internal.TableElementDef;
import fendato.report.internal.TextBoxElementDef;
import fendato.report.internal.TextElementDef;
import fendato.report.lens.DefaultTextLens;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A style sheet is a report whose elements flow one after the other down the pages, each taking
 * the attributes current when it was added. The page is the area inside the margins, or the
 * flow areas of a page layout.
 */
public class StyleSheet extends ReportSheet {
   /**
    * Create an empty report.
    */
   public StyleSheet() {
      super();
   }

   /**
    * Add an element at the end of the report.
    * @return the index of the element.
    */
   public int addElement(ReportElement elem) {
      insertElement(elements.size(), elem);
      return elements.size() - 1;
   }

   /**
    * Insert an element at an index.
    */
   public void insertElement(int idx, ReportElement elem) {
      if(elem.getID() == null) {
         elem.setID(getNextID(elem.getType()));
      }

      if(elem instanceof BaseElement) {
         ((BaseElement) elem).setReport(this);
      }

      elements.insertElementAt(elem, idx);
   }

   /**
    * Get the number of elements of the body.
    */
   public int getElementCount() {
      return elements.size();
   }

   /**
    * Get an element of the body.
    */
   public ReportElement getElement(int idx) {
      return (ReportElement) elements.elementAt(idx);
   }

   /**
    * Get the index of an element of the body, -1 if it is not in the body.
    */
   public int getElementIndex(ReportElement elem) {
      return elements.indexOf(elem);
   }

   /**
    * Add a text.
    * @return the index of the element.
    */
   public int addText(String text) {
      return addElement(new TextElementDef(this, new DefaultTextLens(text)));
   }

   /**
    * Add a text lens.
    */
   public int addText(TextLens text) {
      return addElement(new TextElementDef(this, text));
   }

   /**
    * Add a text box.
    */
   public int addTextBox(TextLens text) {
      return addElement(new TextBoxElementDef(this, text));
   }

   /**
    * Add a table.
    */
   public int addTable(TableLens table) {
      return addElement(new TableElementDef(this, table));
   }

   /**
    * Add a painter.
    */
   public int addPainter(Painter painter) {
      return addElement(new PainterElementDef(this, painter));
   }

   /**
    * Add a painter of a size in inches.
    */
   public int addPainter(Painter painter, double winch, double hinch) {
      return addElement(new PainterElementDef(this, painter, winch, hinch));
   }

   /**
    * Add an image.
    */
   public int addImage(java.awt.Image image) {
      return addElement(new PainterElementDef(this,
         new fendato.report.painter.ImagePainter(image)));
   }

   /**
    * Add a space of a width in points.
    */
   public int addSpace(int pixels) {
      return addElement(new SpaceElementDef(this, pixels));
   }

   /**
    * Add new lines.
    */
   public int addNewline(int count) {
      return addElement(new NewlineElementDef(this, count, false));
   }

   /**
    * Add a line break.
    */
   public int addBreak() {
      return addElement(new NewlineElementDef(this, 1, true));
   }

   /**
    * Add a tab to the next tab stop.
    */
   public int addTab(int count) {
      int idx = -1;

      for(int i = 0; i < count; i++) {
         idx = addElement(new TabElementDef(this, 0));
      }

      return idx;
   }

   /**
    * Add a separator line of a style.
    */
   public int addSeparator(int style) {
      return addElement(new SeparatorElementDef(this, style));
   }

   /**
    * Add a page break.
    */
   public int addPageBreak() {
      return addElement(new PageBreakElementDef(this));
   }

   /**
    * Add an area break.
    */
   public int addAreaBreak() {
      return addElement(new AreaBreakElementDef(this));
   }

   /**
    * Add a conditional page break: the page ends when less than a height (inches) is left.
    */
   public int addConditionalPageBreak(double inch) {
      return addElement(new CondPageBreakElementDef(this, inch));
   }

   /**
    * Add a page layout that the pages take from the next page on.
    */
   public int addPageLayout(PageLayout layout) {
      return addElement(new PageLayoutElementDef(this, layout));
   }

   /**
    * Set the page layout of the report (id null), or the layout of the pages on which an
    * element starts.
    */
   public void setPageLayout(PageLayout layout, String id) {
      if(id == null) {
         pagelayout = layout;
      }
      else if(layout == null) {
         elayouts.remove(id);
      }
      else {
         elayouts.put(id, layout);
      }
   }

   /**
    * Get the page layout of the report, or of the pages an element starts.
    */
   public PageLayout getPageLayout(String id) {
      return id == null ? pagelayout : (PageLayout) elayouts.get(id);
   }

   /**
    * Enumerate the page layouts set for elements.
    */
   public Enumeration getElementPageLayouts() {
      return elayouts.elements();
   }

   /**
    * Enumerate the ids of the elements that have a page layout.
    */
   public Enumeration getElementPageLayoutIDs() {
      return elayouts.keys();
   }

   @Override
   public Vector getAllElements() {
      return elements;
   }

   @Override
   protected void replaceElement(String id, ReportElement nelem) {
      for(int i = 0; i < elements.size(); i++) {
         if(id.equals(getElement(i).getID())) {
            nelem.setID(id);

            if(nelem instanceof BaseElement) {
               ((BaseElement) nelem).setReport(this);
            }

            elements.setElementAt(nelem, i);
            return;
         }
      }

      replaceHeaderFooterElement(getElement(id), nelem);
   }

   @Override
   protected void removeContents() {
      elements.removeAllElements();
   }

   @Override
   public void removeElement(String id) {
      for(int i = 0; i < elements.size(); i++) {
         if(id.equals(getElement(i).getID())) {
            elements.removeElementAt(i);
            return;
         }
      }

      ReportElement elem = getElement(id);

      if(elem != null) {
         removeHeaderFooterElement(elem);
      }

      removeElementHeaderFooter(id);
   }

   /**
    * Move an element up or down in the body, over the flow control elements next to it.
    */
   @Override
   public void moveElement(String id, int direction) {
      ReportElement elem = getElement(id);
      int idx = elements.indexOf(elem);

      if(idx < 0) {
         if(elem != null) {
            moveHeaderFooterElement(elem, direction);
         }

         return;
      }

      int step = direction == UP ? -1 : 1;
      int nidx = idx + step;

      while(nidx >= 0 && nidx < elements.size() &&
            ((BaseElement) elements.elementAt(nidx)).isFlowControl())
      {
         nidx += step;
      }

      if(nidx < 0 || nidx >= elements.size()) {
         return;
      }

      elements.removeElementAt(idx);
      elements.insertElementAt(elem, nidx);
   }

   @Override
   protected void resetContents() {
      for(int i = 0; i < elements.size(); i++) {
         ((BaseElement) elements.elementAt(i)).reset();
      }
   }

   /**
    * Get the bounds of the page inside the margins.
    */
   protected Rectangle getPageBounds(Dimension pd) {
      Margin m = cmargin == null ? getMargin() : cmargin;
      Margin pm = pmargin == null ? new Margin(0, 0, 0, 0) : pmargin;

      return new Rectangle((int) ((m.left - pm.left) * 72), (int) ((m.top - pm.top) * 72),
                           pd.width - (int) ((m.left + m.right) * 72),
                           pd.height - (int) ((m.top + m.bottom) * 72));
   }

   /**
    * Get the page layout of the page that starts at the current element.
    */
   private PageLayout getCurrentPageLayout() {
      if(current < elements.size()) {
         PageLayout layout = (PageLayout) elayouts.get(getElement(current).getID());

         if(layout != null) {
            return layout;
         }
      }

      if(nplayout != null) {
         return nplayout;
      }

      return pagelayout;
   }

   /**
    * Print the next page.
    * @return true if there are more pages.
    */
   @Override
   public synchronized boolean printNext(StylePage page) {
      Dimension pd = page.getPageDimension();

      page.setBackground(getBackground());
      page.setBackgroundLayout(getBackgroundLayout());
      page.setBackgroundSize(getBackgroundSize());

      pageBox = getPageBounds(pd);
      pglayout = getCurrentPageLayout();

      if(pglayout != null) {
         PageArea[] areas = pglayout.getPageAreas();
         Vector flows = new Vector();

         for(int i = 0; i < areas.length; i++) {
            if(areas[i].isFlow()) {
               flows.add(areas[i].getPrintArea(pageBox));
            }
         }

         frames = (Rectangle[]) flows.toArray(new Rectangle[flows.size()]);

         if(frames.length == 0) {
            frames = new Rectangle[] {pageBox};
         }

         printBox = pageBox;
         printNonFlowAreas(page, areas, false);
      }
      else {
         frames = new Rectangle[] {pageBox};
      }

      npframes = null;
      int start = current;

      for(currFrame = 0; currFrame < frames.length; currFrame++) {
         printBox = frames[currFrame];
         printHead = new Position(0, 0);

         boolean more = printNextArea(page, elements, true);

         if(!more) {
            break;
         }

         // a page break ends the page, an area break only the area
         if(current > 0 && current <= elements.size() &&
            elements.elementAt(current - 1) instanceof PageBreakElement)
         {
            break;
         }
      }

      boolean more = current < elements.size();

      // elements that keep with the next one move to the next page with it
      if(more) {
         keepWithNext(page, start, elements);
      }

      // a page layout element changes the layout of the next page
      if(nplayout != null && nplayout.getOrientation() != null) {
         nextOrient = nplayout.getOrientation();
      }

      firePageBreakEvent(page, !more);
      return more;
   }

   /**
    * Print the contents into the area the report was given (a subreport prints into an area of
    * its parent's page).
    * @return true if contents remain.
    */
   @Override
   public synchronized boolean printNextPage(StylePage page) {
      if(printBox == null) {
         return printNext(page);
      }

      if(frames == null) {
         frames = new Rectangle[] {printBox};
      }

      return printNextArea(page, elements, true);
   }

   /**
    * Copy the report and its elements into another style sheet.
    * @param sheet the copy.
    * @param elemFlag true to mark the copied elements as coming from a meta template.
    */
   protected void copyStyleSheet(StyleSheet sheet, boolean elemFlag) {
      copyReportSheet(sheet, true);
      sheet.elements = new Vector();

      for(int i = 0; i < elements.size(); i++) {
         BaseElement elem = (BaseElement) ((BaseElement) elements.elementAt(i)).clone();

         elem.setReport(sheet);

         if(elemFlag) {
            elem.setFromMetaTemplate(true);
         }

         sheet.elements.addElement(elem);
      }

      sheet.pagelayout = pagelayout;
      sheet.elayouts = (Hashtable) elayouts.clone();
   }

   /**
    * Create a copy of the report with copies of its elements.
    * @param all passed on to the copy of the report sheet.
    */
   @Override
   public Object clone(boolean all) {
      StyleSheet sheet = (StyleSheet) super.clone(all);

      copyStyleSheet(sheet, false);
      return sheet;
   }

   @Override
   public String toString() {
      return "StyleSheet[" + elements.size() + "]";
   }

   /**
    * The body elements, in print order.
    */
   protected Vector elements = new Vector();
   private PageLayout pagelayout;
   private Hashtable elayouts = new Hashtable();
}
