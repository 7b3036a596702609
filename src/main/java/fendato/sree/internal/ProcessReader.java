package fendato.sree.internal;

import fendato.sree.SreeLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * ProcessReader copies the output and error output of a child process to
 * the log, so that the process doesn't block on a full pipe.
 */
public class ProcessReader {
   /**
    * Create a reader of a process.
    */
   public ProcessReader(Process process) {
      this.process = process;
   }

   /**
    * Start reading the outputs of the process in the background.
    */
   public void read() {
      start(process.getInputStream(), 2);
      start(process.getErrorStream(), 4);
   }

   private void start(final InputStream input, final int level) {
      Thread thread = new Thread("ProcessReader") {
         public void run() {
            try {
               BufferedReader reader =
                  new BufferedReader(new InputStreamReader(input));
               String line;

               while((line = reader.readLine()) != null) {
                  SreeLog.print(line, level);
               }
            }
            catch(Exception ex) {
               // the process ended
            }
         }
      };

      thread.setDaemon(true);
      thread.start();
   }

   private Process process;
}
