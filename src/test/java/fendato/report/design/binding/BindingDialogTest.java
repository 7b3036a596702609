/*
 * Opens the designer and a DesignFrame on a report holding one two-by-two table, shows the
 * BindingDialog for that table, and drives the dialog through its Swing components. One test
 * writes a text data source and a query registry to a temporary directory, selects the query and
 * presses Finish. The other presses New on the formula pane, answers the name prompt and reads the
 * trees of the script editor. Dialogs are located by scanning Window.getWindows for visible
 * windows, so each one must be showing before it is searched for.
 */
package fendato.report.design.binding;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.report.StyleSheet;
import fendato.report.design.DesignFrame;
import fendato.report.design.Designer;
import fendato.report.internal.TableXElement;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.lens.DefaultTableLens;
import fendato.uql.XFactory;
import fendato.uql.service.DataSourceRegistry;
import fendato.uql.service.QueryRegistry;
import fendato.util.gui.ScriptDialog;
import fendato.util.gui.ScriptTree;
import fendato.widget.STree;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BindingDialogTest {
   @TempDir
   Path dir;

   /**
    * The binding dialog opened on a table of the designer's report: the
    * query chosen in its source tab is the table's source once Finish is
    * pressed, and the designer's listener hears of it.
    */
   @Test
   void finishBindsTheChosenQuery() throws Exception {
      // The registry files below name the data source people and the query all; the tree path
      // people/all selected later joins these two names.
      Path csv = dir.resolve("people.csv");
      Files.writeString(csv, "name;age\nann;31\n");
      Files.writeString(dir.resolve("datasource.xml"), "<registry><datasource name=\"people\">" +
         "<ds_text url=\"" + csv + "\"><request><name>all</name><output>" +
         "<![CDATA[name, age {integer}]]></output></request></ds_text></datasource></registry>");
      Files.writeString(dir.resolve("query.xml"), "<registry><query name=\"all\" " +
         "datasource=\"people\"><query_text><request>all</request></query_text></query>" +
         "</registry>");
      // The registries are pointed at the new files, and the cached registries and the factory are
      // cleared, so the dialog reads these files rather than entries loaded earlier.
      ReportEnv.setProperty("datasource.registry.file", dir.resolve("datasource.xml").toString());
      ReportEnv.setProperty("query.registry.file", dir.resolve("query.xml").toString());
      DataSourceRegistry.clear();
      QueryRegistry.clear();
      XFactory.clear();

      StyleSheet report = new StyleSheet();
      TableXElement table = new TableXElement(report, new DefaultTableLens(2, 2));
      report.addElement(table);
      Designer designer = new Designer("Designer");

      try {
         designer.pack();
         designer.setVisible(true);
         DesignFrame frame = new DesignFrame(report, null);
         designer.addWindow("table", frame);
         List heard = new ArrayList();

         // The test goes on after show returns, finding the dialog among the visible windows; the
         // listener records each event it receives.
         BindingDialog.show(designer, frame.getDesignView(),
            new Designer.DesignerRuntime(designer), table, e -> heard.add(e));

         BindingDialog dlg = null;

         // When several visible BindingDialogs exist, the last one found is kept; dlg stays null
         // if show opened none.
         for(Window win : Window.getWindows()) {
            if(win instanceof BindingDialog && win.isVisible()) {
               dlg = (BindingDialog) win;
            }
         }

         assertNotNull(dlg);
         QueryPane query = (QueryPane) find(dlg, QueryPane.class);
         ((STree) find(query, STree.class)).setSelected("people/all", true);
         JButton finish = null;

         // Finish is found by its text among all buttons anywhere in the dialog.
         for(Object b : collect(dlg, JButton.class, new ArrayList())) {
            if("Finish".equals(((JButton) b).getText())) {
               finish = (JButton) b;
            }
         }

         // doClick fires the button's action before returning, so the source attribute and the
         // listener can be checked straight after.
         finish.doClick();

         // The table now has a normal source whose prefix is the data source name and whose source
         // is the query name; the listener heard exactly one event, and the dialog was disposed.
         SourceAttr source = table.getSourceAttr();
         assertEquals(SourceAttr.NORMAL, source.getType());
         assertEquals("people", source.getSourceInfo().getPrefix());
         assertEquals("all", source.getSourceInfo().getSource());
         assertEquals(1, heard.size());
         assertFalse(dlg.isDisplayable());
      }
      finally {
         // Disposing the designer in finally closes its window whether or not the asserts pass.
         designer.dispose();
      }
   }

   /**
    * New of the binding dialog's formula fields asks for the formula's name
    * and then opens the script editor on the table's columns, its function
    * and operator trees filled.
    */
   @Test
   void newFormulaFieldOpensTheScriptEditor() throws Exception {
      StyleSheet report = new StyleSheet();
      TableXElement table = new TableXElement(report, new DefaultTableLens(2, 2));
      report.addElement(table);
      Designer designer = new Designer("Designer");

      try {
         designer.pack();
         designer.setVisible(true);
         DesignFrame frame = new DesignFrame(report, null);
         designer.addWindow("table", frame);
         BindingDialog.show(designer, frame.getDesignView(),
            new Designer.DesignerRuntime(designer), table, e -> {});
         FormulaFieldPane form = null;

         for(Window win : Window.getWindows()) {
            if(win instanceof BindingDialog && win.isVisible()) {
               form = (FormulaFieldPane) find(win, FormulaFieldPane.class);
            }
         }

         // The tabbed pane is searched from the form's grandparent, and the form's tab is selected
         // on the event thread before New is pressed.
         JTabbedPane tabs = (JTabbedPane) find(form.getParent().getParent(), JTabbedPane.class);
         FormulaFieldPane pane = form;
         SwingUtilities.invokeAndWait(() -> tabs.setSelectedComponent(pane));
         // invokeLater returns at once, which leaves this thread free to answer the name prompt
         // that New opens.
         SwingUtilities.invokeLater(form.newB::doClick);
         Window editor = null;

         // Polls up to 100 times at 100 ms intervals, about ten seconds in all. Any showing window
         // that holds a JOptionPane is answered with the name total and OK, and polling stops once
         // a ScriptDialog is showing.
         for(int i = 0; i < 100 && editor == null; i++) {
            Thread.sleep(100);

            for(Window win : Window.getWindows()) {
               if(win.isShowing() && !collect(win, JOptionPane.class, new ArrayList()).isEmpty()) {
                  JOptionPane ask = (JOptionPane) find(win, JOptionPane.class);
                  SwingUtilities.invokeAndWait(() -> ask.setInputValue("total"));
                  // Setting the option pane's value to OK_OPTION after its input value ends the
                  // prompt as if OK had been pressed.
                  SwingUtilities.invokeAndWait(() -> ask.setValue(JOptionPane.OK_OPTION));
               }
               else if(win instanceof ScriptDialog && win.isShowing()) {
                  editor = win;
               }
            }
         }

         assertNotNull(editor, "no script editor");
         List values = new ArrayList();

         // Each ScriptTree is fully expanded and then each row is selected in turn to gather its
         // value; getRowCount is read on every pass, so rows added by expanding are included.
         for(Object tree : collect(editor, ScriptTree.class, new ArrayList())) {
            ScriptTree stree = (ScriptTree) tree;
            SwingUtilities.invokeAndWait(() -> {
               for(int row = 0; row < stree.getRowCount(); row++) {
                  stree.expandRow(row);
               }

               for(int row = 0; row < stree.getRowCount(); row++) {
                  stree.setSelectionRow(row);
                  values.add(stree.getSelectedValue());
               }
            });
         }

         // the trees offer the report's script functions, JavaScript's and its operators
         assertTrue(values.containsAll(List.of("dateAdd()", "Math.abs()", "+", "in")),
                    values::toString);
         // The editor is disposed on the event thread, before the designer is disposed in finally.
         SwingUtilities.invokeAndWait(editor::dispose);
      }
      finally {
         designer.dispose();
      }
   }

   /**
    * Collects, depth first and in component order, every descendant of cont that is an instance of
    * type into list and returns list; cont itself is not tested.
    */
   private static List collect(java.awt.Container cont, Class type, List list) {
      for(java.awt.Component comp : cont.getComponents()) {
         if(type.isInstance(comp)) {
            list.add(comp);
         }

         if(comp instanceof java.awt.Container) {
            collect((java.awt.Container) comp, type, list);
         }
      }

      return list;
   }

   /**
    * Returns the first match under cont, and throws IndexOutOfBoundsException when there is none.
    */
   private static Object find(java.awt.Container cont, Class type) {
      return collect(cont, type, new ArrayList()).get(0);
   }
}
