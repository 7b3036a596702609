/*
 * Registers a Java class as an object data source and defines a query that calls one of its
 * methods, filters the returned list by a path and selects bean properties as columns, then runs
 * the query through the repository. Each test writes its own registry files into a fresh temporary
 * directory, points ReportEnv at them, and clears the registries and XFactory so the repository
 * reads them anew. One test checks the rows, and the other checks that an exception thrown by the
 * method comes out of execute.
 */
package fendato.uql.object;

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
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A Java object data source calls a method of a registered class and turns
 * the returned beans into rows.
 */
public class ObjectQueryJobTest {
   /**
    * The class of the data source.
    */
   public static class People {
      /**
       * Three people, two of them 18 or older, so the adults query keeps ann and cy.
       */
      public List getPeople() {
         return Arrays.asList(new Person("ann", 31), new Person("bo", 7),
                              new Person("cy", 42));
      }
   }

   /**
    * The class of a data source whose method fails.
    */
   public static class Broken {
      public List getPeople() {
         // Thrown on every call, so execute must fail rather than return an empty table.
         throw new IllegalStateException("no people");
      }
   }

   /**
    * A returned bean.
    */
   public static class Person {
      Person(String name, int age) {
         this.name = name;
         this.age = age;
      }

      /**
       * The selected names Name and Age match these public getters.
       */
      public String getName() {
         return name;
      }

      public int getAge() {
         return age;
      }

      private String name;
      private int age;
   }

   @TempDir
   Path dir;

   @Test
   void beansBecomeRowsFilteredByThePath() throws Exception {
      Files.writeString(dir.resolve("datasource.xml"),
         "<registry><datasource name=\"people\"><ds_object serverclass=\"" +
         People.class.getName() + "\"><method name=\"getPeople\"/></ds_object>" +
         "</datasource></registry>");
      // The path keeps the elements of _output_ whose Age is at least $(min), and the select takes
      // Name and Age in that order.
      Files.writeString(dir.resolve("query.xml"),
         "<registry><query name=\"adults\" datasource=\"people\"><query_object>" +
         "<method>getPeople</method><path><![CDATA[_output_[Age >= $(min)]]]></path>" +
         "<select><![CDATA[Name, Age]]></select></query_object></query></registry>");
      ReportEnv.setProperty("datasource.registry.file",
         dir.resolve("datasource.xml").toString());
      ReportEnv.setProperty("query.registry.file", dir.resolve("query.xml").toString());
      DataSourceRegistry.clear();
      QueryRegistry.clear();
      XFactory.clear();

      XRepository rep = XFactory.getRepository();
      VariableTable vars = new VariableTable();
      // With min 18, bo at 7 is dropped, and ann and cy remain in list order.
      vars.put("min", 18);
      XTableNode table = (XTableNode) rep.execute(rep.bind("u"), "adults", vars);

      assertEquals("Name", table.getName(0));
      assertTrue(table.next());
      assertEquals("ann", table.getObject(0));
      // The int age comes back as an Integer, so it equals 31.
      assertEquals(31, table.getObject(1));
      assertTrue(table.next());
      assertEquals("cy", table.getObject(0));
      assertFalse(table.next());
   }

   @Test
   void failingMethodFailsTheQuery() throws Exception {
      Files.writeString(dir.resolve("datasource.xml"),
         "<registry><datasource name=\"people\"><ds_object serverclass=\"" +
         Broken.class.getName() + "\"><method name=\"getPeople\"/></ds_object>" +
         "</datasource></registry>");
      // The path _output_ has no condition, so nothing is filtered and any failure comes from the
      // method call.
      Files.writeString(dir.resolve("query.xml"),
         "<registry><query name=\"all\" datasource=\"people\"><query_object>" +
         "<method>getPeople</method><path><![CDATA[_output_]]></path>" +
         "<select><![CDATA[Name]]></select></query_object></query></registry>");
      ReportEnv.setProperty("datasource.registry.file",
         dir.resolve("datasource.xml").toString());
      ReportEnv.setProperty("query.registry.file", dir.resolve("query.xml").toString());
      DataSourceRegistry.clear();
      QueryRegistry.clear();
      XFactory.clear();

      XRepository rep = XFactory.getRepository();
      assertThrows(Exception.class,
                   () -> rep.execute(rep.bind("u"), "all", new VariableTable()));
   }
}
