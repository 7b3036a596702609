package fendato.sree.internal;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.report.StylePage;
import fendato.report.internal.ReportGenerator;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.util.KeyRing;

import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IndexingEngineTest {
   @TempDir
   Path home;

   private static String[] names(ArchiveSearchResult[] res) {
      String[] names = new String[res.length];

      for(int i = 0; i < res.length; i++) {
         names[i] = res[i].getName() + "@" + res[i].getVersion();
      }

      return names;
   }

   /**
    * The texts of an archived report's pages go into the Lucene index; a
    * search finds the report by a value on its last page, a renamed archive
    * is found under its new name, and an unindexed one is not found.
    */
   @Test
   void indexesSearchesRenamesAndUnindexes() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("index.directory", home.resolve("idx").toString());

      Vector pages = new Vector();
      Enumeration en = ReportGenerator.generateAll(AnalyticEngineTest.sales("Sales of NJ"));

      while(en.hasMoreElements()) {
         pages.add(en.nextElement());
      }

      IndexingEngine engine = IndexingEngine.getIndexingEngine();
      engine.indexStylePages("r1", "Sales/NJ", "1",
         (StylePage[]) pages.toArray(new StylePage[0]), "ann");
      ReportSearchEngine search = ReportSearchEngine.getReportSearchEngine();

      assertArrayEquals(new String[] {"Sales/NJ@1"}, names(search.searchReports("row200", "ann")));
      assertEquals(0, search.searchReports("row201", "ann").length);
      assertEquals(0, search.searchReports("", "ann").length);

      engine.renameArchive("Sales/NJ", "1", "Sales/New Jersey", "2", "ann");
      assertArrayEquals(new String[] {"Sales/New Jersey@2"},
                        names(search.searchReports("row200", "ann")));

      engine.unindexArchive("Sales/New Jersey", null, "ann");
      assertEquals(0, search.searchReports("row200", "ann").length);

      // closed as the server closes it, so no later message of another thread opens sree.log here
      SreeLog.dispose();
   }
}
