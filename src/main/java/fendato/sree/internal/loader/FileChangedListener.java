package fendato.sree.internal.loader;

/**
 * FileChangedListener provides the interface for a specific listener interested
 * in the changes for a specific file.
 */
public interface FileChangedListener {
    /**
     * Called with the name of the watched file that changed.
     */
    public void fileChanged(String fname);
}
