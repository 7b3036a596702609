package fendato.report;

import fendato.report.internal.BaseElement;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A fixed container holds elements at fixed positions: each element has its bounds (points)
 * inside the container. The non-flow areas of a page layout and the bands of a section are fixed
 * containers.
 */
public class FixedContainer implements Serializable, Cloneable {
   /**
    * Create a container of a report.
    */
   public FixedContainer(ReportSheet report) {
      this.report = report;
   }

   /**
    * Get the report of the container.
    */
   public ReportSheet getReport() {
      return report;
   }

   /**
    * Set the report of the container and of its elements.
    */
   public void setReport(ReportSheet report) {
      this.report = report;

      for(int i = 0; i < elements.size(); i++) {
         ((BaseElement) elements.elementAt(i)).setReport(report);
      }
   }

   /**
    * Get the number of elements.
    */
   public int getElementCount() {
      return elements.size();
   }

   /**
    * Get an element.
    */
   public ReportElement getElement(int idx) {
      return (ReportElement) elements.elementAt(idx);
   }

   /**
    * Get an element by its id, or null.
    */
   public ReportElement getElement(String id) {
      for(int i = 0; i < elements.size(); i++) {
         ReportElement elem = getElement(i);

         if(id != null && id.equals(elem.getID())) {
            return elem;
         }
      }

      return null;
   }

   /**
    * Get the index of an element, -1 if it is not in the container.
    */
   public int getElementIndex(ReportElement elem) {
      return elements.indexOf(elem);
   }

   /**
    * Get the index of the element with an id, -1 if none.
    */
   public int getElementIndex(String id) {
      for(int i = 0; i < getElementCount(); i++) {
         if(id != null && id.equals(getElement(i).getID())) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Enumerate the elements.
    */
   public Enumeration elements() {
      return elements.elements();
   }

   /**
    * Add an element at its bounds.
    */
   public void addElement(ReportElement elem, Rectangle bounds) {
      elements.addElement(elem);
      boxes.addElement(bounds);

      if(elem instanceof BaseElement) {
         ((BaseElement) elem).setParent(this);

         if(report != null) {
            ((BaseElement) elem).setReport(report);
         }
      }
   }

   /**
    * Remove an element.
    */
   public void removeElement(int idx) {
      elements.removeElementAt(idx);
      boxes.removeElementAt(idx);
   }

   /**
    * Remove all elements.
    */
   public void removeAllElements() {
      elements.removeAllElements();
      boxes.removeAllElements();
   }

   /**
    * Get the bounds of an element.
    */
   public Rectangle getBounds(int idx) {
      return (Rectangle) boxes.elementAt(idx);
   }

   /**
    * Set the bounds of an element.
    */
   public void setBounds(int idx, Rectangle bounds) {
      boxes.setElementAt(bounds, idx);
   }

   /**
    * Check if the container was printed since the last reset.
    */
   public boolean isPrinted() {
      return printed;
   }

   /**
    * Set whether the container was printed.
    */
   public void setPrinted(boolean printed) {
      this.printed = printed;
   }

   /**
    * Reset the container and its elements for a new print.
    */
   public void reset() {
      printed = false;

      for(int i = 0; i < elements.size(); i++) {
         ((BaseElement) elements.elementAt(i)).reset();
      }
   }

   /**
    * Create a copy with copies of the elements.
    */
   @Override
   public Object clone() {
      try {
         FixedContainer con = (FixedContainer) super.clone();

         con.elements = new Vector();
         con.boxes = new Vector();

         for(int i = 0; i < elements.size(); i++) {
            ReportElement elem = (ReportElement) ((ReportElement) elements.elementAt(i)).clone();

            con.elements.addElement(elem);
            con.boxes.addElement(new Rectangle(getBounds(i)));

            if(elem instanceof BaseElement) {
               ((BaseElement) elem).setParent(con);
            }
         }

         return con;
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   private transient ReportSheet report;
   private Vector elements = new Vector();
   private Vector boxes = new Vector();
   private transient boolean printed = false;
}
