package fendato.report.internal.binding;

import fendato.report.internal.FilterContext;
import fendato.uql.ColumnSelection;
import fendato.uql.ConditionList;
import fendato.uql.XDataSelection;
import fendato.uql.erm.XDataModel;
import fendato.uql.util.ModelDataTypeHelper;
import fendato.util.Tool;

import java.io.PrintWriter;

/**
 * ModelSourceInfo, XDataModel supported.
 *
 */
public class ModelSourceInfo extends SourceInfo {
   /**
    * Set the source name.
    */
   public void setSource(String source) {
      super.setSource(source);
      // The selection's source is kept equal to this object's source name.
      model.setSource(source);
   }

   /**
    * Set a XDataSelection object as model.
    */
   public void setSelection(XDataSelection model) {
      // The selection is stored as given, and its source is not reset to this object's source
      // name.
      this.model = model;
   }

   /**
    * Get a XDataSelection object.
    */
   public XDataSelection getSelection() {
      return model;
   }

   /**
    * Set condition list.
    */
   public void setConditionList(ConditionList clist) {
      model.setConditionList(clist);
   }

   /**
    * Get the condition list.
    */
   public ConditionList getConditionList() {
      return model.getConditionList();
   }

   /**
    * Set column selection.
    * @param columns the specified column selection.
    */
   public void setColumnSelection(ColumnSelection columns) {
      model.setColumnSelection(columns);
   }

   /**
    * Get column selection.
    */
   public ColumnSelection getColumnSelection() {
      return model.getColumnSelection();
   }

   /**
    * Get the variables used in this source.
    * @return an array that holds the source name and all variables of
    *         the data selection.
    */
   public Object[] getVariables() {
      // vars[0] is the source name and vars[1] is whatever the selection reports as all its
      // variables.
      Object[] vars = new Object[2];

      vars[0] = getSource();
      vars[1] = model.getAllVariables();

      return vars;
   }

   /**
    * Unique key of the source.
    */
   public String getUniqueKey() {
      // The selection's hash code is part of the key, so a selection whose hash differs yields a
      // different key for the same source name.
      return super.getUniqueKey() + "." + model.hashCode();
   }

   /**
    * Clone this object.
    */
   public Object clone() {
      ModelSourceInfo source = new ModelSourceInfo();

      // setSource names the new object's default selection, which is then replaced by a clone of
      // this selection.
      source.setSource(getSource());
      source.setPrefix(getPrefix());
      source.model = (XDataSelection) model.clone();

      return source;
   }

   /**
    * Write this object in XML format:
    * &lt;source source="abc" prefix="cde"&gt;
    * ...
    * &lt;/source&gt;
    */
   public void writeXML(PrintWriter writer) {
      writer.println("<source source=\"" + Tool.escape(getSource()) +
                     "\" prefix=\"" + Tool.escape(getPrefix()) + "\">");

      model.writeXML(writer);

      writer.println("</source>");
   }

   /**
    * Get the table metadata from the source.
    */
   public ColumnInfo getColumnInfo(FilterContext ctx) {
      ColumnSelection columns = getColumnSelection();
      ColumnInfo info = new ColumnInfo("Fields");

      // One Field per selected attribute, in selection order.
      for(int i = 0; i < columns.getAttributeCount(); i++) {
	 info.add(new Field(columns.getAttribute(i).getEntity(),
			    columns.getAttribute(i).getAttribute()));
      }

      // Types are attached only when the repository returns a model. A failure to read it is
      // ignored and the columns come back without a type helper.
      try {
	 XDataModel model = ctx.getRepository().getDataModel(getSource());

	 if(model != null) {
	    info.setDataTypeHelper(new ModelDataTypeHelper(model));
	 }
      }
      catch(Exception ex) {
      }

      return info;
   }

   /**
    * The data selection.
    */
   private XDataSelection model = new XDataSelection(true);
}
