package fendato.sree.store;

import java.io.File;

/** 
 * DefaultFileData, support the file data. 
 *
 */
public class DefaultFileData implements FileReportData {
	/**
	 * DefaultFileData constructor.
	 *
	 * @param file the given file.
	 * @param type the given type.
	 */
	public DefaultFileData(File file, String type) {
		this.file = file;
		this.type = type;
	}
	
	/**
	 * DefaultFileData constructor, the type is derived from the format type.
	 *
	 * @param file the given file.
	 * @param formatType the given format type.
	 */
	public DefaultFileData(File file, int formatType) {
		this.file = file;
		
		// Types 4 and 6 both give "rtf". Any value not listed, including negative ones, falls back
		// to "xml".
		switch (formatType) {
		case 2:
			this.type = "xsr";
			break;
		case 3:
			this.type = "csv";
			break;
		case 4:
		case 6:
			this.type = "rtf";
			break;
		case 5:
			this.type = "html";
			break;
		default:
			this.type = "xml";
		}
	}

	/**
	 * Return the data file.
	 */
	public File getFile() {
		// save() reads this file's bytes and copies them into storage.
		return this.file;
	}

	/**
	 * Return the data type.
	 */
	public String getType() {
		return this.type;
	}

	File file;
	String type;
}
