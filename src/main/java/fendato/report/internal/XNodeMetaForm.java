package fendato.report.internal;

import fendato.report.lens.DefaultFormLens;
import fendato.uql.schema.XTypeNode;

/**
 * A form of example data for the output type of a query, shown while a report is designed: a
 * field for each column of the type, labeled with its name.
 */
public class XNodeMetaForm extends DefaultFormLens {
   /**
    * Create a form of the columns of a type.
    */
   public XNodeMetaForm(XTypeNode type) {
      super(0);
      XNodeMetaTable table = new XNodeMetaTable(type);

      setFieldCount(table.getColCount());

      for(int i = 0; i < table.getColCount(); i++) {
         setLabel(i, table.getObject(0, i));
         setField(i, table.getObject(1, i));
      }
   }
}
