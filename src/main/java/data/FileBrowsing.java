package data;

import application.Main;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.nio.file.Paths;

import utilities.Utils;

/**
 * The Class FileBrowsing.
 */
public class FileBrowsing extends File {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/**
	 * The pathname exactly as given. The File superclass normalizes its own copy, so this keeps
	 * any trailing separator for getPathnameWithoutSlashORAntiSlash.
	 */
	String pathname;

	/**
	 * Instantiates a new file browsing.
	 *
	 * @param pathname the pathname
	 */
	public FileBrowsing(String pathname) {
		super(pathname);
		this.pathname = pathname;
	}

	/**
	 * Get the path name without the '/' or '\'
	 * 
	 * @return the pathname without slash OR anti slash
	 */
	public String getPathnameWithoutSlashORAntiSlash() {
		// Only one trailing separator is removed, so "a//" becomes "a/". Both the platform
		// separator and "/" are checked because the raw pathname may use either.
		if (pathname.endsWith(Utils.sep) || pathname.endsWith("/"))
			return pathname.substring(0, pathname.length() - 1);
		return pathname;
	}

	/**
	 * to String
	 * 
	 * @return the string
	 */
	@Override
	public String toString() {
		String newToString = super.toString();
		// Paths containing either of these markers are shown in full, because reducing them to a
		// file name would lose the part that identifies them.
		if (newToString.contains("PMA.Core.2") || newToString.contains("slidehost.example"))
			return super.toString();
		else {
			try {
				// Paths.get can throw on strings that are not valid local paths. The catch below
				// then falls back to the full path.
				Path path = Paths.get(super.toString());
				// A path with no name element, such as a root, gives a null file name. In that
				// case the full path is returned, with one trailing platform separator dropped.
				if(path.getFileName() != null)
					return path.getFileName().toString();//returns the level/image name
				//for instance, the root of a network share returns a null getFileName()
				return super.toString().charAt(super.toString().length()-1) != Utils.sep.charAt(0) ? super.toString() : super.toString().substring(0,super.toString().length()-1);
			} catch (Exception e) {
				// The stack trace is always written to stderr, and also to the application logger
				// when one has been set up.
				e.printStackTrace();
				if (Main.logger != null) {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					Main.logger.severe(sw.toString()); // stack trace as a string
				}
			}
			// Fallback after a failed conversion: the unmodified path.
			return super.toString();
		}
	}

	/**
	 * Strips one trailing platform separator from the absolute path. For example, "C:\" becomes
	 * "C:". A "/" is left in place unless it is the platform separator.
	 */
	public String getAbsolutePathWithoutAntiSlash() {
		return getAbsolutePath().endsWith(Utils.sep) ? getAbsolutePath().substring(0, getAbsolutePath().length() - 1)
				: getAbsolutePath();	
	}
}
