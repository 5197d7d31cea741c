/*
 * Holds the description of one file transfer as plain mutable fields. These are the local and
 * remote file names, the destination and the size as text, plus either an end-of-operation time or
 * the main and cloud flags, depending on the constructor used. Nothing is checked or derived, and
 * every value is stored exactly as given.
 */
package transfer;

public class FileTransfer {

	private String fileNameLocal;
	private String destination;
	private String fileNameRemote;
	/**
	 * The size is kept as a String, so any unit or formatting in it comes from the caller.
	 */
	private String fileSize;
	private String transferTimeEndOperation;
	private boolean isMain = false;
	private boolean isForCloud = false;
	/**
	 * Starts as an empty string rather than null, so a reader can show it before any duration is
	 * set.
	 */
	private String transferDuration = "";
	
	/**
	 * Sets the end-of-operation time; isMain and isForCloud stay false.
	 */
	public FileTransfer(String fileNameLocal, String destination, String fileNameRemote, String fileSize, String transferTimeEndOperation) {
		super();
		this.fileNameLocal = fileNameLocal;
		this.destination = destination;
		this.fileNameRemote = fileNameRemote;
		this.fileSize = fileSize;
		this.transferTimeEndOperation = transferTimeEndOperation;
	}
	
	/**
	 * Sets the two flags instead; transferTimeEndOperation stays null until its setter is called.
	 */
	public FileTransfer(String fileNameLocal, String destination, String fileNameRemote, String fileSize,  boolean isMain, boolean isForCloud) {
		super();
		this.fileNameLocal = fileNameLocal;
		this.destination = destination;
		this.fileNameRemote = fileNameRemote;
		this.fileSize = fileSize;
		this.isMain = isMain;
		this.isForCloud = isForCloud;
	}

	public String getFileNameLocal() {
		return fileNameLocal;
	}

	public void setFileNameLocal(String fileNameLocal) {
		this.fileNameLocal = fileNameLocal;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getFileNameRemote() {
		return fileNameRemote;
	}

	public void setFileNameRemote(String fileNameRemote) {
		this.fileNameRemote = fileNameRemote;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public String getTransferTimeEndOperation() {
		return transferTimeEndOperation;
	}

	public void setTransferTimeEndOperation(String transferTimeEndOperation) {
		this.transferTimeEndOperation = transferTimeEndOperation;
	}

	public boolean isMain() {
		return isMain;
	}

	public void setMain(boolean isMain) {
		this.isMain = isMain;
	}

	public boolean isForCloud() {
		return isForCloud;
	}

	public void setForCloud(boolean isForCloud) {
		this.isForCloud = isForCloud;
	}

	public String getTransferDuration() {
		return transferDuration;
	}

	public void setTransferDuration(String transferDuration) {
		this.transferDuration = transferDuration;
	}
	
}
