/*
 * Runs the same store, read, rename and remove sequence against each kind of storage. Each test
 * body runs inside a thread group keyed to a temporary home directory, and errors are carried back
 * to the JUnit thread. The file case then checks that replaced records are compacted away when the
 * file is closed. The Derby case then checks the timestamp table.
 */
package fendato.util;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.util.db.DBConfig;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Indexed storage jobs: the file storage (a record file) and the database
 * storage (Derby), chosen by the storage.class setting.
 */
class IndexedStorageTest {
   /**
    * Run a test body in a thread group keyed to a home directory.
    */
   static void runIn(File home, ThrowingRunnable body) throws Exception {
      ThreadGroup group = new ThreadGroup("test");
      // Keys the group to the home path, which the body's storage lookups run under.
      KeyRing.setKey(group, home.getAbsolutePath());
      Throwable[] error = new Throwable[1];
      // The body runs in the group's thread, so its errors are caught there and held in a one-slot
      // array.
      Tool.invokeThread(group, () -> {
         try {
            ReportEnv.setProperty("sree.home", home.getAbsolutePath());
            body.run();
         }
         catch(Throwable ex) {
            error[0] = ex;
         }
      });

      // Checked exceptions are rethrown as they are; any other Throwable, assertion failures
      // included, is wrapped in an AssertionError.
      if(error[0] instanceof Exception) {
         throw (Exception) error[0];
      }
      else if(error[0] != null) {
         throw new AssertionError(error[0]);
      }
   }

   interface ThrowingRunnable {
      void run() throws Exception;
   }

   static ItemList list(String... items) {
      ItemList list = new ItemList("names");

      for(String item : items) {
         list.addItem(item);
      }

      return list;
   }

   /**
    * Expects an empty storage and leaves it empty again.
    */
   static void storeAndRead(IndexedStorage storage) throws Exception {
      storage.putXMLSerializable("a/list", list("x", "y & z"));
      storage.putSerializable("a/number", Integer.valueOf(42));

      ItemList read = (ItemList) storage.getXMLSerializable("a/list", false);
      assertEquals(2, read.size());
      assertEquals("y & z", read.getItem(1));
      assertEquals(42, storage.getSerializable("a/number"));
      // A missing key reads as null rather than failing.
      assertNull(storage.getXMLSerializable("none", false));
      assertEquals(2, storage.size());

      assertTrue(storage.rename("a/number", "b/number", false));
      assertFalse(storage.contains("a/number"));
      // Renaming onto an existing key fails without the overwrite flag and succeeds with it.
      assertFalse(storage.rename("b/number", "a/list", false));
      assertTrue(storage.rename("b/number", "a/list", true));
      assertEquals(42, storage.getSerializable("a/list"));
      assertTrue(storage.remove("a/list"));
      assertEquals(0, storage.size());
   }

   @Test
   void fileStorage(@TempDir File home) throws Exception {
      runIn(home, () -> {
         Properties prop = new Properties();
         File file = new File(home, "asset.dat");
         prop.setProperty("storage.path", file.getPath());
         // With only storage.path set, the factory returns file storage.
         IndexedStorage storage = AbstractIndexedStorage.getIndexedStorage(prop);
         assertTrue(storage instanceof FileIndexedStorage);
         storeAndRead(storage);

         // the records stay in the file, which is written anew without the replaced ones
         storage.putXMLSerializable("kept", list("old"));
         storage.putXMLSerializable("kept", list("k"));
         long length = file.length();
         storage.close();
         assertTrue(file.length() < length);
         // Reopening shows only "kept" remains, since storeAndRead removed everything else.
         IndexedStorage again = new FileIndexedStorage(file, true);
         assertEquals("k", ((ItemList) again.getXMLSerializable("kept", false)).getItem(0));
         assertEquals(1, again.size());
      });
   }

   @Test
   void derbyStorage(@TempDir File home) throws Exception {
      // Set before Derby starts, so its log goes into the temporary home.
      System.setProperty("derby.stream.error.file", new File(home, "derby.log").getPath());

      runIn(home, () -> {
         DBConfig config = DBConfig.getDBConfig();
         config.setDatabase("Derby");
         config.setDriver("org.apache.derby.jdbc.EmbeddedDriver");
         // create=true makes Derby create the database on first connect.
         config.setURL("jdbc:derby:" + new File(home, "db").getPath() + ";create=true");
         // storage.class chooses database storage for the generic factory checked below.
         config.set("storage.class", DBIndexedStorage.class.getName());
         config.save();

         DBIndexedStorage storage = AbstractIndexedStorage.getDBIndexedStorage();
         // The storage is unavailable until setUp has run.
         assertFalse(storage.isAvailable());
         storage.setUp();
         assertTrue(storage.isAvailable());
         assertSame(storage.getClass(), AbstractIndexedStorage.getIndexedStorage().getClass());
         storeAndRead(storage);
         storage.putXMLSerializable("t", list("t"));
         // A write records a positive timestamp.
         assertTrue(storage.lastModified() > 0);

         // without the timestamp table the removal is rolled back and reported as failed
         java.sql.Connection conn = storage.getPool().getConnection();
         storage.executeUpdate(conn, "DROP TABLE indexStorageLastModified");
         // Committed and released to the pool before remove takes its own connection.
         conn.commit();
         storage.getPool().releaseConnection(conn);
         assertFalse(storage.remove("t"));
         assertTrue(storage.contains("t"));
      });
   }
}
