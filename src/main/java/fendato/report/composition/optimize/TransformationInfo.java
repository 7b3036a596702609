package fendato.report.composition.optimize;

import fendato.uql.asset.Assembly;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.GroupRef;
import fendato.uql.erm.DataRef;

/**
 * Transformation information class, used to provide more information
 * about a successful transformation.
 *
 */
public class TransformationInfo {
   /**
    * Top level.
    */
   public static final int TOP = 0;

   /**
    * Top+rule level.
    */
   public static final int RULE = 1;

   /**
    * Top+rule+detail level.
    */
   public static final int DETAIL = 2;

   /**
    * Constructor.
    */
   private TransformationInfo(String desc, int level) {
      // Private, so every info comes from a factory with a fixed level.
      this.desc = desc;
      this.level = level;
   }

   /**
    * Get the info description.
    */
   public String getDescription() {
      return desc;
   }

   /**
    * Get the level of the info.
    */
   public int getLevel() {
      return level;
   }

   /**
    * Get the String value of this object.
    */
   public String toString() {
      // Returns only the description; the level is not part of the text.
      return desc;
   }

   /**
    * Info for pushing aggregation down to the children, as in joins.
    */
   public static TransformationInfo pushDown(Assembly node) {
      String desc = "Push aggregation down to the children: " + node.getName();
      return new TransformationInfo(desc, TOP);
   }

   /**
    * Info for moving selections up in the tree.
    */
   public static TransformationInfo moveUp(WSColumn col) {
      String desc = "Moved selection to the parent: " + col;
      return new TransformationInfo(desc, TOP);
   }

   /**
    * Info for moving a selection column of a table up to the parent.
    */
   public static TransformationInfo moveUp(String table, DataRef col) {
      String desc = "Moved selection to the parent: " + table + ":" + col;
      return new TransformationInfo(desc, TOP);
   }

   /**
    * Info for merging subquery into main query.
    */
   public static TransformationInfo mergeSubquery(
      Assembly node, Assembly subquery)
   {
      String desc = "Merge subquery " + subquery.getName() + " into " +
         node.getName();
      return new TransformationInfo(desc, TOP);
   }

   /**
    * Info for adding range group columns for selection mv.
    */
   public static TransformationInfo addRangeGroup(WSColumn col, GroupRef ref) {
      String desc = "Add range grouping column " + ref +
         " for selection of " + col;
      return new TransformationInfo(desc, TOP);
   }

   /**
    * Info for adding range columns for selection mv.
    */
   public static TransformationInfo addRangeColumn(WSColumn col, ColumnRef ref)
   {
      String desc = "Add range column " + ref + " for selection of " + col;
      return new TransformationInfo(desc, TOP);
   }

   /**
    * Info for pushing aggregation down to worksheet.
    */
   public static TransformationInfo pushDownVS(String desc) {
      // The parameter is replaced by the full message. Passing "V1" gives "Push aggregation of V1
      // to worksheet".
      desc = "Push aggregation of " + desc + " to worksheet";
      return new TransformationInfo(desc, TOP);
   }

   /**
    * Info for using cached table data.
    */
   public static TransformationInfo useCache(String desc) {
      desc = "Use cached table data: " + desc;
      return new TransformationInfo(desc, TOP);
   }

   /**
    * Info for too many referencing parents.
    */
   public static TransformationInfo tooManyParents(Object name,
                                                   Object parent) {
      // Name and parent are plain objects and are shown by their toString forms.
      String desc = "Table: " + name + " has more than one parent: " +
         parent + "! It might cause problem when transforming. " +
         "It is suggested to avoid the case by creating alias table.";
      return new TransformationInfo(desc, TOP);
   }

   private String desc = "";
   /**
    * Levels are nested: RULE includes TOP and DETAIL includes both. All the factories shown report
    * at TOP.
    */
   private int level = TOP;
}
