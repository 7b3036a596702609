package fendato.sree.wizard;

import fendato.sree.SreeLog;
import fendato.sree.internal.SUtil;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The utility class.
 *
 */
public class WUtil {

	/**
	 * Sets the grid cell and span on the caller's constraints object, which stays changed for
	 * later adds. Frames and dialogs get the component in their content pane. Any parent that is
	 * not a JFrame, JDialog or JPanel is ignored.
	 */
	protected static void add(Component parent, Component comp, GridBagConstraints gbc, int col, int row, int w, int h) {
		gbc.gridx = col;
		gbc.gridy = row;
		gbc.gridwidth = w;
		gbc.gridheight = h;
		if (parent instanceof JFrame) {
			((JFrame) parent).getContentPane().add(comp, gbc);
		}
		else if (parent instanceof JDialog) {
			((JDialog) parent).getContentPane().add(comp, gbc);
		}
		else if (parent instanceof JPanel) {
			((JPanel) parent).add(comp, gbc);
		}
		return;
	}

	protected static void setExitOnClose(Window window) {
		window.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				e.getWindow().dispose();
			}
		});
		return;
	}

	protected static void error(Component comp, String msg) {
		JOptionPane.showConfirmDialog(comp, msg, "Error", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
		return;
	}

	protected static String input(Component comp, String msg, String defStr) {
		return (String) JOptionPane.showInputDialog(comp, msg, "Input", JOptionPane.PLAIN_MESSAGE, null, null, defStr);
	}

	protected static void message(Component comp, String msg, String title) {
		JOptionPane.showMessageDialog(comp, msg, title, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Get next dialog.
	 */
	static JDialog getNextDialog() {
		// The index moves forward before the lookup, so the returned dialog becomes the current
		// one.
		return dialogs[++current];
	}

	/**
	 * Get current dialog.
	 */
	static public JDialog getCurrentDialog() {
		return dialogs[current];
	}

	/**
	 * Get pervious dialog.
	 */
	static JDialog getPreviousDialog() {
		// The index moves back before the lookup, so the returned dialog becomes the current one.
		return dialogs[--current];
	}

	/**
	 * Check if the current index is still inside the dialog list.
	 */
	static boolean hasNext() {
		// True while current itself is a valid index into the dialog list.
		return (current < dialogs.length);
	}

	static boolean hasPrevious() {
		return (current > 0);
	}

	/**
	 * Deploy mode is recognised only by the type of slot 0, which setDeployDialog fills with
	 * ChooseAppServerWin.
	 */
	static boolean isDeploy() {
		return (dialogs[0] instanceof ChooseAppServerWin);
	}

	/**
	 * With no owner this is a standalone run of ten steps starting at StartWin. With an owner it
	 * is a five-step subset. Either way the position resets to the first step.
	 */
	public static void setDialog(Frame owner, WizardModel model) {
		current = 0;

		if (owner == null) {
			dialogs = new JDialog[10];
			dialogs[0] = new StartWin(model);
			dialogs[1] = new ChooseEngineWin(model);
			dialogs[2] = new ChooseCacheRootWin(owner, model);
			dialogs[3] = new ChooseSreeHomeWin(owner, model);
			dialogs[4] = new ChooseRepletRootWin(owner, model);
			dialogs[5] = new HandleRepletWin(owner, model);
			dialogs[6] = new ChooseServWin(owner, model);
			dialogs[7] = new ChooseClassWin(owner, model);
			dialogs[8] = new ChooseJarWin(owner, model);
			dialogs[9] = new CreateWarWin(owner, model);
		}
		else {
			dialogs = new JDialog[5];
			dialogs[0] = new ChooseEngineWin(owner, model);
			dialogs[1] = new HandleRepletWin(owner, model);
			dialogs[2] = new ChooseServWin(owner, model);
			dialogs[3] = new ChooseJarWin(owner, model);
			dialogs[4] = new CreateWarWin(owner, model);
		}
	}

	/**
	 * Nine steps. Slot 0 must stay ChooseAppServerWin for isDeploy to recognise this sequence.
	 */
	public static void setDeployDialog(Frame owner, WizardModel model) {
		current = 0;
		dialogs = new JDialog[9];
		dialogs[0] = new ChooseAppServerWin(owner, model);
		dialogs[1] = new ChooseServerHomeWin(owner, model);
		dialogs[2] = new ChooseHostPortWin(owner, model);
		dialogs[3] = new ChooseEngineWin(owner, model);
		dialogs[4] = new ChooseAdminWin(owner, model);
		dialogs[5] = new HandleRepletWin(owner, model);
		dialogs[6] = new ChooseServWin(owner, model);
		dialogs[7] = new ChooseJarWin(owner, model);
		dialogs[8] = new CreateWarWin(owner, model);
	}

       /**
        * Unzip a zip file
        * @param zipFile, full path name of the zip file
        * @param unzipDir, unzip dir
        */
        public static String unzip(String zipFile, String unzipDir)
                throws IOException
	{
                // A null or empty argument returns null before the zip is opened.
                if (zipFile == null || zipFile.length() <= 0 ||
			unzipDir == null || unzipDir.length() <= 0)
		{
			return null;
		}
		unzipDir = SUtil.verifyDirectory(unzipDir,".");
		// The trailing separator makes the prefix check below match whole directory names. For
		// example, base "/tmp/out/" does not match "/tmp/output/x".
		String basePath = new File(unzipDir).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}

                ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));

		ZipEntry entry;
                File entryFile;

		try {
			while ((entry = zin.getNextEntry()) != null) {
				entryFile = new File(unzipDir+File.separator+entry.getName());
				// An entry that resolves outside the base, such as "../x", aborts the whole
				// extraction. Files already written are kept.
				if (!entryFile.getCanonicalPath().startsWith(basePath)) {
					SreeLog.print("Failed to unzip file: " + zipFile);
					throw new IOException("Failed to unzip file: " +
						zipFile);
				}
				// A directory entry is made as a directory, for the files in it that follow.
				if (entry.isDirectory()) {
					entryFile.mkdirs();
					continue;
				}
				String dirname = entryFile.getParent();
				// The entry's parent must come back unchanged from SUtil.verifyDirectory,
				// or extraction stops.
				if (!(dirname.equals(SUtil.verifyDirectory(dirname,".")))) {
					SreeLog.print("Failed to unzip file: " + zipFile);
					throw new IOException("Failed to unzip file: " +
						zipFile);
				}
				FileOutputStream out = new FileOutputStream(entryFile);

				try {
					// Transfer bytes from the ZIP file to the output file
					byte[] buf = new byte[4096];
					int len;
					// read returns -1 at the end of the current entry, so only this entry's
					// bytes are copied.
					while ((len = zin.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					zin.closeEntry();
				}
				finally {
					out.close();
				}
			}
		}
		finally {
			zin.close();
		}

		// Returns the directory as given back by verifyDirectory, not the canonical base path.
		return unzipDir;
	}

	/**
	 * Put the jar file name and the servlet file name into model.
	 */
	protected static void readJar(WizardModel model, File wizardName) {
		ZipInputStream zin = null;

		try {
			// Every non-directory entry of the model's WAR is sorted by suffix: .jar, .class, and
			// everything else as a servlet file. An IOException is logged, and the model keeps
			// whatever was added before it.
			zin = new JarInputStream(new FileInputStream(model.getWarName()));
			ZipEntry entry;
			int number = 0;

			while ((entry = zin.getNextEntry()) != null) {
				if (!entry.isDirectory()) {
					String name = entry.getName();
					if (name.endsWith(".jar")) {
						model.addJarFile(name);
					}
					else if (name.endsWith(".class")) {
						model.addClassFile(name);
					}
					else {
						model.addServFile(name);
					}
				}
				zin.closeEntry();
			}
		}
		catch (IOException ex) {
			SreeLog.print(ex);
		}
		finally {
			if (zin != null) {
				try {
					zin.close();
				}
				catch (IOException ex) {}
			}
		}
	}

	/**
	 * Search certain string from one file.
	 */
	public static boolean searchStrFromFile(String key, File file) {
		boolean found = false;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line = null;

			while ((line = reader.readLine()) != null) {
				// Matches on the start of a line only. An unreadable file gives false.
				if (line.startsWith(key)) {
					found = true;
					break;
				}
			}
			reader.close();
		}
		catch (IOException ex) {}
		return found;
	}

	/**
	 * Write a string into a file.
	 */
	public static boolean writeStrToFile(String text, File file) {
		try {
			// Appends to the file, and each text starts after a line break. Returns false when
			// writing fails, and the failure is logged.
			PrintWriter writer = new PrintWriter(new FileWriter(file.toString(), true));
			writer.println("\n" + text);
			writer.close();
		}
		catch (IOException ex) {
			SreeLog.print(ex);
			return false;
		}
		return true;
	}

	/**
	 * Change vector to the string.
	 */
	public static String filesToStr (Vector files_s) {
		// Joins the elements with newlines and no trailing newline. An empty vector gives "".
		String files = "";
		if (files_s.size() > 0) {
			files = files + files_s.elementAt(0);
			for (int i = 1; i < files_s.size(); i++) {
				files = files + "\n" + files_s.elementAt(i);
			}
			return files;
		}
		else {
			return files;
		}
	}

	/**
	 * Get file's full name.
	 */
	public static String getFileFullName(String name) {
		String fullName = null;
		File f = null;

		f = new File(name);
		if (f.exists()) {
			return f.getAbsolutePath();
		}

		fullName = null;
		// The name is joined to each classpath entry with a separator. For example, "lib" and
		// "a.jar" give "lib/a.jar". Returns null when no candidate exists.
		String classpath = System.getProperty("java.class.path");
		StringTokenizer st = new StringTokenizer(classpath,
			System.getProperty("path.separator"));
		String lib;
		while (st.hasMoreTokens()) {
			lib = st.nextToken();
			if (!lib.endsWith(name)) {
				lib = new File(lib, name).getPath();
			}
			f = new File(lib);
			if (f.exists()) {
				fullName = lib;
				break;
			}
		}
		return fullName;
	}

	/**
	 * Copy file from "from" to "to".
	 */
	public static boolean fileCopy(File from, File to) {
		// the target must be a dir.
		if (!to.isDirectory()) {
			return false;
		}
		String srcName = null;
		// search the class path if the file does not exist as given.
		if (from.exists()) {
			srcName = from.toString();
		}
		else {
			srcName = getFileFullName(from.toString());
		}

		// The copy keeps the source's simple name inside the target directory.
		return srcName != null && SUtil.fileCopy(srcName, to.toString() + File.separator + from.getName());
	}

	/**
	 * Delete one file or one directory.
	 * @param f File object.
	 * @return boolean true if successful.
	 */
	public static boolean delete(File f) {
		if (f == null) {
			return false;
		}

		boolean b = false;
		if (f.isDirectory()) {
			File[] fs = f.listFiles();
			if (fs.length == 0) {
				b = f.delete();
			}
			else {
				// b keeps only the last child's result, so the directory itself is deleted only
				// when the last child was.
				for (int i = 0; i < fs.length; i++) {
					b = delete(fs[i]);
				}
				if (b) {
					b = f.delete();
				}
			}
		}
		else {
			b = f.delete();
		}

		return b;
	}

	/**
	 * Get files.
	 * @param f File object.
	 * @return Vector a vector of files.
	 */
	public static Vector getFiles(File f) {
		if (f == null) {
			return null;
		}
		// Each call builds a new list, which is also kept in files. Empty directories are listed
		// themselves, and .java files are skipped.
		Vector list = new Vector();

		if (f.isDirectory()) {
			File[] fs = f.listFiles();
			if (fs.length == 0) {
				list.addElement(f);
			}
			else {
				for (int i = 0; i < fs.length; i++) {
					list.addAll(getFiles(fs[i]));
				}
			}
		}
		else {
			if (!f.toString().endsWith(".java")) {
				list.addElement(f);
			}
		}

		files = list;
		return files;
	}

	/**
	 * One constant-pool slot. index is set only for Class entries and name only for Utf8 entries.
	 */
	private static class Constant {
		int tag;
		int index;	// first name index
		String name;
	}

	/**
	 * For an array descriptor such as "[Ljava/lang/String;" this gives "java/lang/String". A
	 * string with no ';' after position 0 comes back unchanged.
	 */
	private static String extractClass(String name) {
		int endInx;

		if((endInx = name.indexOf(";")) > 0) {
			// possibly array - extract class name
			int strtInx = name.indexOf("L");
			if (strtInx >= 0) {
				name = name.substring(strtInx+1, endInx);
			}
		}

		return(name);
	}

	/**
	 * Get the class file's name.
	 * @param file file
	 * @return class file name
	 */
	public static String getClassName(File file) throws IOException {
		FileInputStream in = null;

		try {
			in = new FileInputStream(file);
			return getClassName(in, file.length());
		}
		catch (IOException ex) {
			throw new IOException(ex.toString() + " at file " + file);
		}
		finally {
			if (in != null) {
				in.close();
			}
		}
	}

	protected static String getClassName(InputStream in, long length)
		throws IOException
	{
		long len2 = length;
		// Reads exactly length bytes, so the length must fit in an int.
		byte[] classBytes = new byte[(int)length];

		try {
			while(len2 > 0) {
				len2 -= in.read(classBytes, (int)(length - len2), (int)len2);
			}
			in.close();
		}
		catch (IOException ex) {
			throw ex;
		}

		return(getClassName(classBytes));
	}

	/**
	 * Get class name from byte array of class file.
	 * @param classBytes class file data.
	 * @return class name.
	 */
	protected static String getClassName(byte[] classBytes)
		throws IOException
	{
		ByteArrayInputStream bytesIn = new ByteArrayInputStream(classBytes);
		DataInputStream in = new DataInputStream(bytesIn);
		in.readInt(); // skip magic number
		in.readUnsignedShort(); // skip minor version
		in.readUnsignedShort(); // skip major version
		// Pool indices run from 1 to count-1, so slot 0 stays empty.
		int count = in.readUnsignedShort();

		Constant[] pool = new Constant[count];

		for(int i = 1; i < count; i++) {
			int tag = in.readUnsignedByte();

			Constant entry = new Constant();
			entry.tag = tag;
			pool[i] = entry;

			switch(tag) {
			case 10: // Methodref
			case 9: // Fieldref
			case 11: // InterfaceMethodref
			case 3: // Integer
			case 4: // Float
			case 12: // NameAndType
			case 17: // Dynamic
			case 18: // InvokeDynamic
				in.readInt();
				break;
			case 15: // MethodHandle
				in.readUnsignedByte();
				in.readUnsignedShort();
				break;
			case 5: // Long
			case 6: // Double
				// eight bytes, and the entry takes two pool slots
				in.readInt();
				// Long and Double take two pool indices, so the following slot is skipped and
				// stays null.
				i++;
				in.readInt();
				break;

			case 1: // Utf8
				entry.name = extractClass(in.readUTF());
				break;
			case 7: // Class
				entry.index = in.readUnsignedShort();
				break;
			case 8: // String
			case 16: // MethodType
			case 19: // Module
			case 20: // Package
				in.readUnsignedShort();
				break;
			default:
				// Any other tag stops parsing, because its entry length is not known here.
				throw new IOException("Unknown tag value: " + tag);
			}
		}

		in.readUnsignedShort(); // access flags
		// this_class points to a Class entry whose index names a Utf8 internal name with slashes,
		// so the result looks like "a/b/C.class".
		int ref = in.readUnsignedShort(); // this class index
		Constant cl = pool[ref];

		return pool[cl.index].name + ".class";
	}

	// files.
	private static Vector files = null;

	/**
	 * Displayed dialogs.
	 */
	private static int current = 0;
	private static JDialog[] dialogs = new JDialog[0];
}
