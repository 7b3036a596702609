package fendato.report.lens;

import fendato.report.ReportLog;
import fendato.report.ReportSheet;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * The DefaultCompositeLens enumerates the elements of a report.
 */
public class DefaultCompositeLens implements Enumeration {
   /**
    * Create a composite lens by inserting elements from rep(ASheet).
    */
   public DefaultCompositeLens(ReportSheet rep) {
      this(rep, -1);
   }

   /**
    * Create a composite lens by inserting elements from rep(ASheet),
    * passing the given option to getElements.
    */
   public DefaultCompositeLens(ReportSheet rep, int chflw) {
      // A null report leaves elements as the empty vector, so the enumeration has no elements.
      if(rep == null) {
         ReportLog.print("Inserted report can't be null!", ReportLog.ERROR);
         return;
      }

      elements = rep.getElements(chflw);
      currentPosition = -1;
   }

   /**
    * Check if there are more elements in this report sheet.
    */
   public boolean hasMoreElements() {
      return currentPosition + 1 < elements.size();
   }

   /**
    * Return the element at currentPosition.
    */
   public Object nextElement() {
      // The position advances before the range check, so a call past the end still moves it.
      currentPosition++;

      if(currentPosition >= elements.size()) {
         throw new NoSuchElementException();
      }

      return elements.elementAt(currentPosition);
   }

   private int currentPosition = -1;
   private Vector elements = new Vector();
}
