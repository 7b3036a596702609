/*
 * Adds a replet-specific node type for ".java" files, registered under the name "Replet" when the
 * install key is valid and the IDE major version is 4; the New Replet wizard is registered at the
 * same time. The first node constructed installs a global browser listener. Renaming a node first
 * points the replet registry entries for the old class at the new class name, then lets the IDE
 * rename the file.
 */
package fendato.sree.jbuilder;

import com.borland.jbuilder.node.JavaFileNode;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.node.DuplicateNodeException;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.InvalidUrlException;
import com.borland.primetime.vfs.ReadOnlyException;
import com.borland.primetime.vfs.Url;
import com.borland.primetime.wizard.WizardManager;

import fendato.report.jbuilder.GlobalBrowserListener;
import fendato.report.jbuilder.SRInstallKey;
import fendato.sree.RepletRegistry;

import java.io.IOException;
import java.util.Enumeration;

import javax.swing.Icon;

public class RepletFileNode extends JavaFileNode
{
	/**
	 * Called by the IDE with its version; it returns at once and registers nothing when the
	 * install key is not valid.
	 */
	public static void initOpenTool(byte majorVersion, byte minorVersion)
	{
		if(!SRInstallKey.getSRInstallKey(Browser.getActiveBrowser()).isValidKey()) return;

		// Any other major version registers neither the node class nor the wizard.
		if(majorVersion == 4) 
		{
			FileNode.registerFileNodeClass("java", 
				"Replet", (repletFileNodeClass == null) ? 
				(repletFileNodeClass = classForName("fendato.sree.jbuilder.RepletFileNode")) :
				repletFileNodeClass, JavaFileNode.ICON);
			WizardManager.registerWizardAction(
				NewRepletWizard.WIZARD_Replet);
		}
	}

	public RepletFileNode(Project project, Node parent, Url url) throws DuplicateNodeException
	{
		super(project,parent,url);
		Browser.getActiveBrowser();
		// The static browser listener is added only once, by the first node.
		if(!browserListenerAdded)
		{
			// The static flag is set before the listener is added, so later nodes skip this block.
			browserListenerAdded = true;
			Browser.addStaticBrowserListener(new GlobalBrowserListener());
		}
	}

	public Icon getDisplayIcon()
	{
		return JavaFileNode.ICON;
	}

	/**
	 * Registry entries are updated before the file is renamed. Any failure is rethrown as an
	 * IOException, so in that case super.rename is never reached and the file keeps its name.
	 */
	public void rename(Url newUrl) 
    	throws IOException, InvalidUrlException, DuplicateNodeException, ReadOnlyException
	{
		try
		{
			RepletRegistry registry = RepletRegistry.getRegistry();
			Enumeration e = registry.getRepletNames(false);
			String oldPath = getUrl().getFile();
			String baseDir = getProject().getProjectPath().getFile();
			// Drops the base directory and its separator, e.g. base "/p" and file "/p/a/B.java"
			// give "a.B". The ".java" extension is dropped.
			String oldClass = toClassName(oldPath, baseDir);
			// The new path must also lie under the project base directory, since toClassName cuts
			// off baseDir's length plus one character.
			String newClass = toClassName(newUrl.getFile(), baseDir);
			while(e.hasMoreElements())
			{
				String name = (String) e.nextElement();
				// Only entries whose class equals the old class name are renamed; all others are
				// left alone.
				if(registry.getRepletClass(name).equals(oldClass))
					registry.renameResource(name, newClass, false);
			}
		}
		catch(Exception ex)
		{
			throw new IOException(ex.toString());
		}
		
		super.rename(newUrl);
	}

	static Class repletFileNodeClass;	

	private static boolean browserListenerAdded;

	private static String toClassName(String path, String baseDir)
	{
		String name = path.substring(baseDir.length() + 1);
		if(name.endsWith(".java"))
			name = name.substring(0, name.length() - ".java".length());
		// Only '/' separators are turned into dots, after the base-directory prefix and the
		// extension have been removed.
		return name.replace('/', '.');
	}
	  
	/**
	 * Same helper as in the wizard: a missing class becomes a NoClassDefFoundError.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException cnfe)
		{
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
