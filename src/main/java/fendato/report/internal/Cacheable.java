package fendato.report.internal;

/**
 * An object kept in a cache of report definitions: it is copied when it
 * is taken out.
 */
public interface Cacheable extends Cloneable {
   /**
    * Make a copy.
    */
   public Object clone();
}
