/*
 * Copies the bundled getobject.dat resource to the writer byte for byte, so this tag's output
 * comes wholly from that file. A read IOException is logged and not rethrown, leaving any bytes
 * already copied in place.
 */
package fendato.analytic.web.flash.flashgen;

import fendato.report.ReportLog;

import java.io.IOException;
import java.io.InputStream;

public class GetObjectFunctionTag implements Tag {
   public GetObjectFunctionTag() {
   }

   public void write(FlashWriter writer) throws IOException {
      InputStream stream = null;

      try {
         stream = getClass().getResourceAsStream(
            "/fendato/analytic/web/flash/flashgen/getobject.dat");
         byte buffer[] = new byte[2048];
         int len = 0;

         // Moves up to 2048 bytes per read and stops when read returns -1.
         while((len = stream.read(buffer, 0, buffer.length)) >= 0) {
            writer.writeBytes(buffer, 0, len);
         }
      }
      catch(IOException e) {
         ReportLog.print(e, ReportLog.ERROR);
      }
      finally {
         if(stream != null) {
            stream.close();
         }
      }
   }
}
