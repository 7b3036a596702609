package fendato.report;

import java.util.Vector;

/**
 * A report made of reports printed one after the other, each starting on a new page.
 */
public class CompositeSheet extends ReportSheet {
   /**
    * Add a report at the end.
    */
   public void addReport(ReportSheet report) {
      reports.addElement(report);
   }

   /**
    * Get the number of reports.
    */
   public int getReportCount() {
      return reports.size();
   }

   /**
    * Get a report.
    */
   public ReportSheet getReport(int idx) {
      return (ReportSheet) reports.elementAt(idx);
   }

   /**
    * Remove a report.
    */
   public void removeReport(int idx) {
      reports.removeElementAt(idx);
   }

   /**
    * Get the elements of all the reports.
    */
   @Override
   public Vector getAllElements() {
      Vector all = new Vector();

      for(int i = 0; i < reports.size(); i++) {
         all.addAll(getReport(i).getAllElements());
      }

      return all;
   }

   @Override
   protected void replaceElement(String id, ReportElement nelem) {
      for(int i = 0; i < reports.size(); i++) {
         if(getReport(i).getElement(id) != null) {
            getReport(i).replaceElement(id, nelem);
            return;
         }
      }
   }

   @Override
   protected void removeContents() {
      for(int i = 0; i < reports.size(); i++) {
         getReport(i).removeContents();
      }
   }

   @Override
   public void removeElement(String id) {
      for(int i = 0; i < reports.size(); i++) {
         getReport(i).removeElement(id);
      }
   }

   @Override
   public void moveElement(String id, int direction) {
      for(int i = 0; i < reports.size(); i++) {
         if(getReport(i).getElement(id) != null) {
            getReport(i).moveElement(id, direction);
            return;
         }
      }
   }

   @Override
   protected void resetContents() {
      for(int i = 0; i < reports.size(); i++) {
         getReport(i).reset();
      }

      curr = 0;
   }

   /**
    * Print the next page of the current report; a report that ends goes on with the next one
    * on the next page.
    */
   @Override
   public synchronized boolean printNext(StylePage page) {
      if(curr >= reports.size()) {
         return false;
      }

      if(!getReport(curr).printNext(page)) {
         curr++;
      }

      return curr < reports.size();
   }

   /**
    * Print the next part of the current report into the area the sheet was given.
    */
   @Override
   public synchronized boolean printNextPage(StylePage page) {
      if(curr >= reports.size()) {
         return false;
      }

      ReportSheet report = getReport(curr);

      report.printBox = printBox;
      report.printHead = printHead;
      report.frames = frames;
      report.npframes = npframes;

      if(!report.printNextPage(page)) {
         curr++;
      }

      return curr < reports.size();
   }

   @Override
   public Object clone() {
      CompositeSheet sheet = (CompositeSheet) super.clone();

      sheet.reports = new Vector();

      for(int i = 0; i < reports.size(); i++) {
         sheet.reports.addElement(getReport(i).clone());
      }

      return sheet;
   }

   private Vector reports = new Vector();
   private transient int curr = 0;
}
