/*
 * Checks that properties and logging follow the home a thread runs under. Two home directories
 * each get a stylereport.properties. runIn runs a job in a thread whose thread group is registered
 * with KeyRing under that home, while capturing standard error. The assertions compare the values
 * read inside each job with the captured log text, which runIn appends as the last array element.
 */
package fendato.report;

import fendato.util.KeyRing;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

class ReportEnvLogTest {
   /**
    * Each key (a thread group with its own home) reads its own
    * stylereport.properties: settings, $(name) substitution, relative
    * paths, and the log threshold of the key.
    */
   @Test
   void settingsAndLogLevelsPerKey(@TempDir File tmp) throws Exception {
      File a = home(tmp, "a", "name=alpha\npath=$(name)/x\nlog.detail.level=4\n");
      File b = home(tmp, "b", "name=beta\nlog.detail.level=0\n");
      new File(b, "data.txt").createNewFile();

      // Under key a, the extra property is set at run time, and the threshold of key a is expected
      // to drop the warning but print the error.
      String[] ra = runIn(a, () -> {
         ReportEnv.setProperty("extra", "1");
         ReportLog.print("hidden warning", ReportLog.WARNING);
         ReportLog.print("shown error", ReportLog.ERROR);
         return new String[] {ReportEnv.getProperty("name"), ReportEnv.getProperty("path"),
                              ReportEnv.getProperty("extra")};
      });
      String[] rb = runIn(b, () -> {
         ReportLog.print("trace shown", ReportLog.TRACE);
         return new String[] {ReportEnv.getProperty("name"), ReportEnv.getProperty("extra"),
                              ReportEnv.getPath("data.file", "data.txt")};
      });

      assertEquals("alpha", ra[0]);
      // $(name) in the path setting is replaced by the name of key a, giving alpha/x.
      assertEquals("alpha/x", ra[1]);
      assertEquals("1", ra[2]);
      assertTrue(ra[3].contains("[ERROR]") && ra[3].contains("shown error"), ra[3]);
      assertFalse(ra[3].contains("hidden warning"), ra[3]);

      assertEquals("beta", rb[0]);
      // The extra property set under key a is not seen under key b.
      assertNull(rb[1]);
      // A relative path is resolved against the home directory of key b.
      assertEquals(new File(b, "data.txt").getPath(), rb[2]);
      assertTrue(rb[3].contains("[TRACE]") && rb[3].contains("trace shown"), rb[3]);
   }

   static File home(File tmp, String name, String props) throws Exception {
      File dir = new File(tmp, name);
      dir.mkdirs();

      try(FileWriter out = new FileWriter(new File(dir, "stylereport.properties"))) {
         out.write(props);
      }

      return dir;
   }

   interface Job {
      String[] run() throws Exception;
   }

   /**
    * Run a job in a thread group keyed to a home; the log output of the
    * job is appended to the result.
    */
   static String[] runIn(File home, Job job) throws Exception {
      ThreadGroup group = new ThreadGroup("key-" + home.getName());
      KeyRing.setKey(group, home.getPath());
      AtomicReference<Object> result = new AtomicReference<>();
      PrintStream err = System.err;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      // System.err is replaced process-wide while the job runs and is restored in finally. Output
      // from any other thread during that window also lands in the buffer.
      System.setErr(new PrintStream(buf, true));

      try {
         Thread thread = new Thread(group, () -> {
            try {
               result.set(job.run());
            }
            catch(Throwable ex) {
               // A failure inside the thread would otherwise be lost, so it is stored here and
               // rethrown below as an AssertionError.
               result.set(ex);
            }
         });
         thread.start();
         thread.join();
      }
      finally {
         System.setErr(err);
      }

      if(result.get() instanceof Throwable) {
         throw new AssertionError((Throwable) result.get());
      }

      String[] vals = (String[]) result.get();
      // For example, a job returning three values yields a four-element array, with the log text
      // at index 3.
      String[] all = new String[vals.length + 1];
      System.arraycopy(vals, 0, all, 0, vals.length);
      all[vals.length] = buf.toString();
      return all;
   }
}
