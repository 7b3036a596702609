/*
 * Drives the report servlet in-process through ServletFixture requests, as the viewer's map script
 * would, to show and change a map element of a report. startServlet points sree.home, the key ring
 * and the replet registry at a fresh temporary folder and registers two code replets, each with
 * one map bound to a small sales table. view opens the report and scrapes its MapView call for the
 * report ID and element ID, which every later map op needs. post, change and image then send
 * map_info, map_links, map_change and map_image and fetch the image file, and painted counts the
 * pixels in one color to tell whether features were drawn.
 */
package fendato.sree.web;

import static fendato.sree.web.ServletFixture.get;
import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.report.ReportSheet;
import fendato.report.StyleSheet;
import fendato.report.internal.MapElementDef;
import fendato.report.internal.binding.BaseField;
import fendato.report.internal.binding.MapBindingAttr;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.io.Builder;
import fendato.report.lens.DefaultTableLens;
import fendato.sree.BasicReplet;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.XMLContainer;
import fendato.uql.XFactory;
import fendato.uql.service.DataSourceRegistry;
import fendato.uql.service.QueryRegistry;
import fendato.util.KeyRing;
import fendato.util.Tool;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MapServiceTest {
   /**
    * JUnit gives each test its own folder; the registries, key ring and, in the query test, the
    * data source, query and template files all live in it.
    */
   @TempDir
   Path home;

   /**
    * A replet of the test: the sales of two states on a map of the states
    * of the map database the build ships.
    */
   public static class SalesMapReplet extends BasicReplet {
      public ReportSheet createReport(RepletRequest req) {
         StyleSheet report = new StyleSheet();
         MapElementDef map = new MapElementDef(report, null, 4, 2);
         // Layer "3" with State as the geography column; the sales column is summed.
         map.setBindingAttr(binding("3", "State"));
         // California gets 100 and Nevada 50.
         map.setTable(salesTable("State", "California", "Nevada"));
         report.addElement(map);
         return report;
      }
   }

   /**
    * A replet of the test: the sales of a nation on a map of the nations.
    */
   public static class NationMapReplet extends BasicReplet {
      public ReportSheet createReport(RepletRequest req) {
         StyleSheet report = new StyleSheet();
         MapElementDef map = new MapElementDef(report, null, 4, 2);
         map.setBindingAttr(binding("2", "Nation"));
         // One data row, United States with 100.
         map.setTable(salesTable("Nation", "United States"));
         report.addElement(map);
         return report;
      }
   }

   /**
    * The sales of places of a layer: 100, 50 ...
    */
   private static DefaultTableLens salesTable(String layer, String... places) {
      // One extra row for the header, so two places give a 3 by 2 table.
      DefaultTableLens data = new DefaultTableLens(places.length + 1, 2);
      data.setHeaderRowCount(1);
      data.setObject(0, 0, layer);
      data.setObject(0, 1, "Sales");

      for(int r = 1; r <= places.length; r++) {
         data.setObject(r, 0, places[r - 1]);
         // Integer division by the row number: rows 1, 2 and 3 get 100, 50 and 33.
         data.setObject(r, 1, Integer.valueOf(100 / r));
      }

      return data;
   }

   /**
    * The binding of a map of a layer (by its id) with the sales, summed.
    */
   private static MapBindingAttr binding(String layer, String column) {
      try {
         MapBindingAttr binding = new MapBindingAttr();
         // The binding is parsed from inline XML; ref writes each field's own XML element, and the
         // starting zoom level is 12.0.
         binding.parseXML(Tool.parseXML(new StringReader(
            "<bindingAttr class=\"MapBindingAttr\" type=\"3\">" +
            "<filter class=\"MapAttr\" zoomLevel=\"12.0\" viewX=\"-5\" viewY=\"-2.5\" " +
            "formula=\"Sum\">" +
            "<geography layer=\"" + layer + "\">" + ref(column) + "</geography>" +
            "<aggregate>" + ref("Sales") + "</aggregate></filter></bindingAttr>"))
            .getDocumentElement());
         return binding;
      }
      catch(Exception ex) {
         // Wrapped unchecked so createReport can call binding without declaring exceptions.
         throw new RuntimeException(ex);
      }
   }

   /**
    * The viewer's page of a report with a map holds the map's view; the map
    * ops answer for it: its control page, its info (the bound layer), its
    * image (the states painted) and its links, and a change of its zoom is
    * kept in its info.
    */
   @Test
   void viewerShowsAndChangesTheMapOfAReport() throws Exception {
      ServletRepository servlet = startServlet();
      ServletFixture.Request open = new ServletFixture.Request("GET", "/sree/reports")
         .param("op", "replet").param("name", "SalesMap");
      // Group 1 is the report ID and group 2 the map element's ID.
      Matcher view = view(servlet, open);
      String id = view.group(1);
      String eid = view.group(2);

      // map_control takes the IDs as byte-encoded query parameters, while post sends them raw in
      // an XML body.
      String control = get(servlet, new ServletFixture.Request("GET", "/sree/reports")
         .session(open).param("op", "map_control").param("ID", Tool.byteEncode(id))
         .param("eid", Tool.byteEncode(eid)));
      assertTrue(control.contains("var mapId = \"" + eid + "\"") && control.contains("\"map_image\""),
                 control);

      String info = post(servlet, open, "map_info", id, eid);
      assertTrue(info.contains("name=\"State\"") && info.contains("zoomLevel"), info);

      // The image is fetched through the URL that map_image answers, not built directly.
      BufferedImage img = image(servlet, open, id, eid);
      // the two states fill most of the view in the features' color
      assertTrue(painted(img) > img.getWidth() * img.getHeight() / 3, "map not painted");

      String links = post(servlet, open, "map_links", id, eid);
      assertFalse(links.contains("<error>") || links.contains("does not exist"), links);

      // The zoom change is checked by reading map_info again afterwards, not from map_change's
      // answer.
      String changed = change(servlet, open, id, eid, info, "2.0");
      assertFalse(changed.contains("<error>"), changed);
      assertTrue(post(servlet, open, "map_info", id, eid).contains("<zoomLevel value=\"2.0\"/>"));
   }

   /**
    * The default view (zoom level 0) of a map of states and of a map of
    * nations finds the features enclosing the data in the map database's
    * layers, and the map's image shows them.
    */
   @Test
   void defaultViewOfMapsOfStatesAndNations() throws Exception {
      ServletRepository servlet = startServlet();

      // Each pair is a replet name and the layer column its info must name.
      for(String[] map : new String[][] {{"SalesMap", "State"}, {"NationMap", "Nation"}}) {
         ServletFixture.Request open = new ServletFixture.Request("GET", "/sree/reports")
            .param("op", "replet").param("name", map[0]);
         Matcher view = view(servlet, open);
         String id = view.group(1);
         String eid = view.group(2);
         String info = post(servlet, open, "map_info", id, eid);
         assertTrue(info.contains("name=\"" + map[1] + "\""), info);
         // A zoom level of 0.0 asks the map for its default view.
         String changed = change(servlet, open, id, eid, info, "0.0");
         assertFalse(changed.contains("<error>"), changed);
         // Here any painted pixel passes, unlike the one-third rule of the first test.
         assertTrue(painted(image(servlet, open, id, eid)) > 0, map[0] + " not painted");
      }
   }

   /**
    * Changes the map to a zoom level through the map control's map_change.
    */
   private static String change(ServletRepository servlet, ServletFixture.Request open,
                                String id, String eid, String info, String zoom)
      throws Exception
   {
      // Only the first zoomLevel element is replaced, so the rest of the info is sent back
      // unchanged.
      String zoomed = info.replaceFirst("<zoomLevel value=\"[^\"]*\"/>",
                                        "<zoomLevel value=\"" + zoom + "\"/>");
      // The body is cut from "<mapInfo>" through "</mapInfo>"; the +10 is that closing tag's
      // length. If either tag is absent, indexOf gives -1 and substring throws.
      return get(servlet, new ServletFixture.Request("POST", "/sree/reports")
         .session(open).param("op", "map_change").param("ID", Tool.byteEncode(id))
         .param("eid", Tool.byteEncode(eid))
         .body(zoomed.substring(zoomed.indexOf("<mapInfo>"), zoomed.indexOf("</mapInfo>") + 10)
               .getBytes(StandardCharsets.UTF_8)));
   }

   /**
    * The map's image as the map control shows it: map_image, then its file.
    */
   private static BufferedImage image(ServletRepository servlet, ServletFixture.Request open,
                                      String id, String eid) throws Exception
   {
      String image = post(servlet, open, "map_image", id, eid);
      // The answer is byte-decoded first; the name runs up to the next "&", so the URL must have a
      // parameter after it.
      Matcher url = Pattern.compile("op=ImageFile&name=([^&]*)&")
         .matcher(Tool.byteDecode(image));
      assertTrue(url.find(), image);
      ServletFixture.Response png = new ServletFixture.Response();
      // service is called directly with ImageType png, and the body is read back as bytes.
      servlet.service(new ServletFixture.Request("GET", "/sree/reports").session(open)
         .param("op", "ImageFile").param("name", URLDecoder.decode(url.group(1), "UTF-8"))
         .param("ImageType", "png").proxy(), png.proxy());
      BufferedImage img = ImageIO.read(new ByteArrayInputStream(png.bytes()));
      // ImageIO.read returns null when the bytes are no readable image, so a bad answer fails here
      // with the map_image text.
      assertNotNull(img, image);
      return img;
   }

   /**
    * A map of a template bound to a query of the registry gets the query's
    * rows when the report runs: its info has the bound layer.
    */
   @Test
   void queryBoundMapOfATemplateHasItsRows() throws Exception {
      ServletRepository servlet = startServlet();
      // Derby's log goes into the temporary folder.
      System.setProperty("derby.stream.error.file", home.resolve("derby.log").toString());
      // An in-memory database that the first connection creates; its rows match those of
      // salesTable.
      String url = "jdbc:derby:memory:statemap;create=true";

      try(Connection conn = DriverManager.getConnection(url);
          Statement stmt = conn.createStatement())
      {
         stmt.execute("create table sales(state varchar(20), sales int)");
         stmt.execute("insert into sales values ('California', 100), ('Nevada', 50)");
      }

      Files.writeString(home.resolve("datasource.xml"), "<registry><datasource name=\"shop\">" +
         "<ds_jdbc url=\"" + url + "\" driver=\"org.apache.derby.iapi.jdbc.AutoloadedDriver\"" +
         " requireLogin=\"false\"/></datasource></registry>");
      // The SQL aliases are quoted so the columns are named exactly State and Sales, the fields
      // the binding refers to.
      Files.writeString(home.resolve("query.xml"), "<registry><query name=\"sales\" " +
         "datasource=\"shop\"><query_jdbc><sql><![CDATA[select state as \"State\", " +
         "sales as \"Sales\" from sales]]></sql></query_jdbc></query></registry>");
      ReportEnv.setProperty("datasource.registry.file", home.resolve("datasource.xml").toString());
      ReportEnv.setProperty("query.registry.file", home.resolve("query.xml").toString());
      DataSourceRegistry.clear();
      QueryRegistry.clear();
      // The clear calls come only after both registry file properties point at the new files.
      XFactory.clear();

      StyleSheet report = new StyleSheet();
      MapBindingAttr binding = binding("3", "State");
      // The map's data comes from query "sales" of data source "shop" rather than from a table set
      // on the element.
      binding.setSourceAttr(new SourceAttr(SourceAttr.NORMAL, "shop", "sales"));
      MapElementDef map = new MapElementDef(report, null, 4, 2);
      map.setBindingAttr(binding);
      report.addElement(map);

      try(OutputStream out = Files.newOutputStream(Files.createDirectories(
         home.resolve("templates")).resolve("statemap.srt")))
      {
         // The report is written as a template file for the registry entry below.
         Builder.getBuilder(1, out).write(report);
      }

      RepletRegistry reg = RepletRegistry.getRegistry();
      // The template replet is registered, then tied to the file name written above, and saved
      // before the report is opened.
      reg.register("StateMap", RepletRegistry.TEMPLATE_REPLET, null, null, null, null, null);
      reg.setTemplate("StateMap", "statemap.srt");
      reg.save();
      ServletFixture.Request open = new ServletFixture.Request("GET", "/sree/reports")
         .param("op", "replet").param("name", "StateMap");
      Matcher view = view(servlet, open);

      String info = post(servlet, open, "map_info", view.group(1), view.group(2));
      assertTrue(info.contains("name=\"State\"") && info.contains("zoomLevel"), info);
   }

   /**
    * The map's view in the viewer's page of a report: its report and element.
    */
   private static Matcher view(ServletRepository servlet, ServletFixture.Request open)
      throws Exception
   {
      // The first answer may be a loading page whose reload link carries the report ID.
      String page = get(servlet, open);
      Matcher reload = Pattern.compile("op=Page&ID=([^&]*)&").matcher(page);

      // the page shows that it is loading until the report is generated
      for(int i = 0; i < 100 && !page.contains("new MapView(") && reload.find(0); i++) {
         Thread.sleep(100);
         page = get(servlet, new ServletFixture.Request("GET", "/sree/reports").session(open)
            .param("op", "Page").param("ID", reload.group(1)).param("pn", "0")
            .param("mode", "0"));
      }

      // Skips two integers, takes the first quoted string as the report ID, skips the second and
      // takes the third as the element ID.
      Matcher view = Pattern.compile("new MapView\\(document, -?\\d+, -?\\d+, \"([^\"]*)\", " +
         "\"[^\"]*\", \"([^\"]*)\"").matcher(page);
      assertTrue(view.find(), page);
      return view;
   }

   /**
    * The pixels of an image in the features' default color.
    */
   private static int painted(BufferedImage img) {
      int count = 0;

      for(int x = 0; x < img.getWidth(); x++) {
         for(int y = 0; y < img.getHeight(); y++) {
            // The alpha byte is masked off so only the RGB value is compared.
            if((img.getRGB(x, y) & 0xffffff) == 0xf2efe9) {
               count++;
            }
         }
      }

      return count;
   }

   /**
    * Renders a field's XML into a string so binding can embed it in the binding XML.
    */
   private static String ref(String name) {
      StringWriter buf = new StringWriter();
      PrintWriter writer = new PrintWriter(buf);
      new BaseField(name).writeXML(writer);
      writer.flush();
      return buf.toString();
   }

   /**
    * Posts the map's request as the viewer's map script does.
    */
   private static String post(ServletRepository servlet, ServletFixture.Request session,
                              String op, String id, String eid) throws Exception
   {
      // The body is an XMLContainer with the report and map IDs plus zoom and page index both "1";
      // the op goes in the query string.
      XMLContainer map = new XMLContainer();
      map.put("repletId", id);
      map.put("mapId", eid);
      map.put("zoom", "1");
      map.put("pageIndex", "1");
      StringWriter xml = new StringWriter();
      map.writeXML(new PrintWriter(xml));
      // The request shares the session of the opening request, so the servlet finds the report it
      // generated.
      return get(servlet, new ServletFixture.Request("POST", "/sree/reports").session(session)
         .param("op", op).body(xml.toString().getBytes(StandardCharsets.UTF_8)));
   }

   private ServletRepository startServlet() throws Exception {
      // Every setting points at the temporary folder before the registry and repository are
      // cleared and the registry is built again.
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      RepletRegistry.clear();
      SUtil.clearRepletRepository();
      RepletRegistry reg = RepletRegistry.getRegistry();
      // The code replets are registered by class name and saved so the servlet finds them.
      reg.register("SalesMap", SalesMapReplet.class.getName(), null, null, null, null, null);
      reg.register("NationMap", NationMapReplet.class.getName(), null, null, null, null, null);
      reg.save();

      ServletRepository servlet = new ServletRepository();
      // The servlet is initialized with a config named "Replets" whose sree.home parameter is the
      // temporary folder.
      servlet.init(ServletFixture.config("Replets", Map.of("sree.home", home.toString()),
                                         home.toFile()));
      return servlet;
   }
}
