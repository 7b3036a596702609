/*
 * Runs the same file-and-folder checks against both DataSpace kinds: the file-system one used by
 * default, and the database one used when dataspace.class is saved in the Derby config. Each test
 * body runs through runIn, which sets the home in a fresh thread group. The helpers read and write
 * whole files through the space's get and release stream pairs. Extra checks cover change
 * listeners on the file space, literal matching of folder names on rename and delete, and reading
 * from a closed stream of the database space.
 */
package fendato.util.dataspace;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.util.DataChangeEvent;
import fendato.util.DataChangeListener;
import fendato.util.DataSpace;
import fendato.util.KeyRing;
import fendato.util.Tool;
import fendato.util.db.DBConfig;
import fendato.util.db.DBConnectionPool;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Data space jobs: files kept under the home directory, and in a Derby
 * table when dataspace.class names the database data space.
 */
class DataSpaceTest {
   /**
    * Body lets test code throw checked exceptions, which a plain Runnable cannot.
    */
   interface Body {
      void run() throws Exception;
   }

   /**
    * Each call makes a new thread group keyed to the home path and sets sree.home inside the
    * invoked thread. Errors are caught there and rethrown afterwards, which relies on the body
    * having finished when invokeThread returns.
    */
   static void runIn(File home, Body body) throws Exception {
      ThreadGroup group = new ThreadGroup("test");
      KeyRing.setKey(group, home.getAbsolutePath());
      Throwable[] error = new Throwable[1];
      Tool.invokeThread(group, () -> {
         try {
            ReportEnv.setProperty("sree.home", home.getAbsolutePath());
            body.run();
         }
         catch(Throwable ex) {
            error[0] = ex;
         }
      });

      if(error[0] != null) {
         throw new AssertionError(error[0]);
      }
   }

   /**
    * Streams are handed back with releaseOutputStream rather than closed directly.
    */
   static void write(DataSpace space, String dir, String file, String text) throws Exception {
      OutputStream out = space.getOutputStream(dir, file);
      out.write(text.getBytes(StandardCharsets.UTF_8));
      space.releaseOutputStream(out);
   }

   static String read(DataSpace space, String dir, String file) throws Exception {
      InputStream in = space.getInputStream(dir, file);

      try {
         return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      finally {
         // The stream is released in finally even if reading fails.
         space.releaseInputStream(in);
      }
   }

   /**
    * Shared by both data-space tests, so both kinds must give the same results for the same calls.
    */
   static void filesAndFolders(DataSpace space) throws Exception {
      assertTrue(space.makeDirectories("portal/skins"));
      assertTrue(space.isDirectory("portal/skins"));
      write(space, "portal/skins", "a.xml", "<a/>");
      // The second write replaces the first, so the content read back is "<b/>" and its length is
      // 4 bytes.
      write(space, "portal/skins", "a.xml", "<b/>");
      assertEquals("<b/>", read(space, "portal/skins", "a.xml"));
      assertEquals(4, space.getFileLength("portal/skins", "a.xml"));
      assertTrue(space.exists("portal/skins", "a.xml"));
      assertFalse(space.exists("portal/skins", "b.xml"));
      // A missing file gives null here rather than an exception.
      assertNull(space.getInputStream("portal/skins", "b.xml"));
      assertTrue(space.getLastModified("portal/skins", "a.xml") > 0);

      // Renaming a directory moves its files, so they are no longer found under the old path.
      assertTrue(space.rename("portal/skins", "portal/themes"));
      assertEquals("<b/>", read(space, "portal/themes", "a.xml"));
      assertFalse(space.exists("portal/skins", "a.xml"));
      // endsWith is used because the listed entries may be bare names or paths.
      assertTrue(Arrays.stream(space.list("portal")).anyMatch(n -> n.endsWith("themes")));

      // A directory that still holds a file is deleted together with it.
      assertTrue(space.delete("portal", "themes"));
      assertFalse(space.exists("portal/themes", "a.xml"));
   }

   @Test
   void fileDataSpace(@TempDir File home) throws Exception {
      runIn(home, () -> {
         DataSpace space = DataSpace.getDataSpace();
         assertTrue(space instanceof FileSystemDataSpace);
         filesAndFolders(space);
         // The portal folder is left after themes is deleted, which shows the file space stores
         // under the home directory.
         assertTrue(new File(home, "portal").isDirectory());

         // a change of a watched file is told to its listener
         write(space, null, "watched.txt", "1");
         BlockingQueue<DataChangeEvent> events = new ArrayBlockingQueue<>(10);
         DataChangeListener listener = events::add;
         space.addChangeListener(null, "watched.txt", listener, 1);
         // removing another listener of the path leaves this one watching
         DataChangeListener other = e -> {};
         space.addChangeListener(null, "watched.txt", other, 1);
         space.removeChangeListener(null, "watched.txt", other);
         File file = new File(home, "watched.txt");
         write(space, null, "watched.txt", "2");
         // Moving the modification time 5 s ahead makes it differ from the time before, even if
         // both writes fall within one timestamp tick.
         file.setLastModified(file.lastModified() + 5000);
         // poll returns null after 10 seconds without an event, and the next assertion then fails.
         DataChangeEvent evt = events.poll(10, TimeUnit.SECONDS);
         assertNotNull(evt);
         assertEquals("watched.txt", evt.getFile());
         space.removeChangeListener(null, "watched.txt", listener);
         DataSpace.clear();
      });
   }

   @Test
   void noContextConnectionWithoutDatabase(@TempDir File home) throws Exception {
      runIn(home, () -> {
         // No database is configured in this home, so no context connection can be set up; the
         // pool is reset afterwards.
         assertFalse(DBConnectionPool.getDBConnectionPool().initContextConnection());
         DBConnectionPool.reset();
      });
   }

   @Test
   void derbyDataSpace(@TempDir File home) throws Exception {
      System.setProperty("derby.stream.error.file", new File(home, "derby.log").getPath());

      runIn(home, () -> {
         DBConfig config = DBConfig.getDBConfig();
         config.setDatabase("Derby");
         config.setDriver("org.apache.derby.jdbc.EmbeddedDriver");
         config.setURL("jdbc:derby:" + new File(home, "db").getPath() + ";create=true");
         // The class named is the general DBDataSpace, but the instance check below expects the
         // Derby subclass for the Derby database set above.
         config.set("dataspace.class", DBDataSpace.class.getName());
         config.save();

         DataSpace space = DataSpace.getDataSpace();
         assertTrue(space instanceof DerbyDataSpace);
         DBDataSpace dbspace = (DBDataSpace) space;
         // The space is not available until setUp has run.
         assertFalse(dbspace.isAvailable());
         dbspace.setUp();
         assertTrue(dbspace.isAvailable());
         filesAndFolders(space);
         // No portal folder appears under home, so the files went to the database.
         assertFalse(new File(home, "portal").exists());

         // the folders below a_b are moved and deleted with it, and those below acb stay
         assertTrue(space.makeDirectories("a_b/z"));
         assertTrue(space.makeDirectories("acb/z"));
         write(space, "a_b/z", "x.txt", "x");
         write(space, "acb/z", "y.txt", "y");
         assertTrue(space.rename("a_b", "a_c"));
         assertTrue(space.delete(null, "a_c"));
         assertFalse(space.exists("a_c/z", "x.txt"));
         assertEquals("y", read(space, "acb/z", "y.txt"));

         // a stream closed while read reports its end to an array read
         write(space, null, "a.txt", "a");
         InputStream in = space.getInputStream(null, "a.txt");
         in.close();
         // After close, an array read returns -1 for end of stream instead of throwing.
         assertEquals(-1, in.read(new byte[4]));
         DataSpace.clear();
      });
   }
}
