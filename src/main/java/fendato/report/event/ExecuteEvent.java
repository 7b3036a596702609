package fendato.report.event;

import fendato.report.ReportSheet;
import fendato.uql.VariableTable;

import java.util.EventObject;

/**
 * A report (a subreport) is to be executed with parameters.
 */
public class ExecuteEvent extends EventObject {
   /**
    * Create an execute event.
    */
   public ExecuteEvent(Object source, ReportSheet report, VariableTable vars) {
      super(source);
      this.report = report;
      this.vars = vars;
   }

   /**
    * Get the report to execute.
    */
   public ReportSheet getReport() {
      return report;
   }

   /**
    * Get the parameters.
    */
   public VariableTable getVariables() {
      return vars;
   }

   private transient ReportSheet report;
   private transient VariableTable vars;
}
