package fendato.sree.internal.loader;

public class FileMonitor {
}
