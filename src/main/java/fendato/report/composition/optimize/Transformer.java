package fendato.report.composition.optimize;

/**
 * Transformer rewrites the worksheet a optimization descriptor describes
 * so that its query can be answered from a materialized view.
 */
public abstract class Transformer {
   /**
    * Apply the transformation.
    * @param descriptor the descriptor of the worksheet and its selections.
    * @return true if the transformation succeeded.
    */
   public abstract boolean transform(OptimizationDescriptor descriptor);
}
