package fendato.report.internal.binding;

/**
 * The query generator turns the steps of a binding that a query can do
 * (conditions, grouping and aggregates) into the query. A step asks, with
 * isMergeable, whether the generator may take it over.
 */
public class QueryGenerator {
}
