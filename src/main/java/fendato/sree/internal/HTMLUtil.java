package fendato.sree.internal;

public class HTMLUtil {
}
