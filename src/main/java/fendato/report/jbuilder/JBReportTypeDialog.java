package fendato.report.jbuilder;

import com.borland.primetime.ide.Browser;

import fendato.report.BeanSheet;
import fendato.report.ReportSheet;
import fendato.report.StyleSheet;
import fendato.report.TabularSheet;
import fendato.util.Catalog;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * This dialog is used to select which type of report to create: a
 * free-form report (StyleSheet), a tabular report (TabularSheet) or a
 * report bean (BeanSheet). Its content pane holds the types in the center
 * and OK and Cancel at the right; a subclass may add options at the bottom.
 */
public class JBReportTypeDialog extends JDialog {
   /**
    * Create a new report type dialog (modal, over the JBuilder window).
    */
   public JBReportTypeDialog() {
      super(Browser.getActiveBrowser(), Catalog.getString("New Report"), true);

      JPanel types = new JPanel(new GridLayout(3, 1));
      ButtonGroup group = new ButtonGroup();
      JRadioButton[] buttons = {freeRB, tabularRB, beanRB};

      for(int i = 0; i < buttons.length; i++) {
         group.add(buttons[i]);
         types.add(buttons[i]);
      }

      freeRB.setSelected(true);
      types.setBorder(BorderFactory.createTitledBorder(Catalog.getString("Report Type")));

      JPanel buttonPnl = new JPanel(new GridLayout(2, 1, 0, 5));
      JButton okB = new JButton(Catalog.getString("OK"));
      JButton cancelB = new JButton(Catalog.getString("Cancel"));

      okB.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            report = beanRB.isSelected() ? new BeanSheet() :
               tabularRB.isSelected() ? (ReportSheet) new TabularSheet() : new StyleSheet();
            dispose();
         }
      });
      cancelB.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            report = null;
            dispose();
         }
      });
      buttonPnl.add(okB);
      buttonPnl.add(cancelB);

      JPanel east = new JPanel();
      east.add(buttonPnl);
      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(types, BorderLayout.CENTER);
      getContentPane().add(east, BorderLayout.EAST);
   }

   /**
    * Get the new report of the chosen type, null if the dialog was
    * cancelled.
    */
   public ReportSheet getReport() {
      return report;
   }

   /**
    * Check if the report is to be registered as a replet (no here; the
    * report server's dialog asks).
    */
   public boolean isRegisterSelected() {
      return false;
   }

   /**
    * Check if the report is to be run or debugged once registered.
    */
   public boolean isDebugRunSelected() {
      return false;
   }

   /**
    * Check if the report is run in JBuilder's runtime.
    */
   public boolean isRuntimeSelected() {
      return false;
   }

   /**
    * Check if the report is run in the report server.
    */
   public boolean isLaunchAppServer() {
      return false;
   }

   private JRadioButton freeRB = new JRadioButton(Catalog.getString("Free-Form Report"));
   private JRadioButton tabularRB = new JRadioButton(Catalog.getString("Tabular Report"));
   private JRadioButton beanRB = new JRadioButton(Catalog.getString("Report Bean"));
   private ReportSheet report;
}
