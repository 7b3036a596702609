package fendato.sree.store;

import fendato.sree.SreeEnv;
import fendato.util.Tool;

/**
 * ArchiveIdentity represents the file or folder with a path and version.
 */
public class ArchiveIdentity implements Comparable {
    /**
     * Constructor with no argument.
     */
    public ArchiveIdentity() {
        super();
    }
    
    /**
     * Constructor of ArchiveIdentity.
     * @param path the file path.
     * @param version the version of the fle.
     * @param folder whether this file is a folder.
     */
    public ArchiveIdentity(String path, String version, boolean folder) {
	super();
	this.path = path;
	this.version = version;
	this.folder = folder;
    }
    
    /**
     * Get the file path.
     */
    public String getPath() {
		return path;
    }

    /**
     * Get the file version.
     */
    public String getVersion() {
		return version;
    }

    /**
     * Get whether the file is a folder.
     */
    public boolean isFolder() {
		return folder;
    }
    
    /**
     * Override Object.equals(Object).
     */
    public boolean equals(Object obj) {
		if (obj instanceof ArchiveIdentity) {
	    	ArchiveIdentity ident = (ArchiveIdentity) obj;
	    	// A null version is compared null-aware, but path must not be null. The folder flag is
	    	// ignored, so a file and a folder with the same path and version are equal.
	    	return path.equals(ident.path) && Tool.equals(version, ident.version);
		}

		return false;
    }
    
    /**
     * Override Object.hashCode().
     */
    public int hashCode() {
		// Matches equals: folder is left out, and a null version adds nothing to the hash.
		int hash = path.hashCode();

		if (version != null) {
			hash ^= version.hashCode();
		}

		return hash;
    }
    
    /**
     * Folders (grade 10) sort before files (grade 0). Within the same kind, order is by path,
     * reversed unless repository.tree.sort is "Ascending" or "none". Any other object sorts after
     * this one.
     */
    public int compareTo(Object obj) {
		if (!(obj instanceof ArchiveIdentity)) {
			return 1;
		}

		ArchiveIdentity ident = (ArchiveIdentity) obj;
		int grade1 = grade(this);
		int grade2 = grade(ident);

		// first by grade (folders grade higher)
		if (grade1 != grade2) {
			return grade2 - grade1;
		}
		// second by name
		else {
			// The property is read on every comparison, so a change takes effect on the next sort.
			String sort = SreeEnv.getProperty("repository.tree.sort", "Ascending");
			int ascending = (sort.equals("Ascending") || sort.equals("none")) ? 1 : -1;

			return ascending * path.compareTo(ident.path);
		}
    }
    
    /**
     * Based on the file kind.
     */
    private int grade(ArchiveIdentity ident) {
		int grade = 0;

		if (ident.isFolder()) {
			grade += 10;
		}

		return grade;
    }
    
    /**
     * Parse URL root format using the ^ character as a delimeter between
     * fields. An empty version part is read as no version.
     */
    public void parseURL(String str) {
		// The fields stay unchanged unless the string splits into exactly three parts.
		String[] parts = Tool.split(str, '^');

		if (parts.length == 3) {
	    	path = parts[0].equals("") ? "" : parts[0];
	    	version = parts[1].equals("") ? null : parts[1];
	    	folder = parts[2].equals("true");
		}
    }

    /**
     * Output URL root format using the ^ character as a delimeter between
     * fields. A missing version is written as an empty part.
     */
    public String writeURL() {
		// A null version writes as an empty middle part, e.g. path "/a", no version, folder true
		// gives "/a^^true". Neither path nor version may contain '^' if they are to parse back.
		return version == null ?
	    	path + "^^" + folder : path + "^" + version + "^" + folder;
    }

    private String path = "";
    private String version = null;
    private boolean folder = false;
}
