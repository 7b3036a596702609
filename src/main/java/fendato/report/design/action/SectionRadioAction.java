package fendato.report.design.action;

/**
 * Insert a Radio Button into the content band of a section of the template.
 */
public class SectionRadioAction extends RadioAction {
   protected boolean isSectionAction() {
      return true;
   }
}
