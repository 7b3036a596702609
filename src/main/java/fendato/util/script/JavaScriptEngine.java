package fendato.util.script;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.UniqueTag;
import org.mozilla.javascript.Wrapper;

/**
 * JavaScriptEngine runs JavaScript (Rhino) in one global scope. Java objects
 * put into the scope are wrapped for the scripts, and the values scripts
 * return are unwrapped back to Java objects.
 */
public class JavaScriptEngine implements ScriptEnv {
   /**
    * Create an engine with an empty global scope.
    */
   public JavaScriptEngine() {
      Context cx = enter();

      try {
         global = cx.initStandardObjects();
      }
      finally {
         Context.exit();
      }
   }

   /**
    * Enter a Rhino context on this thread. Every enter is paired with a
    * Context.exit(). Scripts are interpreted, and Java strings and numbers
    * reach scripts as JavaScript values, not as wrapped Java objects.
    */
   public static Context enter() {
      Context cx = Context.enter();

      if(cx.getOptimizationLevel() != -1) {
         cx.setOptimizationLevel(-1);
      }

      cx.getWrapFactory().setJavaPrimitiveWrap(false);
      return cx;
   }

   /**
    * Get the global scope.
    */
   public Scriptable getScope() {
      return global;
   }

   /**
    * Add an object to the global scope.
    */
   @Override
   public void put(String name, Object obj) {
      Context cx = enter();

      try {
         global.put(name, global, Context.javaToJS(obj, global));
      }
      finally {
         Context.exit();
      }
   }

   /**
    * Get an object of the global scope as a Java object.
    */
   @Override
   public Object get(String name) {
      return unwrap(global.get(name, global));
   }

   /**
    * Remove an object from the global scope.
    */
   @Override
   public void remove(String name) {
      global.delete(name);
   }

   /**
    * Compile a script.
    */
   @Override
   public Object compile(String cmd) throws Exception {
      Context cx = enter();

      try {
         return cx.compileString(cmd, "<script>", 1, null);
      }
      finally {
         Context.exit();
      }
   }

   /**
    * Run a compiled script in a scope. A scope without a parent is put under
    * the global scope, so the script sees the global names.
    * @param script a script returned by compile.
    * @param scope the Scriptable to run in (the script's this), or null for
    * the global scope.
    * @return the value of the script's last statement as a Java object.
    */
   @Override
   public Object exec(Object script, Object scope) throws Exception {
      Scriptable sc = scope instanceof Scriptable ? (Scriptable) scope : global;

      if(sc != global && sc.getParentScope() == null) {
         sc.setParentScope(global);
      }

      Context cx = enter();

      try {
         return unwrap(((Script) script).exec(cx, sc));
      }
      finally {
         Context.exit();
      }
   }

   /**
    * Get a hint on how to fix a script error.
    */
   @Override
   public String getSuggestion(Exception ex) {
      String msg = ex.getMessage();

      if(msg == null) {
         return null;
      }

      if(ex instanceof EcmaError && msg.indexOf("is not defined") >= 0) {
         return "Check the spelling of the name; names are case sensitive " +
            "and must be defined before they are used.";
      }
      else if(msg.indexOf("Cannot call") >= 0 || msg.indexOf("is not a function") >= 0) {
         return "Check the name and the arguments of the function.";
      }
      else if(ex instanceof EvaluatorException &&
         msg.indexOf("missing") >= 0)
      {
         return "Check the brackets, quotes and semicolons near line " +
            ((EvaluatorException) ex).lineNumber() + ".";
      }
      else if(msg.indexOf("has no properties") >= 0 || msg.indexOf("of null") >= 0 ||
         msg.indexOf("of undefined") >= 0)
      {
         return "A value used as an object is null or undefined.";
      }

      return null;
   }

   /**
    * Find a scope by name.
    */
   @Override
   public Object getScope(Object id, Object scope) {
      Scriptable sc = scope instanceof Scriptable ? (Scriptable) scope : global;

      if(id == null) {
         return sc;
      }

      // the name is searched in the scope, its prototypes and its parents
      for(Scriptable s = sc; s != null; s = s.getParentScope()) {
         Object val = ScriptableObject.getProperty(s, id.toString());

         if(val != Scriptable.NOT_FOUND) {
            return val instanceof Scriptable ? val : null;
         }
      }

      return null;
   }

   /**
    * Get the property ids of an object.
    */
   @Override
   public Object[] getIds(Object id, Object scope, boolean global) {
      Object target = id == null ? getScope(null, scope) : getScope(id, scope);
      Vector ids = new Vector();

      if(target instanceof Scriptable) {
         addIds(ids, (Scriptable) target);
      }

      if(global && target != this.global) {
         addIds(ids, this.global);
      }

      return ids.toArray();
   }

   /**
    * Get the names of the properties as inserted into a script.
    */
   @Override
   public Object[] getNames(Object id, Object scope, boolean global) {
      return getNames(id, scope, global, false);
   }

   /**
    * Get the names of the properties as displayed in the script tree.
    */
   @Override
   public Object[] getDisplayNames(Object id, Object scope, boolean global) {
      return getNames(id, scope, global, true);
   }

   /**
    * Set whether the scripts are SQL expressions.
    */
   @Override
   public void setSQL(boolean sql) {
      this.sql = sql;
   }

   /**
    * Add the ids of an object, without duplicates. The built-in names of the
    * global scope are listed unless the scripts are SQL expressions.
    */
   private void addIds(Vector ids, Scriptable obj) {
      Object[] arr = obj == global && !sql ?
         ((ScriptableObject) obj).getAllIds() : obj.getIds();

      for(int i = 0; i < arr.length; i++) {
         if(!ids.contains(arr[i])) {
            ids.add(arr[i]);
         }
      }
   }

   /**
    * Get the names of the properties, with the suffix of arrays and
    * functions.
    */
   private Object[] getNames(Object id, Object scope, boolean global,
                             boolean display) {
      Object[] ids = getIds(id, scope, global);
      Object target = id == null ? getScope(null, scope) : getScope(id, scope);
      Object[] names = new Object[ids.length];
      enter();

      try {
         for(int i = 0; i < ids.length; i++) {
            Object val = null;

            if(target instanceof Scriptable && ids[i] instanceof String) {
               val = ScriptableObject.getProperty((Scriptable) target, (String) ids[i]);

               if(val == Scriptable.NOT_FOUND) {
                  val = this.global.get((String) ids[i], this.global);
               }
            }

            String name = ids[i].toString();

            if(val instanceof ArrayObject) {
               ArrayObject arr = (ArrayObject) val;
               name += display ? arr.getDisplaySuffix() : arr.getSuffix();
            }
            else if(val instanceof Function) {
               name += "()";
            }

            names[i] = name;
         }
      }
      finally {
         Context.exit();
      }

      return names;
   }

   /**
    * Convert a script value to a Java object: wrapped Java objects are
    * unwrapped, undefined becomes null, script strings become String, script
    * dates become Date and script arrays become Object[] of unwrapped
    * elements.
    */
   public static Object unwrap(Object val) {
      if(val == null || val instanceof Undefined || val instanceof UniqueTag) {
         return null;
      }
      else if(val instanceof Wrapper) {
         return ((Wrapper) val).unwrap();
      }
      else if(val instanceof CharSequence) {
         return val.toString();
      }
      else if(val instanceof NativeArray) {
         NativeArray arr = (NativeArray) val;
         Object[] objs = new Object[(int) arr.getLength()];

         for(int i = 0; i < objs.length; i++) {
            objs[i] = unwrap(arr.get(i, arr));
         }

         return objs;
      }
      else if(val instanceof Scriptable &&
         "Date".equals(((Scriptable) val).getClassName()))
      {
         Context cx = enter();

         try {
            return Context.jsToJava(val, Date.class);
         }
         finally {
            Context.exit();
         }
      }

      return val;
   }

   /**
    * Count the interval boundaries between two dates, as the DateDiff
    * function does: a year for "yyyy", a quarter for "q", a month for "m",
    * a day for "d" or "y", seven days for "w", a Sunday for "ww", an hour for "h", a minute
    * for "n" and a second for "s". For example, from Dec 31 to Jan 1 is one
    * year for "yyyy".
    * @return the count, negative if d2 is before d1.
    */
   public static long dateDiff(String interval, Date d1, Date d2) {
      ZoneId zone = ZoneId.systemDefault();
      LocalDateTime t1 = LocalDateTime.ofInstant(d1.toInstant(), zone);
      LocalDateTime t2 = LocalDateTime.ofInstant(d2.toInstant(), zone);
      LocalDate a = t1.toLocalDate();
      LocalDate b = t2.toLocalDate();
      String iv = interval.toLowerCase();

      if(iv.equals("yyyy")) {
         return b.getYear() - a.getYear();
      }
      else if(iv.equals("q")) {
         return (b.getYear() * 4L + (b.getMonthValue() - 1) / 3) -
            (a.getYear() * 4L + (a.getMonthValue() - 1) / 3);
      }
      else if(iv.equals("m")) {
         return (b.getYear() * 12L + b.getMonthValue()) -
            (a.getYear() * 12L + a.getMonthValue());
      }
      else if(iv.equals("d") || iv.equals("y")) {
         return ChronoUnit.DAYS.between(a, b);
      }
      else if(iv.equals("w")) {
         return ChronoUnit.DAYS.between(a, b) / 7;
      }
      else if(iv.equals("ww")) {
         return ChronoUnit.DAYS.between(a.minusDays(a.getDayOfWeek().getValue() % 7),
                                        b.minusDays(b.getDayOfWeek().getValue() % 7)) / 7;
      }
      else if(iv.equals("h")) {
         return Duration.between(t1.truncatedTo(ChronoUnit.HOURS),
                                 t2.truncatedTo(ChronoUnit.HOURS)).toHours();
      }
      else if(iv.equals("n")) {
         return Duration.between(t1.truncatedTo(ChronoUnit.MINUTES),
                                 t2.truncatedTo(ChronoUnit.MINUTES)).toMinutes();
      }
      else if(iv.equals("s")) {
         return Duration.between(t1.truncatedTo(ChronoUnit.SECONDS),
                                 t2.truncatedTo(ChronoUnit.SECONDS)).getSeconds();
      }

      throw new IllegalArgumentException("Unknown date interval: " + interval);
   }

   private ScriptableObject global;
   private boolean sql = false;
}
