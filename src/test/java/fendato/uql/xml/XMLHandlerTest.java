package fendato.uql.xml;

import fendato.uql.VariableTable;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLHandlerTest {
   @TempDir
   Path dir;

   /**
    * A file path takes a variable's value as it is, not url encoded.
    */
   @Test
   void filePathTakesVariableAsItIs() throws Exception {
      Files.writeString(dir.resolve("my orders.xml"), "<orders/>");
      XMLDataSource ds = new XMLDataSource();
      ds.setURL(dir + "/$(file)");
      VariableTable vars = new VariableTable();
      vars.put("file", "my orders.xml");
      new XMLHandler().testDataSource(ds, vars);
   }
}
