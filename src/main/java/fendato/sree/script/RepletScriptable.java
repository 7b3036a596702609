package fendato.sree.script;

import fendato.sree.BasicReplet;

import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

/**
 * RepletScriptable shows a replet to the scripts of its report as the
 * "replet" object: the public methods and fields of the replet are its
 * properties.
 */
public class RepletScriptable extends ScriptableObject implements Wrapper {
   /**
    * Show a replet to scripts.
    */
   public RepletScriptable(BasicReplet replet) {
      this.replet = replet;
   }

   /**
    * Get the class name scripts see.
    */
   public String getClassName() {
      return "Replet";
   }

   /**
    * Check if the replet has a public member of the name.
    */
   public boolean has(String name, Scriptable start) {
      return getMembers(start).has(name, start) || super.has(name, start);
   }

   /**
    * Get a public member of the replet.
    */
   public Object get(String name, Scriptable start) {
      Object val = getMembers(start).get(name, start);
      return val == NOT_FOUND ? super.get(name, start) : val;
   }

   /**
    * Get the replet, so that its methods are called on it.
    */
   public Object unwrap() {
      return replet;
   }

   /**
    * Get the members of the replet, in the top scope of the script.
    */
   private NativeJavaObject getMembers(Scriptable start) {
      if(members == null) {
         members = new NativeJavaObject(ScriptableObject.getTopLevelScope(start),
                                        replet, replet.getClass());
      }

      return members;
   }

   private BasicReplet replet;
   private transient NativeJavaObject members;
}
