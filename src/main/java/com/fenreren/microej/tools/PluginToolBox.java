package com.fenreren.microej.tools;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * A class that gathers several helper functions used in several plugins.
 * 
 */
public class PluginToolBox {

	/**
	 * Logs an exception.
	 * @param pluginID the plugin id.
	 * @param throwable the caught throwable.
	 */
	public static void log(Plugin plugin, String pluginID, Throwable throwable) {
		// For pluginID "x" the message is "Error logged from x".
		log(plugin, pluginID, "Error logged from" + " " + pluginID, throwable); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Logs an exception.
	 * @param pluginID the plugin id.
	 * @param message the error message.
	 * @param throwable the caught throwable.
	 */
	public static void log(Plugin plugin, String pluginID, String message, Throwable throwable) {
		plugin.getLog().log(new Status(IStatus.ERROR, pluginID, message, throwable));
	}

	/**
	 * Logs a warning message in this plugin.
	 * @param message the warning message.
	 * @param pluginID the plugin id.
	 */
	public static void log(Plugin plugin, String pluginID, String message) {
		// This overload always logs at WARNING severity.
		plugin.getLog().log(PluginToolBox.status(pluginID, message, true));
	}

	/**
	 * Logs a message in this plugin.
	 * @param message the message.
	 * @param pluginID the plugin id.
	 * @param warning <code>true</code> if this is a warning,
	 * <code>false</code> otherwise.
	 */
	public static void log(Plugin plugin, String pluginID, String message, boolean warning) {
		plugin.getLog().log(PluginToolBox.status(pluginID, message, warning));
	}

	/**
	 * Logs a status in this plugin.	
	 * @param status a status that will be logged.
	 */
	public static void log(Plugin plugin, IStatus status) {
		plugin.getLog().log(status);
	}

	/**
	 * Creates a status.
	 * @param pluginID the plugin id.
	 * @param message the message.
	 * @param warning <code>true</code> if this is a warning, <code>false</code> otherwise.
	 * @return the status.
	 */
	public static IStatus status(String pluginID, String message, boolean warning) {
		return new Status(warning ? IStatus.WARNING : IStatus.ERROR, pluginID, message);
	}

	/**
	 * Returns a URL to the file represented by relative path.
	 *
	 * @param relativePath
	 *            Path relative to the bundle (.jar) of this plug-in
	 * @return URL of the file, or <code>null</code>
	 */
	public static URL getBundleURL(AbstractUIPlugin plugin, String relativePath) {
		File file = getBundleFile(plugin, relativePath);
		if (file != null) {
			try {
				return file.toURI().toURL();
			} catch (MalformedURLException e) {
			}
		}
		return null;
	}

	/**
	 * Returns the file represented by relative path.
	 *
	 * @param relativePath
	 *            Path relative to the bundle (.jar) of this plug-in
	 * @return the file, or <code>null</code>
	 */
	public static File getBundleFile(AbstractUIPlugin plugin, String relativePath) {
		// find returns null when the path is absent from the bundle, giving a null result.
		URL url = FileLocator.find(plugin.getBundle(), new Path(relativePath),
				null);
		try {
			if (url != null) {
				// toFileURL turns a bundle-internal URL into a file: URL, extracting the entry to
				// a local cache when the bundle is a jar, so getFile() below yields a real
				// filesystem path.
				url = FileLocator.toFileURL(url);

				String filename = url.getFile();
				File file = new File(filename);
				if (file.exists()) {
					return file;
				}
			}
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * converts the eclipse file URL to a valid File URL
	 *
	 * @param eclipseFileURL URL to convert
	 */
	public static URL eclipseFileURLToValidURL(URL eclipseFileURL) {
		//		/<driver>:/<path str>
	
		String filename = eclipseFileURL.getFile();
	
		// A URL with no path, such as "file:", gives an empty string; return null rather than
		// resolving the working directory.
		if (filename.length() == 0) {
			return null;
		}
	
		try {
			// Rebuilding through File lets File.toURI percent-encode characters such as spaces, so
			// callers can pass the result to URL.toURI() without a syntax error.
			return new File(filename).toURI().toURL();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * converts the eclipse file URL to a valid file
	 *
	 * @param eclipseFileURL URL to convert
	 */
	public static File eclipseFileURLToFile(URL eclipseFileURL) {
		try {
			// A null from eclipseFileURLToValidURL ends in a NullPointerException here, which the
			// catch turns into a null result.
			return new File(eclipseFileURLToValidURL(eclipseFileURL).toURI());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * get the eclipse home folder path.
	 * @return the eclipse home folder path.
	 */
	public static String getEclipseHome() {
		try {
			return new File(FileLocator.resolve(new URL("platform:/base/")).getPath()).getAbsolutePath(); //$NON-NLS-1$
		} catch (Throwable t) {
			//this should not occur in Eclipse runtime, no exception propagation.
			Assert.isLegal(false);
		}
	
		// Assert.isLegal(false) throws, so this return is never reached; it only satisfies the
		// compiler.
		return null;
	}

	/**
	 * Opens a document with operating system's default application.
	 * <p>Does not wait for the opened application.</p>
	 *
	 * @param uri URI of the document
	 */
	public static void openExternal(AbstractUIPlugin plugin, URI uri) {
	
		// Needs an active workbench window, so it must run on the UI thread; this lookup is
		// outside the try, so its failures propagate to the caller.
		IWorkbenchPage page = plugin.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	
		try {
			// This editor id hands the URI to the operating system; false leaves focus where it
			// is.
			IDE.openEditor(page,
					uri,
					"org.eclipse.ui.systemExternalEditor", //$NON-NLS-1$
					false);
		} catch (Exception e) {
			log(plugin, plugin.getBundle().getSymbolicName(), NLS.bind("Error Opening Document {0}", uri.toString()), e); //$NON-NLS-1$
		}
	}

	/**
	 * Opens an IFile in an Eclipse editor.
	 *
	 * @param file Eclipse IFile
	 */
	public static void openInEditor(AbstractUIPlugin plugin, IFile file) {
		IWorkbenchPage page = plugin.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	
		try {
			IDE.openEditor(page, file);
		} catch (Exception e) {
			log(plugin, plugin.getBundle().getSymbolicName(), NLS.bind("Error Opening Document {0}", file.toString()), e); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the Eclipse workspace root.
	 *
	 * @see org.eclipse.core.resources.IWorkspaceRoot
	 * @see org.eclipse.core.resources.ResourcesPlugin#getWorkspace()
	 * @see org.eclipse.core.resources.IWorkspace#getRoot()
	 *
	 * @return Eclipse workspace root
	 */
	public static IWorkspaceRoot getWorkspaceRoot() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}

}
