package fendato.report.design.action;

/**
 * Insert a Image Button into the content band of a section of the template.
 */
public class SectionImageButtonAction extends ImageButtonAction {
   protected boolean isSectionAction() {
      return true;
   }
}
