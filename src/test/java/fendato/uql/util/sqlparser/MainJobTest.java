/*
 * Runs the SQL parser two ways: end to end through Main, which takes the SQL file path as its
 * argument and writes XML to the path in the sqlparser.output system property, and directly, by
 * feeding a lexer over a string to the parser's direct_select_stmt_n_rows rule, which fills a
 * UniformSQL. Malformed statements must end in a RecognitionException.
 */
package fendato.uql.util.sqlparser;

import static org.junit.jupiter.api.Assertions.*;

import antlr.RecognitionException;
import fendato.uql.jdbc.UniformSQL;
import java.io.StringReader;
import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SQL parser tool parses a SQL file and writes the parts as XML.
 */
public class MainJobTest {
   /**
    * JUnit gives each test a fresh directory here and removes it afterwards.
    */
   @TempDir
   Path dir;

   @Test
   void parsesSqlFileIntoXml() throws Exception {
      Path sql = dir.resolve("q.sql");
      Path out = dir.resolve("result.xml");
      // The query covers an alias, a left join, a $(state) variable, group by with having, and
      // order by.
      Files.writeString(sql, "select o.id, sum(o.amount) as total from orders o " +
         "left join customers c on o.cust = c.id where o.state = $(state) " +
         "group by o.id having sum(o.amount) > 10 order by total desc");
      System.setProperty("sqlparser.output", out.toString());

      try {
         Main.main(new String[] {sql.toString()});
      }
      finally {
         // Cleared in finally so that later tests in the same JVM do not write to this path.
         System.clearProperty("sqlparser.output");
      }

      String xml = Files.readString(out);
      assertTrue(xml.contains("<column alias=\"total\"><![CDATA[sum(o.amount)]]>"), xml);
      assertTrue(xml.contains("orders o left join customers c on o.cust = c.id"), xml);
      // The variable placeholder passes through into the XML unchanged.
      assertTrue(xml.contains("<where><![CDATA[o.state = $(state)]]></where>"), xml);
      assertTrue(xml.contains("<orderby><![CDATA[total desc]]></orderby>"), xml);
   }

   @Test
   void parsedStatementIsWrittenFromItsParts() throws Exception {
      UniformSQL usql = new UniformSQL();
      new SQLParser(new SQLLexer(new StringReader(
         "SELECT DISTINCT a, b x FROM t1, s.t2 y -- note\n WHERE (a = 'it''s') AND b IN (1, 2)")))
         .direct_select_stmt_n_rows(usql);

      // Keywords and the select list are rewritten in lower case with "as" before the alias, the
      // line comment is dropped, and the where text keeps its case and the doubled quote.
      assertEquals("select distinct a, b as x from t1, s.t2 y " +
         "where (a = 'it''s') AND b IN (1, 2)", usql.getSQLString());
   }

   @Test
   void incompleteStatementIsRejected() {
      // The comma before from leaves a column missing.
      assertThrows(RecognitionException.class, () ->
         new SQLParser(new SQLLexer(new StringReader("select a, from t")))
            .direct_select_stmt_n_rows(new UniformSQL()));
   }

   @Test
   void joinKeywordAtEndIsRejected() {
      // The preemptive timeout runs the parse in another thread and fails the test after ten
      // seconds instead of letting a parse that never returns hang the run.
      assertTimeoutPreemptively(Duration.ofSeconds(10), () ->
         assertThrows(RecognitionException.class, () ->
            new SQLParser(new SQLLexer(new StringReader("select a from t left")))
               .direct_select_stmt_n_rows(new UniformSQL())));
   }
}
