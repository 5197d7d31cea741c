package data;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class Site.
 */
public class Site {

	/**
	 * A node in a tree of sites. Folder nodes hold children and other nodes usually do not. The
	 * tree is navigated through getChildren.
	 */
	private String name;
	private String siteType;
	/**
	 * This flag is not taken over by the copy constructor, so a copy always starts with it set to
	 * false.
	 */
	private boolean isRoot = false;
	private String serverType;
	private String host;
	private String encryption;
	private String logonType;
	private String user;
	private String password;
	private String comments;
	private String defaultLocalDirectory;
	private String defaultRemoteDirectory;
	/**
	 * Defaults to white for the constructors that do not set a colour. The full constructor
	 * overwrites it, even with null.
	 */
	private String backgroundColor = "#FFFFFF";
	/**
	 * Null means no choice was made, which is distinct from false. Unboxing it without a check
	 * throws.
	 */
	private Boolean bypassProxy = null;
	
	/**
	 * Stays null for sites built as non-folders with the two-argument constructor, and with the
	 * five-argument constructor. Callers must check for null before adding children.
	 */
	private List<Site> children = null;
	
	/**
	 * Instantiates a new site.
	 *
	 * @param name the name
	 * @param siteType the site type
	 */
	public Site(String name, String siteType) {
		this.name = name;
		this.siteType = siteType;
		// Only the exact, case-sensitive type "folder" gets a child list. A null siteType throws a
		// NullPointerException here.
		if (siteType.equals("folder"))
			children = new ArrayList<>();
	}

	/**
	 * Instantiates a new site.
	 *
	 * @param name                    the name
	 * @param siteType                the site type
	 * @param serverType              the server type
	 * @param host                    the host
	 * @param encryption              the encryption
	 * @param logonType               the logon type
	 * @param user                    the user
	 * @param password                the password
	 * @param comments                the comments
	 * @param defaultLocalDirectory   the default local directory
	 * @param defaultRemoteDirectory  the default remote directory
	 * @param backgroundColor the background color
	 * @param bypassProxy the bypass proxy
	 */
	public Site(String name, String siteType, String serverType, String host, String encryption, String logonType,
			String user, String password, String comments, String defaultLocalDirectory, String defaultRemoteDirectory, String backgroundColor, Boolean bypassProxy) {
		this.name = name;
		this.siteType = siteType;
		this.serverType = serverType;
		this.host = host;
		this.encryption = encryption;
		this.logonType = logonType;
		this.user = user;
		this.password = password;
		this.comments = comments;
		this.defaultLocalDirectory = defaultLocalDirectory;
		this.defaultRemoteDirectory = defaultRemoteDirectory;
		this.backgroundColor = backgroundColor;
		this.bypassProxy = bypassProxy;

		// This constructor always creates an empty child list, whatever the site type is.
		children = new ArrayList<>();
	}

	/**
	 * Instantiates a new site.
	 *
	 * @param site the site
	 */
	public Site(Site site) {
		// The name gets a "Copy of " prefix, so repeated copies stack it, for example "Copy of
		// Copy of A".
		this.name = "Copy of " + site.getName();
		this.siteType = site.getSiteType();		
		this.serverType = site.getServerType();
		this.host = site.getHost();
		this.encryption = site.getEncryption();
		this.logonType = site.getLogonType();
		this.user = site.getUser();
		this.password = site.getPassword();
		this.comments = site.getComments();
		this.defaultLocalDirectory = site.getDefaultLocalDirectory();
		this.defaultRemoteDirectory = site.getDefaultRemoteDirectory();
		this.backgroundColor = site.getBackgroundColor();
		// The field is read directly, so a null value is carried over unchanged.
		this.bypassProxy = site.bypassProxy;
		// A new list holding the same child Site objects. Adding or removing children on the copy
		// leaves the source untouched, but changes made inside a child affect both.
		this.children = site.getChildren() == null ? null : new ArrayList<Site>(site.getChildren());
	}
	
	/**
	 * Instantiates a new site.
	 *
	 * @param name the name
	 * @param host the host
	 * @param encryption the encryption
	 * @param user the user
	 * @param password the password
	 */
	public Site(String name, String host, String encryption, String user, String password) {
		// Leaves siteType, serverType and children null. Code that calls getSiteType().equals or
		// iterates children must handle this.
		this.name = name;
		this.host = host;
		this.encryption = encryption;
		this.user = user;
		this.password = password;
	}

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name.
	 *
	 * @param name the new name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the site type.
	 *
	 * @return the site type
	 */
	public String getSiteType() {
		return siteType;
	}

	/**
	 * Checks if is root.
	 *
	 * @return true, if is root
	 */
	public boolean isRoot() {
		return isRoot;
	}

	/**
	 * Sets the root.
	 *
	 * @param isRoot the new root
	 */
	public void setRoot(boolean isRoot) {
		this.isRoot = isRoot;
	}

	/**
	 * Sets the site type.
	 *
	 * @param siteType the new site type
	 */
	public void setSiteType(String siteType) {
		this.siteType = siteType;
	}

	/**
	 * Gets the server type.
	 *
	 * @return the server type
	 */
	public String getServerType() {
		return serverType;
	}

	/**
	 * Sets the server type.
	 *
	 * @param serverType the new server type
	 */
	public void setServerType(String serverType) {
		this.serverType = serverType;
	}

	/**
	 * Gets the host.
	 *
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Sets the host.
	 *
	 * @param host the new host
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * Gets the encryption.
	 *
	 * @return the encryption
	 */
	public String getEncryption() {
		return encryption;
	}

	/**
	 * Sets the encryption.
	 *
	 * @param encryption the new encryption
	 */
	public void setEncryption(String encryption) {
		this.encryption = encryption;
	}

	/**
	 * Gets the logon type.
	 *
	 * @return the logon type
	 */
	public String getLogonType() {
		return logonType;
	}

	/**
	 * Sets the logon type.
	 *
	 * @param logonType the new logon type
	 */
	public void setLogonType(String logonType) {
		this.logonType = logonType;
	}

	/**
	 * Gets the user.
	 *
	 * @return the user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * Sets the user.
	 *
	 * @param user the new user
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Gets the password.
	 *
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Sets the password.
	 *
	 * @param password the new password
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Gets the comments.
	 *
	 * @return the comments
	 */
	public String getComments() {
		return comments;
	}

	/**
	 * Sets the comments.
	 *
	 * @param comments the new comments
	 */
	public void setComments(String comments) {
		this.comments = comments;
	}

	/**
	 * Gets the default local directory.
	 *
	 * @return the default local directory
	 */
	public String getDefaultLocalDirectory() {
		return defaultLocalDirectory;
	}

	/**
	 * Sets the default local directory.
	 *
	 * @param defaultLocalDirectory the new default local directory
	 */
	public void setDefaultLocalDirectory(String defaultLocalDirectory) {
		this.defaultLocalDirectory = defaultLocalDirectory;
	}

	/**
	 * Gets the default remote directory.
	 *
	 * @return the default remote directory
	 */
	public String getDefaultRemoteDirectory() {
		return defaultRemoteDirectory;
	}

	/**
	 * Sets the default remote directory.
	 *
	 * @param defaultRemoteDirectory the new default remote directory
	 */
	public void setDefaultRemoteDirectory(String defaultRemoteDirectory) {
		this.defaultRemoteDirectory = defaultRemoteDirectory;
	}
	
	/**
	 * Gets the background color.
	 *
	 * @return the background color
	 */
	public String getBackgroundColor() {
		return backgroundColor;
	}
	

	/**
	 * Sets the background color.
	 *
	 * @param backgroundColor the new background color
	 */
	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	

	/**
	 * Gets the bypass proxy.
	 *
	 * @return the bypass proxy
	 */
	public Boolean isBypassProxy() {
		// Returns the wrapper, which may be null. It is not a primitive boolean despite the "is"
		// name.
		return bypassProxy;
	}
	
	/**
	 * Sets the bypass proxy.
	 *
	 * @param bypassProxy the new bypass proxy
	 */
	public void setBypassProxy(Boolean bypassProxy) {
		this.bypassProxy = bypassProxy;
	}	

	/**
	 * Gets the children.
	 *
	 * @return the children
	 */
	public List<Site> getChildren() {
		// Returns the live list or null. Changes made through it alter this node's children
		// directly.
		return children;
	}

	/**
	 * Sets the children.
	 *
	 * @param children the new children
	 */
	public void setChildren(List<Site> children) {
		this.children = children;
	}

	/**
	 * To string.
	 *
	 * @return name of the site
	 */
	@Override
	public String toString() {
		// Used for display, so the text shown is exactly the name, and null if no name was set.
		return name;
	}
}
