package fendato.uql.asset;

import fendato.uql.XConstants;
import fendato.uql.erm.DataRef;
import fendato.uql.erm.ExpressionRef;
import fendato.uql.erm.RangeRef;
import fendato.util.Tool;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * DateRangeRef stores date range information in the
 * query builder.
 */
public class DateRangeRef extends ExpressionRef implements AssetObject, XConstants, SQLExpressionRef, RangeRef {
   /**
    * Year option: the field contains a group value corresponding to
    * a year.
    */
   public static final int YEAR_OPTION = 0;
   /**
    * Quarter option: the field contains a group value corresponding to
    * a quarter.
    */
   public static final int QUARTER_OPTION = 1;
   /**
    * Month option: the field contains a group value corresponding to
    * a month.
    */
   public static final int MONTH_OPTION = 2;
   /**
    * Day of week option: the field contains a group value corresponding
    * to the weekday.
    */
   public static final int DAY_OF_WEEK_OPTION = 3;
   /**
    * Week option: the field contains a group value corresponding to a
    * week of a year.
    */
   public static final int WEEK_OPTION = 5;
   /**
    * Day of month option: the field contains a group value corresponding
    * to the day of month.
    */
   public static final int DAY_OF_MONTH_OPTION = 4;

   /**
    * Get the date range field name.
    * @param name the date ref name.
    * @param option the specified date option, which is defined in <tt>DateRangeRef</tt>.
    */
   public static String getName(String name, int option) {
      // Produces labels such as "Month(orderDate)" for getName("orderDate", MONTH_OPTION); an
      // unknown option throws instead of yielding a bare name.
      StringBuffer buffer = new StringBuffer();

      switch(option) {
         case YEAR_OPTION:
            buffer.append("Year");
            break;
         case QUARTER_OPTION:
            buffer.append("Quarter");
            break;
         case MONTH_OPTION:
            buffer.append("Month");
            break;
         case DAY_OF_WEEK_OPTION:
            buffer.append("Weekday");
            break;
         case DAY_OF_MONTH_OPTION:
            buffer.append("Day");
            break;
         case WEEK_OPTION:
            buffer.append("Week");
            break;
         default:
            throw new RuntimeException("Unsupported option found: " + option);
      }

      buffer.append('(');
      buffer.append(name);
      buffer.append(')');

      return buffer.toString();
   }

   /**
    * Return the start date by the specified date range group option.
    */
   public static Date getDate(int option, int value) {
      Calendar calendar = Calendar.getInstance();
      // Clearing first leaves every field not set below at its epoch default (January, day 1,
      // midnight) instead of the current time, so the result is the start of the range.
      calendar.clear();

      switch(option) {
      case YEAR_OPTION:
         calendar.set(Calendar.YEAR, value);
         break;
      case QUARTER_OPTION:
         // Quarter values are encoded as year*100 + quarter (1 to 4), and the quarter becomes its
         // zero-based first month, e.g. 202403 gives year 2024, month 6 (July).
         int year = value / 100;
         int month = ((value % 100) - 1) * 3;
         calendar.set(Calendar.YEAR, year);
         calendar.set(Calendar.MONTH, month);
         break;
      case MONTH_OPTION:
         // Month values carry a zero-based month, matching Calendar.MONTH and the "- 1" in the SQL
         // expressions, e.g. 202411 is December 2024.
         year = value / 100;
         month = (value % 100);
         calendar.set(Calendar.YEAR, year);
         calendar.set(Calendar.MONTH, month);
         break;
      case DAY_OF_WEEK_OPTION:
         // Day-of-week values are year*10000 + week*100 + day, with day 1 to 7 as in
         // Calendar.DAY_OF_WEEK, e.g. 20241503 is the Tuesday of week 15 of 2024.
         year = value / 10000;
         int week = (value % 10000) / 100;
         int day = value % 100;
         calendar.set(Calendar.YEAR, year);
         // Week fields follow the default locale's first day of week and minimal days in the first
         // week, so the same value can map to different dates under different locales.
         calendar.set(Calendar.WEEK_OF_YEAR, week);
         calendar.set(Calendar.DAY_OF_WEEK, day);
         break;
      case DAY_OF_MONTH_OPTION:
         // Day-of-month values are year*10000 + zero-based month*100 + day, e.g. 20241125 is 25
         // December 2024.
         year = value / 10000;
         month = (value % 10000) / 100;
         day = value % 100;
         calendar.set(Calendar.YEAR, year);
         calendar.set(Calendar.MONTH, month);
         calendar.set(Calendar.DAY_OF_MONTH, day);
         break;
      case WEEK_OPTION:
         year = value / 100;
         week = value % 100;
         calendar.set(Calendar.YEAR, year);
         calendar.set(Calendar.WEEK_OF_YEAR, week);
         break;
        default:
           throw new RuntimeException("Unsupported option found: " + option);

      }

      return calendar.getTime();
   }

   /**
    * Create an empty date range asset object.
    */
   public DateRangeRef() {
      super();
   }

   /**
    * Create a date range asset object with an attribute name.
    * @param attr attribute.
    */
   public DateRangeRef(String attr) {
      this();
      this.attr = attr;
   }

   /**
    * Create a date range asset object with a datetime field and
    * an attribute.
    * @param attr attribute.
    * @param datetime datetime field.
    */
   public DateRangeRef(String attr, DataRef datetime) {
      this(attr);
      this.ref = datetime;
   }

   /**
    * Create a date range asset object with a datetime field, an
    * attribute and an option.
    * @param attr attribute.
    * @param datetime datetime field.
    * @param option specified date option.
    */
   public DateRangeRef(String attr, DataRef datetime, int option) {
      this(attr, datetime);
      this.option = option;
   }

   /**
    * Should the year be appended to the group value in order to make
    * the groups unique.
    */
   public boolean isFull() {
      return full;
   }

   /**
    * Set if the year should be appended to the group value in order to make
    * the groups unique.
    */
   public void setFull(boolean full) {
      this.full = full;
   }

   /**
    * Get the specified date range.
    * @return date option.
    */
   public int getDateOption() {
      return option;
   }

   /**
    * Set the specified date range.
    * @param option date option.
    */
   public void setDateOption(int option) {
      this.option = option;
   }

   /**
    * Get the object entity. Returns null by default.
    */
   @Override
   public String getEntity() {
      return null;
   }

   /**
    * Get the object attribute name.
    */
   @Override
   public String getAttribute() {
      return attr;
   }

   /**
    * Get the data reference. Can be a column, or a formula (of another column),
    * or other types.
    */
   public DataRef getDataRef() {
      return ref;
   }

   /**
    * Set the data reference.
    */
   public void setDataRef(DataRef ref) {
      this.ref = ref;
   }

   /**
    * Get data type.
    */
   @Override
   public String getDataType() {
      // Every option yields a numeric group code, so the type is always integer.
      return "integer";
   }

   /**
    * Get the data class type.
    */
   public Class getDataClass() {
      return Integer.class;
   }

   /**
    * Write attributes to XML presentation.
    * @param writer PrintWriter
    */
   @Override
   protected void writeAttributes(PrintWriter writer) {
      writer.print(" dateOption=\"" + option + "\"");
      writer.print(" full=\"" + full + "\"");
   }

   /**
    * Write attributes to binary presentation.
    * @param out DataOutputStream
    */
   @Override
   protected void writeAttributes2(DataOutputStream out) {
      try {
         // option is written before full, and a reader has to consume them in that order.
         out.writeInt(option);
         out.writeBoolean(full);
      }
      catch(IOException ex) {
         // ignore it
      }
   }

   /**
    * Parse attributes.
    * @param elem Element
    */
   @Override
   protected void parseAttributes(Element elem) throws Exception {
      option = Integer.parseInt(Tool.getAttribute(elem, "dateOption"));
      full = "true".equals(Tool.getAttribute(elem, "full"));
   }

   /**
    * Write properties to XML presentation.
    * @param writer PrintWriter
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      ref.writeXML(writer);
      writer.print("<attribute>");
      writer.print("<![CDATA[" + attr + "]]>");
      writer.println("</attribute>");
   }

   /**
    * Write properties to binary presentation.
    * @param out DataOutputStream
    */
   @Override
   protected void writeContents2(DataOutputStream out) {
      try {
         // The class name is written before the ref's own data so the concrete DataRef type is
         // known before its fields are read.
         out.writeUTF(ref.getClass().getName());
         ref.writeData(out);
         out.writeUTF(attr);
      }
      catch(IOException ex) {
         // ignore it
      }
   }

   /**
    * Parse properties.
    * @param elem Element
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
      ref = createDataRef(Tool.getChildNodeByTagName(elem, "dataRef"));
      attr = Tool.getValue(Tool.getChildNodeByTagName(elem, "attribute"));
   }

   /**
    * Get the reference name, which is the same as the attribute.
    * @return the reference name.
    */
   @Override
   public String getName() {
      return attr;
   }

   /**
    * Set the reference name.
    * @param newName reference name.
    */
   @Override
   public void setName(String newName) {
      // attr is updated as well because getName returns attr, not the name held by the superclass.
      this.attr = newName;
      super.setName(newName);
   }

   /**
    * Get the expression.
    * @return the expression string.
    */
   @Override
   public String getExpression() {
      // dbtype is never null (see setDBType), so these equals calls cannot throw; sybase and sql
      // server share the datepart syntax, and every other type goes to getDBExpression.
      if(dbtype.equals("oracle")) {
         return getOracleExpression(ref, dbtype, option, full);
      }
      else if(dbtype.equals("sybase") || dbtype.equals("sql server")) {
         return getSybaseExpression(ref, dbtype, option, full);
      }
      // ingres
      else if(dbtype.equals("ingres")) {
         return getIngresExpression(ref, dbtype, option, full);
      }

      return getDBExpression(ref, dbtype, option, full);
   }

   /**
    * Get the database type.
    */
   public String getDBType() {
      return dbtype;
   }

   /**
    * Set the target database type. This is used by getExpression() to
    * make expression is specific to a database type.
    * @param type database type, e.g. mysql.
    */
   public void setDBType(String type) {
      // Null becomes the empty string so getExpression and isMergeable can compare dbtype without
      // null checks.
      this.dbtype = type == null ? "" : type;
   }

   /**
    * Check if this range value can be merged with another range value.
    */
   public boolean isMergeable() {
      // Returns false exactly for the combinations whose expression throws: day of week on derby
      // and ingres, week on informix and derby, and full day of week on informix, which builds on
      // the week expression.
      if(("derby".equals(dbtype) || "ingres".equals(dbtype)) &&
         option == DAY_OF_WEEK_OPTION)
      {
         return false;
      }

      if(("informix".equals(dbtype) || "derby".equals(dbtype)) &&
         (option == WEEK_OPTION || full && option == DAY_OF_WEEK_OPTION))
      {
         return false;
      }

      return true;
   }

   private String getOracleExpression(DataRef ref, String dbtype, int option, boolean full) {
      StringBuffer res = new StringBuffer();
      // The column is referenced through a field["name"] placeholder rather than a raw column
      // name.
      String expr = "field[\"" + ref.getName() + "\"]";

      if(option == YEAR_OPTION) {
         res.append("TO_NUMBER(TO_CHAR(");
         res.append(expr);
         res.append(",'YYYY'))");
      }
      else if(option == QUARTER_OPTION) {
         if(full) {
            res.append("(TO_NUMBER(TO_CHAR(");
            res.append(expr);
            res.append(",'YYYY')))*100 + ");
         }

         res.append("TO_NUMBER(TO_CHAR(");
         res.append(expr);
         res.append(",'Q'))");
      }
      else if(option == MONTH_OPTION) {
         if(full) {
            res.append("(TO_NUMBER(TO_CHAR(");
            res.append(expr);
            res.append(",'YYYY')))*100 + ");
         }

         res.append("TO_NUMBER(TO_CHAR(");
         res.append(expr);
         // The 1 is subtracted inside TO_NUMBER so the month comes out zero-based, consistent with
         // getDate.
         res.append(",'MM')-1)");
      }
      else if(option == DAY_OF_WEEK_OPTION) {
         if(full) {
            res.append("(TO_NUMBER(TO_CHAR(");
            res.append(expr);
            res.append(",'YYYY')))*10000 + ");
            res.append("(TO_NUMBER(TO_CHAR(");
            res.append(expr);
            res.append(",'WW')))*100 + ");
         }

         res.append("TO_NUMBER(TO_CHAR(");
         res.append(expr);
         res.append(",'D'))");
      }
      else if(option == DAY_OF_MONTH_OPTION) {
         if(full) {
            res.append("(TO_NUMBER(TO_CHAR(");
            res.append(expr);
            res.append(",'YYYY')))*10000 + ");
            res.append("(TO_NUMBER(TO_CHAR(");
            res.append(expr);
            res.append(",'MM')-1))*100 + ");
         }

         res.append("TO_NUMBER(TO_CHAR(");
         res.append(expr);
         res.append(",'DD'))");
      }
      else if(option == WEEK_OPTION) {
         if(full) {
            res.append("(TO_NUMBER(TO_CHAR(");
            res.append(expr);
            res.append(",'YYYY')))*100 + ");
         }

         res.append("TO_NUMBER(TO_CHAR(");
         res.append(expr);
         res.append(",'WW'))");
      }

      return res.toString();
   }

   private String getSybaseExpression(DataRef ref, String dbtype, int option, boolean full) {
      StringBuffer res = new StringBuffer();
      String expr = "field[\"" + ref.getName() + "\"]";

      if(option == YEAR_OPTION) {
         res.append("datepart(year,");
         res.append(expr);
         res.append(")");
      }
      else if(option == QUARTER_OPTION) {
         if(full) {
            res.append("(datepart(year,");
            res.append(expr);
            res.append("))*100 + ");
         }

         res.append("datepart(quarter, ");
         res.append(expr);
         res.append(")");
      }
      else if(option == MONTH_OPTION) {
         if(full) {
            res.append("(datepart(year,");
            res.append(expr);
            res.append("))*100 + ");
         }

         // The month is made zero-based here as well, so both halves of the full value line up
         // with getDate.
         res.append("(datepart(month, ");
         res.append(expr);
         res.append(") - 1)");
      }
      else if(option == DAY_OF_WEEK_OPTION) {
         if(full) {
            res.append("(datepart(year,");
            res.append(expr);
            res.append("))*10000 + ");
            res.append("(datepart(week, ");
            res.append(expr);
            res.append("))*100 + ");
         }

         res.append("datepart(weekday, ");
         res.append(expr);
         res.append(")");
      }
      else if(option == DAY_OF_MONTH_OPTION) {
         if(full) {
            res.append("(datepart(year,");
            res.append(expr);
            res.append("))*10000 + ");
            res.append("((datepart(month, ");
            res.append(expr);
            res.append(")-1))*100 + ");
         }

         res.append("day(");
         res.append(expr);
         res.append(")");
      }
      else if(option == WEEK_OPTION) {
         if(full) {
            res.append("(datepart(year,");
            res.append(expr);
            res.append("))*100 + ");
         }

         res.append("datepart(week, ");
         res.append(expr);
         res.append(")");
      }

      return res.toString();
   }

   private String getIngresExpression(DataRef ref, String dbtype, int option, boolean full) {
      StringBuffer res = new StringBuffer();
      String expr = "field[\"" + ref.getName() + "\"]";

      if(option == YEAR_OPTION) {
         res.append("date_part('year',");
         res.append(expr);
         res.append(")");
      }
      else if(option == QUARTER_OPTION) {
         if(full) {
            res.append("(date_part('year',");
            res.append(expr);
            res.append("))*100 + ");
         }

         res.append("date_part('quarter', ");
         res.append(expr);
         res.append(")");
      }
      else if(option == MONTH_OPTION) {
         if(full) {
            res.append("(date_part('year',");
            res.append(expr);
            res.append("))*100 + ");
         }

         res.append("(date_part('month', ");
         res.append(expr);
         res.append(")-1)");
      }
      else if(option == DAY_OF_WEEK_OPTION) {
         // isMergeable reports false for this combination.
         throw new RuntimeException("ingres is unsupported option: dayofweek");
      }
      else if(option == DAY_OF_MONTH_OPTION) {
         if(full) {
            res.append("(date_part('year',");
            res.append(expr);
            res.append("))*10000 + ");
            res.append("((date_part('month', ");
            res.append(expr);
            res.append("))-1)*100 + ");
         }

         res.append("date_part('day', ");
         res.append(expr);
         res.append(")");
      }
      else if(option == WEEK_OPTION) {
         if(full) {
            res.append("(date_part('year',");
            res.append(expr);
            res.append("))*100 + ");
         }

         res.append("date_part('week', ");
         res.append(expr);
         res.append(")");
      }

      return res.toString();
   }

   private static String getDBExpression(DataRef ref, String dbtype, int option, boolean full) {
      StringBuffer res = new StringBuffer();
      String expr = "field[\"" + ref.getName() + "\"]";

      if(option == YEAR_OPTION) {
         res.append("year(");
         res.append(expr);
         res.append(")");
      }
      else if(option == QUARTER_OPTION) {
         if(full) {
            // full makes no difference for YEAR_OPTION, which is always year(expr).
            String year_expr = getDBExpression(ref, dbtype, YEAR_OPTION, true);
            res.append("(");
            res.append(year_expr);
            res.append(")*100 + ");
         }

         if(dbtype.equals("mysql") || dbtype.equals("db2")) {
            res.append("quarter(");
            res.append(expr);
            res.append(")");
         }
         else if(dbtype.equals("access")) {
            // Maps months 1-3 to 1, 4-6 to 2 and so on, e.g. month 5 gives int(7 / 3) = 2.
            res.append("int((month(");
            res.append(expr);
            res.append(") + 2) / 3)");
         }
         else if(dbtype.equals("informix")) {
            res.append("round((month(");
            res.append(expr);
            res.append(") + 1) / 3)");
         }
         else if(dbtype.equals("derby")) {
            // Relies on integer division, e.g. month 12 gives 14 / 3 = 4.
            res.append("(month(");
            res.append(expr);
            res.append(") + 2) / 3");
         }
      }
      else if(option == MONTH_OPTION) {
         if(full) {
            String year_expr = getDBExpression(ref, dbtype, YEAR_OPTION, true);
            res.append("(");
            res.append(year_expr);
            res.append(")*100 + ");
         }

         res.append("(month(");
         res.append(expr);
         res.append(")-1)");
      }
      else if(option == WEEK_OPTION) {
         if(full) {
            String doy_expr = getDBExpression(ref, dbtype, YEAR_OPTION, true);
            res.append("(");
            res.append(doy_expr);
            res.append(")*100 + ");
         }

         if(dbtype.equals("mysql")) {
            // MySQL week() starts counting at 0 in its default mode, so adding 1 makes week
            // numbers start at 1.
            res.append("(week(");
            res.append(expr);
            res.append(") + 1)");
         }
         else if(dbtype.equals("db2")) {
            res.append("week(");
            res.append(expr);
            res.append(")");
         }
         else if(dbtype.equals("access")) {
            res.append("datepart('ww', ");
            res.append(expr);
            res.append(")");
         }
         else if(dbtype.equals("informix") || dbtype.equals("derby")) {
            throw new RuntimeException("informix or derby is unsupported option: weekofyear");
         }
      }
      else if(option == DAY_OF_WEEK_OPTION) {
         if(full) {
            // The full week expression is year*100 + week, so this gives year*10000 + week*100 +
            // day, the layout getDate expects for DAY_OF_WEEK_OPTION.
            String woy_expr = getDBExpression(ref, dbtype, WEEK_OPTION, true);
            res.append("(");
            res.append(woy_expr);
            res.append(")*100 + ");
         }

         if(dbtype.equals("mysql")) {
            // MySQL weekday() counts Monday as 0, so shifting by one modulo 7 and adding 1 yields
            // Sunday = 1 through Saturday = 7, the numbering used for the other databases here and
            // by Calendar.
            res.append("(mod((weekday(");
            res.append(expr);
            res.append(") + 1), 7) + 1)");
         }
         else if(dbtype.equals("db2")) {
            res.append("dayofweek(");
            res.append(expr);
            res.append(")");
         }
         else if(dbtype.equals("access")) {
            res.append("weekday(");
            res.append(expr);
            res.append(")");
         }
         else if(dbtype.equals("informix")) {
            // Informix weekday() counts Sunday as 0, so adding 1 gives 1 to 7.
            res.append("(weekday(");
            res.append(expr);
            res.append(") + 1)");
         }
         else if(dbtype.equals("derby")) {
            throw new RuntimeException("derby is unsupported option: dayofweek");
         }
      }
      else if(option == DAY_OF_MONTH_OPTION) {
         if(full) {
            // The full month expression is year*100 + zero-based month, so this gives e.g.
            // (2024*100 + 11)*100 + 25 = 20241125 for 25 December 2024.
            String month_expr = getDBExpression(ref, dbtype, MONTH_OPTION, true);
            res.append("(");
            res.append(month_expr);
            res.append(")*100 + ");
         }

         // The day term is wrapped in its own parentheses so it stays a single operand after the
         // "*100 + " prefix.
         res.append("(");

         if(dbtype.equals("mysql")) {
            res.append("dayofmonth(");
            res.append(expr);
            res.append(")");
         }
         else if(dbtype.equals("db2") || dbtype.equals("informix") ||
            dbtype.equals("derby") || dbtype.equals("access"))
         {
            res.append("day(");
            res.append(expr);
            res.append(")");
         }

         res.append(")");
      }

      return res.toString();
   }

   /**
    * Check if this expression can be edited.
    */
   @Override
   public boolean isExpressionEditable() {
      return false;
   }

   /**
    * Get the expression for scripting.
    * @return the expression string.
    */
   @Override
   public String getScriptExpression() {
      String expr = ref.getName();
      StringBuffer res = new StringBuffer();

      res.append("var date_0 = getDate(field[\"" + expr + "\"]);\n");
      res.append("var week0 = getWeek(field[\"" + expr + "\"]);\n");
      // getYear() counts years since 1900 and getMonth() is zero-based, so year0 is the calendar
      // year and month0 runs 0 to 11.
      res.append("var year0 = date_0 == null ? 0 : date_0.getYear() + 1900;\n");
      res.append("var month0 = date_0 == null ? 0 : date_0.getMonth();\n");
      res.append("if(date_0 != null) {\n");
      res.append("var ndate_0 = new java.util.Date(date_0.getYear(), 0, 1);\n");
      res.append("}\n");

      // A null date makes the whole script evaluate to null instead of a group value.
      res.append("if(date_0 == null) {\n");
      res.append("   null;\n");
      res.append("}\n");
      // The option is baked into the script as a literal, so each condition is a constant
      // comparison and only the branch for this option can match.
      res.append("else if(" + option + " == " + YEAR_OPTION + ") {\n");
      res.append("   year0;\n");
      res.append("}\n");

      if(full) {
         res.append("else if(" + option + " == " + QUARTER_OPTION + ") {\n");
         res.append("   year0 * 100 + ");
         // month0 0-2 gives quarter 1, e.g. month0 5 gives parseInt(8 / 3) = 2.
         res.append("parseInt((month0 + 3) / 3);\n}\n");
         res.append("else if(" + option + " == " + MONTH_OPTION + ") {\n");
         res.append("   year0 * 100 + month0;\n}\n");
         res.append("else if(" + option + " == " + DAY_OF_WEEK_OPTION + ") {\n");
         // week 1 falling in December counts toward the next year
         res.append("   if(week0 == 1 && month0 == 11) {");
         res.append("      year0 += 1;");
         res.append("   }");
         res.append("   year0 * 10000 + ");
         // getDay() counts Sunday as 0, so adding 1 gives 1 to 7, as in the SQL expressions and
         // Calendar.DAY_OF_WEEK.
         res.append("week0 * 100 + date_0.getDay() + 1;\n}\n");
         res.append("else if(" + option + " == " + DAY_OF_MONTH_OPTION + ") {\n");
         res.append("   year0 * 10000 + ");
         res.append("month0 * 100 + date_0.getDate();\n}\n");
         res.append("else if(" + option + " == " + WEEK_OPTION + ") {\n");
         // week 1 falling in December counts toward the next year
         res.append("   if(week0 == 1 && month0 == 11) {");
         res.append("      year0 += 1;");
         res.append("   }");
         res.append("   year0 * 100 + week0;\n}");
      }
      else {
         res.append("else if(" + option + " == " + QUARTER_OPTION + ") {\n");
         res.append("   parseInt((month0 + 3) / 3);\n}\n");
         res.append("else if(" + option + " == " + MONTH_OPTION + ") {\n");
         res.append("   month0;\n}\n");
         res.append("else if(" + option + " == " + DAY_OF_WEEK_OPTION + ") {\n");
         res.append("   date_0.getDay() + 1;\n}");
         res.append("else if(" + option + " == " + DAY_OF_MONTH_OPTION + ") {\n");
         res.append("   date_0.getDate();\n}");
         res.append("else if(" + option + " == " + WEEK_OPTION + ") {\n");
         res.append("   week0;\n}");
      }

      return res.toString();
   }

   /**
    * Check if the expression is an SQL expression.
    * @return true.
    */
   @Override
   public boolean isSQL() {
      return true;
   }

   /**
    * Get the source attributes referenced by this expression.
    * @return the referenced data refs as an Enumeration.
    */
   @Override
   public Enumeration getAttributes() {
      Vector v = new Vector();
      v.add(ref);
      return v.elements();
   }

   @Override
   protected void writeCDATA(PrintWriter writer) {
      // The expression is generated from the option and database type rather than stored, so only
      // an empty placeholder is written.
      writer.println("<![CDATA[ ]]>");
   }

   @Override
   protected void writeCDATA2(DataOutputStream out) {
      try {
         out.writeUTF(" ");
      }
      catch(IOException ex) {
         // ignore it
      }
   }

   private DataRef ref;
   private String attr;
   private int option;
   private boolean full;
   /**
    * Not serialized, so it has to be set through setDBType before getExpression is called on a
    * restored object.
    */
   private transient String dbtype = "";
}
