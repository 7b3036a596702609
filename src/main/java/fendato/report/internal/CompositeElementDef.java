package fendato.report.internal;

import fendato.report.CompositeElement;
import fendato.report.CompositeLens;
import fendato.report.Context;
import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.report.StylePage;
import fendato.util.Catalog;

import java.util.Vector;

/**
 * CompositeElementDef, a report element that holds other elements.
 */
public class CompositeElementDef extends BaseElement
   implements CompositeElement 
{
   /**
    * Construct a composite element from a composite lens.
    */
   public CompositeElementDef(ReportSheet sheet, CompositeLens lens) {
      super(sheet, true);
      setComposite(lens);
   }

   /**
    * Get the preferred (width, height) in points.
    */
   public Size getPreferredSize() {
      // A fixed size, independent of the inner elements.
      return new Size(200f, 50f);
   }

   /**
    * Print the component. This method is called from the sheet in print time.
    * @param page the stylepage to print contents on.
    * @param sheet the dynamic view on which this element is being printed.
    */
   public boolean print(StylePage page, ReportSheet sheet) {
      super.print(page, sheet);

      if(!checkVisible()) {
         return false;
      }

      // Children are built once from the lens; resetPrint and clone clear the list so it is
      // rebuilt on the next print.
      if(elems == null) {
         elems = new Vector();
 
         CompositeLens composite = getComposite();
         Context context = new Context(this);
         Object pinfo;
         BaseElement elem;

         // The lens is rewound before nextElement is called until it returns null.
         composite.reset();

         while((pinfo = composite.nextElement(context)) != null) {
            elem = null;

            if(pinfo instanceof ReportElement) {
               try {
                  elem = (BaseElement) pinfo;

                  // Example: composite "C1" and child "Text2" without an "oID" property give
                  // "C1.Text2__Composite".
                  if(isDynamicID()) {
                     String replica = elem.getProperty("oID");

                     if(replica == null) {
                        elem.setProperty("oldID", elem.getID());
                        replica = elem.getID();
                     }

                     elem.setID(getID() + "." + replica + "__" + getType());
                  }
               }
               catch(Exception ex) {
                  // A failed cast leaves elem null, so that entry is skipped.
                  ReportLog.print(ex, ReportLog.ERROR);
               }
            }
            else {
               // Entries that are not report elements are converted by the sheet; a null result is
               // skipped.
               elem = (BaseElement) sheet.getCompositeElement(
                  getID(), pinfo, context);
            }

            if(elem != null) {
               elem.setParent(this);
               elems.addElement(elem);
            }

            // Each entry gets a new Context, so no state carries over between entries.
            context = new Context(this);
         }

         // The composite's target goes only to the first child that has none.
         if(getTarget() != null) {
            for(int i = 0; i < elems.size(); i++) {
               ReportElement item = (ReportElement) elems.get(i);

               if(item.getTarget() == null) {
                  item.setTarget(getTarget());
                  break;
               }
            }
         }
      }

      boolean more = false;

      if(curr < elems.size()) {
         // sheet.current is swapped to this composite's cursor so printNextArea walks the
         // children; it is restored so the outer position is unchanged.
         int oidx = sheet.current;
         sheet.current = curr;
         more = sheet.printNextArea(page, elems, true);
         curr = sheet.current;
         sheet.keepWithNext(page, oidx, elems);
         sheet.current = oidx;
      }

      // True while printNextArea reports more or children remain unprinted.
      return more || curr < elems.size();
   }

   /**
    * Rewind to a previous element during printing.
    */
   public void rewind(ReportElement elem) {
      // search backwards for elem among the sub-elements
      int i = Math.min(curr, elems.size() - 1);

      // The search runs backwards from the cursor; if elem is not found, the cursor ends at 0 and
      // printing restarts from the first child.
      while(i > 0 && !elems.elementAt(i).equals(elem)) {
         i--;
      }

      if(i >= 0) {
         curr = i;
      }
   }

   /**
    * Whether the elements in this composite element have dynamic id,
    * e.g. the composite id is prepended to the ID of each element.
    */
   protected boolean isDynamicID() {
      return true;
   }

   /**
    * Get the composite.
    * @return the composite lens of this report element.
    */
   public CompositeLens getComposite() {
      return composite;
   }

   /**
    * Set the composite to be added to the report.
    * @param composite the user defined composite.
    */
   public void setComposite(CompositeLens composite) {
      this.composite = composite;
   }

   /**
    * Set if the composite should have a new line inserted after it.
    */
   public void setLineAfter(boolean lineAfter) {
      this.lineAfter = lineAfter;
      // A line after the composite also makes it a block element.
      setBlock(lineAfter);
   }

   /**
    * Check if the composite has a new line inserted after it.
    */
   public boolean isLineAfter() {
      return lineAfter;
   }

   /**
    * Reset printing, e.g. discard the inner elements and start over.
    */
   public void resetPrint() {
      super.resetPrint();
      elems = null;
      curr = 0;
   }

   /**
    * Get a string representation of this element.
    */
   public String toString() {
      return getFullName() + " [" + Catalog.getCatalog().getString(
         getType()) + "]" + super.toString();
   }

   /**
    * Get the element type.
    */
   public String getType() {
      return "Composite";
   }

   /**
    * Clone this element.
    */
   public Object clone() {
      CompositeElementDef cobj = (CompositeElementDef) super.clone();

      // The clone neither shares the children nor the print position.
      cobj.elems = null;
      cobj.curr = 0;

      return cobj;
   }

   private boolean lineAfter = true;
   private CompositeLens composite; // the user layout definition
   private Vector elems = null; // the report elements to display
   private int curr = 0; // current element for print()
}
