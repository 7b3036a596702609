package fendato.report.script;

import fendato.report.TableElement;
import fendato.report.TableLens;

/**
 * TableScriptable is the script object of a table element. Its
 * <code>table</code> property is the table as a two dimensional array, and
 * assigning a table lens to it replaces the element's table.
 */
public class TableScriptable extends ElementScriptable {
   /**
    * Create a table element scriptable.
    */
   public TableScriptable() {
      addProperty("table", "setTable", TableLens.class, TableElement.class,
                  new TableArray(this, "Object", Object.class, false));
   }

   @Override
   public String getClassName() {
      return "TableElement";
   }

   /**
    * The table array is bound to this object, so a copy gets its own.
    */
   @Override
   public Object clone() {
      TableScriptable obj = (TableScriptable) super.clone();
      obj.addProperty("table", "setTable", TableLens.class, TableElement.class,
                      new TableArray(obj, "Object", Object.class, false));
      return obj;
   }
}
