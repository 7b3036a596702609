package fendato.report.design.action;

/**
 * Insert a Button into the content band of a section of the template.
 */
public class SectionButtonAction extends ButtonAction {
   protected boolean isSectionAction() {
      return true;
   }
}
