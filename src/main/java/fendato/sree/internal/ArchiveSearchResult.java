package fendato.sree.internal;

public class ArchiveSearchResult {
}
