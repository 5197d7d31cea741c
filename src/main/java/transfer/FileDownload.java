package transfer;

import application.Main;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.concurrent.Task;

/**
 * This class contains methods used for the file download process.
 */
public class FileDownload extends Task<Void> {
    private String fileNameLocal, destination, fileNameRemote, fileSize, localPath, relativePath;
    private int priority;
    private double calculatedProgress = 0.0;
    private String downloadSpeedAndRemainingTime = "0";
    private FileDownload mainSlideFile;
    private String downloadTimeEndOperation;
    /**
     * Meaningful only on a main file: sub downloads add their chunk sizes to their main file's
     * counter.
     */
    private long totalBytesReadForWholeDownload = 0;
    private boolean isMain = false, isFromCloud = false, hasDownloadSucceeded = false, isLastOnList = false;

    /**
     * Copy constructor. If keepProgress is set, the progress and main file of the source are kept,
     * otherwise the given main file is used.
     *
     * @param keepProgress       whether to keep the progress of the source
     * @param sourceFileDownload FileDownload to copy
     * @param mainSlideFile      main FileDownload used when the progress is not kept
     */
    public FileDownload(Boolean keepProgress, FileDownload sourceFileDownload, FileDownload mainSlideFile){
        this.fileNameLocal = sourceFileDownload.getFileNameLocal();
        this.fileNameRemote = sourceFileDownload.getFileNameRemote();
        this.fileSize = sourceFileDownload.getFileSize();
        this.destination = sourceFileDownload.getDestination();
        this.localPath = sourceFileDownload.getLocalPath();
        this.relativePath = sourceFileDownload.getRelativePath();
        this.isMain = sourceFileDownload.isMain();
        this.isLastOnList = sourceFileDownload.isLastOnList();
        this.isFromCloud = sourceFileDownload.isFromCloud();

        // With keepProgress the source's main file is used and the mainSlideFile argument is
        // ignored.
        if(keepProgress){
            this.totalBytesReadForWholeDownload = sourceFileDownload.totalBytesReadForWholeDownload;
            this.mainSlideFile = sourceFileDownload.mainSlideFile;
            this.calculatedProgress = sourceFileDownload.calculatedProgress;
        }
        else{
            this.mainSlideFile = mainSlideFile;
        }

        // Publishes the copied or zero progress right away so a bound progress bar shows it.
        executeUpdateProgress();
    }

    /**
     * Constructor used for instantiation of main FileDownload class.
     *
     * @param fileNameLocal  local file name
     * @param destination    destination
     * @param fileNameRemote remote file name
     * @param fileSize       file size
     * @param localPath      local path
     */
    public FileDownload(String fileNameLocal, String destination, String fileNameRemote, String fileSize, String localPath) {
        this.fileNameLocal = fileNameLocal;
        this.destination = destination;
        this.fileNameRemote = fileNameRemote;
        this.fileSize = fileSize;
        this.localPath = localPath;

        isMain = true;
        // A main file has no main of its own; call() dereferences mainSlideFile, so calling it on
        // a main file throws.
        mainSlideFile = null;

        // Progress is reported on a 0-to-1 scale throughout, matching the fractions computed while
        // downloading.
        updateProgress(0, 1);
        updateMessage("");
    }
    /**
     * Constructor used for instantiation of sub downloads.
     *
     * @param fileNameLocal  local file name
     * @param destination    destination
     * @param fileNameRemote remote file name
     * @param fileSize       file size
     * @param relativePath   relative file path
     * @param localPath      local path
     * @param mainSlideFile  instance of the main FileDownload which this sub download is part of
     */
    public FileDownload(String fileNameLocal, String destination, String fileNameRemote, String fileSize, String relativePath, String localPath, FileDownload mainSlideFile) {
        this.fileNameLocal = fileNameLocal;
        this.destination = destination;
        this.fileNameRemote = fileNameRemote;
        this.fileSize = fileSize;
        this.relativePath = relativePath;
        this.localPath = localPath;

        isMain = false;
        this.mainSlideFile = mainSlideFile;

        updateProgress(0, 1);
        updateMessage("");
    }

    /**
     * Constructor creating an empty FileDownload.
     */
    public FileDownload() {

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

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public double getCalculatedProgress() {
        return calculatedProgress;
    }

    public void setCalculatedProgress(double calculatedProgress) {
        this.calculatedProgress = calculatedProgress;
    }

    public String getDownloadSpeedAndRemainingTime() {
        return downloadSpeedAndRemainingTime;
    }

    public void setDownloadSpeedAndRemainingTime(String downloadSpeedAndRemainingTime) {
        this.downloadSpeedAndRemainingTime = downloadSpeedAndRemainingTime;
    }

    public FileDownload getMainSlideFile() {
        return mainSlideFile;
    }

    public void setMainSlideFile(FileDownload mainSlideFile) {
        this.mainSlideFile = mainSlideFile;
    }

    public String getDownloadTimeEndOperation() {
        return downloadTimeEndOperation;
    }

    public void setDownloadTimeEndOperation(String downloadTimeEndOperation) {
        this.downloadTimeEndOperation = downloadTimeEndOperation;
    }

    public long getTotalBytesReadForWholeDownload() {
        return totalBytesReadForWholeDownload;
    }

    public void setTotalBytesReadForWholeDownload(long totalBytesReadForWholeDownload) {
        this.totalBytesReadForWholeDownload = totalBytesReadForWholeDownload;
    }

    public boolean isMain() {
        return isMain;
    }

    public boolean isFromCloud() {
        return isFromCloud;
    }

    public void setFromCloud(boolean fromCloud) {
        isFromCloud = fromCloud;
    }

    public boolean HasDownloadSucceeded() {
        return hasDownloadSucceeded;
    }

    public void setHasDownloadSucceeded(boolean hasDownloadSucceeded) {
        this.hasDownloadSucceeded = hasDownloadSucceeded;
    }

    public boolean isLastOnList() {
        return isLastOnList;
    }

    public void setLastOnList(boolean lastOnList) {
        isLastOnList = lastOnList;
    }

    /**
     * Method used for updating the calculated progress.
     */
    public void executeUpdateProgress() {
        // Progress is always a fraction against a total of 1, e.g. 0.3 shows as 30 %.
        updateProgress(calculatedProgress, 1);
    }

    /**
     * Method used for updating the calculated download speed and remaining time.
     */
    public void executeUpdateDownloadSpeedAndRemainingTime() {
        // The title carries the speed and remaining-time text, not a file name, and is cleared to
        // "" once the download ends.
        updateTitle(downloadSpeedAndRemainingTime);
    }

    /**
     * Method used for updating the message.
     *
     * @param message string, containing the content of the message
     */
    public void executeUpdateMessage(String message) {
        updateMessage(message);
    }

    /**
     * Method used for attempting the download. If the operation is successful, we mark the download as complete.
     * Else, we mark the download as a failure.
     * @throws Exception
     */
    @Override
    protected Void call() throws Exception {
        updateProgress(0, 1);
        updateMessage("Waiting...");
        // The half-second pause keeps "Waiting..." visible before the state switches.
        Thread.sleep(500);
        updateMessage("Running...");

        // Only the first sub download to start moves the main file from "Waiting..." to
        // "Running..."; later ones find it already changed.
        if (mainSlideFile.getMessage().equals("Waiting...")) {
            mainSlideFile.updateMessage("Running...");
        }

        try {
            // Both downloads report failure, an interrupted download included, by returning false.
            if (isFromCloud) {
                hasDownloadSucceeded = DownloadUtility.downloadFileCloud(this, getMainSlideFile());
            } else {
                hasDownloadSucceeded = DownloadUtility.downloadFile(this, getMainSlideFile(), getRelativePath(), getLocalPath());
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (Main.logger != null) {
                StringWriter writer = new StringWriter();
                e.printStackTrace(new PrintWriter(writer));
                Main.logger.severe(writer.toString());
            }

            hasDownloadSucceeded = false;
            updateMessage("Download Failure");
            updateTitle("");
            // Rethrowing makes the Task end in the failed state rather than succeeded, after the
            // failure message is set.
            throw new Exception();
        }

        // A download that returned false fails here, as a thrown exception does above.
        if (hasDownloadSucceeded) {
            updateMessage("Complete");
            updateTitle("");
            updateProgress(1, 1);
        } else {
            updateMessage("Download Failure");
            updateTitle("");

            throw new Exception();
        }

        return null;
    }
}
