package fendato.report.design.action;

/**
 * Insert a Check Box into the content band of a section of the template.
 */
public class SectionCheckBoxAction extends CheckBoxAction {
   protected boolean isSectionAction() {
      return true;
   }
}
