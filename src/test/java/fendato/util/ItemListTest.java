/*
 * Checks that an item holding the CDATA end marker "]]>" survives being written by
 * ItemList.writeXML, parsed by Tool.parseXML and read back by ItemList.parseXML.
 */
package fendato.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ItemListTest {
   @Test
   void textWithCdataEndReadsBack() throws Exception {
      ItemList list = new ItemList("names");
      list.addItem("a]]>b");
      StringWriter out = new StringWriter();
      PrintWriter writer = new PrintWriter(out);
      list.writeXML(writer);
      // Flushing before out.toString() makes sure everything writeXML printed has reached the
      // StringWriter.
      writer.flush();

      ItemList read = new ItemList();
      read.parseXML(Tool.parseXML(new ByteArrayInputStream(
         out.toString().getBytes(StandardCharsets.UTF_8))).getDocumentElement());
      assertEquals("a]]>b", read.getItem(0));
   }
}
