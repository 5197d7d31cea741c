package transfer;

/**
 * The Class DownloadModel.
 */
public class DownloadModel {

	/**
	 * Holds the paths for one file transfer. It is pure data: no path is joined, checked or
	 * normalized here.
	 */
	private String relativeFolderPath;
	private String relativeFilePath;
	private String remoteFilePath;
	private String localFilePath;

	/**
	 * Instantiates a new download model.
	 *
	 * @param relativeFolderPath
	 *            the relative folder path
	 * @param relativeFilePath
	 *            the relative file path
	 * @param remoteFilePath
	 *            the remote file path
	 * @param localFilePath
	 *            the local file path
	 */
	public DownloadModel(String relativeFolderPath, String relativeFilePath, String remoteFilePath,
			String localFilePath) {
		// All four paths are stored as given. Nothing enforces that the relative paths match the
		// remote or local full paths, so callers must keep them consistent.
		this.relativeFolderPath = relativeFolderPath;
		this.relativeFilePath = relativeFilePath;
		this.remoteFilePath = remoteFilePath;
		this.localFilePath = localFilePath;
	}

	/**
	 * Gets the relative folder path.
	 *
	 * @return the relative folder path
	 */
	public String getRelativeFolderPath() {
		// Returned as stored. Whether it carries a trailing separator depends on the caller that
		// built this model.
		return relativeFolderPath;
	}

	/**
	 * Sets the relative folder path.
	 *
	 * @param relativeFolderPath
	 *            the new relative folder path
	 */
	public void setRelativeFolderPath(String relativeFolderPath) {
		this.relativeFolderPath = relativeFolderPath;
	}

	/**
	 * Gets the relative file path.
	 *
	 * @return the relative file path
	 */
	public String getRelativeFilePath() {
		return relativeFilePath;
	}

	/**
	 * Sets the relative file path.
	 *
	 * @param relativeFilePath
	 *            the new relative file path
	 */
	public void setRelativeFilePath(String relativeFilePath) {
		this.relativeFilePath = relativeFilePath;
	}

	/**
	 * Gets the remote file path.
	 *
	 * @return the remote file path
	 */
	public String getRemoteFilePath() {
		return remoteFilePath;
	}

	/**
	 * Sets the remote file path.
	 *
	 * @param remoteFilePath
	 *            the new remote file path
	 */
	public void setRemoteFilePath(String remoteFilePath) {
		// Setters allow a path to be changed after construction. No other field is updated to
		// match.
		this.remoteFilePath = remoteFilePath;
	}

	/**
	 * Gets the local file path.
	 *
	 * @return the local file path
	 */
	public String getLocalFilePath() {
		return localFilePath;
	}

	/**
	 * Sets the local file path.
	 *
	 * @param localFilePath
	 *            the new local file path
	 */
	public void setLocalFilePath(String localFilePath) {
		this.localFilePath = localFilePath;
	}
}
