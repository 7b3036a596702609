package fendato.report.internal;

import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.script.ElementScriptable;
import fendato.report.script.ReportJavaScriptEngine;
import fendato.util.script.ScriptEnv;

import java.util.Hashtable;

import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * ReportScriptEnv is the script environment of a report. A report element
 * added to it is given its element scriptable (TextScriptable for a text
 * element, ChartScriptable for a chart ...), registered under the element's
 * id, so scripts reach each element by id; an element's own script runs in
 * its scriptable, where the element's properties are plain names.
 */
public class ReportScriptEnv implements ScriptEnv {
   /**
    * Create an empty report script environment.
    */
   public ReportScriptEnv() {
      engine = new ReportJavaScriptEngine();
   }

   /**
    * Get the engine running the scripts.
    */
   public ReportJavaScriptEngine getEngine() {
      return engine;
   }

   /**
    * Add an object to the report scope. A report element is added as its
    * element scriptable.
    * @param name the name, the element id for an element.
    * @param obj the object.
    */
   @Override
   public void put(String name, Object obj) {
      if(obj instanceof ReportElement) {
         obj = getScriptable((ReportElement) obj);
      }

      engine.put(name, obj);
   }

   /**
    * Get an object of the report scope.
    */
   @Override
   public Object get(String name) {
      return engine.get(name);
   }

   /**
    * Remove an object from the report scope.
    */
   @Override
   public void remove(String name) {
      engine.remove(name);
   }

   /**
    * Get the scriptable of an element, created on the first call.
    */
   public ElementScriptable getScriptable(ReportElement elem) {
      ElementScriptable obj = (ElementScriptable) scriptables.get(elem);

      if(obj == null) {
         obj = createScriptable(elem);
         obj.setElement(elem);
         obj.setParentScope(engine.getScope());
         obj.setPrototype(ScriptableObject.getObjectPrototype(engine.getScope()));
         scriptables.put(elem, obj);
      }

      return obj;
   }

   /**
    * Create the scriptable of an element: the first scriptable class of the
    * list whose element type the element has.
    */
   private static ElementScriptable createScriptable(ReportElement elem) {
      for(int i = 0; i < SCRIPTABLES.length; i++) {
         try {
            Class etype = Class.forName("fendato.report." + SCRIPTABLES[i][0]);

            if(etype.isInstance(elem)) {
               return (ElementScriptable) Class.forName(
                  "fendato.report.script." + SCRIPTABLES[i][1]).newInstance();
            }
         }
         catch(ClassNotFoundException | NoClassDefFoundError ex) {
            // the element type or its scriptable isn't in this build
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
         }
      }

      return new ElementScriptable();
   }

   /**
    * Compile a script.
    */
   @Override
   public Object compile(String cmd) throws Exception {
      return compile(cmd, false);
   }

   /**
    * Compile a script.
    * @param cmd the script source.
    * @param formula true if the script is a formula, whose value may also be
    * given by a return statement.
    */
   public Object compile(String cmd, boolean formula) throws Exception {
      try {
         return engine.compile(cmd);
      }
      catch(EvaluatorException ex) {
         if(!formula || ex.getMessage() == null ||
            ex.getMessage().indexOf("return") < 0)
         {
            throw ex;
         }

         // the formula body runs as a function called on the scope
         return engine.compile("(function() {\n" + cmd + "\n}).call(this)");
      }
   }

   /**
    * Run a compiled script.
    * @param scope the scope, or null for the report scope.
    */
   @Override
   public Object exec(Object script, Object scope) throws Exception {
      return engine.exec(script, scope);
   }

   /**
    * Run a compiled script for an element.
    * @param elem the element whose scriptable is the scope when no scope is
    * given, or null.
    * @param script the compiled script.
    * @param scope the scope, or null.
    * @return the value of the script as a Java object.
    */
   public Object exec(ReportElement elem, Object script, Scriptable scope) throws Exception {
      Scriptable sc = scope != null ? scope :
         (elem != null ? getScriptable(elem) : engine.getScope());

      return engine.exec(script, sc);
   }

   @Override
   public String getSuggestion(Exception ex) {
      return engine.getSuggestion(ex);
   }

   @Override
   public Object getScope(Object id, Object scope) {
      return engine.getScope(id, scope);
   }

   @Override
   public Object[] getIds(Object id, Object scope, boolean global) {
      return engine.getIds(id, scope, global);
   }

   @Override
   public Object[] getNames(Object id, Object scope, boolean global) {
      return engine.getNames(id, scope, global);
   }

   @Override
   public Object[] getDisplayNames(Object id, Object scope, boolean global) {
      return engine.getDisplayNames(id, scope, global);
   }

   @Override
   public void setSQL(boolean sql) {
      engine.setSQL(sql);
   }

   // element type (under fendato.report) -> scriptable (under fendato.report.script),
   // the more specific types first
   private static final String[][] SCRIPTABLES = {
      {"ChartElement", "ChartScriptable"},
      {"MapElement", "MapScriptable"},
      {"FormElement", "FormScriptable"},
      {"TableElement", "TableScriptable"},
      {"CubeElement", "CubeScriptable"},
      {"BeanElement", "BeanScriptable"},
      {"HeadingElement", "HeadingScriptable"},
      {"TextElement", "TextScriptable"},
      {"NewlineElement", "NewlineScriptable"},
      {"CondPageBreakElement", "CondPageBreakScriptable"},
      {"ImageButtonElement", "ImageButtonScriptable"},
      {"ButtonElement", "ButtonScriptable"},
      {"CheckBoxElement", "CheckBoxScriptable"},
      {"DateComboElement", "DateComboScriptable"},
      {"ChoiceElement", "ChoiceScriptable"},
      {"ListElement", "ListScriptable"},
      {"FieldElement", "FieldScriptable"},
      {"PainterElement", "PainterScriptable"},
   };

   private ReportJavaScriptEngine engine;
   private Hashtable scriptables = new Hashtable();
}
