package fendato.report.design.binding;

import fendato.report.design.DesignFilterContext;
import fendato.report.internal.binding.ColumnInfo;
import fendato.report.internal.binding.ModelSourceInfo;
import fendato.report.internal.binding.SourceAttr;
import fendato.uql.ColumnSelection;
import fendato.util.Catalog;

import java.awt.BorderLayout;

/**
 * Select the columns of a data model source.<p>
 *
 *
 */
public class ModelColumnSelectionPane extends FilterPane {
   /**
    * Get the name of this pane.
    */
   public String getName() {
      return Catalog.getString("Columns");
   }

   /**
    * Constructor.
    */
   public ModelColumnSelectionPane() {
      super();

      setLayout(new BorderLayout(20, 20));
      add(cond, BorderLayout.CENTER);
   }

   /**
    * Populate the content in the ui component with attribute.
    */
   public void populate() {
      SourceAttr attr = (SourceAttr) this.attr;

      // Acts only for MODEL sources after validate() has set the columns. Otherwise the editor
      // keeps its previous content.
      if(attr.getType() == SourceAttr.MODEL && columns != null) {
	 ModelSourceInfo info = (ModelSourceInfo) attr.getSourceInfo();

	 cond.populate(info.getColumnSelection());
      }
   }

   /**
    * Update the data to attribute.
    */
   protected boolean update(boolean apply) {
      SourceAttr attr = (SourceAttr) this.attr;

      if(attr.getType() == SourceAttr.MODEL && columns != null) {
	 ModelSourceInfo info = (ModelSourceInfo) attr.getSourceInfo();
	 // This local hides the columns field. Its name is carried onto the replacement selection.
	 ColumnSelection columns = info.getColumnSelection();

	 info.setColumnSelection(cond.getColumnSelection(columns.getName()));
	 attr.setSourceInfo(info);
      }

      return true;
   }

   /**
    * Validate columns information. This method is
    * called before populate() and after update().
    */
   public void validate(ColumnInfo columns) {
      SourceAttr attr = (SourceAttr) this.attr;

      // The visibility set here decides whether the holder's prev/next stop on this pane. The
      // columns argument is ignored, and the list is rebuilt from the data model named by the
      // source.
      if(attr.getType() == SourceAttr.MODEL) {
	 setPaneVisible(true);

	 String dmodel = attr.getSourceInfo().getSource();

	 this.columns =
	    ModelConditionPane.createModelColumn(context, dmodel);
	 // With no columns there is nothing to pick, so the editor is disabled.
	 cond.setEnabled(!isColumnBlank());
	 cond.validate(this.columns);
      }
      else {
	 setPaneVisible(false);
      }
   }

   /**
    * Set the dialog's <tt>DesignFilterContext</tt>.
    * @param context the <tt>DesignFilterContext</tt>.
    */
   public void setContext(DesignFilterContext context) {
      this.context = context;
   }

   /**
    * Clone this object.
    */
   public Object clone() {
      return new ModelColumnSelectionPane();
   }

   ColumnSelectionPane cond = new ColumnSelectionPane();
}
