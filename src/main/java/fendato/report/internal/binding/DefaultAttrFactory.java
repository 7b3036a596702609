package fendato.report.internal.binding;

/**
 * DefaultAttrFactory is the interface that provides methods to create
 * default filter attribute holder.
 *
 */
interface DefaultAttrFactory {
   // create the default attribute holder for filter
   FilterAttrHolder createDefaultAttrHolder();
}
