package fendato.uql.erm;

/**
 * RangeRef marks a data ref whose values are ranges (groups) of the values
 * of another ref, such as the year or month of a date.
 */
public interface RangeRef {
}
