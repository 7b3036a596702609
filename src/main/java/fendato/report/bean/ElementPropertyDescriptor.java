package fendato.report.bean;

import fendato.report.ReportLog;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * ElementPropertyDescriptor defines the signature of the element component.
 * @hidden
 */
public class ElementPropertyDescriptor extends PropertyDescriptor {
   /**
    * Constructor.
    * @param propertyName the property name.
    * @param beanClass the component type.
    * @param editor the property editor class name.
    */
   public ElementPropertyDescriptor(String propertyName, Class beanClass,
                                    String editor)
      throws IntrospectionException {
      super(propertyName, beanClass);
      this.editor = editor;
   }

   /**
    * Set the property editor class.
    */
   public void setPropertyEditorClass(Class cls) {
      editorClass = cls;
   }

   /**
    * Get the property editor class.
    */
   public Class getPropertyEditorClass() {
      // A class set explicitly or loaded earlier takes precedence over the editor name.
      if(editorClass != null) {
	 return editorClass;
      }

      // An editor named AsCheckboxPropertyEditor is never loaded, so this returns null unless a
      // class was set explicitly.
      if(editor != null && !editor.equals("AsCheckboxPropertyEditor")) {
	 try {
	    // The editor must be a simple class name in the fendato.report.design.ide package; the
	    // loaded class is cached for later calls.
	    editorClass = Class.forName("fendato.report.design.ide." + editor);
	 }
	 catch(Exception ex) {
	    // On failure the class stays null, so the lookup is retried on every call.
	    ReportLog.print(ex);
	 }
      }

      return editorClass;
   }

   /**
    * Set the property editor.
    */
   public void setPropertyEditor(String editor) {
      this.editor = editor;
   }

   /**
    * Get the property editor.
    */
   public String getPropertyEditor() {
      return editor;
   }

   private String editor = "";
   private Class editorClass = null;
}
