/*
 * Represents one file upload as a JavaFX Task whose progress, message and title properties carry
 * its state. Progress is a fraction of 1, the message is the state text, and the title is the
 * speed and remaining-time text. Each upload points at a main slide upload, whose message it also
 * moves from Waiting... to Running... when it starts. When run, call() passes the file, this task
 * and the main slide task to UploadUtility, using either the cloud multipart path or the ordinary
 * one; the public execute* methods make Task's protected update methods callable from other
 * classes. Success finishes at progress 1 with Complete, and any failure ends with Upload Failure
 * and an exception, so the task ends failed.
 */
package transfer;

import application.Main;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.concurrent.Task;

public class FileUpload extends Task<Void> {
	
	private String fileNameLocal;
	private String destination;
	private String fileNameRemote;
	private String fileSize;
	private String remotePath;
	private int priority;
	private String uploadID;
	private String uploadType;
	/**
	 * Published against a total of 1 by executeUpdateProgress, so 0.25 shows as a quarter done.
	 */
	private double calculatedProgress = 0;
	/**
	 * Published as the task title by executeUpdateUploadSpeedAndRemainingTime; starts as the text
	 * "0".
	 */
	private String uploadSpeedAndRemainingTime = "0";
	/**
	 * The upload whose message call() promotes to Running...; it must be set before the task runs,
	 * since call() reads its message directly.
	 */
	private FileUpload mainSlideFile;
	private String uploadTimeEndOperation;
	/**
	 * Byte counters for the whole upload; only the copying constructor carries them over from
	 * another instance.
	 */
	private long totalFilesSize = 0;
	private long totalBytesReadForWholeUpload = 0;
	private boolean isMain = false;
	private boolean isForCloud = false;
	private boolean isS3 = false;
	private String s3URL = null;
	private boolean hasUploadSucceeded = false;
	private boolean isLastOnList = false;
	
	public FileUpload() {
		super();
	}
	//copies another FileUpload; progress state is copied too when nonMainSlide is set
	public FileUpload(Boolean nonMainSlide, FileUpload fileUpload, FileUpload mainSlideFile) {
		super();
		// Priority, the success flag, the speed text and the end time are not copied, so priority
		// starts at 0 and must be set again if the copy needs its place in a priority queue.
		fileNameLocal = fileUpload.getFileNameLocal();
		fileNameRemote = fileUpload.getFileNameRemote();
		fileSize = fileUpload.getFileSize();
		destination = fileUpload.getDestination();
		remotePath = fileUpload.getRemotePath();
		uploadID = fileUpload.getUploadID();
		uploadType = fileUpload.getUploadType();
		isMain = fileUpload.isMain();
		isLastOnList = fileUpload.isLastOnList();
		isForCloud = fileUpload.isForCloud();
		isS3 = fileUpload.isS3();
		s3URL = fileUpload.s3URL;
		
		// With nonMainSlide true, the mainSlideFile argument is ignored and the source's main
		// slide is reused. With false, the byte counters and progress start at 0 and the given
		// main slide is used.
		if(nonMainSlide) {
			totalBytesReadForWholeUpload = fileUpload.totalBytesReadForWholeUpload;
			totalFilesSize = fileUpload.totalFilesSize;
			this.mainSlideFile = fileUpload.mainSlideFile;
			calculatedProgress = fileUpload.calculatedProgress;
		} else {
			this.mainSlideFile = mainSlideFile;
		}
		
		// Publishes the copied progress, or 0 when it was not copied, so the progress property
		// matches the field at once.
		executeUpdateProgress();
	}
	
	public FileUpload(String fileNameLocal, String destination, String fileNameRemote, String fileSize, String remotePath) {
		super();
		this.fileNameLocal = fileNameLocal;
		this.destination = destination;
		this.fileNameRemote = fileNameRemote;
		this.remotePath = remotePath;
		this.fileSize = fileSize;
		// Starts each new upload at zero progress with an empty message instead of Task's
		// indeterminate default of -1.
		updateProgress(0, 1);
		updateMessage("");
	}
	
	/**
	 * Same as the five-argument constructor, plus the main slide upload that call() needs.
	 */
	public FileUpload(String fileNameLocal, String destination, String fileNameRemote, String fileSize, String remotePath, FileUpload mainSlideFile) {
		super();
		this.fileNameLocal = fileNameLocal;
		this.destination = destination;
		this.fileNameRemote = fileNameRemote;
		this.remotePath = remotePath;
		this.fileSize = fileSize;
		this.mainSlideFile = mainSlideFile;
		updateProgress(0, 1);
		updateMessage("");
	}
	
	public FileUpload(String fileNameLocal, String destination, String fileNameRemote, String fileSize, String remotePath, FileUpload mainSlideFile, Boolean isMain) {
		super();
		this.fileNameLocal = fileNameLocal;
		this.destination = destination;
		this.fileNameRemote = fileNameRemote;
		this.remotePath = remotePath;
		this.fileSize = fileSize;
		this.mainSlideFile = mainSlideFile;
		// The Boolean is unboxed here, so it must not be null.
		this.isMain = isMain;
		updateProgress(0, 1);
		updateMessage("");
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
	public String getRemotePath() {
		return remotePath;
	}
	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public String getUploadID() {
		return uploadID;
	}
	public void setUploadID(String uploadID) {
		this.uploadID = uploadID;
	}
	public String getUploadType() {
		return uploadType;
	}
	public void setUploadType(String uploadType) {
		this.uploadType = uploadType;
	}
	public double getCalculatedProgress() {
		return calculatedProgress;
	}
	public void setCalculatedProgress(double calculatedProgress) {
		this.calculatedProgress = calculatedProgress;
	}
	public String getUploadSpeedAndRemainingTime() {
		return uploadSpeedAndRemainingTime;
	}
	public void setUploadSpeedAndRemainingTime(String uploadSpeedAndRemainingTime) {
		this.uploadSpeedAndRemainingTime = uploadSpeedAndRemainingTime;
	}
	public FileUpload getMainSlideFile() {
		return mainSlideFile;
	}
	public String getUploadTimeEndOperation() {
		return uploadTimeEndOperation;
	}
	public void setUploadTimeEndOperation(String uploadTimeEndOperation) {
		this.uploadTimeEndOperation = uploadTimeEndOperation;
	}
	public long getTotalFilesSize() {
		return totalFilesSize;
	}
	public void setTotalFilesSize(long totalFilesSize) {
		this.totalFilesSize = totalFilesSize;
	}
	public long getTotalBytesReadForWholeUpload() {
		return totalBytesReadForWholeUpload;
	}
	public void setTotalBytesReadForWholeUpload(long totalBytesReadForWholeUpload) {
		this.totalBytesReadForWholeUpload = totalBytesReadForWholeUpload;
	}
	public boolean isMain() {
		return isMain;
	}
	public boolean isForCloud() {
		return isForCloud;
	}
	public void setForCloud(boolean isForCloud) {
		this.isForCloud = isForCloud;
	}
	public boolean isS3() {
		return isS3;
	}
	public void setS3(boolean isS3) {
		this.isS3 = isS3;
	}
	public String getS3URL() {
		return s3URL;
	}
	public void setS3URL(String s3url) {
		s3URL = s3url;
	}
	public boolean isHasUploadSucceeded() {
		return hasUploadSucceeded;
	}
	public void setHasUploadSucceeded(boolean hasUploadSucceeded) {
		this.hasUploadSucceeded = hasUploadSucceeded;
	}
	public boolean isLastOnList() {
		return isLastOnList;
	}
	public void setLastOnList(boolean isLastOnList) {
		this.isLastOnList = isLastOnList;
	}

	/**
	 * setCalculatedProgress alone changes only the field; this pushes that field to the progress
	 * property.
	 */
	public void executeUpdateProgress() {
		updateProgress(calculatedProgress, 1);
	}

	/**
	 * Set the text field first, then call this to show it as the task title.
	 */
	public void executeUpdateUploadSpeedAndRemainingTime() {
		updateTitle(uploadSpeedAndRemainingTime);
	}
	
	public void executeUpdateMessage(String newMessage) {
		updateMessage(newMessage);
	}

	@Override
	protected Void call() throws Exception {
		// The one-second wait in the Waiting... state comes before the try block, so a cancel that
		// interrupts the sleep ends the task without the failure message.
		updateProgress(0, 1);
		updateMessage("Waiting...");
		Thread.sleep(1000);
		updateMessage("Running...");
		
		// Only a main slide still showing Waiting... is changed, so one already Running... or
		// finished keeps its text.
		if(mainSlideFile.getMessage().equals("Waiting...")) {
			mainSlideFile.updateMessage("Running...");
		}
		
		try {
			// The remote name is sent relative to remotePath: with remotePath "a/b", the name
			// "a/b/x.tif" becomes "x.tif". An empty remotePath leaves the name unchanged.
			// A cloud upload goes to the bucket under the key derived from the remote name.
			if(isForCloud ? UploadUtility.uploadFileCloudMultiPartHighLevel(fileNameRemote, new File(getFileNameLocal()), this, mainSlideFile)
					: UploadUtility.uploadFile(uploadID, new File(getFileNameLocal()), fileNameRemote.replace(remotePath.equals("") ? "" : remotePath + "/", ""), getS3URL(), this, mainSlideFile, uploadType))
				setHasUploadSucceeded(true);
			else
				setHasUploadSucceeded(false);
		} catch(Exception e) {
			// The stack trace goes to standard error and, when Main.logger exists, to the log as
			// one severe record.
			e.printStackTrace();
			if(Main.logger != null) {
				StringWriter sw = new StringWriter();
		        e.printStackTrace(new PrintWriter(sw));
		        String exceptionAsString = sw.toString();
		        Main.logger.severe(exceptionAsString);
			}
			hasUploadSucceeded = false;
			updateMessage("Upload Failure");
			updateTitle("");
			// Throwing makes JavaFX mark the task as failed instead of succeeded, so failure
			// handlers run rather than success handlers.
			throw new Exception();
		}
		
		// A false result without an exception gets the same failure message and exception as a
		// thrown error; only success sets progress to 1.
		if(hasUploadSucceeded) {
			updateMessage("Complete");
			updateTitle("");
			updateProgress(1, 1);
		} else {
			updateMessage("Upload Failure");
			updateTitle("");
			throw new Exception();
		}
		
		return null;
	}
}
