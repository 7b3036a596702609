package fendato.sree.internal;

import fendato.report.ReportSheet;
import fendato.sree.RepletParameters;
import fendato.sree.RepletRequest;
import fendato.sree.TemplateReplet;

/**
 * ParameterReplet shows a parameter sheet of a report, a page of fields a
 * user fills before the report runs. A replet with parameter sheets holds
 * one of these for each sheet and steps through them along the parameter
 * sheet flow of its report.
 */
public class ParameterReplet extends TemplateReplet {
   /**
    * Create the replet of a parameter sheet.
    * @param sheet the parameter sheet.
    */
   public ParameterReplet(ReportSheet sheet) {
      setReport(sheet);
   }

   /**
    * Start the sheet again: its fields show their defaults.
    */
   public void resetReplet() {
      lastreq = new RepletRequest("create");
   }

   /**
    * Complete the parameters a user sent from the sheet: a parameter of the
    * sheet the request lacks gets its default value, so the flow's
    * conditions and the report see every parameter of the sheet.
    */
   public void validateParameters(RepletRequest req) {
      RepletParameters params = getRepletParameters(req.getRequestName());

      if(params == null) {
         params = getRepletParameters("create");
      }

      for(int i = 0; params != null && i < params.getParameterCount(); i++) {
         RepletParameters.Parameter param = params.getParameter(i);

         if(!req.contains(param.getName()) && param.getDefaultValue() != null) {
            req.setParameter(param.getName(), param.getDefaultValue());
         }
      }
   }
}
