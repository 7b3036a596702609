/*
 * Each test writes a data file and registry files into a temporary directory, runs a query through
 * the repository, and steps through the resulting table row by row. setUp wraps the given data
 * source and query fragments in registry elements and points the environment at the files. It then
 * clears the registries and factory before returning the repository. Several tests write a
 * definition back to the registry and run the query again to see it read the same.
 */
package fendato.uql.text;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.uql.VariableTable;
import fendato.uql.XFactory;
import fendato.uql.XRepository;
import fendato.uql.XTableNode;
import fendato.uql.service.DataSourceRegistry;
import fendato.uql.service.QueryRegistry;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Text and XML data sources read files the test writes, through the
 * registries and the engine.
 */
public class TextQueryJobTest {
   @TempDir
   Path dir;

   private XRepository setUp(String ds, String query) throws Exception {
      // Each fragment is wrapped in a single registry element, so callers pass bare datasource or
      // query elements.
      Files.writeString(dir.resolve("datasource.xml"), "<registry>" + ds + "</registry>");
      Files.writeString(dir.resolve("query.xml"), "<registry>" + query + "</registry>");
      ReportEnv.setProperty("datasource.registry.file",
         dir.resolve("datasource.xml").toString());
      ReportEnv.setProperty("query.registry.file", dir.resolve("query.xml").toString());
      DataSourceRegistry.clear();
      QueryRegistry.clear();
      XFactory.clear();
      return XFactory.getRepository();
   }

   @Test
   void delimitedFileWithHeaderIsTyped() throws Exception {
      Path file = dir.resolve("people.csv");
      Files.writeString(file, "name;age\nann;31\nbob;7\ncy;12\n");
      // Delimiter 59 is the code of ';', the header flag turns the first line into column names,
      // and {integer} types the age column.
      XRepository rep = setUp(
         "<datasource name=\"people\"><ds_text url=\"" + file + "\">" +
         "<request encode=\"UTF8\"><name>all</name>" +
         "<output><![CDATA[name, age {integer}]]></output>" +
         "<header fixed=\"false\" length=\"0\"><![CDATA[true]]></header>" +
         "<delimiter><![CDATA[59]]></delimiter></request></ds_text></datasource>",
         "<query name=\"people\" datasource=\"people\" maxrows=\"2\"><query_text>" +
         "<request>all</request></query_text></query>");

      // maxrows="2" keeps only ann and bob of the three data lines, so the third next() returns
      // false.
      XTableNode table = (XTableNode) rep.execute(rep.bind("u"), "people",
                                                  new VariableTable());
      assertEquals("name", table.getName(0));
      assertEquals(Integer.class, table.getType(1));
      assertTrue(table.next());
      assertEquals("ann", table.getObject(0));
      // This equals the int 31 only because the {integer} output turned the text "31" into an
      // Integer.
      assertEquals(31, table.getObject(1));
      assertTrue(table.next());
      assertEquals("bob", table.getObject(0));
      assertFalse(table.next());

      // the data source written back to the registry reads the same
      rep.updateDataSource(rep.getDataSource("people"), "people");
      // The clears follow the write-back, so the run below reads the rewritten data source and
      // must still type age as Integer.
      DataSourceRegistry.clear();
      QueryRegistry.clear();
      table = (XTableNode) rep.execute(rep.bind("u"), "people", new VariableTable());
      assertEquals(Integer.class, table.getType(1));
      assertTrue(table.next());
      assertEquals(31, table.getObject(1));
   }

   @Test
   void delimiterOfTheQueryIsSaved() throws Exception {
      Path file = dir.resolve("people.txt");
      // The file splits on '|' while the data source says 59 (';'), so only the query's delimiter
      // 124, the code of '|', separates name from age.
      Files.writeString(file, "name|age\nann|31\n");
      XRepository rep = setUp(
         "<datasource name=\"people\"><ds_text url=\"" + file + "\">" +
         "<request encode=\"UTF8\"><name>all</name>" +
         "<output><![CDATA[name, age]]></output>" +
         "<header fixed=\"false\" length=\"0\"><![CDATA[true]]></header>" +
         "<delimiter><![CDATA[59]]></delimiter></request></ds_text></datasource>",
         "<query name=\"people\" datasource=\"people\"><query_text>" +
         "<request>all</request><delimiter>124</delimiter></query_text></query>");

      // the query written back to the registry keeps its own delimiter
      rep.updateQuery(rep.getQuery("people"), "people");
      DataSourceRegistry.clear();
      QueryRegistry.clear();
      XTableNode table = (XTableNode) rep.execute(rep.bind("u"), "people",
                                                  new VariableTable());
      assertTrue(table.next());
      assertEquals("ann", table.getObject(0));
      // With no type in this output, age stays the text "31".
      assertEquals("31", table.getObject(1));
   }

   @Test
   void xmlFileSelectsPathAndColumns() throws Exception {
      Path file = dir.resolve("emp.xml");
      Files.writeString(file, "<employees>" +
         "<employee><name>ann</name><dept>sales</dept><salary>100</salary></employee>" +
         "<employee><name>bob</name><dept>it</dept><salary>200</salary></employee>" +
         "<employee><name>cy</name><dept>sales</dept><salary>300</salary></employee>" +
         "</employees>");
      // The path keeps employees whose dept equals the variable dept, and the select renames
      // salary to pay and types it double.
      XRepository rep = setUp(
         "<datasource name=\"emp\"><ds_xml url=\"" + file.toUri() + "\">" +
         "<request encode=\"UTF8\"><name>all</name></request></ds_xml></datasource>",
         "<query name=\"sales\" datasource=\"emp\"><query_xml request=\"all\">" +
         "<path><![CDATA[employees.employee[dept = $(dept)]]]></path>" +
         "<select><![CDATA[name, salary as pay {double}]]></select>" +
         "</query_xml></query>");

      VariableTable vars = new VariableTable();
      // With dept set to sales, ann and cy match and bob is skipped.
      vars.put("dept", "sales");
      XTableNode table = (XTableNode) rep.execute(rep.bind("u"), "sales", vars);

      assertEquals("pay", table.getName(1));
      assertTrue(table.next());
      assertEquals("ann", table.getObject(0));
      // The salary text 100 comes back as the Double 100.0 because of the {double} type on pay.
      assertEquals(100.0, table.getObject(1));
      assertTrue(table.next());
      assertEquals("cy", table.getObject(0));
      assertFalse(table.next());
   }

   @Test
   void typedXmlIsSelectedWhileRead() throws Exception {
      Path file = dir.resolve("stock.xml");
      StringBuilder xml = new StringBuilder("<stock>");

      // Item i gets qty i*10, so qty > 100 first holds at item 11, and items 11 to 50 match.
      for(int i = 1; i <= 50; i++) {
         xml.append("<item id=\"" + i + "\"><name>n" + i + "</name><qty>" + (i * 10) +
            "</qty></item>");
      }

      Files.writeString(file, xml.append("</stock>").toString());
      XRepository rep = setUp(
         "<datasource name=\"stock\"><ds_xml url=\"" + file + "\">" +
         "<request encode=\"UTF8\"><name>all</name><output type=\"stock\">" +
         "<type name=\"stock\"><element name=\"item\" maxOccurs=\"1000\">" +
         "<attribute name=\"id\" type=\"integer\"/>" +
         "<element name=\"name\" type=\"string\"/>" +
         "<element name=\"qty\" type=\"integer\"/></element></type>" +
         "</output></request></ds_xml></datasource>",
         "<query name=\"big\" datasource=\"stock\" maxrows=\"3\"><query_xml request=\"all\">" +
         "<path><![CDATA[stock.item[qty > 100]]]></path>" +
         "<select><![CDATA[@id, name, qty]]></select></query_xml></query>");

      XTableNode table = (XTableNode) rep.execute(rep.bind("u"), "big", new VariableTable());

      assertEquals(Integer.class, table.getType(2));
      int rows = 0;

      while(table.next()) {
         rows++;
         // Row n of the result is item 10+n: ids 11, 12 and 13 with qty 110, 120 and 130, all
         // Integers from the output type.
         assertEquals(10 + rows, table.getObject(0));
         assertEquals((10 + rows) * 10, table.getObject(2));
      }

      // maxrows="3" stops at three of the forty matching items, and getAppliedMaxRows reports that
      // limit.
      assertEquals(3, rows);
      assertEquals(3, table.getAppliedMaxRows());

      // the output type written back to the registry types the values again
      rep.updateDataSource(rep.getDataSource("stock"), "stock");
      // Cleared after the write-back, so the run below depends on the output type as it was
      // written to the registry.
      DataSourceRegistry.clear();
      QueryRegistry.clear();
      table = (XTableNode) rep.execute(rep.bind("u"), "big", new VariableTable());
      assertTrue(table.next());
      assertEquals(11, table.getObject(0));
      assertEquals(110, table.getObject(2));
   }
}
