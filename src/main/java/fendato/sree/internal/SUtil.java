package fendato.sree.internal;

public class SUtil {
}
