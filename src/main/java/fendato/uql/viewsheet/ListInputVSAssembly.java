package fendato.uql.viewsheet;

import fendato.uql.viewsheet.internal.ListInputVSAssemblyInfo;

/**
 * ListInputVSAssembly is an input assembly that offers a list of choices
 * (a combo box, radio buttons).
 */
public abstract class ListInputVSAssembly extends InputVSAssembly {
   /**
    * Create an input, to be read from XML.
    */
   public ListInputVSAssembly() {
      super();
   }

   /**
    * Create an input in a viewsheet.
    */
   public ListInputVSAssembly(Viewsheet vs, String name) {
      super(vs, name);
   }

   /**
    * Get the choices entered, or null.
    */
   public ListData getListData() {
      return getListInfo().getListData();
   }

   /**
    * Set the choices entered.
    */
   public void setListData(ListData data) {
      getListInfo().setListData(data);
   }

   /**
    * Get the values of the choices.
    */
   public Object[] getValues() {
      return getListInfo().getValues();
   }

   /**
    * Get the labels of the choices.
    */
   public String[] getLabels() {
      return getListInfo().getLabels();
   }

   /**
    * Get the data type of the values.
    */
   public String getDataType() {
      return getListInfo().getDataType();
   }

   private ListInputVSAssemblyInfo getListInfo() {
      return (ListInputVSAssemblyInfo) getInfo();
   }
}
