/*
 * A modal dialog that lets the user pick the SQL join operator between two columns and writes the
 * choice back to a join. The three showDialog overloads build one of two nested subclasses, and
 * each subclass fixes the join's storage by implementing getOperator, setOperator and getJoinText.
 * Each subclass constructor calls populate, which selects the radio button for the stored operator
 * and refreshes the help label. Pressing OK writes the selected operator through setOperator and
 * sets ok, so showDialog returns true. Cancel or closing the window only disposes the dialog, so
 * ok stays false.
 */
package fendato.uql.util.rgraph;

import fendato.uql.erm.XRelationship;
import fendato.uql.erm.gui.PartitionGraph;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.gui.CommandPanel;
import fendato.util.gui.Common2D;
import fendato.util.internal.Property2Panel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * RelationDialog can be used to edit the join relationship between
 * the two tables.
 */
public abstract class RelationDialog extends JDialog {
   /**
    * Show the dialog box with the specified tables and relations.
    */
   public static boolean showDialog(TableGraph component, TableColumn[] pair,
                                    boolean leftOnly) {
      // pair[1] must be a Relation, because QueryRelationDialog casts it to read and write the
      // operator.
      QueryRelationDialog dialog = new QueryRelationDialog(component, pair);

      // This runs after the constructor has already called populate, so it only disables the right
      // outer button and leaves any stored "=*" selection as it is.
      dialog.setLeftJoinOnly(leftOnly);
      Tool.show(dialog);
      return dialog.ok;
   }

   /**
    * Show the dialog box with the specified tables and relations.
    */
   public static boolean showDialog(TableGraph component, TableColumn[] pair) {
      QueryRelationDialog dialog = new QueryRelationDialog(component, pair);

      Tool.show(dialog);
      return dialog.ok;
   }

   /**
    * Show the dialog box with the specified tables and relations.
    */
   public static boolean showDialog(PartitionGraph component,
                                    XRelationship relation)
   {
      ModelRelationDialog dialog = new ModelRelationDialog(component, relation);

      Tool.show(dialog);
      return dialog.ok;
   }

   /**
    * Create a relationship dialog.
    */
   private RelationDialog(Component parent) {
      // Field initializers, including the radio buttons and both listeners, have already run when
      // this body starts, so the buttons can be laid out and wired here.
      super(Common2D.findFrame(parent));

      setTitle(Catalog.getCatalog().getString("Join Definition"));
      setModal(true);
      getContentPane().setLayout(new BorderLayout(0, 5));

      Property2Panel pp = new Property2Panel();

      pp.add(Catalog.getCatalog().getString("SQL Join Type"),
          new Object[][] {{ equalRB },
              { leftOuterRB },
              { rightOuterRB },
              { greaterRB },
              { lessRB },
              { greaterEqRB },
              { lessEqRB },
              { notEqRB }});

      JPanel pp2 = new JPanel();
      helpLB.setFont(new Font("Dialog", Font.PLAIN, 9));
      pp2.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
      pp2.setPreferredSize(new Dimension(350, 20));
      pp2.add(helpLB);
      pp.add(pp2);

      getContentPane().add(pp, BorderLayout.CENTER);

      JPanel cp = new CommandPanel();

      cp.add(okB);
      okB.addActionListener(okListener);

      JButton cb;

      cp.add(cb = new JButton(Catalog.getCatalog().getString("Cancel")));
      cb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               dispose();
            }
         });
      getContentPane().add(cp, BorderLayout.SOUTH);
      addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
               dispose();
            }
         });

      // The group keeps at most one button selected, which getCurrentOperator relies on to map the
      // choice to a single operator.
      ButtonGroup rg = new ButtonGroup();

      rg.add(equalRB);
      rg.add(leftOuterRB);
      rg.add(rightOuterRB);
      rg.add(greaterRB);
      rg.add(lessRB);
      rg.add(greaterEqRB);
      rg.add(lessEqRB);
      rg.add(notEqRB);

      equalRB.addActionListener(changeListener);
      leftOuterRB.addActionListener(changeListener);
      rightOuterRB.addActionListener(changeListener);

      greaterRB.addActionListener(changeListener);
      lessRB.addActionListener(changeListener);
      greaterEqRB.addActionListener(changeListener);
      lessEqRB.addActionListener(changeListener);
      notEqRB.addActionListener(changeListener);
   }

   /**
    * Populate the content of the dialog.
    */
   protected void populate() {
      // set which relation type should be checked
      String jointype = getOperator();

      // A null or "=" operator selects Equal. An operator that matches no branch selects no
      // button, so getCurrentOperator then returns "" and the help text shows an empty operator.
      if(jointype != null && !jointype.equals("=")) {
         if(jointype.equals("*=")) {
            leftOuterRB.setSelected(true);
         }
         else if(jointype.equals("=*")) {
            rightOuterRB.setSelected(true);
         }
         else if(jointype.equals(">")) {
            greaterRB.setSelected(true);
         }
         else if(jointype.equals("<")) {
            lessRB.setSelected(true);
         }
         else if(jointype.equals(">=")) {
            greaterEqRB.setSelected(true);
         }
         else if(jointype.equals("<=")) {
            lessEqRB.setSelected(true);
         }
         else if(jointype.equals("!=") ||
                 jointype.equals("<>")) {
            notEqRB.setSelected(true);
         }
      }
      else {
         equalRB.setSelected(true);
      }

      // The listener ignores its event, so passing null is enough to refresh the help label for
      // the button just selected.
      changeListener.actionPerformed(null);
   }

   /**
    * Disable the right outer join option when only left joins are allowed.
    */
   public void setLeftJoinOnly(boolean leftOnly) {
      rightOuterRB.setEnabled(!leftOnly);
   }

   /**
    * Get the join operator from the target object.
    */
   protected abstract String getOperator();

   /**
    * Set the join operator in the target object.
    */
   protected abstract void setOperator(String operator);

   /**
    * Get the text to display in the help label.
    * @param operator the operator specified in the UI.
    */
   protected abstract String getJoinText(String operator);

   /**
    * Get the current specified operator.
    */
   private String getCurrentOperator() {
      // This is the inverse of the mapping in populate. For example, Left Outer gives "*=" and the
      // help text becomes "A.x *= B.y".
      if(equalRB.isSelected()) {
         return "=";
      }
      else if(leftOuterRB.isSelected()) {
         return "*=";
      }
      else if(rightOuterRB.isSelected()) {
         return "=*";
      }
      else if(greaterRB.isSelected()) {
         return ">";
      }
      else if(lessRB.isSelected()) {
         return "<";
      }
      else if(greaterEqRB.isSelected()) {
         return ">=";
      }
      else if(lessEqRB.isSelected()) {
         return "<=";
      }
      else if(notEqRB.isSelected()) {
         return "<>";
      }

      // An empty string means no button is selected. This can only happen when populate met an
      // operator it does not know.
      return "";
   }

   //change listener
   ActionListener changeListener = new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            helpLB.setText(getJoinText(getCurrentOperator()));
         }
      };

   /**
    * Only this listener sets ok. Cancel and window closing dispose the dialog without touching it.
    */
   ActionListener okListener = new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            setOperator(getCurrentOperator());
            ok = true;
            dispose();
         }
      };

   /**
    * QueryRelationDialog is used to edit the join relation between query tables.
    */
   private static class QueryRelationDialog extends RelationDialog {
      private TableGraph graph;
      private TableColumn[] pair;

      QueryRelationDialog(TableGraph graph, TableColumn[] pair) {
         // The superclass constructor runs before graph and pair are assigned, which is why
         // populate is called here rather than in RelationDialog.
         super(graph);
         this.graph = graph;
         this.pair = pair;
         populate();
      }

      protected String getOperator() {
         // The operator lives on the second column of the pair, so pair[1] must be a Relation or
         // this throws a ClassCastException.
         return ((Relation) pair[1]).getType();
      }

      protected void setOperator(String op) {
         ((Relation) pair[1]).setType(op);
         // This flags the graph as modified. The model variant has no equivalent step.
         graph.setValueChanged(true);
      }

      protected String getJoinText(String op) {
         // This builds text such as "orders.id = customers.oid", with the first column of the pair
         // on the left of the operator.
         return pair[0].getTable().getName() + "." + pair[0].getColumn() + " " +
            op + " " + pair[1].getTable().getName() + "." +
            pair[1].getColumn();
      }
   }

   /**
    * ModelRelationDialog is used to edit the join relation between model tables.
    */
   private static class ModelRelationDialog extends RelationDialog {
      private XRelationship relation;

      ModelRelationDialog(Component parent, XRelationship relation) {
         super(parent);
         this.relation = relation;
         // populate must run after relation is assigned, because getOperator reads it.
         populate();
      }

      protected String getOperator() {
         return relation.getJoinType();
      }

      protected void setOperator(String op) {
         relation.setJoinType(op);
      }

      protected String getJoinText(String op) {
         // The dependent side is written on the left of the operator and the independent side on
         // the right.
         return relation.getDependentTable() + "." + relation.getDependentColumn() + " " +
            op + " " + relation.getIndependentTable() + "." +
            relation.getIndependentColumn();
      }
   }

   private JButton okB = new JButton(Catalog.getCatalog().getString("OK"));
   /**
    * Fields initialize in textual order, so catalog must stay declared before the radio buttons
    * that use it.
    */
   private Catalog catalog = Catalog.getCatalog();
   private JRadioButton equalRB = new JRadioButton(catalog.getString("Equal [=]"));
   private JRadioButton leftOuterRB = new JRadioButton(catalog.getString("Left Outer [*=]"));
   private JRadioButton rightOuterRB = new JRadioButton(catalog.getString("Right Outer [=*]"));
   private JRadioButton greaterRB = new JRadioButton(catalog.getString("Greater [>]"));
   private JRadioButton lessRB = new JRadioButton(catalog.getString("Less [<]"));
   private JRadioButton greaterEqRB = new JRadioButton(catalog.getString("Greater Or Equal [>=]"));
   private JRadioButton lessEqRB = new JRadioButton(catalog.getString("Less Or Equal [<=]"));
   private JRadioButton notEqRB = new JRadioButton(catalog.getString("Not Equal [<>]"));
   /**
    * The label starts with a single space and gets its real text from changeListener once populate
    * runs.
    */
   private JLabel helpLB = new JLabel(" ");
   boolean ok = false;
}
