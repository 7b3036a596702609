/*
 * Checks that a RepletRequest wrapped as a Rhino scriptable object lets script code read plain and
 * array parameters and add new ones to the request.
 */
package fendato.sree.script;

import static org.junit.jupiter.api.Assertions.*;

import fendato.sree.RepletRequest;

import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

class RepletRequestScriptableTest {
   /**
    * A report script reads the parameters of the request, arrays included,
    * and sets a parameter the replet then sees.
    */
   @Test
   void scriptsReadAndSetParameters() {
      RepletRequest req = new RepletRequest("create");
      req.setParameter("state", "NJ");
      req.setParameter("years", new Object[] {Integer.valueOf(2023), Integer.valueOf(2024)});
      // enter binds a context to this thread; the exit in the finally block releases it even when
      // an assertion fails.
      Context cx = Context.enter();

      try {
         Scriptable scope = cx.initStandardObjects();
         RepletRequestScriptable obj = new RepletRequestScriptable(req);
         obj.setParentScope(scope);
         scope.put("parameter", scope, obj);

         Object val = cx.evaluateString(scope,
            "parameter.total = parameter.years.length; " +
            "parameter.state + ':' + parameter.years[1] + ':' + ('region' in parameter)",
            "test", 1, null);

         // region was never set, so the in test yields false.
         assertEquals("NJ:2024:false", Context.toString(val));
         // The script assigned years.length, 2, to total; reading it through Number lets either an
         // Integer or a Double pass.
         assertEquals(2, ((Number) req.getParameter("total")).intValue());
      }
      finally {
         Context.exit();
      }
   }
}
