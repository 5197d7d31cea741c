/*
 * Describes a transfer between two servers as plain mutable fields: a server, path and session
 * identifier for the origin and for the target. It also holds the size, status text, progress,
 * end-of-operation time, duration and transfer ID. Values are stored as given, with no checks or
 * derived fields.
 */
package transfer;

public class ServerTransfer {

	private String originServer;
	private String originPath;
	/**
	 * Origin and target each carry their own session identifier, stored independently of each
	 * other.
	 */
	private String originSessionID;
	private String targetServer;
	private String targetPath;
	private String targetSessionID;
	/**
	 * Size is text, so it is shown or compared as given rather than as a number.
	 */
	private String fileSize;
	private String status;
	private String transferTimeEndOperation;
	/**
	 * A boxed Double, so it is null if the full constructor or setter receives null; callers that
	 * unbox it must check first.
	 */
	private Double progress;
	/**
	 * Neither constructor sets the duration; it stays an empty string until setTransferDuration is
	 * called.
	 */
	private String transferDuration = "";
	private String transferID;
	
	/**
	 * Status starts as an empty string and progress as 0.00, so both are non-null from the start.
	 */
	public ServerTransfer(String originServer, String originPath, String originSessionID, String targetServer,
			String targetPath, String targetSessionID, String fileSize, String transferTimeEndOperation, String transferID) {
		super();
		this.originServer = originServer;
		this.originPath = originPath;
		this.originSessionID = originSessionID;
		this.targetServer = targetServer;
		this.targetPath = targetPath;
		this.targetSessionID = targetSessionID;
		this.fileSize = fileSize;
		this.status = "";
		this.progress = 0.00;
		this.transferTimeEndOperation = transferTimeEndOperation;
		this.transferID = transferID;
	}

	
	/**
	 * Takes status and progress as passed, including null, for a transfer whose state is already
	 * known.
	 */
	public ServerTransfer(String originServer, String originPath, String originSessionID, String targetServer,
			String targetPath, String targetSessionID, String fileSize, String status, Double progress, String transferTimeEndOperation, String transferID) {
		super();
		this.originServer = originServer;
		this.originPath = originPath;
		this.originSessionID = originSessionID;
		this.targetServer = targetServer;
		this.targetPath = targetPath;
		this.targetSessionID = targetSessionID;
		this.fileSize = fileSize;
		this.status = status;
		this.progress = progress;
		this.transferTimeEndOperation = transferTimeEndOperation;
		this.transferID = transferID;
	}

	public String getOriginServer() {
		return originServer;
	}

	public void setOriginServer(String originServer) {
		this.originServer = originServer;
	}

	public String getOriginPath() {
		return originPath;
	}

	public void setOriginPath(String originPath) {
		this.originPath = originPath;
	}

	public String getOriginSessionID() {
		return originSessionID;
	}

	public void setOriginSessionID(String originSessionID) {
		this.originSessionID = originSessionID;
	}

	public String getTargetServer() {
		return targetServer;
	}

	public void setTargetServer(String targetServer) {
		this.targetServer = targetServer;
	}

	public String getTargetPath() {
		return targetPath;
	}

	public void setTargetPath(String targetPath) {
		this.targetPath = targetPath;
	}

	public String getTargetSessionID() {
		return targetSessionID;
	}

	public void setTargetSessionID(String targetSessionID) {
		this.targetSessionID = targetSessionID;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTransferTimeEndOperation() {
		return transferTimeEndOperation;
	}

	public void setTransferTimeEndOperation(String transferTimeEndOperation) {
		this.transferTimeEndOperation = transferTimeEndOperation;
	}

	public Double getProgress() {
		return progress;
	}

	/**
	 * Setting progress does not change status; keeping the two consistent is up to the caller.
	 */
	public void setProgress(Double progress) {
		this.progress = progress;
	}

	public String getTransferDuration() {
		return transferDuration;
	}

	public void setTransferDuration(String transferDuration) {
		this.transferDuration = transferDuration;
	}


	public String getTransferID() {
		return transferID;
	}


	public void setTransferID(String transferID) {
		this.transferID = transferID;
	}
	
	
	
}
