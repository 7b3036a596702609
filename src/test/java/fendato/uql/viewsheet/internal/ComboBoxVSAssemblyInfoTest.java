package fendato.uql.viewsheet.internal;

import static org.junit.jupiter.api.Assertions.*;

import fendato.uql.viewsheet.ListData;
import fendato.uql.viewsheet.VSFormat;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Font;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * A combo box of a viewsheet is stored as XML: its choices, its selection
 * and its formats must read back, and a selection that is no longer a
 * choice falls back to the first one.
 */
class ComboBoxVSAssemblyInfoTest {
   @Test
   void xmlRoundTripKeepsChoicesSelectionAndFormat() throws Exception {
      ComboBoxVSAssemblyInfo info = new ComboBoxVSAssemblyInfo();
      info.setName("ComboBox1");
      info.initDefaultFormat();
      ListData data = new ListData();
      data.setDataType("integer");
      data.setValues(new Object[] {Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3)});
      data.setLabels(new String[] {"one", "two", "three"});
      info.setListData(data);
      assertEquals(Integer.valueOf(1), info.getSelectedObject());
      assertEquals(0x02, info.setSelectedObject(Integer.valueOf(3)));
      info.getFormat().setBackground(Color.yellow);

      StringWriter buf = new StringWriter();
      info.writeXML(new PrintWriter(buf, true));
      ComboBoxVSAssemblyInfo info2 = new ComboBoxVSAssemblyInfo();
      info2.parseXML(Tool.parseXML(new StringReader(buf.toString())).getDocumentElement());

      assertEquals("ComboBox1", info2.getName());
      assertEquals(Integer.valueOf(3), info2.getSelectedObject());
      assertEquals(data, info2.getListData());
      assertArrayEquals(data.getValues(), info2.getValues());
      VSFormat fmt = info2.getFormat();
      assertEquals(Color.yellow, fmt.getBackground());
      assertEquals(new Font(VSAssemblyInfo.DEFAULT_FONT, Font.PLAIN, 9), fmt.getFont());

      // new choices without the selected value: the first choice is selected
      info2.setValues(new Object[] {Integer.valueOf(7), Integer.valueOf(8)});
      assertEquals(Integer.valueOf(7), info2.getSelectedObject());

      // a clone owns its formats
      ComboBoxVSAssemblyInfo info3 = (ComboBoxVSAssemblyInfo) info2.clone();
      info3.getFormat().setBackground(Color.red);
      assertEquals(Color.yellow, info2.getFormat().getBackground());
   }
}
