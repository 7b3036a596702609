package fendato.uql.viewsheet;

/**
 * InputVSAssembly is the base of the assemblies the user enters a value in
 * (list inputs: combo box, radio buttons, check box; numeric ranges:
 * slider, spinner).
 */
public abstract class InputVSAssembly extends AbstractVSAssembly {
   /**
    * Create an input, to be read from XML.
    */
   public InputVSAssembly() {
      super();
   }

   /**
    * Create an input in a viewsheet.
    */
   public InputVSAssembly(Viewsheet vs, String name) {
      super(vs, name);
   }

   /**
    * Get the worksheet table the input takes its values from. An input
    * takes its values from its own list, so it names none.
    */
   public String getTableName() {
      return null;
   }
}
