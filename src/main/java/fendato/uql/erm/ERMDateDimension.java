package fendato.uql.erm;

import fendato.uql.XDataSource;
import fendato.uql.jdbc.JDBCDataSource;
import fendato.uql.jdbc.SQLHelper;
import fendato.uql.jdbc.UniformSQL;

/**
 * ERMDateDimension represents a predefined dimension based on date.
 * It will create level according to the dimension.
 *
 * levelName  data type
 * ---------------------
 * year      integer
 * quarter   integer
 * month     integer
 * day       date
 */
public class ERMDateDimension extends ERMDimension {
  /**
   * Constructor.
   */
  ERMDateDimension() {
    super();
  }

  /**
   * Constructor.
   * @param dref data reference.
   * @param ds data source of JDBC.
   */
  public ERMDateDimension(AttributeRef dref, XDataSource ds) {
    // The dimension takes the attribute's name. The cast below throws ClassCastException if ds is
    // not a JDBCDataSource.
    super(dref.getAttribute());

    UniformSQL usql = new UniformSQL();

    usql.setDataSource((JDBCDataSource) ds);

    SQLHelper helper = SQLHelper.getSQLHelper(usql);
    // For example, entity Orders and attribute odate give field['Orders.odate'].
    String arg = "field['" + dref.getEntity() + '.' + dref.getAttribute() + "']";
    {
      // Levels are added from coarsest to finest, Year, Quarter, Month, Day, and list order is the
      // level order. Each derived level gets its own ExpressionRef.
      ERMCubeMember year = new ERMCubeMember("Year");
      ExpressionRef eref = new ExpressionRef(dref.getEntity(), dref.getAttribute());
      
      // set function for year
      eref.setExpression(helper.getFunction(SQLHelper.YEAR_FUNCTION, arg));
      year.setDataRef(eref);
      year.setType("integer");
      addLevel(year);
    }
    {
      ERMCubeMember quarter = new ERMCubeMember("Quarter");
      ExpressionRef eref = new ExpressionRef(dref.getEntity(), dref.getAttribute());
      
      // set function for quarter
      eref.setExpression(helper.getFunction(SQLHelper.QUARTER_FUNCTION, arg));
      quarter.setDataRef(eref);
      quarter.setType("integer");
      addLevel(quarter);
    }
    {
      ERMCubeMember month = new ERMCubeMember("Month");
      ExpressionRef eref = new ExpressionRef(dref.getEntity(), dref.getAttribute());
      
      // set function for month
      eref.setExpression(helper.getFunction(SQLHelper.MONTH_FUNCTION, arg));
      month.setDataRef(eref);
      month.setType("integer");
      addLevel(month);
    }
    { 
      ERMCubeMember day = new ERMCubeMember("Day");

      // Day uses the caller's ref itself rather than a copy.
      day.setDataRef(dref);
      day.setType("date");
      addLevel(day);
    }
  }
}
