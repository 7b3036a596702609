package fendato.uql.asset;

import fendato.uql.ColumnSelection;
import fendato.uql.ConditionListWrapper;
import fendato.uql.asset.internal.TableAssemblyInfo;

/**
 * A table assembly is a table of a worksheet. It has two column selections:
 * the private one holds all the columns of the table, the public one the
 * columns the table gives to its users (reports, other tables). Its rows
 * are filtered before aggregation (pre conditions), grouped and summarized
 * by its aggregate info, filtered after aggregation (post conditions) and
 * by the ranks of the groups (ranking conditions), and sorted.
 */
public interface TableAssembly extends WSAssembly {
   /**
    * Get a column selection.
    * @param pub true for the public column selection, false for the private.
    */
   public ColumnSelection getColumnSelection(boolean pub);

   /**
    * Set a column selection.
    * @param columns the column selection.
    * @param pub true for the public column selection, false for the private.
    */
   public void setColumnSelection(ColumnSelection columns, boolean pub);

   /**
    * Get the private column selection.
    */
   public ColumnSelection getColumnSelection();

   /**
    * Set the private column selection.
    */
   public void setColumnSelection(ColumnSelection columns);

   /**
    * Reset the public columns from the private ones: the grouped and
    * aggregated columns of a table that shows aggregated rows, else all.
    */
   public void resetColumnSelection();

   /**
    * Get the name of the source the table reads (a query, a model), or null.
    */
   public String getSource();

   /**
    * Print the definition of the table, for tracing.
    * @param level the indent level.
    * @param buf the text is appended to it.
    */
   public void print(int level, StringBuffer buf);

   /**
    * Get the info of the table.
    */
   public TableAssemblyInfo getTableInfo();

   /**
    * Get the conditions applied before aggregation.
    */
   public ConditionListWrapper getPreConditionList();

   /**
    * Set the conditions applied before aggregation.
    */
   public void setPreConditionList(ConditionListWrapper conds);

   /**
    * Get the conditions applied after aggregation.
    */
   public ConditionListWrapper getPostConditionList();

   /**
    * Set the conditions applied after aggregation.
    */
   public void setPostConditionList(ConditionListWrapper conds);

   /**
    * Get the conditions on the ranks of the groups.
    */
   public ConditionListWrapper getRankingConditionList();

   /**
    * Set the conditions on the ranks of the groups.
    */
   public void setRankingConditionList(ConditionListWrapper conds);

   /**
    * Get the conditions added at runtime before aggregation (by a
    * viewsheet's selections), or null.
    */
   public ConditionListWrapper getPreRuntimeConditionList();

   /**
    * Set the conditions added at runtime before aggregation.
    */
   public void setPreRuntimeConditionList(ConditionListWrapper conds);

   /**
    * Get the conditions added at runtime after aggregation, or null.
    */
   public ConditionListWrapper getPostRuntimeConditionList();

   /**
    * Set the conditions added at runtime after aggregation.
    */
   public void setPostRuntimeConditionList(ConditionListWrapper conds);

   /**
    * Check if another table has the same definition (columns, conditions,
    * grouping, sorting, data), whatever its name and place.
    */
   public boolean equalsContent(TableAssembly table);

   /**
    * Get a hash code of the definition, equal for tables of equal content.
    */
   public int getContentCode();

   /**
    * Bring the table up to date with the tables of its worksheet it depends
    * on.
    */
   public void update();

   /**
    * Get the grouping and aggregates.
    */
   public AggregateInfo getAggregateInfo();

   /**
    * Set the grouping and aggregates.
    */
   public void setAggregateInfo(AggregateInfo info);

   /**
    * Get the sorting.
    */
   public SortInfo getSortInfo();

   /**
    * Set the sorting.
    */
   public void setSortInfo(SortInfo info);

   /**
    * Check if the table shows its aggregated rows.
    */
   public boolean isAggregate();

   /**
    * Set if the table shows its aggregated rows.
    */
   public void setAggregate(boolean aggregate);

   /**
    * Check if the table returns distinct rows.
    */
   public boolean isDistinct();

   /**
    * Set if the table returns distinct rows.
    */
   public void setDistinct(boolean distinct);

   /**
    * Check that no expression column of the table reads itself, directly
    * or through other expression columns.
    * @throws InvalidDependencyException if one does.
    */
   public void checkDependency() throws InvalidDependencyException;

   /**
    * Get the most rows the table reads, 0 for no limit.
    */
   public int getMaxRows();

   /**
    * Set the most rows the table reads, 0 for no limit.
    */
   public void setMaxRows(int rows);

   /**
    * Set the most rows shown in the worksheet, 0 for no limit.
    */
   public void setMaxDisplayRows(int rows);

   /**
    * Check if the worksheet shows the table's live data.
    */
   public boolean isLiveData();

   /**
    * Set if the worksheet shows the table's live data.
    */
   public void setLiveData(boolean live);

   /**
    * Check if the table shows its runtime (detail) view.
    */
   public boolean isRuntime();

   /**
    * Set if the table shows its runtime (detail) view.
    */
   public void setRuntime(boolean runtime);

   /**
    * Check if the table is made of other tables.
    */
   public boolean isComposed();

   /**
    * Check if the table is plain: it groups, summarizes and sorts nothing.
    */
   public boolean isPlain();

   /**
    * Set the description of the table.
    */
   public void setDescription(String desc);

   /**
    * Set if the table's query may be merged into one SQL statement.
    */
   public void setSQLMergeable(boolean mergeable);

   /**
    * Get a property of the table.
    */
   public String getProperty(String key);

   /**
    * Set a property of the table; null removes it.
    */
   public void setProperty(String key, String val);

   /**
    * Remove a property of the table.
    */
   public void clearProperty(String key);
}
