package fendato.report.internal.table;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.FreehandLayout;
import fendato.report.StyleSheet;
import fendato.report.TableDataPath;
import fendato.report.lens.DefaultTableLens;

import org.junit.jupiter.api.Test;

class FreehandTableLensTest {
   /**
    * A formula cell read while the rows are still being built runs on its own row, though the
    * build runs the visibility formulas of the later rows meanwhile.
    */
   @Test
   void formulaReadDuringBuildSeesItsRow() {
      Object[][] data = new Object[200][2];
      data[0] = new Object[] {"A", "B"};
      DefaultTableLens base = new DefaultTableLens(data);
      FreehandLayout layout = new FreehandLayout(base);
      FreehandLayout.Region detail = layout.getRegion(new TableDataPath(-1, TableDataPath.DETAIL));
      detail.setCellBinding(0, 0, new FreehandLayout.CellBinding(3,
         "java.lang.Thread.sleep(2); rowVisible = true"));
      detail.setCellBinding(0, 1, new FreehandLayout.CellBinding(3,
         "java.lang.Thread.sleep(100); regionRow"));
      FreehandTableLens lens = new FreehandTableLens(base, layout, new StyleSheet(), false);

      assertTrue(lens.moreRows(1));
      assertEquals(1, ((Number) lens.getObject(1, 1)).intValue());
   }
}
