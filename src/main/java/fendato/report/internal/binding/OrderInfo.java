package fendato.report.internal.binding;

import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.TableLens;
import fendato.report.filter.SortOrder;
import fendato.uql.Condition;
import fendato.uql.ConditionList;
import fendato.uql.XCondition;
import fendato.uql.asset.AssetRepository;
import fendato.uql.util.XNamedGroupInfo;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * The order of a group field: ascending, descending or as the data comes,
 * the interval the values are grouped by (a number range or a date level),
 * and named groups that gather the values meeting their conditions.
 */
public class OrderInfo implements XMLSerializable, Cloneable, Serializable {
   /**
    * Ascending order.
    */
   public static final int SORT_ASC = SortOrder.SORT_ASC;
   /**
    * Descending order.
    */
   public static final int SORT_DESC = SortOrder.SORT_DESC;
   /**
    * The order the data comes in.
    */
   public static final int SORT_ORIGINAL = SortOrder.SORT_ORIGINAL;

   /**
    * Check if an order is one of the orders of a group.
    */
   public static boolean isValidOrder(int order) {
      return order == SORT_ASC || order == SORT_DESC || order == SORT_ORIGINAL;
   }

   /**
    * Create an ascending order.
    */
   public OrderInfo() {
      this(SORT_ASC);
   }

   /**
    * Create an order.
    * @param order SORT_ASC, SORT_DESC or SORT_ORIGINAL.
    */
   public OrderInfo(int order) {
      this.order = order;
   }

   /**
    * Get the order.
    */
   public int getOrder() {
      return order;
   }

   /**
    * Set the order.
    */
   public void setOrder(int order) {
      this.order = order;
   }

   /**
    * Check if the order is ascending.
    */
   public boolean isAsc() {
      return order == SORT_ASC;
   }

   /**
    * Check if the order is descending.
    */
   public boolean isDesc() {
      return order == SORT_DESC;
   }

   /**
    * Check if the data keeps its order.
    */
   public boolean isOriginal() {
      return order == SORT_ORIGINAL;
   }

   /**
    * Get the interval the values are grouped by.
    */
   public double getInterval() {
      return interval;
   }

   /**
    * Get the interval option (number range or date level).
    */
   public int getOption() {
      return option;
   }

   /**
    * Set the interval the values are grouped by.
    * @param interval the size of a range.
    * @param option the kind of range (SortOrder's interval options).
    */
   public void setInterval(double interval, int option) {
      this.interval = interval;
      this.option = option;
   }

   /**
    * Get how values in no named group are treated (SortOrder.GROUP_OTHERS
    * or LEAVE_OTHERS).
    */
   public int getOthers() {
      return others;
   }

   /**
    * Set how values in no named group are treated.
    */
   public void setOthers(int others) {
      this.others = others;
   }

   /**
    * Get the named groups, null for none.
    */
   public XNamedGroupInfo getNamedGroupInfo() {
      return ginfo;
   }

   /**
    * Set the named groups, null for none.
    */
   public void setNamedGroupInfo(XNamedGroupInfo ginfo) {
      this.ginfo = ginfo;
   }

   /**
    * Get the names of the named groups.
    */
   public String[] getGroups() {
      return ginfo instanceof NamedGroupInfo ?
         ((NamedGroupInfo) ginfo).getGroupNames() : new String[0];
   }

   /**
    * Get the names of the named groups.
    */
   public String[] getGroupNames() {
      return getGroups();
   }

   /**
    * Check if the values are gathered in named groups.
    */
   public boolean isSpecific() {
      return ginfo != null && getGroups().length > 0;
   }

   /**
    * Bring the named groups up to date with the asset repository. The named
    * groups an order reads from a template are defined in the report itself
    * (SimpleNamedGroupInfo); the repository doesn't change them.
    * @param rep the asset repository.
    * @param box the report.
    */
   public void update(AssetRepository rep, ReportSheet box) throws Exception {
      // nothing to reload: no named group type here is kept in the repository
   }

   /**
    * Create the sort order of a group whose conditions test its columns.
    * @param headers the column headers of the group field.
    */
   public SortOrder createSortOrder(String[] headers) {
      return createSortOrder(headers != null && headers.length > 0 ? headers[0] : null);
   }

   /**
    * Create the sort order of a group of a table column.
    * @param col the column index.
    */
   public SortOrder createSortOrder(int col) {
      return createSortOrder(Integer.toString(col));
   }

   /**
    * Create the sort order of a group of a table.
    */
   public SortOrder createSortOrder(TableLens table) {
      return createSortOrder((String) null);
   }

   /**
    * Create the sort order; the named groups' conditions are given the
    * column.
    */
   private SortOrder createSortOrder(String col) {
      SortOrder sort = new SortOrder(order);
      sort.setInterval(interval, option);
      sort.setOthers(others);
      String[] groups = getGroups();

      for(int i = 0; i < groups.length; i++) {
         sort.addGroupName(groups[i]);
         ConditionList conds = ginfo.getGroupCondition(groups[i]);

         for(int j = 0; conds != null && j < conds.getSize(); j++) {
            XCondition cond = conds.getXCondition(j);

            if(cond instanceof Condition) {
               sort.addGroupCondition(groups[i], col, (Condition) cond);
            }
         }
      }

      return sort;
   }

   /**
    * Write the order as a groupSort element.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<groupSort sort=\"" + order + "\" interval=\"" + interval +
                     "\" option=\"" + option + "\" others=\"" + others + "\">");

      if(ginfo instanceof NamedGroupInfo) {
         ((NamedGroupInfo) ginfo).writeXML(writer);
      }

      writer.println("</groupSort>");
   }

   /**
    * Read the order from a groupSort element.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      String val;

      if((val = Tool.getAttribute(elem, "sort")) != null) {
         order = Integer.parseInt(val);
      }

      if((val = Tool.getAttribute(elem, "interval")) != null) {
         interval = Double.parseDouble(val);
      }

      if((val = Tool.getAttribute(elem, "option")) != null) {
         option = Integer.parseInt(val);
      }

      if((val = Tool.getAttribute(elem, "others")) != null) {
         others = Integer.parseInt(val);
      }

      Element node = Tool.getChildNodeByTagName(elem, "namedgroups");

      if(node != null) {
         SimpleNamedGroupInfo info = new SimpleNamedGroupInfo();
         info.parseXML(node);
         ginfo = info;
      }
   }

   /**
    * Copy the order; the named groups are copied.
    */
   @Override
   public Object clone() {
      try {
         OrderInfo info = (OrderInfo) super.clone();

         if(ginfo instanceof NamedGroupInfo) {
            info.ginfo = (XNamedGroupInfo) ((NamedGroupInfo) ginfo).clone();
         }

         return info;
      }
      catch(CloneNotSupportedException ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   @Override
   public boolean equals(Object obj) {
      if(!(obj instanceof OrderInfo)) {
         return false;
      }

      OrderInfo info = (OrderInfo) obj;
      return order == info.order && interval == info.interval &&
         option == info.option && others == info.others &&
         Tool.equals(ginfo, info.ginfo);
   }

   @Override
   public int hashCode() {
      return order;
   }

   private int order;
   private double interval = 1.0;
   private int option = 1;
   private int others = SortOrder.LEAVE_OTHERS;
   private XNamedGroupInfo ginfo;
}
