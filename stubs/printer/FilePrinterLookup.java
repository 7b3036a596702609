/*
 * Stand-in for a printer: this machine has none, so every print job of the
 * program would stop at "No print service found". A print service lookup that
 * the JDK finds as it finds all lookups (META-INF/services/
 * javax.print.PrintServiceLookup); it offers one print service, and only when
 * the system property printer.file names a file. That service is the JDK's
 * PostScript stream print service: what is printed is written to the file as
 * PostScript, one job after another.
 */
package printer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;

/**
 * A lookup of the printer that writes to the file of printer.file.
 */
public class FilePrinterLookup extends PrintServiceLookup {
   /**
    * Get the printer if it prints the flavor.
    */
   @Override
   public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
      PrintService service = getService();

      return service == null || flavor != null && !service.isDocFlavorSupported(flavor) ?
         new PrintService[0] : new PrintService[] {service};
   }

   /**
    * Get the printer, if a file is set.
    */
   @Override
   public PrintService[] getPrintServices() {
      return getPrintServices(null, null);
   }

   /**
    * The printer takes one document a job.
    */
   @Override
   public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors,
                                                          AttributeSet attributes)
   {
      return new MultiDocPrintService[0];
   }

   /**
    * The printer is the default one when a file is set.
    */
   @Override
   public PrintService getDefaultPrintService() {
      return getService();
   }

   /**
    * Get the service that writes to the file of printer.file, made again
    * when the setting names another file.
    */
   private static synchronized PrintService getService() {
      String name = System.getProperty("printer.file", "");

      if(name.length() == 0) {
         return null;
      }

      if(!name.equals(file)) {
         StreamPrintServiceFactory[] factories =
            StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
               DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript");

         if(factories.length == 0) {
            return null;
         }

         service = factories[0].getPrintService(new FileSink(new File(name)));
         file = name;
      }

      return service;
   }

   /**
    * The paper of the printer: the file, opened for appending when the first
    * job writes to it.
    */
   private static class FileSink extends OutputStream {
      FileSink(File file) {
         this.file = file;
      }

      @Override
      public void write(int b) throws IOException {
         open().write(b);
      }

      @Override
      public void write(byte[] b, int off, int len) throws IOException {
         open().write(b, off, len);
      }

      @Override
      public void flush() throws IOException {
         if(out != null) {
            out.flush();
         }
      }

      @Override
      public void close() throws IOException {
         if(out != null) {
            out.close();
            out = null;
         }
      }

      private OutputStream open() throws IOException {
         if(out == null) {
            out = new FileOutputStream(file, true);
         }

         return out;
      }

      private final File file;
      private OutputStream out;
   }

   private static String file;
   private static PrintService service;
}
