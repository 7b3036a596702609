package fendato.report.design.binding;

import java.util.EventListener;

/**
 * BindingChangeListener, data binding change listener.
 */
interface BindingChangeListener extends EventListener {
   /**
    * Triggered when a binding item is changed.
    */
   abstract void bindingChanged(BindingChangeEvent e);

}
