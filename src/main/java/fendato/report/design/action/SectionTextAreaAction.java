package fendato.report.design.action;

/**
 * Insert a Text Area into the content band of a section of the template.
 */
public class SectionTextAreaAction extends TextAreaAction {
   protected boolean isSectionAction() {
      return true;
   }
}
