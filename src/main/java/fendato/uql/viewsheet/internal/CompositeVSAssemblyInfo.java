package fendato.uql.viewsheet.internal;

/**
 * CompositeVSAssemblyInfo is the info of an assembly drawn as a title over
 * a body of items (a selection list, radio buttons); the title and the items
 * have formats of their own.
 */
public interface CompositeVSAssemblyInfo extends TitledVSAssemblyInfo {
}
