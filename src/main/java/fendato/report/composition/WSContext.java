package fendato.report.composition;

import fendato.report.composition.command.CollectVariablesCommand;
import fendato.uql.ColumnSelection;
import fendato.uql.ConditionListWrapper;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetVariable;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.DateCondition;
import fendato.uql.asset.DateRangeAssembly;
import fendato.uql.asset.NamedGroupInfo;
import fendato.uql.asset.SortInfo;
import fendato.uql.asset.SourceInfo;
import fendato.uql.asset.TableAssemblyOperator;
import fendato.uql.asset.WorksheetInfo;
import fendato.uql.asset.internal.ColumnInfo;
import fendato.uql.asset.internal.WSAssemblyInfo;
import fendato.uql.erm.DataRef;
import fendato.uql.util.XEmbeddedTable;
import fendato.util.ItemList;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * WSContext keeps all the public WorksheetPane interfaces.
 *
 */
public interface WSContext {
   /**
    * Get analyzer context.
    */
   AnalyzerContext getAnalyzerContext();

   /**
    * Set worksheet info.
    */
   void setWorksheetInfo(WorksheetInfo info);

   /**
    * Get worksheet info.
    */
   WorksheetInfo getWorksheetInfo();

   /**
    * Set the sheet to editable mode or not editable mode.
    */
   void setEditable(boolean editable);

   /**
    * Check if the worksheet is editable.
    */
   boolean isEditable();

   /**
    * Get lock owner id.
    */
   String getLockOwner();

   /**
    * Set lock owner id.
    */
   void setLockOwner(String owner);

   /**
    * Get the bounds of a cell in pixels.
    * @param row the row index of the cell.
    * @param col the col index of the cell.
    */
   Point getCellPosition(int row, int col);

   /**
    * Get row count.
    */
   int getRowCount();

   /**
    * Get column count.
    */
   int getColCount();

   /**
    * Get row height.
    */
   int getRowHeight(int row);

   /**
    * Get column width.
    */
   int getColWidth(int col);

   /**
    * Locate a cell with pixel position.
    * @return Point row is x, col is y.
    */
   Point locateCell(int row, int col);

   /**
    * Get title listener.
    */
   TitleListener getTitleListener();

   /**
    * Create sheet object.
    */
   Component createObject(WSAssemblyInfo info, boolean creating, int mode);

   /**
    * Add Sheet object.
    */
   void addObject(WSAssemblyInfo info, int mode);

   /**
    * Get sheet object with by name.
    */
   Component getObject(String name);

   /**
    * Get objects in a column.
    *
    * @param col the target column index.
    */
   Component[] getObjects(int col);

   /**
    * Get all sheet objects.
    */
   Collection getObjects();

   /**
    * Remove sheet object by name.
    */
   void removeObject(String name);

   /**
    * Refresh sheet object by assembly info.
    */
   void refreshObject(WSAssemblyInfo info);

   /**
    * Move sheet object to a row.
    */
   void moveObject(String name, int cell, int xory);

   /**
    * Rename sheet object.
    */
   void renameObject(String oldname, String newname);

   /**
    * Get all selected objects.
    */
   List getSelectedObjects();

   /**
    * Set selected under ctrl click.
    */
   void setSelectedObject(Object obj, boolean selected);

   /**
    * Remove the target objects.
    */
   void deleteObjects(List objects);

   /**
    * True if a copies object is available for paste.
    */
   boolean containsCopiedObject();

   /**
    * Copy objects.
    */
   void copyObject();

   /**
    * Paste objects.
    */
   void pasteObject();

   /**
    * Repaint grid.
    */
   void repaintGrid();

   /**
    * Check valid sheet object name.
    */
   boolean isValidName(String name, boolean alert);

   /**
    * Check valid sheet object name.
    * @param include if used to be selected names need to be include.
    */
   boolean isValidName(String name, boolean alert, boolean include);

   /**
    * Get date range provider.
    */
   DateRangeProvider getDateRangeProvider();

   /*
    * Get entry of current pane.
    * @return the entry object.
    */
   AssetEntry getEntry();

   /**
    * Get entry id of current pane.
    * @return the entry id.
    */
   String getID();

   /**
    * Fire asset event.
    * @param evt the target event object.
    */
   void fireAssetEvent(AssetEvent evt);

   /**
    * Fire asset event.
    * @param evt the target event object.
    * @param repaint true if need to repaint view sheet.
    */
   void fireAssetEvent(AssetEvent evt, boolean repaint);

   /**
    * Fire asset event.
    * @param evt the target event object.
    * @param exclude the desired sender that shall not be notified.
    */
   void fireAssetEvent(AssetEvent evt, WSObserver exclude);

   /**
    * Get last modified date time to determine if the sheet should be merged.
    */
   String getLastModified();

   /**
    * get last modified date time to determine if the sheet should be merged.
    */
   void setLastModified(String lastmodified);

   /**
    * Check if it's a preview pane.
    */
   boolean isPreviewPane();

   /**
    * Resize the grid.
    * @param type the row or column size.
    * @param sizes the sizes to set.
    * @param indexes the indexes to resize.
    */
   void resizeGrid(String type, List indexes, int sizes);

   /**
    * Update table connector properties data.
    * (1) add new dateRanges (2) remove no-use drange;
    * (3) updateexpression table name.
    */
   void refreshDateRangeProvider(DateCondition[] oldDesc, DateRangeAssembly[] old);

   /**
    * Load table data.
    * @param name the target table name.
    */
   void loadTableDataCount(String name, boolean enableAdhoc);

   /**
    * Load table data.
    * @param name the target table name.
    * @param start the start row index.
    * @param end the end row index.
    * @param option the preview option.
    */
   void loadTableData(String name, int start, int end, int option,
                      boolean enableAdhoc, XEmbeddedTable btable, ItemList itemList);

   /**
    * Set preview total pages to design model.
    * @param total the total pages to set to design model.
    */
   void setPreviewTotalPage(String tableName, int total);

   /**
    * Set the correct row count on preview pane.
    * @param name the target table name.
    * @param rowCount the target table row count.
    */
   void setTableDataCount(String name, int rowCount);

   /**
    * Refresh join connectors for the join table.
    */
   void refreshConnectors(String name, List conds);

   /**
    * Reset sheet from given grid sizes.
    */
   void resetGrid(int[] rows, int[] cols);

   /**
    * Show modal ExpressionDialog.
    * @param name the target name of the table to use.
    * @param info the expression column to edit.
    */
   void newExpression(String name, ColumnInfo info);

   /**
    * Edit the expression.
    */
   void editExpression(ColumnRef ref, Point pt, PropertyChangeListener listener);

   /**
    * Show common string editing field.
    */
   void editText(String text, Point pt, PropertyChangeListener listener);

   /**
    * Stop the temp column editing state.
    */
   void stopEditing();

   /**
    * Clear the intitial mouse position.
    */
   void clearMoveState();

   /**
    * Refresh the status.
    */
   void refreshStatus();

   /**
    * Get the management of redos/undos.
    */
   RedoUndoManager getRedoUndoManager();

   /**
    * When 'OK' to insert worksheet.
    */
   void resetSheet(AssetEntry entry, boolean fireEvent);

   /**
    * Get a flag to tell if to fire a saving event.
    */
   boolean isChanged();

   /**
    * Set the value of changed.
    */
   void setChanged(boolean changed);

   /**
    * Clear selected connectors.
    */
   void clearSelectedConnectors();

   /**
    * Show date condition dialog or date range dialog.
    * @param name the chart table name.
    * @param c the date condition to edit.
    */
   void showDateRangeDialog(String name, DateCondition c);

   /**
    * Show ChartAggregateDialog.
    */
   void showAggregateDialog(String tableName, Map info, AggregateInfo ainfo);

   /**
    * Show column type dialog.
    */
   void showColumnTypeDialog(String name, ColumnInfo info);

   /**
    * Show import CSV dialog.
    */
   void showImportCSVDialog(String name);

   /**
    * Show table concatenation type dialog.
    */
   void showConcatenationTypeDialog(String name, String tableName1,
                                    String tableName2, TableAssemblyOperator.Operator join);

   /**
    * Show ChartConditionDialog.
    */
   void showConditionDialog(ColumnSelection headers, ConditionListWrapper cond,
                            ConditionListWrapper pre, ConditionListWrapper pst,
                            AggregateInfo ainfo, String vstable, String name,
                            SourceInfo sinfo, String[] prefixes);

   /**
    * Show Grouping dialog.
    */
   void showGroupingDialog(String vstable, String name, SourceInfo info,
                           DataRef ref, DataRef[] groups, NamedGroupInfo ninfo,
                           String[] prefixes);

   /**
    * Show Join Type dialog.
    */
   void showJoinTypeDialog(String name, String tableName1, String tableName2,
                           ColumnSelection columns1, ColumnSelection columns2,
                           TableAssemblyOperator.Operator join);

   /**
    * Show Sorting dialog.
    */
   void showSortColumnDialog(String name, ColumnRef[] selected,
                             ColumnRef[] columns, SortInfo info);

   /**
    * Show TablePropertyDialog.
    */
   void showTablePropertyDialog(WSAssemblyInfo info);

    /**
     * Show VariablePanel.
     */
   void showVariableDialog(String name, AssetVariable variable);

   /**
    * Show Variable Input Dialog
    * @param vars list of VariableInfo
    * @param table the attached table name
    */
   void showVariableInputDialog(CollectVariablesCommand.VariableInfo[] vars, String table, boolean checkConn);

   /**
    * Show Query plan dialog.
    * @param table the target table name.
    */
   void showQueryPlan(String table, QueryTreeModel model);

   /**
    * Show DateRangeOptionDialog.
    *
    * @param ref columnref to show option
    */
   void showDateRangeOptionDialog(String table, ColumnRef ref);

   /**
    * Show NumericRangeOptionDialog.
    *
    * @param ref columnref to show option
    */
   void showNumericRangeOptionDialog(String table, ColumnRef ref);

   /**
    * P a t c h   M o u s e r L i s t e n e r.
    */
   interface TitleListener extends MouseListener, MouseMotionListener {
   }

   /**
    * Set table name event.
    */
   String NAME_EVENT = "__NAME";

   /**
    * Set column expression event.
    */
   String EXPRESSION_EVENT = "__EXPRESSION";
}
