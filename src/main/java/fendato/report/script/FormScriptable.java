package fendato.report.script;

/**
 * FormScriptable is scriptable for a form element.
 */
public class FormScriptable extends TableScriptable {
   /**
    * This inherits every table property; only the script class name differs.
    */
   @Override
   public String getClassName() {
      return "FormElement";
   }
}
