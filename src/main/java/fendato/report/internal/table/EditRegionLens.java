package fendato.report.internal.table;

import fendato.report.CompositeLens;
import fendato.report.Context;
import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.internal.BaseElement;

import java.io.Serializable;
import java.util.Vector;

/**
 * This is a composite lens used internally to contain a list
 * of ReportElement objects that represent the edit regions.
 *
 * @see fendato.report.ReportElement
 */
public class EditRegionLens implements CompositeLens, Serializable, Cloneable {
   /**
    * Constructor.
    */
   public EditRegionLens(ReportSheet report) {
      this.report = report;
   }

   /**
    * Set the report this element belongs to. The report can be used to
    * access the report properties such as location, size, DateFormat,
    * etc.
    */
   public void setReport(ReportSheet report) {
      this.report = report;

      // Every element must be a BaseElement; any other ReportElement makes this cast throw.
      for(int i = 0; i < elements.size(); i++) {
	 ((BaseElement) elements.get(i)).setReport(report);
      }
   }

   /**
    * Get the next ReportElement.
    * This method is called while elements are being enumerated.
    * @param context processor state
    */
   public Object nextElement(Context context) {
      // Each call advances the shared cursor; null marks the end until reset is called.
      if(curr < elements.size()) {
	 return elements.elementAt(curr++);
      }

      return null;
   }

   /**
    * Reset enumeration and return to the beginning.
    */
   public void reset() {
      curr = 0;
   }

   /**
    * Add an element.
    */
   public void addElement(ReportElement element) {
      elements.addElement(element);
   }

   /**
    * Insert an element.
    */
   public void insertElementAt(ReportElement element, int index) {
      // A negative index appends, so a reference that findElement cannot match also puts the
      // element at the end.
      if(index < 0) {
	 addElement(element);
      }
      else {
	 elements.insertElementAt(element, index);
      }
   }

   /**
    * Insert an element.
    */
   public void insertElementAt(ReportElement element, String reference) {
      insertElementAt(element, findElement(reference));
   }

   /**
    * Remove an element.
    */
   public void removeElement(String reference) {
      int index = findElement(reference);

      if(index >= 0) {
	 elements.removeElementAt(index);
      }
   }

   /**
    * Remove an element.
    */
   public void removeElement(ReportElement element) {
      int idx = elements.indexOf(element);

      if(idx >= 0) {
	 elements.removeElementAt(idx);
      }
   }

   /**
    * Remove an element.
    */
   public void removeElement(int index) {
      elements.removeElementAt(index);
   }

   /**
    * Remove all elements.
    */
   public void removeAllElements() {
      elements.removeAllElements();
      // Rewind the cursor, or elements added later would be skipped up to the old position.
      reset();
   }

   /**
    * Get the element count.
    */
   public int getElementCount() {
      return elements.size();
   }

   /**
    * Get the element at the specified position.
    */
   public ReportElement getElement(int position) {
      return (ReportElement) elements.elementAt(position);
   }

   /**
    * Get the position of the element in the container.
    */
   public int getElementIndex(ReportElement elem) {
      // Looks up by ID, not identity, so another element with the same ID gives that element's
      // position; -1 if no ID matches.
      return findElement(((BaseElement) elem).getID());
   }

   /**
    * Get the element by ID.
    */
   public ReportElement getElement(String ref) {
      for(int i = 0; i < elements.size(); i++) {
	 ReportElement elem = (ReportElement) elements.elementAt(i);

	 if(ref.equals(elem.getID())) {
	    return elem;
	 }
      }

      return null;
   }

   /**
    * Find an element.
    */
   private int findElement(String reference) {
      // Returns the first match, or -1 when none; reference must be non-null unless the list is
      // empty.
      for(int i = 0; i < elements.size(); i++) {
	 if(reference.equals(((BaseElement) elements.elementAt(i)).getID())) {
	    return i;
	 }
      }

      return -1;
   }

   /**
    * Deep clone.
    */
   public Object clone() {
      try {
	 EditRegionLens l = (EditRegionLens) super.clone();
	 l.setReport(report);
	 l.curr = 0;
	 // super.clone shares the vector, so the copy gets its own list of cloned elements.
	 l.elements = new Vector(elements.size());

	 for(int i = 0; i < elements.size(); i++) {
	    l.elements.addElement(getElement(i).clone());
	 }

	 return l;
      }
      catch(CloneNotSupportedException e) {
	 ReportLog.print(e, ReportLog.ERROR);
	 return null;
      }
   }

   private ReportSheet report; // associated report
   private int curr = 0;
   private Vector elements = new Vector();
}
