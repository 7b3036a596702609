package fendato.sree.script;

import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.event.SelectionEvent;
import fendato.report.internal.BaseElement;
import fendato.report.internal.ReportScriptEnv;
import fendato.sree.RepletCommand;
import fendato.sree.RepletRequest;
import fendato.sree.event.RepletSelectionListener;
import fendato.sree.event.RequestEvent;
import fendato.sree.event.RequestListener;

import org.mozilla.javascript.Wrapper;

/**
 * ScriptListener runs the onClick script of an element when the element is
 * selected, or, for a field of a form, when the form is submitted. The event
 * is the script's "event" variable. A script whose value is a RepletCommand
 * gives that command back to the viewer.
 */
public class ScriptListener implements RequestListener, RepletSelectionListener {
   /**
    * Create a listener that runs a script on a selection of an element.
    */
   public ScriptListener(String script, ReportElement elem) {
      this(script, elem, null);
   }

   /**
    * Create a listener that runs a script when a form is submitted.
    * @param form the name of the form, the name of the request it sends.
    */
   public ScriptListener(String script, ReportElement elem, String form) {
      this.script = script;
      this.elem = elem;
      this.form = form;
   }

   /**
    * Run the script on a request of the element's form.
    */
   public RepletCommand valueChanged(RequestEvent evt) {
      RepletRequest req = evt.getRepletRequest();

      if(form != null && (req == null || !form.equals(req.getRequestName()))) {
         return null;
      }

      return run(evt);
   }

   /**
    * Run the script on a selection of the element.
    */
   public RepletCommand valueChanged(SelectionEvent evt) {
      return run(evt);
   }

   /**
    * Run the script with the event as its "event" variable.
    */
   private RepletCommand run(Object evt) {
      ReportSheet report = ((BaseElement) elem).getReport();
      ReportScriptEnv env = report == null ? null : report.getScriptEnv();

      if(env == null) {
         return null;
      }

      Object oevent = env.get("event");
      env.put("event", evt);

      try {
         Object val = env.exec(elem, env.compile(script), null);

         if(val instanceof Wrapper) {
            val = ((Wrapper) val).unwrap();
         }

         return val instanceof RepletCommand ? (RepletCommand) val : null;
      }
      catch(Exception ex) {
         throw new RuntimeException("onClick script failed: " + ex.getMessage(), ex);
      }
      finally {
         env.put("event", oevent);
      }
   }

   private String script;
   private ReportElement elem;
   private String form;
}
