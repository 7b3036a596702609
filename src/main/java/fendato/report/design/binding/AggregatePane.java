/*
 * Edits an aggregate column binding: a combo box picks the aggregate method, and a path editor
 * picks a source path in a schema tree built from the bound columns. validate rebuilds that tree
 * from the ColumnInfo, enables the combo only when the columns are not blank, and shows the pane
 * only for a normal source. populate then copies the attr's aggregate and xnodepath properties
 * into the controls, passing the tree from the latest validate, and update writes them back.
 */
package fendato.report.design.binding;

import fendato.report.design.DesignFilterContext;
import fendato.report.ReportLog;
import fendato.report.internal.binding.AggregateAttr;
import fendato.report.internal.binding.ColumnInfo;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.HierField;
import fendato.report.internal.binding.SourceAttr;
import fendato.uql.XNode;
import fendato.uql.path.XNodePath;
import fendato.uql.schema.XTypeNode;
import fendato.uql.util.DataTypeHelper;
import fendato.uql.util.gui.XNodePathEditor;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComboBox;

/**
 * AggregatePane, aggregate column binding.
 */
public class AggregatePane extends FilterPane {
   /**
    * Constructor.
    */
   public AggregatePane() {
      setLayout(new BorderLayout());
      editor = new XNodePathEditor();
      add(editor, BorderLayout.CENTER);
      // The combo box is placed inside the path editor as one of its controls, not in this panel's
      // own layout.
      editor.addControl(aggregateCB);
   }

   /**
    * Populate gui from the filter attr.
    */
   public void populate() {
      AggregateAttr attr = (AggregateAttr) this.attr;

      // populate aggregate method
      String str = attr.getProperty("aggregate");
      // A missing aggregate property shows as the "(none)" entry.
      aggregateCB.setSelectedItem(str == null ? "(none)" : str);

      // populate src path
      try {
         str = attr.getProperty("xnodepath");
         // With no stored path the editor gets a null path; a parse failure is logged, setTree is
         // skipped and xpath keeps its earlier value.
         xpath = str != null ? XNodePath.parse(str) : null;
         editor.setTree(root, xpath);
      }
      catch(Exception e) {
         ReportLog.print(e);
      }
   }

   /**
    * Update the filter attr from gui.
    * @return true if succeeded, false otherwise.
    */
   protected boolean update(boolean isfinish) {
      AggregateAttr attr = (AggregateAttr) this.attr;
      String str = (String) aggregateCB.getSelectedItem();

      // set aggregate method
      if(str != null && !str.equals("(none)")) {
         attr.setProperty("aggregate", str);
      }
      else {
         attr.setProperty("aggregate", null);
      }

      // set src path
      xpath = editor.getNodePath();

      // A null editor path leaves any stored xnodepath untouched; the method reports success in
      // every case, whatever isfinish is.
      if(xpath != null) {
         attr.setProperty("xnodepath", xpath.toString());
      }

      return true;
   }

   /**
    * Validate the gui if the bounding column is changed.
    */
   public void validate(ColumnInfo info) {
      this.columns = info;
      this.root = populateRoot();

      setEnabled();
      setPaneVisible(info.getSourceType() == SourceAttr.NORMAL);
   }

   /**
    * Set the filter context.
    */
   public void setContext(DesignFilterContext context) {
      this.context = context;
   }

   /**
    * Clone this object.
    */
   public Object clone() {
      // The copy is a fresh pane: columns, root and the selected values are not carried over.
      return new AggregatePane();
   }

   /**
    * Get the preferred size of the component.
    */
   public Dimension getPreferredSize() {
      return new Dimension(480, 200);
   }

   /**
    * Populate the root node of the schema.
    */
   private XTypeNode populateRoot() {
      DataTypeHelper helper = columns.getDataTypeHelper();
      // The root stands for the table as a repeating element, from 0 to unbounded occurrences,
      // whose children are the column fields.
      XTypeNode root = new XTypeNode("table");
      root.setMinOccurs(0);
      root.setMaxOccurs(Integer.MAX_VALUE);

      for(int i = 0; i < columns.size(); i++) {
         addFieldToNode(root, columns.fieldAt(i), helper);
      }

      return root;
   }

   /**
    * Add a field to a XNode.
    */
   private void addFieldToNode(XTypeNode node, Field field,
                               DataTypeHelper helper)
   {
      // A hierarchical field becomes a repeating "Fields" node holding its subfields, built
      // recursively; any other field becomes a typed node named after its attribute, so one plain
      // column plus a hierarchy of two fields yields table with col and Fields holding a and b.
      if(field instanceof HierField) {
         XTypeNode child = new XTypeNode("Fields");
         child.setMinOccurs(0);
         child.setMaxOccurs(Integer.MAX_VALUE);
         HierField hfield = (HierField) field;

         for(int i = 0; i < hfield.size(); i++) {
            addFieldToNode(child, hfield.fieldAt(i), helper);
         }

         node.addChild(child);
      }
      else {
         XNode child = helper.getDataType(field.createAttributeRef());
         child.setName(field.getAttributeName());
         node.addChild(child);
      }
   }

   /**
    * Set enabled.
    */
   private void setEnabled() {
      aggregateCB.setEnabled(!isColumnBlank());
   }

   private JComboBox aggregateCB = new JComboBox(new Object[] {
      "(none)", "sum", "avg", "min", "max", "count", "distinct_count"
   });
   private XNodePathEditor editor;
   private XNodePath xpath;
   private XTypeNode root;
}
