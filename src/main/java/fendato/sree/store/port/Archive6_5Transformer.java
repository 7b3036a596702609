/*
 * Command-line upgrade of a 6.5 archive system. It takes the home directory, the old and new
 * archive roots, a storage kind and, optionally, the old and new CVS repositories. After the user
 * confirms, it loads the index file from the old root and runs the storage, file index, trash,
 * rule, security, schedule and alert transformers in that order. An exception in any step skips
 * the remaining steps and prints a stack trace instead of exiting with an error code.
 */
package fendato.sree.store.port;

import java.io.File;

import org.w3c.dom.Document;

/**
 * Archive6_5Transformer transforms the archive system of 6.5
 * to 7.0
 */
public class Archive6_5Transformer
{
	public static final String FILE_INDEX = "fileindex.xml";
	public static final String CVS_INDEX = "cvsindex.xml";

	public static void main(String[] args)
	{
		// Only 4 or 6 arguments are accepted; for example, 5 arguments print the usage and exit
		// with status 1.
		if(args.length != 6 && args.length != 4) {
			System.err.println("Usage: java fendato.sree.store.port.Arcvhive6_5Transformer " +
				"$(sree.home) $(old.archive.root) $(new.archive.root) $(archive.storage) [$(old.cvs.repository) $(new.cvs.repository)]");
			System.exit(1);
		}

		String home = args[0];
		String oldRoot = args[1];
		String newRoot = args[2];
		String storage = args[3];
		String oldrepository = args.length == 6 ? args[4] : null;
		String newrepository = args.length == 6 ? args[5] : null;

		String fileIndex;

		// The storage kind is compared with "cvs" ignoring case, and any other value selects
		// fileindex.xml.
		if(storage.equalsIgnoreCase("cvs")) {
			fileIndex = oldRoot + File.separator + CVS_INDEX;
		}
		else {
			fileIndex = oldRoot + File.separator + FILE_INDEX;
		}

		try {
			System.out.print("\nTransform archive system to 7.0.... " +
			   "\n\nTo avoid corrupting your files, it's recommended that you backup " +
			   "your archive folders and all your configuration files, continue(Y/N)?");

			byte[] buffer = new byte[1];
			// Only the first byte is read, so "yes" is accepted; if the stream ends, the buffer
			// keeps 0 and the program exits.
			System.in.read(buffer);

			if(buffer[0] != 'y' && buffer[0] != 'Y') {
				System.exit(1);
			}

			Document doc = TransformerUtil.load(fileIndex);

			// A missing or unreadable index stops the run before any transformer changes anything.
			if(doc == null) {
				System.err.println("Can not load " + fileIndex);
				System.exit(1);
			}

		    System.out.println("\n");

		    // With 4 arguments, both repositories are passed as null.
		    Storage6_5Transformer st = new Storage6_5Transformer(storage,
		     oldrepository, oldRoot, newrepository, newRoot);

			st.process(doc);
			System.out.println("Storage transformed successfully...");

			// The index and trash steps take the document of the storage step, whose versions are
			// those the new storage keeps (1.1 for a file system archive); the others load the file
			// again.
			Document indexDoc = doc;
			// fileindex.xml
			FileIndex6_5Transformer indexTransformer =
			  new FileIndex6_5Transformer(home, oldRoot, newRoot);
			indexTransformer.process(indexDoc);

			System.out.println("FileIndex transformed successfully...");

			Document trashDoc = doc;
			Trash6_5Transformer ttransformer = new Trash6_5Transformer(oldRoot, newRoot);
			ttransformer.process(trashDoc);
			System.out.println("Trashcan transformed successfully...");

			Document ruleDoc = TransformerUtil.load(fileIndex);
			Rule6_5Transformer rtransformer = new Rule6_5Transformer(oldRoot, newRoot);
			rtransformer.process(ruleDoc);
			System.out.println("Rule transformed successfully...");

			// The security, schedule and alert steps use only the home directory, not the archive
			// roots.
			Security6_5Transformer securityTransformer = new Security6_5Transformer(
			  home);
			securityTransformer.process();
			System.out.println("Security transformed successfully...");

			Schedule6_5Transformer taskTransformer = new Schedule6_5Transformer(
			  home);
			taskTransformer.process();
			System.out.println("Schedule transformed successfully...");

			Alert6_5Transformer alertTransformer = new Alert6_5Transformer(
			  home);
			alertTransformer.process();
			System.out.println("Alert transformded successfully...");
		}
		catch(Exception e) {
			System.out.println("Achive transformation failed...\n");
			e.printStackTrace();
		}
	}
}
