package fendato.report.composition.optimize;

import fendato.uql.ColumnSelection;
import fendato.uql.ConditionListWrapper;
import fendato.uql.XFactory;
import fendato.uql.XNode;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.ComposedTableAssembly;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.jdbc.SQLHelper;
import fendato.uql.viewsheet.BindableVSAssembly;
import fendato.uql.viewsheet.VSAssembly;
import fendato.uql.viewsheet.Viewsheet;

import java.io.PrintWriter;
import java.util.NoSuchElementException;

/**
 * The tool is used to assist in query optimization.
 */
public class OptimizationTool {
   /**
    * Get the data source from query tree.
    */
   public static String getSource(XNode tree) {
      // The tree value must be a TableAssembly; any other value fails the cast.
      return ((TableAssembly) tree.getValue()).getSource();
   }

   /**
    * Get SQLHelper of fragment.
    */
   public static SQLHelper getSQLHelper(TableAssembly fragment) throws Exception {
      XNode tree = buildQueryTree(fragment.getWorksheet(), fragment.getName());
      String dsource = getSource(tree);

      // A fragment whose root table names no data source yields a null helper, and the repository
      // is never asked for an empty name.
      if(dsource == null || dsource.length() == 0) {
         return null;
      }

      return SQLHelper.getSQLHelper(
         XFactory.getRepository().getDataSource(dsource));
   }

   /**
    * For test use.
    * Print the query tree of a viewsheet, the query tree will be built from
    * the base worksheet.
    * @see OptimizationTool#buildQueryTree
    */
   public static void printQueryTree(Viewsheet vs, String vname) {
      // The cast fails if vname names a non-VSAssembly. Assemblies that are not bindable print
      // nothing.
      VSAssembly assembly = (VSAssembly) vs.getAssembly(vname);

      if(assembly instanceof BindableVSAssembly) {
         String fragment = ((BindableVSAssembly) assembly).getTableName();

         printQueryTree(vs.getBaseWorksheet(), fragment);
      }
   }

   /**
    * For test use.
    * Print the query tree from a worksheet and the query tree will be built.
    */
   public static void printQueryTree(Worksheet ws, String fragment) {
      printQueryTree(buildQueryTree(ws, fragment), "");
   }

   /**
    * For test use.
    * Print the query tree rooted at the tree node in dfs.
    * @param tree the specified root of the query tree.
    * @param indent the indent for current level.
    */
   public static void printQueryTree(XNode tree, String indent) {
      if(tree == null) {
         return;
      }

      TableAssembly table = (TableAssembly) tree.getValue();
      AggregateInfo aggregates = table.getAggregateInfo();

      // Output goes to standard error, one line per table, each level indented two spaces deeper
      // than its parent.
      System.err.print(indent + table.getName() + "(" + table.getClass() + ")");

      if(aggregates != null && !aggregates.isEmpty()) {
         System.err.print(" " + aggregates);
      }

      System.err.println();

      indent += "  ";

      for(int i = 0; i < tree.getChildCount(); i++) {
         XNode child = tree.getChild(i);
         printQueryTree(child, indent);
      }
   }

   /**
    * Build query tree from worksheet.
    * @param ws the worksheet which holds the data sources and other fragments.
    * @param fname specify the root of query tree.
    * @return the root of the query tree.
    */
   public static XNode buildQueryTree(Worksheet ws, String fname)
      throws NoSuchElementException {
      Assembly assembly = ws.getAssembly(fname);

      // An unknown name raises NoSuchElementException. A name that resolves to a non-table
      // assembly fails the cast below instead.
      if(assembly == null) {
         throw new NoSuchElementException(fname);
      }

      XNode tree = new QNode((TableAssembly) assembly);
      tree.setValue(assembly);
      buildSubTrees(ws, tree, assembly);

      return tree;
   }

   /**
    * Build the sub tree from the specific node. Note it will have no affect
    * if the node has not the subtree, and the sub tree will be built in dfs.
    * @param ws the specified worksheet.
    * @param tree the root of the tree.
    * @param assembly the value of the tree.
    */
   private static void buildSubTrees(Worksheet ws, XNode tree, Assembly assembly) {
      if(assembly instanceof ComposedTableAssembly) {
         TableAssembly[] subs = ((ComposedTableAssembly) assembly).
            getTableAssemblies(false);

         for(int i = 0; i < subs.length; i++) {
            TableAssembly sub = subs[i];

            // Sub-tables not yet in the worksheet are added to it, so building a tree can change
            // ws.
            if(!ws.containsAssembly(sub)) {
               ws.addAssembly(sub);
            }

            XNode subtree = new QNode(sub);
            subtree.setValue(sub);
            // Children keep the order of the composed table's sub-tables, and the recursion builds
            // the tree depth first.
            tree.addChild(subtree, false, false);
            buildSubTrees(ws, subtree, sub);
         }
      }
   }

   /**
    * Print the query plan, but only print it in a single tree, the tree is rooted at
    * the node tname.
    */
   public static void printQueryTree(PrintWriter ps, Worksheet ws, String tname,
      String indent) {
      XNode root = buildQueryTree(ws, tname);
      printQueryTree(ps, root, indent);
   }

   /**
    * Print the query plan, but only print it in a single tree.
    */
   public static void printQueryTree(PrintWriter ps, XNode tree, String indent) {
      Assembly node = ((Assembly) tree.getValue());
      ps.print(indent);
      ps.println(node.getName() + ": " + node.getClass().getName());

      if(node instanceof TableAssembly) {
         TableAssembly assembly = (TableAssembly) node;
         AggregateInfo agg = assembly.getAggregateInfo();
         ColumnSelection columns = assembly.getColumnSelection();
         ConditionListWrapper ca = assembly.getPreConditionList();
         ConditionListWrapper ha = assembly.getPostConditionList();
         // Columns are always written. Aggregate and condition lines are written only when they
         // are non-empty.
         ps.println(indent + "  - Columns: " + columns);

         if(!agg.isEmpty()) {
            ps.println(indent + "  - Aggregate: " + agg);
         }

         if(ca.getConditionSize() > 0)
            ps.println(indent + "  - Pre Condition: " + ca);

         if(ha.getConditionSize() > 0) {
            ps.println(indent + "  - Post Condition: " + ha);
         }
      }

      for(int i = 0; i < tree.getChildCount(); i++) {
         XNode child = tree.getChild(i);
         printQueryTree(ps, child, indent + "  ");
      }

      // Every recursive call flushes, so output appears after each subtree, not only at the end.
      ps.flush();
   }

   /**
    * The query tree node.
    */
   static class QNode extends XNode {
      public QNode(TableAssembly assembly) {
         this.setValue(assembly);
         this.setName(assembly.getName());
      }

      public TableAssembly getTable() {
         return (TableAssembly) super.getValue();
      }

      @Override
      public void setValue(Object value) {
         // The value must be stored before renaming, because setName reads it back through
         // getTable.
         super.setValue(value);
         this.setName(((TableAssembly) value).getName());
      }

      @Override
      public void setName(String name) {
         super.setName(name);
         // Keeps the table's info name equal to the node name, so renaming a node also renames its
         // table.
         this.getTable().getInfo().setName(name);
      }

      /**
       * Check if the condition is nested in the local selection.
       */
      public boolean isSelectionNested() {
         return selectionNested;
      }

      /**
       * Set nested condition.
       */
      public void setSelectionNested(boolean flag) {
         selectionNested = flag;
      }

      // nested condition flag
      private boolean selectionNested;
   }
}
