package fendato.report.composition.command;

import fendato.report.composition.AnalyzerContext;
import fendato.report.composition.AssetCommand;

/**
 * Property command. Carries a single key/value property.
 *
 */
public class PropertyCommand extends AssetCommand {
   /**
    * Create a new instance of PropertyCommand.
    */
   public PropertyCommand() {
      super();
   }

   /**
    * Create a new instance of PropertyCommand.
    * @param key the specified key.
    * @param val the specified val.
    */
   public PropertyCommand(String key, String val) {
      this();
      put("key", key);
      put("val", val);
   }

   /**
    * Get the property name.
    */
   public String getPropertyName() {
      // Returns null when the command was built without a key.
      return (String) get("key");
   }

   /**
    * Get the property value.
    */
   public String getPropertyValue() {
      return (String) get("val");
   }

   /**
    * Execute the command on <tt>AnalyzerContext</tt>.
    * @param pool the specified <tt>AnalyzerContext</tt>.
    */
   public void execute(AnalyzerContext pool) {
   }
}
