package fendato.uql;

/**
 * XConstants is the common base of the query layer's constant interfaces:
 * a class implements it to read the constants without qualifying them.
 */
public interface XConstants {
}
