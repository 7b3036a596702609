package fendato.report.design.action;

/**
 * Insert a Choice into the content band of a section of the template.
 */
public class SectionChoiceAction extends ChoiceAction {
   protected boolean isSectionAction() {
      return true;
   }
}
