/*
 * Copies the bundled getrowcolfunction.dat resource to the writer unchanged, so the tag holds
 * exactly that file's bytes. An IOException while reading is logged and swallowed, and the bytes
 * already written stay in the output.
 */
package fendato.analytic.web.flash.flashgen;

import fendato.report.ReportLog;

import java.io.IOException;
import java.io.InputStream;

public class GetRowColFunctionTag implements Tag {
   public GetRowColFunctionTag() {
   }

   public void write(FlashWriter writer) throws IOException {
      InputStream stream = null;

      try {
         stream = getClass().getResourceAsStream(
            "/fendato/analytic/web/flash/flashgen/getrowcolfunction.dat");
         byte buffer[] = new byte[2048];
         int len = 0;

         // Each pass writes only the len bytes read, ending once read returns -1.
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
