package fendato.sree.internal;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.report.ReportSheet;
import fendato.report.StyleSheet;
import fendato.report.io.Builder;
import fendato.report.lens.DefaultTableLens;
import fendato.sree.AnalyticRepository;
import fendato.sree.BasicReplet;
import fendato.sree.PageLocation;
import fendato.sree.RepletException;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRepository;
import fendato.sree.RepletRequest;
import fendato.sree.SearchCondition;
import fendato.sree.SreeEnv;
import fendato.util.KeyRing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnalyticEngineTest {
   @TempDir
   static Path home;

   /**
    * A replet of the test: a title with the state of its init request (the
    * one registered) and a table long enough to flow over several pages.
    */
   public static class SalesReplet extends BasicReplet {
      public void init(RepletRequest req) throws RepletException {
         super.init(req);
         state = req.getString("state");
      }

      public ReportSheet createReport(RepletRequest req) {
         return sales("Sales of " + state);
      }

      private String state;
   }

   static StyleSheet sales(String title) {
      DefaultTableLens lens = new DefaultTableLens(201, 2);
      lens.setHeaderRowCount(1);
      lens.setObject(0, 0, "Name");
      lens.setObject(0, 1, "Total");

      for(int r = 1; r <= 200; r++) {
         lens.setObject(r, 0, "row" + r);
         lens.setObject(r, 1, Integer.valueOf(r * 10));
      }

      StyleSheet report = new StyleSheet();
      report.addText(title);
      report.addNewline(1);
      report.addTable(lens);
      return report;
   }

   @BeforeAll
   static void setUp() {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      RepletRegistry.clear();
      SUtil.clearRepletRepository();
   }

   /**
    * A replet registered in the server's registry is created and run by the
    * in-process engine that SUtil hands out (wrapped with reconnect by
    * SmartRepository); its pages are counted and read, a text is found on the
    * page it is on, and the report is exported as CSV.
    */
   @Test
   void registersRunsPagesSearchesAndExports() throws Exception {
      RepletRegistry reg = RepletRegistry.getRegistry();
      RepletRequest init = new RepletRequest("init");
      init.setParameter("state", "NJ");
      reg.register("Sales/NJ", SalesReplet.class.getName(), null, null, null, init, null);
      reg.save();

      AnalyticRepository engine = SUtil.getRepletRepository();
      assertTrue(engine instanceof AnalyticEngine);
      assertSame(engine, SUtil.getRepletRepository());
      AnalyticRepository repo = new SmartRepository(engine);

      Object id = repo.createReplet("Sales/NJ", null, RepletRepository.REPLET);
      repo.generateReplet(id, new RepletRequest("create"));
      int count = repo.getPageCount(id);
      assertTrue(count > 1, "pages: " + count);
      assertNotNull(repo.getPage(id, count - 1));

      PageLocation title = repo.find(id, SearchCondition.compare(
         SearchCondition.CONTAIN, "Sales of NJ"), null);
      assertNotNull(title);
      assertEquals(0, title.getPageIndex());
      PageLocation last = repo.find(id, SearchCondition.compare(
         SearchCondition.CONTAIN, "row200"), null);
      assertEquals(count - 1, last.getPageIndex());
      assertNull(repo.find(id, SearchCondition.compare(
         SearchCondition.CONTAIN, "row201"), null));

      Object rid = repo.export(id, Builder.getType("csv"));
      ByteArrayOutputStream csv = new ByteArrayOutputStream();
      long len = repo.getResourceLength(rid);
      byte[] block;

      while((block = repo.nextBlock(rid)) != null && block.length > 0) {
         csv.write(block);
      }

      assertEquals(len, csv.size());
      String text = csv.toString("UTF-8");
      assertTrue(text.contains("row1") && text.contains("2000"), text);

      repo.destroy(id, 0);
   }

   /**
    * A replet id is name.time-@n: the report title is the name before the
    * last '.' (RepletService) and the admin's list of active reports reads
    * the open time between that '.' and "-@".
    */
   @Test
   void repletIdCarriesNameAndOpenTime() throws Exception {
      RepletRegistry.getRegistry().register("Sales/ID", SalesReplet.class.getName(),
         null, null, null, null, null);
      long before = System.currentTimeMillis();
      AnalyticRepository repo = SUtil.getRepletRepository();
      String id = repo.createReplet("Sales/ID", null, RepletRepository.REPLET).toString();
      String head = id.substring(0, id.lastIndexOf('@'));
      int dot = head.lastIndexOf('.');

      assertEquals("Sales/ID", head.substring(0, dot));
      long open = Long.parseLong(head.substring(dot + 1, head.length() - 1));
      assertTrue(open >= before && open <= System.currentTimeMillis(), id);
      repo.destroy(id, 0);
   }

   /**
    * A template written by the test into the data space's templates folder
    * and registered as a template replet is read and run by the engine.
    */
   @Test
   void runsATemplateReplet() throws Exception {
      File srt = home.resolve("templates").resolve("west.srt").toFile();
      srt.getParentFile().mkdirs();

      try(OutputStream out = new FileOutputStream(srt)) {
         Builder.getBuilder(1, out).write(sales("West region"));
      }

      RepletRegistry reg = RepletRegistry.getRegistry();
      reg.register("Sales/West", RepletRegistry.TEMPLATE_REPLET, null, null, null, null, null);
      reg.setTemplate("Sales/West", "west.srt");

      AnalyticRepository repo = new SmartRepository(SUtil.getRepletRepository());
      Object id = repo.createReplet("Sales/West", null, RepletRepository.REPLET);
      repo.generateReplet(id, new RepletRequest("create"));

      assertTrue(repo.getPageCount(id) > 1);
      assertNotNull(repo.find(id, SearchCondition.compare(
         SearchCondition.CONTAIN, "West region"), null));
      repo.destroy(id, 0);
   }
}
