/*
 * Runs scripts through ReportScriptEnv against text elements built as dynamic proxies, then checks
 * the properties that the scripts set. element() backs each proxy with a map, so an assignment in
 * a script lands under a key such as "Text" and can be read back from the map. The tests cover
 * scripts that run in an element's scope, globals and parameters, a formula that ends with return,
 * and the suggestion given for a misspelled name.
 */
package fendato.report.internal;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportElement;
import fendato.report.TextElement;

import java.awt.Color;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mozilla.javascript.EcmaError;

class ReportScriptEnvTest {
   /**
    * A text element whose getters return what its setters stored.
    */
   static TextElement element(String id, Map<String, Object> props) {
      // Stored under "ID" so that getID returns the given id.
      props.put("ID", id);
      return (TextElement) Proxy.newProxyInstance(
         TextElement.class.getClassLoader(), new Class[] {TextElement.class},
         (proxy, m, args) -> {
            String name = m.getName();

            if(name.startsWith("set")) {
               // The key is the setter name without "set", so setText stores under "Text".
               props.put(name.substring(3), args[0]);
               return null;
            }
            else if(name.startsWith("get") || name.startsWith("is")) {
               // "is" and "get" are both stripped, so isVisible reads the "Visible" key that
               // setVisible writes.
               Object val = props.get(name.substring(name.startsWith("is") ? 2 : 3));
               // An unset boolean or int property answers false or 0, because a proxy that returns
               // null for a primitive return type throws.
               return val == null && m.getReturnType() == boolean.class ? Boolean.FALSE :
                  val == null && m.getReturnType() == int.class ? Integer.valueOf(0) : val;
            }
            else if(name.equals("hashCode")) {
               // Identity-based hashCode and equals let a proxy serve as a hash key and make it
               // equal only to itself.
               return System.identityHashCode(proxy);
            }
            else if(name.equals("equals")) {
               return proxy == args[0];
            }

            return null;
         });
   }

   /**
    * Scripts run as the total element change its own properties and also change title through the
    * name registered with put.
    */
   @Test
   void elementScriptChangesElements() throws Exception {
      Map<String, Object> tprops = new HashMap<>(), sprops = new HashMap<>();
      TextElement title = element("title", tprops);
      TextElement total = element("total", sprops);
      ReportScriptEnv env = new ReportScriptEnv();
      Hashtable params = new Hashtable();
      params.put("region", "East");
      env.put("title", title);
      env.put("total", total);
      env.put("parameter", params);

      // total is the element the script runs for, so bare names such as text, foreground and
      // alignment set total's properties, while title.visible and title.text reach the other
      // element.
      env.exec(total, env.compile(
         "text = 'Sales: ' + parameter.get('region');\n" +
         "foreground = 0xFF0000; alignment = 2;\n" +
         "title.visible = false; title.text = text.length;"), null);

      assertEquals("Sales: East", sprops.get("Text"));
      // The number 0xFF0000 is stored as a Color, not as an integer.
      assertEquals(new Color(0xFF0000), sprops.get("Foreground"));
      assertEquals(2, sprops.get("Alignment"));
      assertEquals(Boolean.FALSE, tprops.get("Visible"));
      // text.length is 11 ("Sales: " is 7 characters and "East" is 4), and it is stored as the
      // string "11".
      assertEquals("11", tprops.get("Text"));
   }

   @Test
   void scopeLookups() throws Exception {
      Map<String, Object> props = new HashMap<>();
      ReportElement elem = element("t1", props);
      ReportScriptEnv env = new ReportScriptEnv();
      env.put("t1", elem);
      env.put("limit", Integer.valueOf(5));

      // an element script sees the globals, and its variables stay in the element
      env.exec(elem, env.compile("var tmp = limit * 2; text = '' + tmp;"), null);
      // limit * 2 gives 10; tmp is declared inside the element script, so the global scope does
      // not see it.
      assertEquals("10", props.get("Text"));
      assertEquals("undefined", env.exec(env.compile("typeof tmp"), null));
      assertEquals("10", env.exec(env.compile("t1.text"), null));

      // a formula may end with return
      assertEquals(3.0, ((Number) env.exec(env.compile("var a = 1; return a + 2;", true),
                                             null)).doubleValue());

      // "Limit" differs from the global "limit" only in case, so it is undefined and raises an
      // EcmaError, for which the suggestion mentions spelling.
      Exception ex = assertThrows(EcmaError.class,
                                  () -> env.exec(env.compile("Limit + 1"), null));
      assertTrue(env.getSuggestion(ex).contains("spelling"));
      // An element name has a scope; a plain value such as limit has none.
      assertNotNull(env.getScope("t1", null));
      assertNull(env.getScope("limit", null));
   }
}
