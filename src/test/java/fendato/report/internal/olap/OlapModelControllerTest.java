/*
 * Checks which column sorting on a measure picks. A cube binding's crosstab gets a Region row
 * header and two summed measures, and the controller's sortOn sets a top-N on that header.
 */
package fendato.report.internal.olap;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.filter.SortOrder;
import fendato.report.internal.binding.AggregateField;
import fendato.report.internal.binding.CrosstabAttr;
import fendato.report.internal.binding.CubeBindingAttr;
import fendato.report.internal.binding.DimensionRef;
import fendato.report.internal.binding.MeasureRef;
import fendato.report.internal.info.CubeElementInfo;
import fendato.report.internal.info.TableElementInfo;

import org.junit.jupiter.api.Test;

class OlapModelControllerTest {
   /**
    * Sorting on a bound measure ranks the innermost row header by that
    * measure's column.
    */
   @Test
   void sortOnMeasureRanksRowsByItsColumn() {
      CubeBindingAttr model = new CubeBindingAttr();
      CrosstabAttr crosstab = model.getCrosstabAttr();
      DimensionRef region = new DimensionRef();
      region.setName("Region");
      MeasureRef cost = new MeasureRef();
      cost.setName("Cost");
      MeasureRef sales = new MeasureRef();
      sales.setName("Sales");
      crosstab.addRowHeader(region);
      // Cost is the first aggregate (index 0) and Sales the second (index 1); this order fixes the
      // expected column.
      crosstab.addAggregate(new AggregateField(cost, "Sum"));
      crosstab.addAggregate(new AggregateField(sales, "Sum"));
      CubeElementInfo info = new CubeElementInfo();
      info.setTableInfo(new TableElementInfo());

      new OlapModelController(model, info, null, null, null).sortOn(sales, SortOrder.SORT_DESC);

      // 1 is Sales' index among the aggregates, so the top-N on Region ranks by Sales rather than
      // by Cost.
      assertEquals(1, crosstab.getTopN(region).getTopNSummaryCol());
   }
}
