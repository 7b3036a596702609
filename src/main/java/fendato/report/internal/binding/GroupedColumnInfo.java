package fendato.report.internal.binding;

import java.util.Vector;

/**
 * A ColumnInfo for Query grouping.
 *
 */
public class GroupedColumnInfo extends ColumnInfo {
   /**
    * Get a grouped column info from a column info. If the column info
    * is null, it will return a grouped column info with no columns in it.
    * Otherwise, it will wrap the passed column info and use its columns
    * as base columns.
    * @param cinfo the column info to be used as base columns.
    */
   public static GroupedColumnInfo getGroupedColumnInfo(ColumnInfo cinfo) {
      // A null argument gives an info with no base columns. Otherwise the result shares cinfo's
      // column list.
      return (cinfo == null) ? new GroupedColumnInfo() : new GroupedColumnInfo(cinfo);
   }
	
   /**
    * The use of this constructor is forbidden. Use getGroupedColumnInfo()
    * instead.
    */
   private GroupedColumnInfo() {
   }

   /**
    * The use of this constructor is forbidden. Use getGroupedColumnInfo()
    * instead.
    */
   private GroupedColumnInfo(String name) {
      super(name);
   }

   /**
    * The use of this constructor is forbidden. Use getGroupedColumnInfo()
    * instead.
    */
   private GroupedColumnInfo(ColumnInfo cinfo) {
      super(cinfo.getName());

      // The data type helper is shared with cinfo, not copied.
      dthelper = cinfo.dthelper;
      // Adding or removing base columns through either object is seen by both.
      columns = cinfo.columns; // by reference
   }

   /**
    * Check if there is no grouping field in this column info.
    */
   public boolean noGroup() {
      return groupSize() == 0;
   }

   /**
    * Check if there is grouping field in this column info.
    */
   public boolean hasGroup() {
      return groupSize() > 0;
   }

   /**
    * Check if there is no summary field in this column info.
    */
   public boolean noSummary() {
      return summarySize() == 0;
   }

   /**
    * Check if there is summary field in this column info.
    */
   public boolean hasSummary() {
      return summarySize() > 0;
   }
   
   /**
    * Append a grouping field.
    * @param group the specified field.
    */
   public void addGroup(Field group) {
      groups.add(group);
   }

   /**
    * Insert a grouping field.
    * @param group the specified field.
    * @param idx the specified field index.
    */
   public void addGroup(int idx, Field group) {
      groups.add(idx, group);
   }

   /**
    * Replace the original grouping field by a new grouping field.
    * @param group the specified grouping field.
    * @param idx the specified grouping field index.
    */
   public void setGroupAt(Field group, int idx) {
      // Unlike addGroup(int, Field), idx must be an existing position. idx == groupSize() throws
      // ArrayIndexOutOfBoundsException.
      groups.setElementAt(group, idx);
   }

   /**
    * Remove a grouping field.
    * @param idx the specified grouping field index.
    */
   public void removeGroup(int idx) {
      groups.remove(idx);
   }

   /**
    * Get a grouping field.
    * @param idx the specified grouping field index.
    */
   public Field groupAt(int idx) {
      return (Field) groups.elementAt(idx);
   }

   /**
    * Get the name of a grouping field with the specified index.
    * @param idx the specified grouping field index.
    */
   public String groupNameAt(int idx) {
      return groupAt(idx).getName();
   }

   /**
    * Get grouping fields count.
    * @return the grouping fields count.
    */
   public int groupSize() {
      return groups.size();
   }

   /**
    * Remove all the grouping fields.
    */
   public void resetGroup() {
      groups = new Vector();
   }

   /**
    * Find a grouping field with the specified name.
    * @param name the grouping field name.
    */
   public Field findGroup(String name) {
      // Each group's own findField is used, so a HierField group is searched through its children.
      // The first match in group order wins, and null means no match.
      for(int i = 0; i < groupSize(); i++) {
         Field column = groupAt(i).findField(name);

         if(column != null) {
            return column;
         }
      }

      return null;
   }

   /**
    * Append a summary field.
    * @param summary the specified summary field.
    */
   public void addSummary(Field summary) {
      sums.add(summary);
   }

   /**
    * Insert a summary field.
    * @param summary the specified summary field.
    * @param idx the specified summary field index.
    */
   public void addSummary(int idx, Field summary) {
      sums.add(idx, summary);
   }

   /**
    * Replace the summary field by a new summary field.
    * @param summary the specified summary field.
    * @param idx the specified summary field index.
    */
   public void setSummaryAt(Field summary, int idx) {
      // Like setGroupAt, idx must already exist; it cannot append.
      sums.setElementAt(summary, idx);
   }

   /**
    * Remove a summary field.
    * @param idx the specified summary field index.
    */
   public void removeSummary(int idx) {
      sums.remove(idx);
   }

   /**
    * Get a summary field.
    * @param idx the specified summary field index.
    */
   public Field summaryAt(int idx) {
      return (Field) sums.elementAt(idx);
   }

   /**
    * Get the name of a summary field with the specified index.
    * @param idx the specified summary field index.
    */
   public String summaryNameAt(int idx) {
      return summaryAt(idx).getName();
   }

   /**
    * Get summary fields count.
    * @return the summary fields count.
    */
   public int summarySize() {
      return sums.size();
   }

   /**
    * Remove all the summary fields.
    */
   public void resetSummary() {
      sums = new Vector();
   }

   /**
    * Find a summary field with the specified name.
    * @param name the summary field name.
    */
   public Field findSummary(String name) {
      // Same search rule as findGroup, applied to the summary fields.
      for(int i = 0; i < summarySize(); i++) {
         Field column = summaryAt(i).findField(name);

         if(column != null) {
            return column;
         }
      }

      return null;
   }

   /**
    * Clone this object. The grouping and summary field lists are copied,
    * the fields themselves are shared with the original object.
    */
   public Object clone() {
      GroupedColumnInfo cinfo = (GroupedColumnInfo) super.clone();

      cinfo.groups = (Vector) groups.clone();
      cinfo.sums = (Vector) sums.clone();

      return cinfo;
   }

   /**
    * Get the column info string, followed by the grouping and summary
    * field names.
    */
   public String toString() {
      // Format: base string, a line of group names, then a line of summary names, each name
      // followed by '|'. Groups "state", "city" and summary "sales" give
      // "...\nstate|city|\nsales|".
      String str = super.toString() + '\n';

      for(int i = 0; i < groupSize(); i++) {
         str += groupNameAt(i) + '|';
      }

      str += '\n';

      for(int i = 0; i < summarySize(); i++) {
         str += summaryNameAt(i) + '|';
      }

      return str;
   }

   /**
    * Create a grouped column info with the specified name.
    */
   private ColumnInfo createColumnInfo(String name) {
      return new GroupedColumnInfo(name);
   }

   /**
    * All grouping columns.
    */
   Vector groups = new Vector();
   /**
    * All summary columns.
    */
   Vector sums = new Vector();
}
