package transfer;

import application.Main;

import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.pathomation.Core;
import com.pathomation.PMA;
import com.pathomation.ProgressHttpEntityWrapper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import utilities.Utils;

/**
 * This class contains methods used for downloading files from s3 and the pma server.
 */
public class DownloadUtility {
    // Variables used for file download
    private static String sessionId;
    private static String server;
    private static String userName;
    private static String password;
    private static String folder;

    private static final int BUFFER_SIZE = 4096;

    // Amazon S3 settings
    public static final String bucketName = UploadUtility.setting("S3_BUCKET");
    private static final String clientRegion = UploadUtility.setting("S3_REGION");
    private static final String ACCESS_KEY = UploadUtility.setting("S3_ACCESS_KEY");
    private static final String PRIVATE_KEY = UploadUtility.setting("S3_SECRET_KEY");
    /**
     * Thread used for checking connectivity while a download is running.
     */
    public static Thread threadCheckInternetConnectivity = null;

    /**
     * ProgressCallback implementation, used for showing log info and updating the download progress.
     */
    public static ProgressHttpEntityWrapper.ProgressCallback progressCallback;

    /**
     * Method used for downloading files(images and their respective content).
     *
     * @param fileDownload  instance of FileDownload
     * @param mainSlideFile instance of FileDownload, the main file used for updating the global progress
     * @param relativePath  relativePath of the file
     * @param localPath     Local path of the file
     * @return boolean, true if the download finished, false if the current thread was interrupted
     * @throws InterruptedException
     */
    public static boolean downloadFile(FileDownload fileDownload, FileDownload mainSlideFile, String relativePath, String localPath) throws InterruptedException {
        // Sizes arrive as display strings with thousands separators, so "1,234,567" is parsed as
        // 1234567; a null or non-numeric size throws before any download starts.
        long totalSizeOfRelatedFiles = Long.parseLong(mainSlideFile.getFileSize().replace(",", ""));
        // The watcher is started before the interrupt check, so an early return of false stops it
        // first.
        threadCheckInternetConnectivity = createThreadCheckInternetConnection(fileDownload, mainSlideFile);

        if (Thread.currentThread().isInterrupted()) {
            threadCheckInternetConnectivity.interrupt();
            threadCheckInternetConnectivity = null;
            return false;
        }

        // The callback is kept in a static field, so only the most recently started download's
        // callback is reachable from outside this method.
        progressCallback = new ProgressHttpEntityWrapper.ProgressCallback() {
            long totalBytesRead = 0, bytesReadForSpeedCalculationCycle = 0;
            long fileSize = Long.parseLong(fileDownload.getFileSize().replace(",", ""));
            long cycleStartTime = 0, cycleEndTime = 0;
            double speed = 0;
            int cycleCounter = 0;
            boolean firstCalculationDone = false;

            // Initial chunk count per speed sample; it doubles while a sample window takes under
            // 500 ms and halves, down to 2, when it takes over 1500 ms.
            int calculationInterval = 32;

            @Override
            public void progress(long chunkSize, long bytesDone, long totalSize, String fileNameRemote) {
                System.out.println(fileNameRemote + ": " + chunkSize + " " + bytesDone + " (" + (((float) bytesDone / totalSize) * 100) + " %)");
                System.out.println(fileSize);

                //SYSTEM TIME CALCULATION BASED ON HOW MUCH TIME IS TAKEN FOR A NUMBER OF CHUNKS TO BE READ
                if (cycleCounter == 0) {
                    cycleStartTime = System.currentTimeMillis();
                    bytesReadForSpeedCalculationCycle = totalBytesRead;
                }

                System.out.println("totalBytesRead:" + totalBytesRead);
                totalBytesRead = totalBytesRead + chunkSize;

                // The main file's running byte total is shared by every related file, so it
                // accumulates across all sub downloads of one slide.
                mainSlideFile.setTotalBytesReadForWholeDownload(mainSlideFile.getTotalBytesReadForWholeDownload() + chunkSize);

                //total percentage
                fileDownload.setCalculatedProgress((double) totalBytesRead / fileSize);
                fileDownload.executeUpdateProgress();

                // Overall progress is bytes read for the whole slide over the main file's size,
                // e.g. 600 of 2,000 bytes gives 0.3.
                mainSlideFile.setCalculatedProgress(mainSlideFile.getTotalBytesReadForWholeDownload() / (double) totalSizeOfRelatedFiles);
                mainSlideFile.executeUpdateProgress();

                cycleCounter++;

                /*
                System time calculation depending on how fast chunks are being read
                 */
                if (cycleCounter == calculationInterval) {
                    cycleEndTime = System.currentTimeMillis();

                    // The counter is reused: at window start it holds the byte offset, here it
                    // becomes the bytes read inside the window, e.g. 5,000 - 1,000 = 4,000.
                    bytesReadForSpeedCalculationCycle = totalBytesRead - bytesReadForSpeedCalculationCycle;
                    // Speed is in bytes per millisecond, which numerically equals KB/s; a window
                    // measured as 0 ms yields Infinity.
                    speed = (((double) bytesReadForSpeedCalculationCycle / (cycleEndTime - cycleStartTime)));

                    // Remaining seconds are remaining bytes over bytes per second (speed * 1000),
                    // e.g. 8,000,000 bytes at 2,000 B/ms gives 4 s.
                    fileDownload.setDownloadSpeedAndRemainingTime(Utils.getSpeedFormat(speed) + " <-> " + Utils.timeConversion((int) ((fileSize - totalBytesRead) / (speed * 1000))));
                    // The first sample is always shown; later ones only when the window lasted
                    // over half a second, which limits label refreshes.
                    if ((cycleEndTime - cycleStartTime) > 500 || !firstCalculationDone)
                        fileDownload.executeUpdateDownloadSpeedAndRemainingTime();

                    // The slide estimate subtracts the bytes read for the whole slide from the total
                    // size of all related files.
                    mainSlideFile.setDownloadSpeedAndRemainingTime(Utils.getSpeedFormat(speed) + " <-> " + Utils.timeConversion((int) ((totalSizeOfRelatedFiles - mainSlideFile.getTotalBytesReadForWholeDownload()) / (speed * 1000))));
                    if ((cycleEndTime - cycleStartTime) > 500 || !firstCalculationDone)
                        mainSlideFile.executeUpdateDownloadSpeedAndRemainingTime();

                    cycleCounter = 0;
                    firstCalculationDone = true;

                    if ((cycleEndTime - cycleStartTime) < 500)
                        calculationInterval = calculationInterval * 2;

                    if ((cycleEndTime - cycleStartTime) > 1500 && calculationInterval > 2)
                        calculationInterval = calculationInterval / 2;
                }

            }
        };
        try {
            // The callback is passed positionally; Core.download reports each chunk through it
            // while the transfer runs.
            Core.download(
                    mainSlideFile.getFileNameRemote(),
                    fileDownload.getFileNameLocal(),
                    sessionId,
                    progressCallback,
                    relativePath);
        } catch (Exception e) {
            // Any download failure stops the watcher and is wrapped unchecked.
            threadCheckInternetConnectivity.interrupt();
            threadCheckInternetConnectivity = null;
            throw new RuntimeException(e);
        }

        // Stops the connectivity watcher once the transfer returns normally; the field is cleared
        // so a later check sees no watcher.
        threadCheckInternetConnectivity.interrupt();
        threadCheckInternetConnectivity = null;
        return true;
    }

    /**
     * Method used for downloading files through the transfer/Download endpoint of the pma server.
     *
     * @param fileDownload  instance of FileDownload
     * @param mainSlideFile instance of FileDownload, the main file used for updating the global progress
     * @param relativePath  relativePath of the file
     * @param localPath     Local path of the file
     * @return boolean, true if the download was successful, false otherwise
     * @throws Exception
     */
    public static boolean downloadFilePMACore(FileDownload fileDownload, FileDownload mainSlideFile, String relativePath, String localPath) throws Exception {
        DataInputStream in = null;
        FileOutputStream out = null;
        File file = new File(fileDownload.getFileNameLocal());

        HttpURLConnection connection = null;
        try {
            // Reconnects with the stored credentials when the current session no longer answers a
            // ping, so the URL below carries a live session id.
            if (!Core.ping(sessionId)) {
                sessionId = Core.connect(server, userName, password);
            }

            // A trailing slash is added to the server only when missing; the image and path values
            // are escaped with PMA.pmaQ.
            String url = (server.endsWith("/") ? server : server + "/") + "transfer/Download?sessionId=" + sessionId + "&image=" + PMA.pmaQ(mainSlideFile.getFileNameRemote()) + "&path=" + PMA.pmaQ(relativePath);

            URL downloadUrl = new URL(url);
            if (url.startsWith("https")) {
                connection = (HttpsURLConnection) downloadUrl.openConnection();
            } else {
                connection = (HttpURLConnection) downloadUrl.openConnection();
            }
            // A timeout of zero means no timeout, so a stalled server blocks the read
            // indefinitely; the watcher thread only reports "Stalling...".
            connection.setConnectTimeout(0);
            connection.setReadTimeout(0);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.connect();
            // The watcher starts after the connection is made, so a connect failure never creates
            // one.
            threadCheckInternetConnectivity = createThreadCheckInternetConnection(fileDownload, mainSlideFile);

            in = new DataInputStream(connection.getInputStream());
            out = new FileOutputStream(file);
            byte data[] = new byte[BUFFER_SIZE];

            int count, cycleCounter = 0, calculationInterval = 32;
            // bytesReadTotal counts this file only; the slide total lives on mainSlideFile.
            long bytesReadForSpeedCalculationCycle = 0, cycleStartTime = 0, cycleEndTime = 0, bytesReadTotal = 0, fileSize = Long.parseLong(fileDownload.getFileSize().replace(",", ""));
            double speed = 0;

            boolean firstCalculationDone = false;

            while ((count = in.read(data)) != -1) {
                // Interruption is checked once per chunk; it ends the download through the handler
                // below, which closes the streams and stops the watcher.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException();
                }

                System.out.println(relativePath + " " + bytesReadTotal);
                if (cycleCounter == 0) {
                    cycleStartTime = System.currentTimeMillis();
                    bytesReadForSpeedCalculationCycle = bytesReadTotal;
                }

                out.write(data, 0, count);
                bytesReadTotal = bytesReadTotal + count;

                mainSlideFile.setTotalBytesReadForWholeDownload(mainSlideFile.getTotalBytesReadForWholeDownload() + count);

                //percentage updates
                fileDownload.setCalculatedProgress((double) bytesReadTotal / fileSize);
                fileDownload.executeUpdateProgress();

                // The main file's size is parsed again on every chunk, so a malformed size fails
                // mid-transfer rather than upfront.
                mainSlideFile.setCalculatedProgress(mainSlideFile.getTotalBytesReadForWholeDownload() / Double.parseDouble(mainSlideFile.getFileSize().replace(",", "")));
                mainSlideFile.executeUpdateProgress();

                cycleCounter++;

                /*
                Calculates values used in the filedownload progress bar
                 */
                if (cycleCounter == calculationInterval) {
                    cycleEndTime = System.currentTimeMillis();
                    bytesReadForSpeedCalculationCycle = bytesReadTotal - bytesReadForSpeedCalculationCycle;
                    speed = (((double) bytesReadForSpeedCalculationCycle / (cycleEndTime - cycleStartTime)));

                    fileDownload.setDownloadSpeedAndRemainingTime(Utils.getSpeedFormat(speed) + " <-> " + Utils.timeConversion((int) ((fileSize - bytesReadTotal) / (speed * 1000))));
                    if ((cycleEndTime - cycleStartTime) > 500 || !firstCalculationDone)
                        fileDownload.executeUpdateDownloadSpeedAndRemainingTime();

                    mainSlideFile.setDownloadSpeedAndRemainingTime(Utils.getSpeedFormat(speed) + " <-> " + Utils.timeConversion(
                            (int) ((Long.parseLong(mainSlideFile.getFileSize().replace(",", "")) - mainSlideFile.getTotalBytesReadForWholeDownload()) / (speed * 1000))));
                    if ((cycleEndTime - cycleStartTime) > 500 || !firstCalculationDone)
                        mainSlideFile.executeUpdateDownloadSpeedAndRemainingTime();

                    cycleCounter = 0;
                    firstCalculationDone = true;

                    if ((cycleEndTime - cycleStartTime) < 500)
                        calculationInterval = calculationInterval * 2;

                    if ((cycleEndTime - cycleStartTime) > 1500 && calculationInterval > 2)
                        calculationInterval = calculationInterval / 2;
                }
            }

            threadCheckInternetConnectivity.interrupt();
            threadCheckInternetConnectivity = null;

            in.close();
            out.flush();
            out.close();

            // The response code is read only after the body is consumed and the streams are
            // closed.
            connection.getResponseCode();
        } catch (Exception e) {
            // All failures funnel here and return false instead of propagating, except exceptions
            // thrown while closing.
            e.printStackTrace();

            if (threadCheckInternetConnectivity != null) {
                threadCheckInternetConnectivity.interrupt();
                threadCheckInternetConnectivity = null;
            }
            if (Main.logger != null) {
                StringWriter writer = new StringWriter();
                e.printStackTrace(new PrintWriter(writer));
                Main.logger.severe(writer.toString());
            }
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.flush();
                out.close();
            }
            // The response code is read only where a response came, since reading it after a
            // failed connect throws again.
            if (connection != null && in != null) {
                connection.getResponseCode();
            }
            return false;
        }
        return true;
    }

    /**
     * Method used for downloading files from amazon s3.
     *
     * @param fileDownload      instance of FileDownload
     * @param mainSlideFile     instance of FileDownload, the main file used for updating the global progress
     * @return boolean, true if the download was successful, false otherwise
     * @throws Exception
     */
    public static boolean downloadFileCloud(FileDownload fileDownload, FileDownload mainSlideFile) throws Exception{

        AmazonS3 s3Client = null;
        S3Object s3Object = null;
        S3ObjectInputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            BasicAWSCredentials awsCreds = new BasicAWSCredentials(ACCESS_KEY, PRIVATE_KEY);
            s3Client = UploadUtility.s3ClientBuilder(clientRegion)
                    .withCredentials(new AWSStaticCredentialsProvider(awsCreds))
                    .build();
            // Every "/" is removed from the remote name to form the object key, e.g. "/a/b.svs"
            // becomes "ab.svs".
            s3Object = s3Client.getObject(bucketName, fileDownload.getFileNameRemote().replace("/",""));
            inputStream = s3Object.getObjectContent();

            fileOutputStream = new FileOutputStream(new File(fileDownload.getFileNameLocal()));

            // The watcher starts only after the object is opened and the local file created, so
            // failures before this point leave none to stop.
            threadCheckInternetConnectivity = createThreadCheckInternetConnection(fileDownload, mainSlideFile);

            byte[] read_buf = new byte[BUFFER_SIZE];
            int read_len = 0, cycleCounter = 0;
            long bytesReadForSpeedCalculationCycle = 0, cycleStartTime = 0, cycleEndTime = 0, bytesReadTotal = 0, fileSize = Long.parseLong(fileDownload.getFileSize().replace(",", ""));
            double speed = 0;
            while ((read_len = inputStream.read(read_buf)) != -1) {

                // An interruption ends the download through the IOException handler below, which
                // closes the streams and stops the watcher.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException();
                }

                System.out.println(fileDownload.getFileNameRemote() + " " + bytesReadTotal);
                if (cycleCounter == 0) {
                    cycleStartTime = System.currentTimeMillis();
                    bytesReadForSpeedCalculationCycle = bytesReadTotal;
                }
                fileOutputStream.write(read_buf, 0, read_len);
                bytesReadTotal = bytesReadTotal + read_len;

                mainSlideFile.setTotalBytesReadForWholeDownload(mainSlideFile.getTotalBytesReadForWholeDownload() + read_len);

                //percentage updates
                fileDownload.setCalculatedProgress((double) bytesReadTotal / fileSize);
                fileDownload.executeUpdateProgress();

                mainSlideFile.setCalculatedProgress(mainSlideFile.getTotalBytesReadForWholeDownload() / Double.parseDouble(mainSlideFile.getFileSize().replace(",", "")));
                mainSlideFile.executeUpdateProgress();

                cycleCounter++;

                /*
                Calculates values used in the filedownload progress bar
                 */
                if (cycleCounter == 25) {
                    cycleEndTime = System.currentTimeMillis();
                    bytesReadForSpeedCalculationCycle = bytesReadTotal - bytesReadForSpeedCalculationCycle;
                    speed = (((double) bytesReadForSpeedCalculationCycle / (cycleEndTime - cycleStartTime)));

                    // The speed is shown as the first six characters of its decimal form, e.g.
                    // 1234.5678 becomes "1234.5".
                    fileDownload.setDownloadSpeedAndRemainingTime((Double.toString(speed).length() >= 6 ?
                            Double.toString(speed).substring(0, 6) : Double.toString(speed))
                            + " KB/s <-> " + Utils.timeConversion((int) ((fileSize - bytesReadTotal) / (speed * 1000))));
                    fileDownload.executeUpdateDownloadSpeedAndRemainingTime();

                    mainSlideFile.setDownloadSpeedAndRemainingTime((Double.toString(speed).length() >= 6 ?
                            Double.toString(speed).substring(0, 6) : Double.toString(speed))
                            + " KB/s <-> " + Utils.timeConversion((int) ((Long.parseLong(mainSlideFile.getFileSize().replace(",", "")) - mainSlideFile.getTotalBytesReadForWholeDownload())
                            / (speed * 1000))));
                    mainSlideFile.executeUpdateDownloadSpeedAndRemainingTime();

                    cycleCounter = 0;
                }
            }
            threadCheckInternetConnectivity.interrupt();
            threadCheckInternetConnectivity = null;
            inputStream.close();
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (SdkClientException e) {
            // S3's errors, and the AbortedException that a read on an interrupted thread throws.
            e.printStackTrace();

            if (threadCheckInternetConnectivity != null) {
                threadCheckInternetConnectivity.interrupt();
                threadCheckInternetConnectivity = null;
            }
            if (Main.logger != null) {
                StringWriter writer = new StringWriter();
                e.printStackTrace(new PrintWriter(writer));
                Main.logger.severe(writer.toString());
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (fileOutputStream != null) {
                fileOutputStream.flush();
                fileOutputStream.close();
            }
            return false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();

            if (threadCheckInternetConnectivity != null) {
                threadCheckInternetConnectivity.interrupt();
                threadCheckInternetConnectivity = null;
            }
            if (Main.logger != null) {
                StringWriter writer = new StringWriter();
                e.printStackTrace(new PrintWriter(writer));
                Main.logger.severe(writer.toString());
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (fileOutputStream != null) {
                fileOutputStream.flush();
                fileOutputStream.close();
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();

            if (threadCheckInternetConnectivity != null) {
                threadCheckInternetConnectivity.interrupt();
                threadCheckInternetConnectivity = null;
            }
            if (Main.logger != null) {
                StringWriter writer = new StringWriter();
                e.printStackTrace(new PrintWriter(writer));
                Main.logger.severe(writer.toString());
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (fileOutputStream != null) {
                fileOutputStream.flush();
                fileOutputStream.close();
            }
            return false;
        } finally {
            if (s3Client != null) {
                s3Client.shutdown();
            }
        }
        return true;
    }

    /**
     * Method used for checking the internet connection status once per second while a download runs,
     * switching the status messages between "Running..." and "Stalling...".
     *
     * @param fileDownload       instance of FileDownload
     * @param mainSlideFile      instance of FileDownload, the main file used for updating the global progress
     * @return the started daemon thread
     */
    public static Thread createThreadCheckInternetConnection(FileDownload fileDownload, FileDownload mainSlideFile) {
        // Polls connectivity once a second and flips both labels only between "Running..." and
        // "Stalling...", so other messages such as "Complete" are never overwritten.
        Thread thread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag the sleep cleared so the loop exits after this
                    // final connectivity check.
                    Thread.currentThread().interrupt();
                    ex.printStackTrace();
                }
                if (Utils.isConnectedToInternet()) {
                    if (mainSlideFile.getMessage().equals("Stalling...")) {
                        fileDownload.executeUpdateMessage("Running...");
                        mainSlideFile.executeUpdateMessage("Running...");
                    }

                    System.out.println("Connected to internet");
                } else {
                    if (mainSlideFile.getMessage().equals("Running...")) {
                        fileDownload.executeUpdateMessage("Stalling...");
                        mainSlideFile.executeUpdateMessage("Stalling...");
                    }

                    System.out.println("No internet connection");
                }
            }
        });
        // Daemon so a watcher that is never interrupted does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Method used for transferring the variables required for downloading files.
     *
     * @param serverR    string, containing the server
     * @param sessionIdR string, containing the sessionId
     * @param userNameR  string, containing the userName
     * @param passwordR  string, containing the password
     * @param folderR    string, containing the folder
     */
    public static void initializeStaticValues(String serverR, String sessionIdR, String userNameR, String passwordR, String folderR) {
        // These values are shared static state, so every concurrent download uses the same server,
        // session and credentials.
        server = serverR;
        sessionId = sessionIdR;
        userName = userNameR;
        password = passwordR;
        folder = folderR;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static void setSessionId(String sessionId1) {
        sessionId = sessionId1;
    }

    public static String getServer() {
        return server;
    }

    public static void setServer(String server1) {
        server = server1;
    }

    public static String getUserName() {
        return userName;
    }

    public static void setUserName(String userName1) {
        userName = userName1;
    }

    public static String getPassword() {
        return password;
    }

    public static void setPassword(String password1) {
        password = password1;
    }

    public static String getFolder() {
        return folder;
    }

    public static void setFolder(String folder1) {
        folder = folder1;
    }
}
