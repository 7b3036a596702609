package fendato.report.io;

import fendato.report.DocumentInfo;
import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.report.event.ProgressEvent;
import fendato.report.event.ProgressListener;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Base of the generators: keeps the output stream, the document
 * information and the progress listeners.
 */
public abstract class AbstractGenerator implements Generator {
   /**
    * Set the output stream the report is written to.
    */
   @Override
   public void setOutput(OutputStream out) {
      this.output = out;
   }

   /**
    * Get the output stream the report is written to.
    */
   @Override
   public OutputStream getOutput() {
      return output;
   }

   /**
    * Set the page size. Formats without a page size ignore it.
    */
   @Override
   public void setPageSize(Size size) {
   }

   /**
    * Write the pages of an enumeration. Generators that write pages one by
    * one override it; the others write the pages through the report.
    */
   public void generate(Enumeration pages) throws IOException {
      generate(null, pages);
   }

   /**
    * Stop the generation. Generators that can stop override it.
    */
   @Override
   public void cancel() {
   }

   /**
    * Set the document information (title, author ...). If none is set, it
    * is taken from the report.
    */
   public void setDocumentInfo(DocumentInfo info) {
      this.docInfo = info;
   }

   /**
    * Get the document information.
    */
   public DocumentInfo getDocumentInfo() {
      return docInfo;
   }

   /**
    * Add a listener told of each page written.
    */
   @Override
   public void addProgressListener(ProgressListener listener) {
      listeners.addElement(listener);
   }

   /**
    * Remove a progress listener.
    */
   @Override
   public void removeProgressListener(ProgressListener listener) {
      listeners.removeElement(listener);
   }

   /**
    * Tell the listeners that a page is being written.
    * @param index the page index.
    */
   protected void fireProgressEvent(int index) {
      ProgressEvent event = new ProgressEvent(this, index);

      for(int i = 0; i < listeners.size(); i++) {
         ((ProgressListener) listeners.elementAt(i)).valueChanged(event);
      }
   }

   /**
    * The document information of the report written.
    */
   protected DocumentInfo docInfo;
   private OutputStream output;
   private Vector listeners = new Vector();
}
