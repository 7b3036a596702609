package fendato.analytic.alert;

import fendato.report.TableLens;
import fendato.sree.SreeLog;
import fendato.uql.VariableTable;
import fendato.uql.XDataService;
import fendato.uql.XFactory;
import fendato.uql.XNode;
import fendato.uql.XQuery;
import fendato.uql.XTable;

import fendato.uql.script.StringArray;
import fendato.uql.script.XTableArray;
import fendato.uql.util.XNodeTable;
import fendato.uql.util.XUtil;
import fendato.util.script.JavaScriptEngine;
import fendato.util.script.ScriptEnv;
import fendato.util.script.ScriptEnvRepository;

import java.lang.reflect.Method;
import java.security.Principal;

import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Target scope is the scripting caller context of a target action. A set
 * of objects is added to the scope, so script writers can access them.
 * <ul>
 * <li>
 * <tt>user</tt> is the name of the user logging in
 * <li>
 * <tt>roles</tt> and <tt>groups</tt> of the user.
 * <li>
 * <tt>metricData</tt> the metric data table.
 * <li>
 * <tt>runQuery(name, params)</tt> runs a query.
 * </ul>
 */
public class TargetScope extends ScriptableObject {
   /**
    * Execute a script in a target's scope. The TargetScope is put to the
    * ScriptEnv's globalScope, so the globalScope is changed after the
    * execution. The custom script should not add global variables,
    * otherwise it will pollute the scope.
    * @param script target script.
    * @param ts a scope. Remember that is the ts is not consistent over
    * calls, the script can not store globals.
    * @return the result of the script.
    */
   public static Object execute(String script, TargetScope ts) throws Exception {
      ScriptEnv senv = ScriptEnvRepository.getScriptEnv();
      // The scope is bound as target in the environment before compiling, so scripts refer to it
      // by that name. The binding remains after the call.
      senv.put("target", ts);

      // prepare the script
      Object script_obj = null;

      try {
        script_obj = senv.compile(script);
      }
      catch(Exception ex) {
         // A compile error is logged with the numbered script and any suggestion, then rethrown
         // unchanged.
         SreeLog.print("Script failed:\n" + XUtil.numbering(script), SreeLog.ERROR);

         String su = senv.getSuggestion(ex);

         if(su != null) {
            SreeLog.print("To fix: " + su, SreeLog.ERROR);
         }

         throw ex;
      }

      // execute the script
      Object res;

      try {
        res = senv.exec(script_obj, ts);
      }
      catch(Exception ex) {
         SreeLog.print("Script failed:\n" + XUtil.numbering(script), SreeLog.ERROR);

         throw ex;
      }

      // Any result other than a Boolean is rejected, including null and undefined.
      if(!(res instanceof Boolean)) {
         throw new RuntimeException("A Boolean value is expected:\n" +
            XUtil.numbering(script));
      }

      return res;
   }

   /**
    * Constructor.
    */
   public TargetScope() {
      try {
         // runQuery is exposed to scripts through reflection, so it must stay public with a
         // (String, Object) signature. Otherwise the lookup fails, the error is only logged, and
         // scripts lack the function.
         Method method = getClass().getMethod("runQuery",
            new Class[] {String.class, Object.class});

         this.put("runQuery", this, new FunctionObject("runQuery", method, this));
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }
   }

   /**
    * Run query with variables.
    * @param qname query full name.
    * @param params params, the key of each pair should have a toString()
    * method, which returns variable name in the query. The parameters can
    * be specified as an array of pairs or a VariableTable.
    * @return rs table.
    * @example <pre>
    * var table = target.runQuery("region", [["v2", 10], ["v1", "South"]]);
    * </pre>
    */
   public Object runQuery(String qname, Object params) {
      VariableTable vars = new VariableTable();

      // discover the type of params
      try {
         // A VariableTable, once unwrapped, is used as is. Anything else scriptable is read as an
         // array of pairs.
         if(JavaScriptEngine.unwrap(params) instanceof VariableTable) {
            vars = (VariableTable) JavaScriptEngine.unwrap(params);
         } else if(params instanceof Scriptable) {
            Scriptable arr = (Scriptable) params;

            // Reading stops at the first missing index. A pair needs an index 1, and pairs with a
            // null key or value are skipped.
            for(int i = 0; arr.has(i, arr); i++) {
               Object val = arr.get(i, arr);

               if(val instanceof Scriptable) {
                  Scriptable pair = (Scriptable) val;

                  if(pair.has(1, pair)) {
                     Object key = JavaScriptEngine.unwrap(pair.get(0, pair));
                     Object value = JavaScriptEngine.unwrap(pair.get(1, pair));

                     if(key != null && value != null) {
                        vars.put(key.toString(), value);
                     }
                  }
               }
               else {
                  SreeLog.print(
                     "Parameter should be passed in as array of pairs!", SreeLog.ERROR);
               }
            }
         }

         XQuery query = XFactory.getRepository().getQuery(qname);

         // An unknown query, like any failure below, yields undefined rather than an error to the
         // script.
         if(query == null) {
            return Undefined.instance;
         }

         // execute the query
         XDataService service = XFactory.getDataService();
         // The data service is bound with the JVM's user.name property, while the query runs as
         // the scope's user, which setUser must have set.
         XNode table = service.execute(
            service.bind(System.getProperty("user.name")), query, vars,
            getUser());
         XNodeTable ntable = new XNodeTable();
         ntable.setNode(table);

         XTable xtable = ntable.getTable();

         return new XTableArray(xtable);
      }
      catch(Throwable ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         return Undefined.instance;
      }
   }

   /**
    * Get the MetricData.
    */
   public TableLens getMetricData() {
      return metricData;
   }

   /**
    * Set the MetricData.
    */
   public void setMetricData(TableLens metricData) {
      this.metricData = metricData;
      // Setting the data again replaces the metricData property seen by scripts.
      this.put("metricData", this, new XTableArray(metricData));
   }

   /**
    * Set user information.
    */
   public void setUser(Principal user) {
      this.user = user;

      // Roles and groups are stored as script properties. The user name is served through get
      // instead, so it always matches the latest user.
      String[] roles = XUtil.getUserRoles(user);
      this.put("roles", this, new StringArray("role", roles));
      roles = XUtil.getUserGroups(user);
      this.put("groups", this, new StringArray("group", roles));
   }

   /**
    * Get the current user.
    */
   public Principal getUser() {
      return user;
   }

   /**
    * Check if the given name is a variable.
    * @param name the variable name.
    * @param start the object for which the lookup was first performed.
    * @return true if the property was found.
    */
   @Override
   public boolean has(String name, Scriptable start) {
      // user is answered on demand and is null when no user is set.
      if("user".equals(name)) {
         return true;
      }

      return super.has(name, start);
   }

   /**
    * Get the value of a named property.
    * @param name the property name.
    * @param start the object for which the lookup was first performed.
    * @return the value of the property.
    */
   @Override
   public Object get(String name, Scriptable start) {
      if(name.equals("user")) {
         return user == null ? null : user.getName();
      }

      return super.get(name, start);
   }

   /**
    * Get the class name.
    */
   @Override
   public String getClassName() {
      return "TargetScope";
   }

   /**
    * Clone this object.
    */
   @Override
   public Object clone() {
      Object obj = null;

      try {
         obj = super.clone();
      }
      catch(Exception ex) {
         // If cloning fails, the error is logged and null is returned.
         SreeLog.print(ex, SreeLog.ERROR);
      }

      return obj;
   }

   private TableLens metricData = null;
   private Principal user = null;
}
