package fendato.report.internal;

import fendato.report.CompositeLens;
import fendato.report.EditRegionElement;
import fendato.report.NewlineElement;
import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.StylePage;
import fendato.report.internal.table.EditRegionLens;

/**
 * Edit region element whose children live in an EditRegionLens. All container operations delegate
 * to that lens.
 */
public class EditRegionElementDef extends CompositeElementDef
   implements EditRegionElement
{
   /**
    * Constructor.
    */
   public EditRegionElementDef(ReportSheet report) {
      super(report, new EditRegionLens(report));
   }

   /**
    * Check if from meta template.
    */
   public boolean isFromMetaTemplate() {
      return false;
   }

   /**
    * Gets the type of this element.
    */
   public String getType() {
      return "EditableRegion";
   }

   /**
    * Add an element to the container.
    */
   public void addElement(ReportElement elem) {
      region.addElement(elem);
   }

   /**
    * Insert an element at the specified index.
    */
   public void insertElementAt(ReportElement elem, int idx) {
      region.insertElementAt(elem, idx);
   }

   /**
    * Insert an element before the named element.
    */
   public void insertElementAt(ReportElement elem, String before) {
      region.insertElementAt(elem, before);
   }

   /**
    * Remove element with specified name.
    */
   public void removeElement(String name) {
      region.removeElement(name);
   }

   /**
    * Remove the element at the specified index.
    */
   public void removeElement(int idx) {
      region.removeElement(idx);
   }

   /**
    * Remove the specified element.
    */
   public void removeElement(ReportElement elem) {
      region.removeElement(elem);
   }

   /**
    * Remove all elements.
    */
   public void removeAllElements() {
      region.removeAllElements();
   }

   /**
    * Get the index of an element.
    */
   public int getElementIndex(ReportElement elem) {
      return region.getElementIndex(elem);
   }

   /**
    * Move an element.
    */
   public void moveElement(String name, int dir) {
      ReportElement elem = getElement(name);

      if(elem != null) {
         moveElement(elem, dir);
      }
   }

   /**
    * Move an element.
    */
   public void moveElement(ReportElement elem, int dir) {
      moveElement(getElementIndex(elem), dir);
   }

   /**
    * Move an element.
    */
   public void moveElement(int idx, int dir) {
      // dir 1 moves up and dir 16 moves down; any other value does nothing. The first element
      // cannot move up.
      if(dir == 1) {
         if(idx > 0 && idx < getElementCount()) {
            ReportElement elem = getElement(idx);
            removeElement(idx);

            // while the element after the previous element is a newline
            // shift before any newlines until we hit a non-newline elem
            while(idx - 1 > 0 && getElement(idx - 1) instanceof NewlineElement) {
               idx--;
            }

            insertElementAt(elem, idx - 1);
         }
      }
      else if(dir == 16) {
         // The last element cannot move down.
         if(idx >= 0 && idx < getElementCount() - 1) {
            ReportElement elem = getElement(idx);
            removeElement(idx);

            // while the next element is a newline shift past any newlines
            // to the next non-newline element
            while(idx < getElementCount() - 1 && getElement(idx) instanceof NewlineElement) {
               idx++;
            }

            insertElementAt(elem, idx + 1);
         }
      }
   }

   /**
    * Copy another region's elements to this region.
    */
   public void copyElementsFrom(EditRegionElement dregion) {
      // Takes a copy of the other region's lens, so the two regions stay independent.
      setComposite((EditRegionLens) ((EditRegionLens) dregion.getComposite()).clone());
   }

   /**
    * Don't use dynamic id feature.
    */
   @Override
   protected boolean isDynamicID() {
      return false;
   }

   /**
    * Get the composite lens for the element.
    */
   public CompositeLens getComposite() {
      return region;
   }

   /**
    * Get all elements.
    */
   public ReportElement[] getAllElements() {
      ReportElement[] elems = new ReportElement[region.getElementCount()];

      for(int i = 0; i < elems.length; i++) {
         elems[i] = region.getElement(i);
      }

      return elems;
   }

   /**
    * Get the element count.
    */
   public int getElementCount() {
      return region.getElementCount();
   }

   /**
    * Get element at specified index.
    */
   public ReportElement getElement(int idx) {
      return region.getElement(idx);
   }

   /**
    * Get element with specified name.
    */
   public ReportElement getElement(String name) {
      return region.getElement(name);
   }

   /**
    * Set the composite lens for the element.
    */
   public void setComposite(CompositeLens comp) {
      super.setComposite(comp);
      // The lens must be an EditRegionLens, otherwise the cast throws. The cached field is kept in
      // step with the superclass.
      region = (EditRegionLens) comp;
   }

   /**
    * Reset the element on print preparation.
    */
   @Override
   public void resetPrint() {
      super.resetPrint();

      // Every child is cast to BaseElement, so every child must extend it.
      for(int i = 0; i < region.getElementCount(); i++) {
         ((BaseElement) region.getElement(i)).resetPrint();
      }
   }

   /**
    * Reset the element before evaluating the script.
    */
   @Override
   public void resetScript() {
      super.resetScript();

      for(int i = 0; i < region.getElementCount(); i++) {
         ((BaseElement) region.getElement(i)).resetScript();
      }
   }

   /**
    * Reset the element.
    */
   @Override
   public void reset() {
      super.reset();

      for(int i = 0; i < region.getElementCount(); i++) {
         ((BaseElement) region.getElement(i)).reset();
      }
   }

   /**
    * Print this element, adding an edit region outline at design time.
    * @param pg the page to print on.
    * @param report the report being printed.
    * @return the result of printing the contents.
    */
   @Override
   public boolean print(StylePage pg, ReportSheet report) {
      // Captures the start position before super.print advances printHead. The height below is the
      // distance it advanced.
      float x = report.printBox.x + report.printHead.x;
      float y = report.printHead.y + report.printBox.y;
      float width = report.printBox.width;
      int oldpos = pg.getPaintableCount();
      boolean result = super.print(pg, report);

      if(report.isDesignTime()) {
         float height = report.printHead.y + report.printBox.y - y;
         // A height of 0 means nothing was printed, so the region is drawn as a blank placeholder.
         boolean blank = height == 0;

         // Inside a section the outline spans the whole box. A blank region gets 20, and otherwise
         // 1 is added.
         if(isInSection()) {
            height = report.printBox.height;
         }
         else if(blank) {
            height = 20;
         }
         else {
            height++;
         }

         // Inserted at the pre-print position so the outline precedes the content's paintables in
         // the page list.
         pg.insertPaintable(oldpos, new EditRegionPaintable(
                               x, y, width, height, blank, this));

         if(blank) {
            // Advances printHead to reserve the 20-unit placeholder, so following content starts
            // below it.
            report.printHead.y = 20 + y - report.printBox.y;
         }
      }

      return result;
   }

   @Override
   public void setReport(ReportSheet report) {
      super.setReport(report);
      // The lens holds its own report reference and must follow the element's report.
      region.setReport(report);
   }

   @Override
   public Object clone() {
      EditRegionElementDef obj = (EditRegionElementDef) super.clone();
      // The clone gets its own lens copy, so editing the clone leaves the original's children
      // untouched.
      obj.setComposite((EditRegionLens) region.clone());
      return obj;
   }

   private EditRegionLens region;
}
