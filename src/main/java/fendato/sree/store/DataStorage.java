package fendato.sree.store;

import java.io.IOException;
import java.io.OutputStream;

/**
 * DataStorage defines the interface of actual data storage.
 */
public interface DataStorage {

	/**
	 * Initialize this storage.
	 * @param root the archive root.
	 * @throws Exception if error in initializing.
	 */
	public void init(String root) throws Exception;

	/**
	 * Add a file to storage. If id already exists, transaction will be 
	 * initiated automatically.
	 * @param id the file path.
	 * @return the OutputStream associated with id.
	 * @throws IOException if there's an error in program.
	 */
	public OutputStream add(String id) throws IOException;

	/**
	 * Checkout the file associated with name.
	 * @param id the file path.
	 * @return the InputStream associated with name.
	 * @throws IOException if there's an error in program.
	 */
	public Object checkout(String id) throws IOException;

	/**
	 * Commit the file associated with element. A new transaction will be created 
	 * for the next add or remove command.
	 * @param id the file path.
	 * @return the version for this transaction.
	 * @throws IOException if there's an error in program.
	 */
	public String commit(String id) throws IOException;

	/**
	 * Delete the file associated with element and initiate a transaction.
	 * @param id the file path.
	 * @return whether the file was removed.
	 * @throws IOException if there's an error in program.
	 */
	public boolean remove(String id) throws IOException;

	/**
	 * List all the files associated with path.
	 * @param id the folder path.
	 * @param onlyLeaf whether return the leaf node names only.
	 *
	 * @return an array of all the files and/or folders associated with root.
	 * @exception IOException if there's an error in program.
	 */
	public String[] list(String id, boolean onlyLeaf) throws IOException;

	/**
	 * Update this storage information.
	 * @param id the file path.
	 * @exception IOException if there's an error in program.
	 */
	public boolean update(String id) throws IOException;

	/**
	 * Rename the name associated with old name to new name.
	 * @param oldName the old name.
	 * @param newName the new name.
	 * @exception IOException if there's an error in program.
	 */
	public boolean rename(String oldName, String newName) throws IOException;

	/**
	 * Get the change logs of an element.
	 * @param id the file path.
	 * @return an string array of change logs.
	 * @throws IOException if there's an error in program.
	 */
	public String[] log(String id) throws IOException;
}
