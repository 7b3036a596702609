package fendato.report.internal.binding;

import fendato.report.ReportLog;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * The top N of a group: only the N groups with the largest (or, reversed,
 * the smallest) values of one aggregate are kept; the others may be
 * gathered in one group.
 */
public class TopNInfo implements XMLSerializable, Cloneable, Serializable {
   /**
    * Create a top N that keeps all groups.
    */
   public TopNInfo() {
   }

   /**
    * Get N, 0 for all groups.
    */
   public int getTopN() {
      return topN;
   }

   /**
    * Set N, 0 for all groups.
    */
   public void setTopN(int topN) {
      this.topN = topN;
   }

   /**
    * Get the index of the aggregate the groups are ranked by, -1 for none.
    */
   public int getTopNSummaryCol() {
      return sumCol;
   }

   /**
    * Set the index of the aggregate the groups are ranked by, -1 for none.
    */
   public void setTopNSummaryCol(int sumCol) {
      this.sumCol = sumCol;
   }

   /**
    * Set the name of the summary column the groups are ranked by, as the
    * summary infos of a table, section or chart name it.
    */
   public void setTopNSummaryCol(String col) {
      this.sumName = col;
   }

   /**
    * Set the summary column the groups are ranked by, by its field.
    */
   public void setTopNSummaryCol(Field col) {
      setTopNSummaryCol(col == null ? null : col.getName());
   }

   /**
    * Get the name of the summary column the groups are ranked by, null if
    * none is named.
    */
   public String getTopNSummaryColName() {
      return sumName;
   }

   /**
    * Get the name of the group column whose groups are ranked, null if none
    * is named.
    */
   public String getTopNGroupCol() {
      return groupCol;
   }

   /**
    * Set the name of the group column whose groups are ranked.
    */
   public void setTopNGroupCol(String col) {
      this.groupCol = col;
   }

   /**
    * Set the group column whose groups are ranked, by its field.
    */
   public void setTopNGroupCol(Field col) {
      setTopNGroupCol(col == null ? null : col.getName());
   }

   /**
    * Check if the smallest groups are kept instead of the largest.
    */
   public boolean isTopNReverse() {
      return reverse;
   }

   /**
    * Set whether the smallest groups are kept instead of the largest.
    */
   public void setTopNReverse(boolean reverse) {
      this.reverse = reverse;
   }

   /**
    * Check if the groups left out are gathered in one group of others.
    */
   public boolean isOthers() {
      return others;
   }

   /**
    * Set whether the groups left out are gathered in one group of others.
    */
   public void setOthers(boolean others) {
      this.others = others;
   }

   /**
    * Check if the top N keeps all groups.
    */
   public boolean isBlank() {
      return topN <= 0 || sumCol < 0 && sumName == null;
   }

   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<topn class=\"TopNInfo\" topN=\"" + topN +
                     "\" topNReverse=\"" + reverse + "\" summaryColumn=\"" +
                     sumCol + "\" others=\"" + others + "\"" +
                     (groupCol == null ? "" :
                      " topNGroupCol=\"" + Tool.escape(groupCol) + "\"") +
                     (sumName == null ? "" :
                      " topNSummaryCol=\"" + Tool.escape(sumName) + "\"") + "/>");
   }

   @Override
   public void parseXML(Element elem) throws Exception {
      String val;

      if((val = Tool.getAttribute(elem, "topN")) != null) {
         topN = Integer.parseInt(val);
      }

      if((val = Tool.getAttribute(elem, "summaryColumn")) != null) {
         sumCol = Integer.parseInt(val);
      }

      reverse = "true".equalsIgnoreCase(Tool.getAttribute(elem, "topNReverse"));
      others = "true".equalsIgnoreCase(Tool.getAttribute(elem, "others"));
      groupCol = Tool.getAttribute(elem, "topNGroupCol");
      sumName = Tool.getAttribute(elem, "topNSummaryCol");
   }

   @Override
   public Object clone() {
      try {
         return super.clone();
      }
      catch(CloneNotSupportedException ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   @Override
   public boolean equals(Object obj) {
      if(!(obj instanceof TopNInfo)) {
         return false;
      }

      TopNInfo info = (TopNInfo) obj;
      return topN == info.topN && sumCol == info.sumCol &&
         reverse == info.reverse && others == info.others &&
         Tool.equals(groupCol, info.groupCol) && Tool.equals(sumName, info.sumName);
   }

   @Override
   public int hashCode() {
      return topN * 31 + sumCol;
   }

   private int topN;
   private int sumCol = -1;
   private boolean reverse;
   private boolean others;
   private String groupCol;
   private String sumName;
}
