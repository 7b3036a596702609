package fendato.sree;

/**
 * Folder entry information.
 */
public interface FolderEntry {
    /**
     * Check if this is the root node.
     */
    public boolean isRoot();
}
