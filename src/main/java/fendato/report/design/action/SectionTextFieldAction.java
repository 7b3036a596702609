package fendato.report.design.action;

/**
 * Insert a Text Field into the content band of a section of the template.
 */
public class SectionTextFieldAction extends TextFieldAction {
   protected boolean isSectionAction() {
      return true;
   }
}
