package fendato.uql.viewsheet;

/**
 * FloatableVSAssembly is an assembly drawn at any pixel size inside its
 * cells, with a margin (its info is a FloatableVSAssemblyInfo).
 */
public interface FloatableVSAssembly extends VSAssembly {
}
