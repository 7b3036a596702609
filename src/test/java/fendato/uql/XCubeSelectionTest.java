package fendato.uql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import org.junit.jupiter.api.Test;

/**
 * A cube selection goes to an OLAP processor serialized.
 */
public class XCubeSelectionTest {
   @Test
   void selectionWithPathIsSerialized() throws Exception {
      XCubeSelection sel = XCubeSelections.create("olap", "Sales");
      sel.addDimension("Time");
      sel.getPath("Time").addElement("Year", "2004");
      ByteArrayOutputStream buf = new ByteArrayOutputStream();

      try(ObjectOutputStream out = new ObjectOutputStream(buf)) {
         out.writeObject(sel);
      }

      try(ObjectInputStream in =
          new ObjectInputStream(new ByteArrayInputStream(buf.toByteArray())))
      {
         XCubeSelection sel2 = (XCubeSelection) in.readObject();
         XCubeSelection.PathElement elem = sel2.getPath("Time").getElementAt(0);
         assertEquals("Year", elem.getLevel());
         assertEquals("2004", elem.getValue());
      }
   }
}
