package fendato.sree;

import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * DefaultFolderEntry represents a default folder entry in the server.
 *
 */
public class DefaultFolderEntry extends RepositoryEntry implements FolderEntry {
    public DefaultFolderEntry() {
    }

    public DefaultFolderEntry(String id) {
        this(id, null);
    }

    public DefaultFolderEntry(String id, String user) {
        // Folder entries use type 1.
        super(id, 1, user);
    }

    public void writeContents(PrintWriter writer) {
        super.writeContents(writer);

        // The description is written only when set, byte-encoded into CDATA, and byte-decoded
        // again in parseContents.
        if (desc != null) {
            writeCDATA(writer, "desc", Tool.byteEncode(desc));
        }
    }

    public void parseContents(Element elem) throws Exception {
        super.parseContents(elem);
        desc = Tool.byteDecode(Tool.getValue(
            Tool.getChildNodeByTagName(elem, "desc")));
    }

    /**
     * Set the description of this folder.
     *
     * @param desc the description of this folder.
     */
    public void setDescription(String desc) {
        this.desc = desc;
    }

    /**
     * Get the description of this folder.
     *
     * @return the description of this folder.
     */
    public String getDescription() {
        return desc;
    }

    private String desc; // folder description
}
