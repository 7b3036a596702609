/*
 * Edits the conditions of a binding whose source is a data model. validate shows the pane only for
 * MODEL sources and, ignoring the columns passed in, rebuilds its column list from the
 * repository's data model named by the source. populate and update then move the condition list
 * between the ModelSourceInfo and the embedded ConditionPane. createModelColumn is also used by
 * ModelColumnSelectionPane.
 */
package fendato.report.design.binding;

import fendato.report.design.ConditionPane;
import fendato.report.design.DesignFilterContext;
import fendato.report.internal.FilterContext;
import fendato.report.internal.binding.ColumnInfo;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.ModelSourceInfo;
import fendato.report.internal.binding.SourceAttr;
import fendato.uql.erm.XAttribute;
import fendato.uql.erm.XDataModel;
import fendato.uql.erm.XEntity;
import fendato.uql.util.ModelDataTypeHelper;
import fendato.util.Catalog;

import java.awt.BorderLayout;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Enter conditions information for columns.<p>
 *
 *
 */
public class ModelConditionPane extends FilterPane {
   /**
    * Get the name of this pane.
    */
   public String getName() {
      return Catalog.getString("Condition");
   }

   /**
    * Constructor.
    */
   public ModelConditionPane() {
      super();

      setLayout(new BorderLayout());

      add(cond, BorderLayout.CENTER);
   }

   /**
    * Populate the content in the ui component with attribute.
    */
   public void populate() {
      SourceAttr attr = (SourceAttr) this.attr;

      // For any other source type the condition editor is left as it is.
      if(attr.getType() == SourceAttr.MODEL) {
	 ModelSourceInfo info = (ModelSourceInfo) attr.getSourceInfo();

	 cond.populate(info.getConditionList());
      }
   }

   /**
    * Update the data to attribute.
    */
   protected boolean update(boolean apply) {
      SourceAttr attr = (SourceAttr) this.attr;

      if(attr.getType() == SourceAttr.MODEL) {
	 ModelSourceInfo info = (ModelSourceInfo) attr.getSourceInfo();

	 // The conditions are written into the ModelSourceInfo held by the attribute, and the method
	 // always returns true.
	 info.setConditionList(cond.getConditionList());
      }

      return true;
   }

   /**
    * Validate columns information. This method is
    * called before populate() and after update().
    */
   public void validate(ColumnInfo columns) {
      SourceAttr attr = (SourceAttr) this.attr;

      if(attr.getType() == SourceAttr.MODEL) {
	 setPaneVisible(true);

	 String dmodel = attr.getSourceInfo().getSource();

	 // The columns argument is not used; columns come from the named data model, and the editor is
	 // disabled when isColumnBlank reports them blank.
	 this.columns = createModelColumn(context, dmodel);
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
      return new ModelConditionPane();
   }

   /**
    * @hidden
    */
   static ColumnInfo createModelColumn(DesignFilterContext context,
                                                  String dmodel) {
      ColumnInfo info = new ColumnInfo("Data Model");

      try {
         // The context must also be a FilterContext, whose repository looks the model up by name.
         XDataModel model =
            ((FilterContext) context).getRepository().getDataModel(dmodel);

         if(model != null) {
            // the entities of the data model are those of its logical models
            Vector entities = new Vector();
            // Entities of every logical model of the data model are gathered in the order the
            // names enumerate.
            Enumeration names = model.getLogicalModelNames();

            while(names.hasMoreElements()) {
               Iterator lents = model.getLogicalModel((String) names.nextElement()).getEntities();

               while(lents.hasNext()) {
                  entities.add(lents.next());
               }
            }

            Iterator iter = entities.iterator();

	    while(iter.hasNext()) {
	       XEntity entity = (XEntity) iter.next();
	       Iterator iter2 = entity.getAttributes();

	       while(iter2.hasNext()) {
		  XAttribute field = (XAttribute) iter2.next();

		  // Each entity attribute becomes one Field qualified by its entity, so entity Customer
		  // with attribute Name gives Field(Customer, Name).
		  info.add(new Field(entity.getName(), field.getName()));
               }
            }

            // Only a found model gets a type helper; an unknown name returns the empty column list
            // without one.
            info.setDataTypeHelper(new ModelDataTypeHelper(model));
         }
      }
      catch(RemoteException e) {
         // an unreachable repository leaves the column list empty
      }

      return info;
   }

   ConditionPane cond = new ConditionPane();
}
