package fendato.sree.internal;

public class ProcessReader {
}
