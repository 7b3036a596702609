package fendato.report.internal.binding;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.io.helper.filter.FormulaFieldAttrHelper;
import fendato.uql.erm.AbstractDataRef;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

class FormulaFieldTest {
   /**
    * A script that holds "]]>", as an index into an index followed by a
    * comparison does, is saved and read back whole, both as a formula field
    * and as a formula column of a table.
    */
   @Test
   void scriptWithCdataEndIsSavedAndReadBack() throws Exception {
      String script = "data[row[0]]>0";
      StringWriter out = new StringWriter();
      new FormulaField("Big", script).writeXML(new PrintWriter(out, true));
      FormulaField field = (FormulaField) AbstractDataRef.createDataRef(parse(out));
      assertEquals(script, field.getScript());

      FormulaFieldAttr attr = new FormulaFieldAttr();
      attr.add(new FormulaField("Big", script));
      out = new StringWriter();
      attr.writeXML(new PrintWriter(out, true));
      attr = (FormulaFieldAttr) new FormulaFieldAttrHelper().read(parse(out), null);
      assertEquals(script, attr.fieldAt(0).getScript());
   }

   private static Element parse(StringWriter xml) throws Exception {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder()
         .parse(new InputSource(new StringReader(xml.toString()))).getDocumentElement();
   }
}
