package fendato.report.script.binding;

/**
 * BindingInfo is the <code>bindingInfo</code> object of an element script:
 * script functions that change the element's data binding (group and
 * summary columns, top N, hidden columns, options).
 */
public interface BindingInfo {
}
