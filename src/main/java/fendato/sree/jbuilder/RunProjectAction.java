/*
 * Runs the active project for replets. First it makes sure the project directory is on the class
 * path and saves the paths and the project. Next it records manager run tags if this action is a
 * manager action and triggers the IDE's Run Project action. Then, when the first runtime
 * configuration is the application runner with the TomcatAdapter main class (or unset), it starts
 * a thread that polls the servlet URL for up to five seconds and then opens it in a web browser.
 */
package fendato.sree.jbuilder;

import com.borland.jbuilder.node.JBProject;
import com.borland.jbuilder.paths.PathSet;
import com.borland.jbuilder.runtime.RuntimeActionPool;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.BrowserAction;
import com.borland.primetime.vfs.Url;

import fendato.report.jbuilder.JBuilderError;
import fendato.sree.SreeEnv;
import fendato.sree.design.ide.SRProject2;
import fendato.util.BrowserControl;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.Icon;

public class RunProjectAction extends BrowserAction
{
	public RunProjectAction(String text, char mnemonic, String shortDescription, Icon icon)
	{
		super(text, mnemonic, shortDescription, icon);
	}

	public RunProjectAction(String text, char mnemonic, String shortDescription, Icon icon, 
		boolean isManager)
	{
		super(text, mnemonic, shortDescription, icon);
		// isManager chooses the manager URL in launchBrowser and makes actionPerformed set
		// manager-only run tags.
		this.isManager = isManager;
	}

	public void actionPerformed(Browser browser)
	{		
		// The cast assumes the active project is a JBuilder project.
		JBProject project = (JBProject) browser.getActiveProject();
		String dir = project.getProjectPath().getFileObject().getAbsolutePath();

		SRProject2.initEnv(dir);

		PathSet pathSet = project.getPaths();
		Url[] oldClassPath = pathSet.getFullClassPath();
		Url[] newClassPath = null;
		Url classDir = null;
		// The class directory is the project file's own path. If it cannot be turned into a Url,
		// the error is shown and the class path is left unchanged.
		File webclasses = new File(dir);
		try
		{
			classDir = new Url(webclasses);
		}
		catch (Exception exc)
		{
			JBuilderError.showErrorMessage(exc.toString());
		}
		if(classDir != null)
		{
			boolean isExistClass = false;
			// Url.equals decides membership; one match is enough to skip appending.
			for(int i = 0; i < oldClassPath.length; i++)
			{
				if(oldClassPath[i].equals(classDir))
					isExistClass = true;
			}
			if(!isExistClass)
			{
				// For example, three entries become a four-entry array with classDir last, so it
				// is searched after every existing entry.
				int size = oldClassPath.length;
				newClassPath = new Url[size + 1];
				System.arraycopy(oldClassPath, 0, newClassPath, 0, size);
				newClassPath[newClassPath.length - 1] = classDir;
			}
		}
		
		if(newClassPath != null)
			pathSet.setClassPath(newClassPath);
		
		// The paths and the project are saved even when the class path did not change.
		pathSet.save();
		try
		{
			project.save();
		}
		catch (Exception exc)
		{
			JBuilderError.showErrorMessage(exc.toString());
		}
		if (isManager)
		{
			// No replet name is given; the tags only ask for the application server to be
			// launched.
			RunRepletPane.setRuntimeTags(null, false, true);
		}		
		RuntimeActionPool.ACTION_RunProject.actionPerformed(browser);

		JBProject activeprj = (JBProject)
				Browser.getActiveBrowser().getActiveProject();

		// The third getProperty argument is a default, so unset properties count as a match. Both
		// the runner type and the main class must match for the browser to open.
		if (activeprj.getProperty("runtime.0", "RunnableType",
					"com.borland.jbuilder.runtime.ApplicationRunner")
				.equals("com.borland.jbuilder.runtime.ApplicationRunner") &&
			activeprj.getProperty("runtime.0", "application.class",
					 "fendato.sree.design.ide.TomcatAdapter")
				.equals("fendato.sree.design.ide.TomcatAdapter"))
			launchBrowser(browser);
	}

	private boolean launchBrowser(Browser browser)
	{
		browser.getActiveProject().getProjectPath().getFileObject().
			getAbsolutePath();

		// The servlet URL comes from the SreeEnv property or its built-in default; a manager
		// action always uses the manager URL instead.
		String cmd = SreeEnv.getProperty("replet.repository.servlet", 
			"http://localhost:8080/replets/Replets");
		String rurl;

		if (isManager)
		{
			cmd = "http://localhost:8080/replets/Manager";
		}

        rurl = cmd;

		try
		{
			// wait for the server in a separate thread, then open the browser
			ExtBrowserThread extBrowserThread = new ExtBrowserThread(this, rurl);
			// start() returns at once, so the IDE is not blocked while the thread waits for the
			// server.
			extBrowserThread.start();
			System.gc();
		}
		catch (Exception exc)
		{
			JBuilderError.showErrorMessage(exc);
			exc.printStackTrace();
			return false;
		}
		return true;
	}

	static class ExtBrowserThread extends Thread implements Runnable
	{
		String cmd;

		ExtBrowserThread(RunProjectAction action, String cmd)
		{
			super();
			this.action = action;
			this.cmd = cmd;
		}

		public void run()
		{
			try
			{
				// The URL is opened after at most about five seconds, whether or not the server
				// ever answered.
				waitForConnection(5000);
				BrowserControl.displayURL(cmd);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				JBuilderError.showErrorMessage(ex);
			}
		}

		/**
		 * Loops until a request returns HTTP 200 or the timeout has passed. Non-200 codes and
		 * connection errors retry immediately. The deadline is checked only at the top of each
		 * pass, so a slow request can run past it.
		 */
		private void waitForConnection(long timeout)
		{
			long cst = System.currentTimeMillis(); // start time
			long ct = -1;

			while (true)
			{
				ct = System.currentTimeMillis();

				if (ct >= cst + timeout)
					break;

				try
				{
					URL url = new URL(cmd);
					HttpURLConnection c = (HttpURLConnection) url.openConnection();
					int code = c.getResponseCode();
					c.disconnect();

					if (code != HttpURLConnection.HTTP_OK)
					{
						continue;
					}

					break;
				}
				catch (Exception ex)
				{
					continue;
				}
			}
		}

		private final RunProjectAction action;
	}
	
	private boolean isManager = false;
}
