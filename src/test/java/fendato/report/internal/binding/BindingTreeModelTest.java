/*
 * Writes a CSV data source and four queries into registry files in a temp directory, points the
 * environment at them and builds a BindingTreeModel over the resulting repository. The model's
 * context shows data sources only, and the model is subclassed to deny one query by name. The test
 * walks the tree from the root through the data source folder and its query folder, then resolves
 * a binding source to a tree path.
 */
package fendato.report.internal.binding;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportElement;
import fendato.report.ReportEnv;
import fendato.report.ReportSheet;
import fendato.report.internal.DesignSession;
import fendato.uql.XFactory;
import fendato.uql.XRepository;
import fendato.uql.asset.AssetRepository;
import fendato.uql.service.DataSourceRegistry;
import fendato.uql.service.QueryRegistry;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BindingTreeModelTest {
   @TempDir
   Path dir;

   /**
    * The tree of a query registry: a data source folder holds its query
    * folders and the queries in none; a hidden query and one the user may
    * not read stay out; the path of a binding's source leads to its entry.
    */
   @Test
   void treeOfQueryRegistry() throws Exception {
      // The CSV uses a semicolon between columns, with a header line and one data row.
      Path file = dir.resolve("people.csv");
      Files.writeString(file, "name;age\nann;31\n");
      // The data source defines one text request, all, with typed output columns and a folder
      // named staff; the queries below refer to it by the data source name people.
      String ds = "<datasource name=\"people\"><ds_text url=\"" + file + "\">" +
         "<request><name>all</name><output><![CDATA[name, age {integer}]]></output>" +
         "</request><folder>staff</folder></ds_text></datasource>";
      // The template takes the query name and an extra attribute string, which is empty, a folder
      // or a visibility flag.
      String query = "<query name=\"%s\" datasource=\"people\"%s><query_text>" +
         "<request>all</request></query_text></query>";
      Files.writeString(dir.resolve("datasource.xml"), "<registry>" + ds + "</registry>");
      // Four queries: all with no folder, managers in staff, hidden marked invisible, and secret,
      // which the permission override denies.
      Files.writeString(dir.resolve("query.xml"), "<registry>" +
         String.format(query, "all", "") +
         String.format(query, "managers", " folder=\"staff\"") +
         String.format(query, "hidden", " visible=\"false\"") +
         String.format(query, "secret", "") + "</registry>");
      ReportEnv.setProperty("datasource.registry.file", dir.resolve("datasource.xml").toString());
      ReportEnv.setProperty("query.registry.file", dir.resolve("query.xml").toString());
      // The registries and the factory are cleared after the file properties are set; the test
      // relies on getRepository then reading these files.
      DataSourceRegistry.clear();
      QueryRegistry.clear();
      XFactory.clear();
      XRepository rep = XFactory.getRepository();

      // Denying secret here, while the context asks for visible queries only, should leave hidden
      // and secret out of the tree.
      BindingTreeModel model = new BindingTreeModel(new Context(rep)) {
         @Override
         protected boolean checkQueryPermission(String name) {
            return !name.equals("secret");
         }
      };
      Object root = model.getRoot();
      // One data source folder is the root's only child, since every display flag of the context
      // for assets, views, reports and the rest is false.
      assertEquals(1, model.getChildCount(root));
      BindingTreeModel.Entry people = (BindingTreeModel.Entry) model.getChild(root, 0);
      assertTrue(people instanceof BindingTreeModel.DataSourceFolder);
      assertEquals("people", people.getName());

      // the folder comes first, then the query in no folder
      assertEquals(2, model.getChildCount(people));
      // Within the data source the query folder comes before the query that has no folder, as the
      // index checks show.
      BindingTreeModel.Entry staff = (BindingTreeModel.Entry) model.getChild(people, 0);
      assertTrue(staff instanceof BindingTreeModel.QueryFolder);
      assertEquals("staff", staff.getName());
      assertEquals("all", ((BindingTreeModel.Entry) model.getChild(people, 1)).getName());
      assertEquals("managers", ((BindingTreeModel.Entry) model.getChild(staff, 0)).getName());
      // A query is a leaf, while the folders above it have children.
      assertTrue(model.isLeaf(model.getChild(staff, 0)));

      TreePath path = model.getTreePath(new SourceAttr(SourceAttr.NORMAL, null, "managers"));
      // The four path components are the root, the data source folder, the query folder and the
      // query entry.
      assertEquals(4, path.getPathCount());
      assertEquals(root, path.getPathComponent(0));
      assertEquals(people, path.getPathComponent(1));
      assertEquals(staff, path.getPathComponent(2));
      // The path's folder is the same entry the model returns at index 0 under the data source.
      assertEquals(0, model.getIndexOfChild(people, path.getPathComponent(2)));
   }

   /**
    * A context that shows the data sources of a repository alone.
    */
   private static class Context implements BindingTreeModel.Context {
      /**
       * Keeps only the repository; every other source of entries answers null or false below.
       */
      Context(XRepository rep) {
         this.rep = rep;
      }

      public XRepository getRepository() {
         return rep;
      }

      /**
       * No asset repository, so no worksheet entries can enter the tree.
       */
      public AssetRepository getAssetRepository() {
         return null;
      }

      public DesignSession getDesignSession() {
         return null;
      }

      public ReportSheet getReport() {
         return null;
      }

      public ReportElement getElement() {
         return null;
      }

      public boolean isDisplayAsset() {
         return false;
      }

      public boolean isDisplayDataView() {
         return false;
      }

      public boolean isDisplayLocalQuery() {
         return false;
      }

      public boolean isDisplayEmbeddedData() {
         return false;
      }

      public boolean isDisplayReport() {
         return false;
      }

      public boolean isBlocked() {
         return false;
      }

      /**
       * Empty data sources would be hidden, but people has queries, so it is shown.
       */
      public boolean isDisplayEmptyDataSource() {
         return false;
      }

      public boolean isDisplayUserScope() {
         return false;
      }

      public boolean isDisplayEmptyReportScope() {
         return false;
      }

      public boolean isAll() {
         return false;
      }

      /**
       * Only true here asks for visible queries, which keeps the query marked visible false out of
       * the tree.
       */
      public boolean isVisibleQueryOnly() {
         return true;
      }

      private XRepository rep;
   }
}
