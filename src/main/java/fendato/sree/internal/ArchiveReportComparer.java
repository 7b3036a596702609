package fendato.sree.internal;

public class ArchiveReportComparer {
}
