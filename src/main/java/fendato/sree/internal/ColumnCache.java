package fendato.sree.internal;

public class ColumnCache {
}
