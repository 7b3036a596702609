package fendato.uql.asset;

import fendato.report.ReportLog;
import fendato.util.DataSpace;
import fendato.util.Tool;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * ReportEntry, used for reports.
 *
 */
public class ReportEntry implements AssetObject {
    /**
     * Unknown report type, this will pick up the report in the order of:
     * data space file, file, resource, url, classpath file.
     */
    public static final int UNKNOWN_REPORT = 1;
    /**
     * Report is in the data space.
     */
    public static final int DATA_SPACE_REPORT = 2;
    /**
     * Report is on the local file system (relative paths are to the working
     * directory).
     */
    public static final int FILE_REPORT = 4;
    /**
     * Report is a URL.
     */
    public static final int URL_REPORT = 8;
    /**
     * Report is on the CLASSPATH.
     */
    public static final int RESOURCE_REPORT = 16;

    public static final String EDITING = "editing";

    /**
     * Create an empty report entry.
     */
    public ReportEntry() {
    }

    /**
     * Create a report entry.
     * @param path the specified report entry path.
     * @param user the owner of the report entry.
     */
    public ReportEntry(String path, String user)
    {
        this();
        this.path = path;
        this.user = user;
	}

	/**
	 * Return the stored report of the editing entry.
	 */
	public byte[] getReport() {
		if(!isEditing()) throw new RuntimeException("Unsupported method called!");
		return report;
	}

	/**
	 * Set the stored report of the editing entry.
	 */
	public void setReport(byte[] rep) {
		if(!isEditing()) throw new RuntimeException("Unsupported method called!");
		this.report = rep;
	}

	/**
	 * Check whether the entry is the editing report.
	 */
	public boolean isEditing() {
		return EDITING.equals(path);
	}

    /**
     * Return the report entry path.
     */
    public String getPath() {
        return path;
    }

    /**
     * Return the report entry type.
     */
    public int getType() {
        return UNKNOWN_REPORT;
    }

    /**
     * Return the physical path to the report.
     */
    public String getStoragePath() {
        return path;
    }

    /**
     * Return the report entry user.
     */
    public String getUser() {
        return user;
    }

    /**
     * Check if the report is editable by asset query.
     * @return <tt>true</tt> if editable, <tt>false</tt> otherwise.
     */
    public boolean isEditable() {
        return true;
    }

    /**
     * Get the short name of report entry.
     */
    public String getName() {
        int idx = path.indexOf("/");

        return (idx >= 0) ? path.substring(idx + 1) : path;
    }

    /**
     * Convert to a string.
     */
    public String toString() {
        return "ReportEntry: [" + path + "," + user + "]";
    }

	/**
	 * Get the description of the report entry.
	 */
	public String getDescription() {
		return "Report " + path;
	}

    /**
     * Check if the object is equals to another.
     * @param obj another object.
     */
    public boolean equals(Object obj) {
        if(!(obj instanceof ReportEntry)) {
            return false;
        }
        ReportEntry entry = (ReportEntry) obj;
        return path.equals(entry.path) && Tool.equals(user, entry.user);
    }

    /**
     * Get the object's hash code.
     */
    public int hashCode() {
        if(hash < 0) {
            hash = path.hashCode();
            if(user != null) {
                hash ^= user.hashCode();
            }
            hash = Math.abs(hash);
        }
        return hash;
    }

    /**
     * Write the object as xml text.
     */
    public void writeXML(PrintWriter writer) {
        writer.print("<reportEntry class=\"" + getClass().getName() + "\" >");
        writer.print("<path>");
        writer.print("<![CDATA[" + path + "]]>");
        writer.print("</path>");
		if (user != null) {
            writer.print("<user>");
            writer.print("<![CDATA[" + user + "]]>");
            writer.print("</user>");
        }
        writer.println("</reportEntry>");
    }

    /**
     * Parse object from xml text.
     */
    public void parseXML(Element node) throws Exception {
        Element unode = Tool.getChildNodeByTagName(node, "user");
        if (unode != null) {
            user = Tool.getValue(unode);
        }
		path = Tool.getValue(Tool.getChildNodeByTagName(node, "path"));
    }

	/**
	 * Check if a report contains an asset entry.
	 * @param entry the specified asset entry.
	 * @return <tt>true</tt> if contains it, <tt>false</tt> otherwise.
	 */
	public boolean containsAssetEntry(AssetEntry entry) {
		InputStream input = getInputStream();

		if(input == null) {
			return false;
		}

		try {
			String key = entry.getDependencyPattern();
			BufferedReader reader = new BufferedReader(
				new InputStreamReader(input, "utf-8"));
			String line;

			while((line = reader.readLine()) != null) {
				if(line.indexOf(key) != -1) {
					return true;
				}
			}
		}
		catch(Exception ex) {
			ReportLog.print(ex, ReportLog.ERROR);
		}
		finally {
			DataSpace.getDataSpace().releaseInputStream(input);
		}
		return false;
	}

	/**
	 * Get the asset entries in this report.
	 * @return the contained asset entries.
	 */
	public AssetEntry[] getContainedAssetEntries() {
		InputStream input = getInputStream();
		Set contained = new HashSet();

		if(input == null) {
			return new AssetEntry[0];
		}

		try {
			BufferedReader reader = new BufferedReader(
				new InputStreamReader(input, "utf-8"));
			String line;

			while((line = reader.readLine()) != null) {
				if(line.indexOf(AssetEntry.getDependencyPrefix()) != -1) {
					AssetEntry entry = parseAssetEntry(line);

					if(entry != null) {
						contained.add(entry);
					}
				}
			}

			AssetEntry[] set = new AssetEntry[contained.size()];
			contained.toArray(set);
			return set;
		}
		catch(Throwable ex) {
			ReportLog.print(ex, ReportLog.ERROR);
		}
		finally {
			DataSpace.getDataSpace().releaseInputStream(input);
		}
		return new AssetEntry[0];
	}

	private String getXMLHeader() {
		return  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	}

	private AssetEntry parseAssetEntry(String xml) {
		try {
			xml = getXMLHeader() + xml;
			return AssetEntry.createAssetEntry(Tool
				.getValue(Tool.parseXML(
				new ByteArrayInputStream(xml.getBytes("utf-8")))
				.getDocumentElement()));
		}
		catch(Exception ex) {
			ReportLog.print(ex, ReportLog.ERROR);
			return null;
		}
	}

    /**
     * Get the inputstream of the report.
     */
    public InputStream getInputStream() {
        switch(getType()) {
        case UNKNOWN_REPORT:
			if(isEditing()) {
				return getEditingInputStream();
			}
            InputStream input = getDataSpaceInputStream();
            input = input != null ? input : getFileInputStream();
            input = input != null ? input : getResourceInputStream();
            input = input != null ? input : getURLInputStream();
            input = input != null ? input : getClassFileInputStream();
            return input;
        case DATA_SPACE_REPORT:
            return getDataSpaceInputStream();
        case FILE_REPORT:
            return getFileInputStream();
        case URL_REPORT:
            return getURLInputStream();
        case RESOURCE_REPORT:
            return getResourceInputStream();
        default:
            throw new RuntimeException("Invalid report entry type found: "
				+ getType());
        }
    }

    /**
     * Get the last modified time of the report.
     */
    public long getLastModified() {
        switch(getType()) {
        case UNKNOWN_REPORT:
            long time = getDataSpaceLastModified();
            time = time > 0 ? time : getFileLastModified();
            time = time > 0 ? time : getResourceLastModified();
            time = time > 0 ? time : getURLLastModified();
            time = time > 0 ? time : getClassFileLastModified();
            return time;
        case DATA_SPACE_REPORT:
            return getDataSpaceLastModified();
        case FILE_REPORT:
            return getFileLastModified();
        case URL_REPORT:
            return getURLLastModified();
        case RESOURCE_REPORT:
            return getResourceLastModified();
        default:
            return 0L;
        }
    }

    private InputStream getDataSpaceInputStream() {
        try {
            DataSpace space = DataSpace.getDataSpace();

            if(user == null) {
				if(!space.exists("templates", getStoragePath())) {
					return null;
				}

                return space.getInputStream("templates", getStoragePath());
            }
            else {
                if(!space.exists(null, getStoragePath())) {
                    return null;
                }

                return space.getInputStream(null, getStoragePath());
            }
        }
        catch(Exception ex) {}
        return null;
    }

    private long getDataSpaceLastModified() {
        try {
            DataSpace space = DataSpace.getDataSpace();

            if(user == null) {
                return space.getLastModified("templates", getStoragePath());
            }
            else {
                return space.getLastModified(null, getStoragePath());
            }
        }
        catch(Exception ex) {}
        return 0L;
    }

    private InputStream getFileInputStream() {
        FileInputStream fin = null;

        try {
            File file = new File(getStoragePath());

            if(!file.exists())  {
                return null;
            }

            fin = new FileInputStream(getStoragePath());
        }
        catch(Exception ex) {}
        return fin;
    }

    private long getFileLastModified() {
        try {
            return (new File(getStoragePath())).lastModified();
        }
        catch(Exception e) {}
        return 0;
    }

    private InputStream getResourceInputStream() {
        try {
            return this.getClass().getResourceAsStream(getStoragePath());
        }
        catch(Exception ex) {}

        return null;
    }

    private long getResourceLastModified() {
        return getURLLastModified();
    }

    private InputStream getURLInputStream() {
        try {
            if(getStoragePath().indexOf("://") > 0) {
                return (new URL(getStoragePath())).openStream();
            }
            else {
                URL url = this.getClass().getResource(getStoragePath());

                if(url == null) {
                    return null;
                }

                File file = new File(url.getFile());

                return new FileInputStream(file);
            }
        }
        catch(Exception e) {}
        return null;
    }

    private long getURLLastModified() {
        try {
            if(getStoragePath().indexOf("://") > 0) {
                return -1L;
            }
            else {
                URL url = this.getClass().getResource(getStoragePath());

                if(url == null) {
                    return 0L;
                }

                // handle jar: url, extract file location from within the url
                String link = url.toExternalForm();

                if(link.startsWith("jar:")) {
                    link = link.substring(9, link.indexOf("!/"));
                    link = URLDecoder.decode(link);
                    return new File(link).lastModified();
                }
                else {
                    return (new File(url.getFile())).lastModified();
                }
            }
        }
        catch(Exception e) {}

        return 0L;
    }

    private InputStream getClassFileInputStream() {
        FileInputStream fin = null;

        try {
            String file = Tool.findFileInClasspath(getStoragePath());

            if(file == null) {
                return null;
            }

            fin = new FileInputStream(file);
        }
        catch(Exception ex) {
        }

        return fin;
    }

    private long getClassFileLastModified() {
        try {
            String file = Tool.findFileInClasspath(getStoragePath());

            if(file == null) {
                return 0L;
            }

            return (new File(file)).lastModified();
        }
        catch(Exception ex) {
        }

        return 0L;
    }

	private InputStream getEditingInputStream() {
		if(report == null) return null;
		return new ByteArrayInputStream(report);
	}

    public Object clone() {
        try {
            return super.clone();
        }
        catch(Exception ex) {}

        return null;
    }

    private String path;

	private String user;

    private transient int hash = -1;
	private transient byte[] report;
}
