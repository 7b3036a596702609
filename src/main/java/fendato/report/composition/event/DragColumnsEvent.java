package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.BoundTableAssembly;
import fendato.uql.asset.PhysicalBoundTableAssembly;
import fendato.uql.asset.QueryBoundTableAssembly;
import fendato.uql.asset.SourceInfo;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.asset.internal.ColumnInfo;
import fendato.uql.erm.DataRef;
import fendato.util.Catalog;
import fendato.util.ItemList;
import fendato.util.Tool;

import java.awt.Point;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * This event is used to drag columns from a bound table to create a new bound table
 * assembly.
 *
 * @hidden
 */
public class DragColumnsEvent extends WorksheetEvent {
   /**
    * Create a event with empty parameters. This constructor is necessary because this
    * event is written to xml format and read back.
    */
   public DragColumnsEvent() {
      super();
   }

   /**
    * Create a drag columns event.
    * @param tname the name of table where the dragged columns are located.
    * @param cinfos the list of dragged ColumnInfo instances.
    * @param point the dropped point.
    */
   public DragColumnsEvent(String tname, ItemList cinfos, Point point) {
      this.cinfos = cinfos;
      put("tname", tname);
      put("x", "" + point.x);
      put("y", "" + point.y);
   }

   /**
    * Get the event name.
    * @return a message describes this event. It will be used as undo/redo actions message.
    */
   public String getName() {
      return Catalog.getCatalog().getString("New Bound Table");
   }

   /**
    * Get the assemblies who will be mapped.
    * @return an array of assembly names.
    */
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Create a new bound table assembly in the runtime worksheet from the dragged
    * columns.
    * @param worksheet the runtime worksheet that is modified.
    * @param command the assets commands that are performed.
    */
   public void process(RuntimeWorksheet worksheet, AssetCommand command) throws Exception {
      Worksheet ws = worksheet.getWorksheet();
      String tname = (String) get("tname");
      int x = Integer.parseInt((String) get("x")), y = Integer.parseInt((String) get("y"));
      // A missing name gives null, which fails the instanceof check below and ends processing.
      TableAssembly table = (TableAssembly) ws.getAssembly(tname);

      if(!(table instanceof BoundTableAssembly)) {
         return;
      }

      if(cinfos.size() == 0) {
         return;
      }

      ColumnSelection allcols = table.getColumnSelection();
      ColumnSelection cols = new ColumnSelection();

      // set up columns for the selected columns
      for(int i=0; i<cinfos.size(); i++) {
         // Each dragged column is looked up in the source table's selection by its ColumnRef. A
         // clone is added, so the two tables do not share one ref.
         cols.addAttribute(
            (DataRef) allcols.getAttribute(
               allcols.indexOfAttribute(
                  ((ColumnInfo) cinfos.getItem(i)).getColumnRef())).clone());
      }

      SourceInfo osinfo = ((BoundTableAssembly) table).getSourceInfo();
      String tableName = osinfo.getSource();
      // A physical table is named after its normalized source and any other table "Query".
      // getNextName then numbers it to be unique.
      tableName = table instanceof PhysicalBoundTableAssembly ?
         AssetUtil.normalizeTable(tableName) : "Query";
      tableName = AssetUtil.getNextName(ws, tableName);
      BoundTableAssembly btable;

      if(table instanceof QueryBoundTableAssembly) {
         btable = new QueryBoundTableAssembly(ws, tableName);
      }
      else if(table instanceof PhysicalBoundTableAssembly) {
         btable = new PhysicalBoundTableAssembly(ws, tableName);
      }
      else {
         btable = new BoundTableAssembly(ws, tableName);
      }

      // no table is created when only expression columns are dragged
      if(isExpressionOnly(cinfos.toArray())) {
         return;
      }

      // The name and assembly above are only local until this point. Nothing is added to the
      // worksheet when the drop holds only expressions.
      btable.setColumnSelection(cols);
      // The source info is cloned, so the two tables do not share one SourceInfo object.
      btable.setSourceInfo((SourceInfo) osinfo.clone());
      btable.setPosition(new Point(x, y));

      ws.addAssembly(btable);
      AssetEventUtil.createAssembly(worksheet, btable, command);
      AssetEventUtil.loadTableData(worksheet, tableName, false, false, command);
      AssetEventUtil.refreshAssembly(worksheet, tableName, false, command);
      // layout children
      AssetEventUtil.layout(worksheet, getID(), command);
   }

   /**
    * Returns true when every column is an expression. An empty array also gives true, since no
    * column is counted.
    */
   private boolean isExpressionOnly(Object[] columns) {
      int cnt = 0;

      for(int i = 0; i < columns.length; i++) {
         ColumnInfo column = (ColumnInfo) columns[i];

         if(!column.getColumnRef().isExpression()) {
            cnt++;
         }
      }

      return cnt == 0;
   }

   /**
    * Write the contents of the object. Subclasses should override this
    * method to customize.
    */
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      if(cinfos != null) {
         writer.println("<cinfos>");
         cinfos.writeXML(writer);
         writer.println("</cinfos>");
      }
   }

   /**
    * Parse the contents of the object. Subclasses should override this
    * method to customize.
    */
   protected void parseContents(Element root) throws Exception {
      super.parseContents(root);
      Element elem = Tool.getChildNodeByTagName(root, "cinfos");

      if(elem != null) {
         cinfos = new ItemList();
         cinfos.parseXML(Tool.getFirstChildNode(elem));
      }
   }

   private ItemList cinfos;
}
