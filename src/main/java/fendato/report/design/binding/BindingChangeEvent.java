package fendato.report.design.binding;

import java.util.EventObject;

/**
 * BindingChangeEvent, data binding change event.
 */
class BindingChangeEvent extends EventObject {
   /**
    * Constructor.
    * @param source the event modifier.
    */
   BindingChangeEvent(Object source) {
      // The source is the object whose binding changed.
      super(source);
   }
}
