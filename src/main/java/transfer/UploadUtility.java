package transfer;

import application.Main;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.Upload;
import com.google.gson.Gson;
import com.pathomation.Core;
import com.pathomation.PMA;
import com.pathomation.ProgressHttpEntityWrapper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import utilities.Utils;

public class UploadUtility {

    /**
     * Session used in every server URL; the ping-and-reconnect steps overwrite it, so a later
     * call, and any other code reading it, sees the newest session.
     */
    public static String sessionId;
    /**
     * Base address of the server, used to build the upload URLs and passed to Core.connect on
     * every reconnect.
     */
    public static String server;
    /**
     * Read again by every reconnect, so the user name and password have to stay valid for as long
     * as uploads may run.
     */
    public static String userName;
    public static String password;
    /**
     * Within this class folder is only stored by initializeStaticValues and its setter and
     * returned by its getter.
     */
    public static String folder;

    /**
     * The multipart boundary, named in the Content-Type header and written before the file's part
     * and in the closing line on the error path.
     */
    private static final String boundary = "*****";
    /**
     * Ends every multipart header line; multipart framing requires CR LF rather than a bare
     * newline.
     */
    private static final String crlf = "\r\n";
    /**
     * Two hyphens precede the boundary in each delimiter, and also follow it in the closing
     * delimiter.
     */
    private static final String twoHyphens = "--";
    /**
     * 4096 bytes serves as the read buffer and the chunk length of the direct HTTP upload, and as
     * the fixed amount counted per round in the ".ini" branch of uploadFile.
     */
    private static final int BUFFER_SIZE = 4096;
    /**
     * Part size for the low-level S3 multipart upload, 5 × 1,048,576 bytes; a 12 MiB file becomes
     * parts of 5, 5 and 2 MiB.
     */
    private static final int BUFFER_SIZE_CLOUD = 5242880;
    /**
     * These settings are read once, when the class is initialised, so changing the system property
     * or environment afterwards has no effect on this run.
     */
    public static final String bucketName = setting("S3_BUCKET");
    private static final String clientRegion = setting("S3_REGION");
    /**
     * The two key settings form the static credentials for every S3 client built here.
     */
    private static final String ACCESS_KEY = setting("S3_ACCESS_KEY");
    private static final String PRIVATE_KEY = setting("S3_SECRET_KEY");
    /**
     * Where set, the S3 clients talk to this endpoint (an S3 service on this machine, say) instead
     * of the region's.
     */
    private static final String endpoint = setting("S3_ENDPOINT");

    /**
     * One static slot for the watcher: each upload overwrites it with a new thread, and the
     * methods interrupt the stored thread at the end of a transfer.
     */
    public static Thread threadCheckInternetConnectivity = null;
    /**
     * Handle of the latest TransferManager upload; it is set before waiting, stays set after the
     * method returns, and the interrupt handler aborts through it.
     */
    public static Upload uploadMultiPart = null;

    /**
     * A setting from the system property of that name or else the environment variable; empty
     * when neither is set.
     */
    static String setting(String name) {
        // The environment value is only the default of getProperty, so a system property wins when
        // both are set; Objects.toString turns a missing variable into the empty default.
        return System.getProperty(name, Objects.toString(System.getenv(name), ""));
    }

    /**
     * The S3 client builder for the endpoint setting where it is set, otherwise for the region.
     */
    static AmazonS3ClientBuilder s3ClientBuilder(String region) {
        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard();
        // With path-style access the bucket name goes into the request path instead of the host
        // name, so a plain endpoint address can serve any bucket.
        return endpoint.isEmpty() ? builder.withRegion(region)
                : builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, region)).withPathStyleAccessEnabled(true);
    }

    /**
     * Posts the UploadModel as JSON to the transfer/Upload endpoint under the session's Core URL
     * and returns the response body as raw text, or null after any exception. Compared with
     * generateUploadID it puts the session id into the query as it is, sets Content-Length itself
     * and does not check the status code.
     */
    public static String generateUploadIDX(UploadModel upload) {
        Gson gson = new Gson();
        String jsonUpload = gson.toJson(upload);
        try {
            // if token expire connect again
            if (!Core.ping(sessionId)) {
                // The new session replaces the static one before the URL below is built, so the
                // request uses it.
                sessionId = Core.connect(server, userName, password);
            }

            String url = Core.pmaUrl(sessionId) + "transfer/" + "Upload?sessionID=" + sessionId;
            URL urlProper = new URL(url);
            HttpURLConnection connection;
            // Both branches end with the same HttpURLConnection API; the https branch only narrows
            // the type through a cast.
            if (url.startsWith("https")) {
                connection = (HttpsURLConnection) urlProper.openConnection();
            } else {
                connection = (HttpURLConnection) urlProper.openConnection();
            }
            connection.setRequestMethod("POST");
            // The header carries the UTF-8 byte count, not the character count: a name holding "é"
            // adds two bytes for that one character.
            connection.setRequestProperty("Content-Length", String.valueOf(jsonUpload.getBytes("UTF-8").length));
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");

            // Caches are bypassed so the POST always reaches the server.
            connection.setUseCaches(false); // for not reading from the cache
            connection.setDoOutput(true);

            OutputStream wr = connection.getOutputStream();
            // The body has to be fully written and the stream closed before the reply is read,
            // since reading the response completes the request.
            wr.write(jsonUpload.getBytes("UTF-8"));
            wr.close();

            // The reply is read through PMA.getJSONAsStringBuffer and returned unparsed.
            StringBuffer response = PMA.getJSONAsStringBuffer(connection);

            return response.toString();
        } catch (Exception e) {
            // Any failure, including the ping or reconnect, ends here with null, so callers have
            // to test the result before use.
            e.printStackTrace();
            if (Main.logger != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                Main.logger.severe(sw.toString());}
            return null;
        }
    }

    /**
     * Same request as generateUploadIDX, but the session id goes through PMA.pmaQ, the body length
     * is fixed up front, and only an HTTP 200 reply yields the body; any other status or exception
     * gives null.
     */
    public static String generateUploadID(UploadModel upload) {
        Gson gson = new Gson();
        String jsonUpload = gson.toJson(upload);
        try {
            //if token expire connect again
            if (!Core.ping(sessionId))
                sessionId = Core.connect(server, userName, password);

            String urlString = Core.pmaUrl(sessionId) + "transfer/" + "Upload?sessionID=" + PMA.pmaQ(sessionId);
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");

            conn.setDoOutput(true);

            // The JSON is encoded once so the same byte array gives both the declared length and
            // the written body.
            byte[] postDataBytes = jsonUpload.getBytes(StandardCharsets.UTF_8);

            // Fixed-length streaming has to be set before connecting; the connection then sends
            // exactly this many bytes without buffering, and writing a different count fails with
            // an IOException.
            conn.setFixedLengthStreamingMode(postDataBytes.length);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // Once connected, request properties can no longer be changed, so every header is set
            // above this call.
            conn.connect();
            // try-with-resources closes the stream even when the write throws.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(postDataBytes);
            }

            // getResponseCode waits for the server's reply; a 201 or any status other than 200
            // goes to the error path.
            if (conn.getResponseCode() == 200) {
                StringBuffer response = PMA.getJSONAsStringBuffer(conn);

                return response.toString();
            } else {
                // The thrown exception is caught just below, so it surfaces only as the logged
                // trace and the null result.
                throw (new Exception("Error uploading file to PMA.core"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (Main.logger != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                Main.logger.severe(sw.toString());}
            return null;
        }
    }

    /**
     * Streams one file as multipart/form-data to transfer/Upload/<uploadID>, updating progress
     * after every 4096-byte buffer, and once the body is sent returns what checkUploadFile reports
     * for remotePath. Interruption, network and server errors are caught and return false, but an
     * error thrown while the handler closes the streams propagates to the caller.
     */
    public static boolean uploadFilePMACore(String uploadID, File uploadFile, String fileName, String remotePath, FileUpload fileUpload, FileUpload mainSlideFile) throws Exception {
        DataOutputStream outputStream = null;
        FileInputStream fileInputStream = null;
        HttpURLConnection connection = null;

        try {
            //if token expire connect again
            if (!Core.ping(sessionId))
                sessionId = Core.connect(server, userName, password);

            // A base without a trailing slash gets one added, so a base ending in "/core" and one
            // ending in "/core/" give the same request URL.
            String serverUrl = server.endsWith("/") ? server : server + "/";
            // remotePath passes through PMA.pmaQ before going into the query; the session id is
            // inserted as it is.
            String requestUrl = serverUrl + "transfer/" + "Upload" + "/" + uploadID + "?" + "sessionId=" + sessionId + "&path=" + PMA.pmaQ(remotePath);
            URL url = new URL(requestUrl);
            if (requestUrl.startsWith("https")) {
                connection = (HttpsURLConnection) url.openConnection();
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            // A timeout of zero means wait forever, so a slow or stalled server blocks the connect
            // and the final read instead of failing; meanwhile the watcher thread only changes the
            // status message.
            connection.setConnectTimeout(0);
            connection.setReadTimeout(0);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cache-Control", "no-cache");
            // The boundary named here must match the delimiters written into the body.
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // Chunked mode sends the body in 4096-byte chunks as it is written, without a
            // Content-Length and without holding the whole file in memory.
            connection.setChunkedStreamingMode(BUFFER_SIZE);
            connection.connect();

            /**
             * Check the internet connection throughout the entire upload process for this file
             */
            threadCheckInternetConnectivity = createThreadCheckInternetConnection(fileUpload,mainSlideFile);


            // creates a stream to upload the file
            outputStream = new DataOutputStream(connection.getOutputStream());
            // The opening delimiter starts the single "file" part; its headers follow, then a
            // blank line, then the raw file bytes.
            outputStream.writeBytes(twoHyphens + boundary + crlf);
            // URLEncoder turns spaces into "+", which is swapped for "%20": "slide 1.svs" goes out
            // as "slide%201.svs".
            String fileNameEncoded = URLEncoder.encode(uploadFile.getName(), "UTF-8").replace("+", "%20");
            outputStream.writeBytes("Content-Disposition: form-data; name=\"file\";"
                    + "filename=\"" + fileNameEncoded + "\"" + crlf);
            // This blank line ends the part headers; everything written after it is file content.
            outputStream.writeBytes(crlf);

            fileInputStream = new FileInputStream(uploadFile);
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead = -1;
            long totalBytesRead = 0; // Total bytes read for this file
            // At the start of a cycle this holds the running total; at the end it is replaced by
            // the bytes sent within the cycle.
            long bytesReadForSpeedCalculationCycle = 0;
            long fileSize = uploadFile.length();
            // current marks the start time of a cycle and currentUpdated its end, both in
            // milliseconds.
            long current = 0;
            long currentUpdated = 0;
            double speed = 0;
            // Counts buffers in the current cycle and goes back to 0 when a speed figure is
            // produced.
            int cursor = 0;
            // Stays false until the first cycle ends, so the first speed figure is always shown,
            // however short that cycle was.
            boolean firstCalculationDone = false;
            int calculationInterations = 32; //starts at 32 so after the first cycle it multiplies by 2 or divides by 2 but must be greater equal than 2

            // read fills at most 4096 bytes and returns -1 at end of file; an empty file skips the
            // loop and goes straight to the response and completion check.
            while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                // The loop checks for interruption before each write, so cancelling the thread
                // stops the upload between buffers; the handler below closes the streams, stops the
                // watcher and returns false.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException();
                }
                // A new cycle starts here: note the time and the total sent so far.
                if (cursor == 0) {
                    current = System.currentTimeMillis();
                    bytesReadForSpeedCalculationCycle = totalBytesRead;
                }
                // Only bytesRead bytes are written, since the last read usually fills the buffer
                // only partly.
                outputStream.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;

                // The slide's total grows across all of its files, so its progress keeps rising
                // from one file to the next.
                mainSlideFile.setTotalBytesReadForWholeUpload(mainSlideFile.getTotalBytesReadForWholeUpload() + bytesRead);

                //Update the progress of upload
                fileUpload.setCalculatedProgress((double) totalBytesRead / fileSize);
                // The file fraction runs from 0 to 1, e.g. 8,192 of 16,384 bytes gives 0.5, and is
                // pushed out after every buffer.
                fileUpload.executeUpdateProgress();

                //Update the total progress of upload
                mainSlideFile.setCalculatedProgress((double) mainSlideFile.getTotalBytesReadForWholeUpload() / mainSlideFile.getTotalFilesSize());
                // The slide fraction is the slide's running byte total over the size of all its
                // files.
                mainSlideFile.executeUpdateProgress();

                cursor++;

                // The cycle ends after calculationInterations buffers, 32 at first, which is
                // 131,072 bytes.
                if(cursor == calculationInterations){
                    currentUpdated = System.currentTimeMillis();
                    // E.g. a cycle that started at 131,072 bytes and ends at 262,144 leaves
                    // 131,072 bytes here.
                    bytesReadForSpeedCalculationCycle = totalBytesRead - bytesReadForSpeedCalculationCycle;
                    // Bytes per millisecond equal thousands of bytes per second, so 131,072 bytes
                    // in 100 ms gives 1,310.72.
                    speed = (double) bytesReadForSpeedCalculationCycle / (currentUpdated - current); //KB/S


                    // speed × 1000 is bytes per second, so the remaining bytes divided by it give
                    // seconds: 10,000,000 bytes left at 1,310.72 gives 7 after the int cast.
                    fileUpload.setUploadSpeedAndRemainingTime(Utils.getSpeedFormat(speed) + " <-> " + Utils.timeConversion((int) ((fileSize - totalBytesRead) / (speed * 1000))));
                    // The text is always stored, but pushed to the display only for the first
                    // cycle or for cycles longer than 500 ms, which limits updates from fast
                    // cycles.
                    if(currentUpdated - current > 500 || !firstCalculationDone) {
                        fileUpload.executeUpdateUploadSpeedAndRemainingTime();
                    }

                    // The slide figure uses the same speed but the slide's remaining bytes, so it
                    // estimates the time for all remaining files at the current file's rate.
                    mainSlideFile.setUploadSpeedAndRemainingTime(Utils.getSpeedFormat(speed) + " <-> " + Utils.timeConversion((int) ((mainSlideFile.getTotalFilesSize() - mainSlideFile.getTotalBytesReadForWholeUpload()) / (speed * 1000))));
                    if(currentUpdated - current > 500 || !firstCalculationDone) {
                        mainSlideFile.executeUpdateUploadSpeedAndRemainingTime();
                    }
                    cursor = 0;
                    firstCalculationDone = true;
                    // Cycles under 500 ms double the cycle length and cycles over 1500 ms halve it
                    // while it is above 2, so from 32 it can fall through 16, 8 and 4 to 2 and
                    // stops there.
                    if(currentUpdated - current < 500){ //Desired interval is 500ms
                        calculationInterations = calculationInterations * 2;
                    }
                    if(currentUpdated - current > 1500 && calculationInterations > 2){  //Desired interval is 1500ms
                        calculationInterations = calculationInterations / 2;
                    }
                }
                // Prints the remote path and the running total once per buffer.
                System.out.println(remotePath + " " + totalBytesRead);
            }

            // The watcher is stopped before the streams close, as the file's bytes have all been
            // written.
            threadCheckInternetConnectivity.interrupt();
            threadCheckInternetConnectivity = null;

            // Closing the stream ends the chunked body.
            outputStream.flush();
            outputStream.flush();
            outputStream.close();
            fileInputStream.close();
            // The status code is read only to wait for the server to finish the request; its value
            // is not used, and success is judged by checkUploadFile instead.
            connection.getResponseCode();
            return checkUploadFile(uploadID,remotePath);
        } catch (Exception e) {
            e.printStackTrace();
            // The watcher may be null when the failure came before it was started, hence the
            // check.
            if(threadCheckInternetConnectivity != null) {
                threadCheckInternetConnectivity.interrupt();
                threadCheckInternetConnectivity = null;
            }
            if (Main.logger != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                Main.logger.severe(sw.toString());}
            // When the body was started, it is finished with a CRLF and the closing delimiter
            // before the stream closes; these writes can throw themselves, and such an exception
            // leaves the method instead of the false result.
            if(outputStream != null) {
                outputStream.flush();
                outputStream.writeBytes(crlf);
                outputStream.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
                outputStream.flush();
                outputStream.close();
            }
            if(fileInputStream != null)
                fileInputStream.close();
            // Only a connection that was made has a response; asking one that failed to connect
            // throws again.
            if(connection != null && outputStream != null)
                connection.getResponseCode();
            // false whatever the server holds, even when part of the file arrived.
            return false;
        }
    }

    /**
     * Uploads through Core.upload with a progress callback. It returns false when Core.upload
     * throws, after logging the exception and stopping the watcher.
     */
    public static boolean uploadFilePMACoreXX(String uploadID, File uploadFile, String fileName, String remotePath, FileUpload fileUpload, FileUpload mainSlideFile) throws Exception {

        /**
         * Check the internet connection throughout the entire upload process for this file
         */
        threadCheckInternetConnectivity = createThreadCheckInternetConnection(fileUpload, mainSlideFile);
        //if token expire connect again
        if (!Core.ping(sessionId))
            sessionId = Core.connect(server, userName, password);

        // An interrupt that is already pending returns false before anything is sent.
        if (Thread.currentThread().isInterrupted()) {
            return false;
        }

        // The counters are fields of the anonymous class because locals captured by an inner class
        // must be effectively final, and they have to change on every call.
        ProgressHttpEntityWrapper.ProgressCallback progressCallback = new ProgressHttpEntityWrapper.ProgressCallback() {

            long totalBytesRead = 0; // Total bytes read for this file
            long bytesReadForSpeedCalculationCycle = 0;
            long fileSize = uploadFile.length();
            long current = 0;
            long currentUpdated = 0;
            double speed = 0;
            int cursor = 0;
            boolean firstCalculationDone = false;
            int calculationInterations = 32; //starts at 32 so after the first cycle it multiplies by 2 or divides by 2 but must be greater equal than 2

            @Override
            public void progress(long deltaBytes, long totalBytes, long totalSize, String file) {

                // Console line with the share done, e.g. 512 of 2,048 bytes prints 25.0 %.
                System.out.println( file + ": "+totalBytes + " ("+ (float)totalBytes / totalSize * 100f+" %)");

                if (cursor == 0) {
                    current = System.currentTimeMillis();
                    bytesReadForSpeedCalculationCycle = totalBytesRead;
                }
                // Progress is summed from deltaBytes; the totalBytes argument only feeds the
                // console line.
                totalBytesRead += deltaBytes;

                mainSlideFile.setTotalBytesReadForWholeUpload(mainSlideFile.getTotalBytesReadForWholeUpload() + deltaBytes);

                //Update the progress of upload
                fileUpload.setCalculatedProgress((double) totalBytesRead / fileSize);
                fileUpload.executeUpdateProgress();

                //Update the total progress of upload
                mainSlideFile.setCalculatedProgress((double) mainSlideFile.getTotalBytesReadForWholeUpload() / mainSlideFile.getTotalFilesSize());
                mainSlideFile.executeUpdateProgress();

                cursor++;

                // Same adaptive cycle as in uploadFilePMACore, counted in callback calls rather
                // than buffers.
                if(cursor == calculationInterations){
                    currentUpdated = System.currentTimeMillis();
                    bytesReadForSpeedCalculationCycle = totalBytesRead - bytesReadForSpeedCalculationCycle;
                    speed = (double) bytesReadForSpeedCalculationCycle / (currentUpdated - current); //KB/S


                    fileUpload.setUploadSpeedAndRemainingTime(Utils.getSpeedFormat(speed) + " <-> " + Utils.timeConversion((int) ((fileSize - totalBytesRead) / (speed * 1000))));
                    if(currentUpdated - current > 500 || !firstCalculationDone) {
                        fileUpload.executeUpdateUploadSpeedAndRemainingTime();
                    }

                    mainSlideFile.setUploadSpeedAndRemainingTime(Utils.getSpeedFormat(speed) + " <-> " + Utils.timeConversion((int) ((mainSlideFile.getTotalFilesSize() - mainSlideFile.getTotalBytesReadForWholeUpload()) / (speed * 1000))));
                    if(currentUpdated - current > 500 || !firstCalculationDone) {
                        mainSlideFile.executeUpdateUploadSpeedAndRemainingTime();
                    }
                    cursor = 0;
                    firstCalculationDone = true;
                    if(currentUpdated - current < 500){ //Desired interval is 500ms
                        calculationInterations = calculationInterations * 2;
                    }
                    if(currentUpdated - current > 1500 && calculationInterations > 2){  //Desired interval is 1500ms
                        calculationInterations = calculationInterations / 2;
                    }
                }
                System.out.println(remotePath + " " + totalBytesRead);

            }
        };

        try {
            // Core.upload takes the source from mainSlideFile.getFileNameLocal() and the
            // destination from fileUpload.getRemotePath(); here uploadFile and remotePath only
            // supply the size for progress and the console text.
            Core.upload(mainSlideFile.getFileNameLocal(), fileUpload.getRemotePath(), sessionId, progressCallback);
        } catch (Exception e) {
            e.printStackTrace();
            if(threadCheckInternetConnectivity != null) {
                threadCheckInternetConnectivity.interrupt();
                threadCheckInternetConnectivity = null;
            }
            if (Main.logger != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                Main.logger.severe(sw.toString());}
            return false;
        }

        // Reached only when Core.upload returned without throwing.
        if(threadCheckInternetConnectivity != null) {
            threadCheckInternetConnectivity.interrupt();
            threadCheckInternetConnectivity = null;
        }

        // Unlike uploadFilePMACore, no completion check against the server follows.
        return true;
    }


    /**
     * Sends nothing itself: it takes byte counts from Core.bytes through getUploadInfo and turns
     * them into the same progress, speed and remaining-time updates as the other uploads. The loop
     * runs until the summed counts go past the file size, and each round blocks until a count
     * arrives.
     */
    public static boolean uploadFilePMACoreXXX(String uploadID, File uploadFile, String fileName, String remotePath, FileUpload fileUpload, FileUpload mainSlideFile) throws Exception {

        //if token expire connect again
        if (!Core.ping(sessionId))
            sessionId = Core.connect(server, userName, password);

        //Separate thread with an endless loop that will check connectivity
        threadCheckInternetConnectivity = createThreadCheckInternetConnection(fileUpload,mainSlideFile);

        long totalBytesRead = 0; // Total bytes read for this file
        long bytesReadForSpeedCalculationCycle = 0;
        long fileSize = uploadFile.length();
        long current = 0;
        long currentUpdated = 0;
        double speed = 0;
        int cursor = 0;
        boolean firstCalculationDone = false;
        int calculationInterations = 32; //starts at 32 so after the first cycle it multiplies by 2 or divides by 2 but must be greater equal than 2

        while (totalBytesRead <= fileSize) {
            // Each round pauses 5 ms before blocking on the next count.
            Thread.sleep(5);
            long bytesRead = getUploadInfo();

            if (cursor == 0) {
                current = System.currentTimeMillis();
                bytesReadForSpeedCalculationCycle = totalBytesRead;
            }
            // Counts are summed as they arrive; the file fraction is that sum over the file size.
            totalBytesRead += bytesRead;

            mainSlideFile.setTotalBytesReadForWholeUpload(mainSlideFile.getTotalBytesReadForWholeUpload() + bytesRead);

            //Update the progress of upload
            fileUpload.setCalculatedProgress((double) totalBytesRead / fileSize);
            fileUpload.executeUpdateProgress();

            //Update the total progress of upload
            mainSlideFile.setCalculatedProgress((double) mainSlideFile.getTotalBytesReadForWholeUpload() / mainSlideFile.getTotalFilesSize());
            mainSlideFile.executeUpdateProgress();

            cursor++;

            if(cursor == calculationInterations){
                currentUpdated = System.currentTimeMillis();
                bytesReadForSpeedCalculationCycle = totalBytesRead - bytesReadForSpeedCalculationCycle;
                speed = (double) bytesReadForSpeedCalculationCycle / (currentUpdated - current); //KB/S


                fileUpload.setUploadSpeedAndRemainingTime(Utils.getSpeedFormat(speed) + " <-> " + Utils.timeConversion((int) ((fileSize - totalBytesRead) / (speed * 1000))));
                if(currentUpdated - current > 500 || !firstCalculationDone) {
                    fileUpload.executeUpdateUploadSpeedAndRemainingTime();
                }

                mainSlideFile.setUploadSpeedAndRemainingTime(Utils.getSpeedFormat(speed) + " <-> " + Utils.timeConversion((int) ((mainSlideFile.getTotalFilesSize() - mainSlideFile.getTotalBytesReadForWholeUpload()) / (speed * 1000))));
                if(currentUpdated - current > 500 || !firstCalculationDone) {
                    mainSlideFile.executeUpdateUploadSpeedAndRemainingTime();
                }
                cursor = 0;
                firstCalculationDone = true;
                if(currentUpdated - current < 500){ //Desired interval is 500ms
                    calculationInterations = calculationInterations * 2;
                }
                if(currentUpdated - current > 1500 && calculationInterations > 2){  //Desired interval is 1500ms
                    calculationInterations = calculationInterations / 2;
                }
            }
            System.out.println(remotePath + " " + totalBytesRead);
        }

        if(threadCheckInternetConnectivity != null) {
            threadCheckInternetConnectivity.interrupt();
            threadCheckInternetConnectivity = null;
        }
        // true only says the summed counts went past the file size.
        return true;
    }

    /**
     * Blocks on Core.bytes.take() until the next count is available; an interrupt while waiting
     * comes back as a RuntimeException whose cause is the InterruptedException.
     */
    public static Long getUploadInfo() {
        try {
            return Core.bytes.take();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Check if the file has been uploaded successfully
     * @param uploadID generated for this upload
     * @param remPath remote path of this file
     * @return true if the server reports the file as complete
     */
    public static boolean checkUploadFile(String uploadID, String remPath) {
        try {
            //if token expire connect again
            if (!Core.ping(sessionId))
                sessionId = Core.connect(server, userName, password);

            // Same base URL rule as the upload: a "/" is added when missing.
            String serverUrl = server.endsWith("/") ? server : server + "/";
            // Asks the server for the state of the whole upload id, not of one file; the file is
            // picked out of the reply below.
            String requestUrl = serverUrl + "transfer/" + "Upload" + "/" + uploadID + "?" + "sessionID=" + sessionId;
            URL url = new URL(requestUrl);
            HttpURLConnection connection;

            if (requestUrl.startsWith("https")) {
                connection = (HttpsURLConnection) url.openConnection();
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            // A GET asking for JSON; the reply is read for a "Files" array of objects with "Path"
            // and "Complete".
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");

            String json = PMA.getJSONAsStringBuffer(connection).toString();

            // A reply that is not a JSON object gives false.
            if(PMA.isJSONObject(json)){
                JSONObject response = PMA.getJSONObjectResponse(json);
                // optJSONArray yields null when "Files" is missing, and the length call then
                // throws, which the handler turns into false.
                JSONArray upload = response.optJSONArray("Files");

                for(int i = 0; i < upload.length(); i++) {
                    JSONObject current = upload.getJSONObject(i);
                    String currentRemPath = current.optString("Path");
                    // The first entry whose Path equals remPath exactly decides; remPath is
                    // compared as passed, not quoted.
                    if(currentRemPath.equals(remPath)){
                        // optBoolean gives false when "Complete" is missing or not a boolean.
                        return current.optBoolean("Complete");
                    }
                }
            }
            // No matching entry also means false, so callers cannot tell a missing file from an
            // unfinished one.
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            if (Main.logger != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                Main.logger.severe(sw.toString());}
            return false;
        }
    }

    /**
     * Sends one file through Core.upload with a progress callback, to url when given, or else to
     * transfer/Upload/<uploadID> on the stored server with slideFlag forced to "0". Paths
     * containing ".ini" first run a timed progress loop that counts the file in 4096-byte steps
     * without reading it. True means Core.upload returned; exceptions, including an interrupt
     * during that loop's sleeps, are caught and give false.
     */
    public static boolean uploadFile(String uploadID, File uploadFile, String remotePath, String url, FileUpload fileUpload, FileUpload mainSlideFile, String slideFlag) throws Exception {

        // A null url builds the default target from the static server and session; a given url and
        // slideFlag pass through unchanged.
        if(url == null){
            slideFlag = "0";

            String serverUrl = server.endsWith("/") ? server : server + "/";
            url = serverUrl + "transfer/" + "Upload" + "/" + uploadID + "?" + "sessionId=" + sessionId + "&path=" + PMA.pmaQ(remotePath);
        }
        try {
            // Checked before the watcher starts, so an early return leaves no thread running.
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }

            /**
             * Check the internet connection throughout the entire upload process for this file
             */
            threadCheckInternetConnectivity = createThreadCheckInternetConnection(fileUpload, mainSlideFile);

            // contains matches ".ini" anywhere in the path, so "scan.ini" and "a.ini.bak" both
            // take this branch.
            if(remotePath.contains(".ini")) {

                long totalBytesRead = 0; // Total bytes read for this file
                long bytesReadForSpeedCalculationCycle = 0;
                long fileSize = uploadFile.length();
                long current = 0;
                long currentUpdated = 0;
                double speed = 0;
                int cursor = 0;
                boolean firstCalculationDone = false;
                int calculationInterations = 32; //starts at 32 so after the first cycle it multiplies by 2 or divides by 2 but must be greater equal than 2
                // The step never changes: each round counts a full 4096 bytes without reading the
                // file.
                int bytesRead = BUFFER_SIZE;

                // With <= the loop runs fileSize / 4096 + 1 rounds: a 10,000-byte file takes
                // three, adding 12,288 bytes to both totals, and an empty file still takes one.
                while (totalBytesRead <= fileSize) {
                    // Each round sleeps 5 ms, so the loop lasts about 5 ms per 4 KiB counted; an
                    // interrupt during a sleep throws and ends the method with false.
                    Thread.sleep(5);
                    System.out.println(bytesRead + "  bytesRead" + "-----  INI");
                    if (cursor == 0) {
                        current = System.currentTimeMillis();
                        bytesReadForSpeedCalculationCycle = totalBytesRead;
                    }
                    totalBytesRead += bytesRead;

                    mainSlideFile.setTotalBytesReadForWholeUpload(mainSlideFile.getTotalBytesReadForWholeUpload() + bytesRead);

                    //Update the progress of upload
                    fileUpload.setCalculatedProgress((double) totalBytesRead / fileSize);
                    fileUpload.executeUpdateProgress();

                    //Update the total progress of upload
                    mainSlideFile.setCalculatedProgress((double) mainSlideFile.getTotalBytesReadForWholeUpload() / mainSlideFile.getTotalFilesSize());
                    mainSlideFile.executeUpdateProgress();

                    cursor++;

                    if (cursor == calculationInterations) {
                        currentUpdated = System.currentTimeMillis();
                        bytesReadForSpeedCalculationCycle = totalBytesRead - bytesReadForSpeedCalculationCycle;
                        speed = (double) bytesReadForSpeedCalculationCycle / (currentUpdated - current); //KB/S


                        fileUpload.setUploadSpeedAndRemainingTime(Utils.getSpeedFormat(speed) + " <-> " + Utils.timeConversion((int) ((fileSize - totalBytesRead) / (speed * 1000))));
                        if (currentUpdated - current > 500 || !firstCalculationDone) {
                            fileUpload.executeUpdateUploadSpeedAndRemainingTime();
                        }

                        mainSlideFile.setUploadSpeedAndRemainingTime(Utils.getSpeedFormat(speed) + " <-> " + Utils.timeConversion((int) ((mainSlideFile.getTotalFilesSize() - mainSlideFile.getTotalBytesReadForWholeUpload()) / (speed * 1000))));
                        if (currentUpdated - current > 500 || !firstCalculationDone) {
                            mainSlideFile.executeUpdateUploadSpeedAndRemainingTime();
                        }
                        cursor = 0;
                        firstCalculationDone = true;
                        if (currentUpdated - current < 500) { //Desired interval is 500ms
                            calculationInterations = calculationInterations * 2;
                        }
                        if (currentUpdated - current > 1500 && calculationInterations > 2) {  //Desired interval is 1500ms
                            calculationInterations = calculationInterations / 2;
                        }
                    }
                    System.out.println(remotePath + " " + totalBytesRead);
                }
            }




            // Same adaptive speed cycle as in uploadFilePMACoreXX, with the counters kept as
            // fields of the anonymous class.
            ProgressHttpEntityWrapper.ProgressCallback progressCallback = new ProgressHttpEntityWrapper.ProgressCallback() {

                long totalBytesRead = 0; // Total bytes read for this file
                long bytesReadForSpeedCalculationCycle = 0;
                long fileSize = uploadFile.length();
                long current = 0;
                long currentUpdated = 0;
                double speed = 0;
                int cursor = 0;
                boolean firstCalculationDone = false;
                int calculationInterations = 32; //starts at 32 so after the first cycle it multiplies by 2 or divides by 2 but must be greater equal than 2

                @Override
                public void progress(long deltaBytes, long totalBytes, long totalSize, String file) {

                    // Console only; the progress below is summed from deltaBytes.
                    System.out.println("totalBytes: "+totalBytes);
                    System.out.println( file + ": "+totalBytes + " ("+ (float)totalBytes / totalSize * 100f+" %)");

                    if (cursor == 0) {
                        current = System.currentTimeMillis();
                        bytesReadForSpeedCalculationCycle = totalBytesRead;
                    }
                    totalBytesRead += deltaBytes;

                    mainSlideFile.setTotalBytesReadForWholeUpload(mainSlideFile.getTotalBytesReadForWholeUpload() + deltaBytes);

                    //Update the progress of upload
                    fileUpload.setCalculatedProgress((double) totalBytesRead / fileSize);
                    fileUpload.executeUpdateProgress();

                    //Update the total progress of upload
                    mainSlideFile.setCalculatedProgress((double) mainSlideFile.getTotalBytesReadForWholeUpload() / mainSlideFile.getTotalFilesSize());
                    mainSlideFile.executeUpdateProgress();

                    cursor++;

                    if(cursor == calculationInterations){
                        currentUpdated = System.currentTimeMillis();
                        bytesReadForSpeedCalculationCycle = totalBytesRead - bytesReadForSpeedCalculationCycle;
                        speed = (double) bytesReadForSpeedCalculationCycle / (currentUpdated - current); //KB/S


                        fileUpload.setUploadSpeedAndRemainingTime(Utils.getSpeedFormat(speed) + " <-> " + Utils.timeConversion((int) ((fileSize - totalBytesRead) / (speed * 1000))));
                        if(currentUpdated - current > 500 || !firstCalculationDone) {
                            fileUpload.executeUpdateUploadSpeedAndRemainingTime();
                        }

                        mainSlideFile.setUploadSpeedAndRemainingTime(Utils.getSpeedFormat(speed) + " <-> " + Utils.timeConversion((int) ((mainSlideFile.getTotalFilesSize() - mainSlideFile.getTotalBytesReadForWholeUpload()) / (speed * 1000))));
                        if(currentUpdated - current > 500 || !firstCalculationDone) {
                            mainSlideFile.executeUpdateUploadSpeedAndRemainingTime();
                        }
                        cursor = 0;
                        firstCalculationDone = true;
                        if(currentUpdated - current < 500){ //Desired interval is 500ms
                            calculationInterations = calculationInterations * 2;
                        }
                        if(currentUpdated - current > 1500 && calculationInterations > 2){  //Desired interval is 1500ms
                            calculationInterations = calculationInterations / 2;
                        }
                    }
                }
            };

            // The extra arguments hand Core.upload the remote path, the target url, the upload id,
            // the slide flag and the file itself.
            Core.upload(mainSlideFile.getFileNameLocal(), fileUpload.getRemotePath(), sessionId, progressCallback, remotePath,url,uploadID,slideFlag,uploadFile);
                // The watcher stops once Core.upload returns.
                threadCheckInternetConnectivity.interrupt();
                threadCheckInternetConnectivity = null;

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                if (threadCheckInternetConnectivity != null) {
                    threadCheckInternetConnectivity.interrupt();
                    threadCheckInternetConnectivity = null;
                }
                if (Main.logger != null) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    Main.logger.severe(sw.toString());
                }
                return false;
            }
    }

    /**
     * Uploads the file to the configured bucket in one PutObject request, showing progress through
     * updateProgress. True after the request returns; S3 service and client errors are caught and
     * give false, while other exceptions propagate.
     */
    public static boolean uploadFileCloudSingle(String remotePath, File uploadFile, FileUpload fileUpload, FileUpload mainSlideFile) throws Exception {

        // Every "/" is removed from the key, so "/slides/a.svs" becomes "slidesa.svs" and no
        // folder levels remain.
        String bucketKey = remotePath.replace("/","");
        // final so the listener below can capture it.
        final long fileSize = uploadFile.length();

        // Install the keys on the cloud, in this case is AWS.
        try{
            // A new client with static credentials is built on each call.
            BasicAWSCredentials awsCreds = new BasicAWSCredentials(ACCESS_KEY, PRIVATE_KEY);
            AmazonS3 s3Client = s3ClientBuilder(clientRegion)
                    .withCredentials(new AWSStaticCredentialsProvider(awsCreds))
                    .build();
            PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, bucketKey, uploadFile);

            // The listener is called many times, so its counters live in this ProgressObject
            // between calls.
            ProgressObject progressObject = new ProgressObject();

            /**
             * Check the internet connection throughout the entire upload process for this file
             */
            threadCheckInternetConnectivity = createThreadCheckInternetConnection(fileUpload, mainSlideFile);
            putObjectRequest.setGeneralProgressListener(new com.amazonaws.event.ProgressListener() {
                public void progressChanged(ProgressEvent progressEvent) {
                   // Each event's byte count is passed as the delta; an event reporting 0 bytes
                   // still counts toward the ten-call cycle in updateProgress.
                   updateProgress(progressObject, progressEvent.getBytesTransferred(),fileSize,fileUpload,mainSlideFile);
                }
            });

            // putObject blocks until the whole file is stored or an exception is thrown.
            s3Client.putObject(putObjectRequest);

            threadCheckInternetConnectivity.interrupt();
            threadCheckInternetConnectivity = null;
            return true;
        } catch (AmazonServiceException e) {
            e.printStackTrace();
            if(threadCheckInternetConnectivity != null) {
                threadCheckInternetConnectivity.interrupt();
                threadCheckInternetConnectivity = null;
            }
            if (Main.logger != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                Main.logger.severe(sw.toString());}
            e.printStackTrace();
        } catch (SdkClientException e) {
            e.printStackTrace();
            if(threadCheckInternetConnectivity != null) {
                threadCheckInternetConnectivity.interrupt();
                threadCheckInternetConnectivity = null;
            }
            if (Main.logger != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                Main.logger.severe(sw.toString());}
        }
        // Reached only after a caught service or client error.
        return false;
    }

    /**
     * Uploads the file through a TransferManager, which can split it into parts and send them
     * concurrently, and waits for the result, keeping the Upload handle in uploadMultiPart. True
     * after completion; service and client errors give false, and an interrupt aborts the
     * transfer, restores the interrupt flag and gives false.
     */
    public static boolean uploadFileCloudMultiPartHighLevel(String remotePath, File uploadFile, FileUpload fileUpload, FileUpload mainSlideFile) throws Exception {
        String bucketKey = remotePath.replace("/", "");
        final long fileSize = uploadFile.length();
        // Declared outside the try so the finally block can shut it down.
        TransferManager tm = null;
        // Install the keys on the cloud, in this case is AWS.
        try {
            BasicAWSCredentials awsCreds = new BasicAWSCredentials(ACCESS_KEY, PRIVATE_KEY);
            AmazonS3 s3Client = s3ClientBuilder(clientRegion)
                    .withCredentials(new AWSStaticCredentialsProvider(awsCreds))
                    .build();
            // The manager wraps this client, so shutting the manager down ends both.
            tm = TransferManagerBuilder.standard()
                    .withS3Client(s3Client)
                    .build();
            ProgressObject progressObject = new ProgressObject();
            PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, bucketKey, uploadFile);

            /**
             * Check the internet connection throughout the entire upload process for this file
             */
            threadCheckInternetConnectivity = createThreadCheckInternetConnection(fileUpload,mainSlideFile);
            putObjectRequest.setGeneralProgressListener(new com.amazonaws.event.ProgressListener() {
                public void progressChanged(ProgressEvent progressEvent) {
                    updateProgress(progressObject, progressEvent.getBytesTransferred(),fileSize,fileUpload,mainSlideFile);
                }
            });

            // upload returns at once with a handle; the transfer runs on the manager's threads.
            uploadMultiPart = tm.upload(putObjectRequest);

            // Blocks until the transfer ends, rethrowing its failure or an InterruptedException.
            // AmazonServiceException and SdkClientException are caught before
            // AmazonClientException, their superclass, as Java requires for the narrower handlers
            // to be reachable.
            uploadMultiPart.waitForCompletion();

            threadCheckInternetConnectivity.interrupt();
            threadCheckInternetConnectivity = null;
            return true;
        } catch (AmazonServiceException e) {
            e.printStackTrace();
            if(threadCheckInternetConnectivity != null) {
                threadCheckInternetConnectivity.interrupt();
                threadCheckInternetConnectivity = null;
            }
            if (Main.logger != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                Main.logger.severe(sw.toString());}
        } catch (SdkClientException e) {
            e.printStackTrace();
            if(threadCheckInternetConnectivity != null) {
                threadCheckInternetConnectivity.interrupt();
                threadCheckInternetConnectivity = null;
            }
            if (Main.logger != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                Main.logger.severe(sw.toString());}
        } catch (AmazonClientException e) {
            e.printStackTrace();
            if(threadCheckInternetConnectivity != null) {
                threadCheckInternetConnectivity.interrupt();
                threadCheckInternetConnectivity = null;
            }

            if (Main.logger != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                Main.logger.severe(sw.toString());}
        } catch (InterruptedException e) {
            e.printStackTrace ();
            // The transfer is stopped and the interruption kept for the caller.
            uploadMultiPart.abort();
            Thread.currentThread().interrupt();
            if(threadCheckInternetConnectivity != null) {
                threadCheckInternetConnectivity.interrupt();
                threadCheckInternetConnectivity = null;
            }
            if (Main.logger != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                Main.logger.severe(sw.toString());}
        } finally {
            // Shutting the transfer manager down ends its threads and its S3 client.
            if (tm != null)
                tm.shutdownNow();
        }

        // Reached after any caught failure.
        return false;
    }

    /**
     * Applies one listener event: restores the counters from progressObject, adds deltaBytes to
     * the file and slide totals, pushes both progress fractions, and every tenth call computes
     * speed and remaining time, then saves the counters back. Unlike the loops above, the cycle is
     * a fixed ten calls and every figure is shown.
     */
    public static void updateProgress(ProgressObject progressObject, long deltaBytes, long fileSize, FileUpload fileUpload, FileUpload mainSlideFile){
        // Local copies are worked on and all written back at the end, so one file's events have to
        // share the same progressObject.
        int cursor  = progressObject.getCursor();
        long totalBytesRead  = progressObject.getTotalBytesRead();
        long bytesReadForSpeedCalculationCycle  = progressObject.getBytesReadForSpeedCalculationCycle();
        long current  = progressObject.getCurrent();
        long currentUpdated  = progressObject.getCurrentUpdated();
        double speed  = progressObject.getSpeed();

        // Prints the total before this event is added.
        System.out.println(totalBytesRead);

        // Same cycle start as elsewhere: record the time and the total so far.
        if (cursor == 0) {
            current = System.currentTimeMillis();
            bytesReadForSpeedCalculationCycle = totalBytesRead;
        }
        totalBytesRead += deltaBytes;
        mainSlideFile.setTotalBytesReadForWholeUpload(mainSlideFile.getTotalBytesReadForWholeUpload() + deltaBytes);

        //Update the progress of upload
        fileUpload.setCalculatedProgress((double) totalBytesRead / fileSize);
        fileUpload.executeUpdateProgress();

        //Update the total progress of upload
        mainSlideFile.setCalculatedProgress((double) mainSlideFile.getTotalBytesReadForWholeUpload() / mainSlideFile.getTotalFilesSize());
        mainSlideFile.executeUpdateProgress();

        cursor++;

        // The cycle is a fixed ten events, whatever their size or timing.
        if(cursor == 10){
            currentUpdated = System.currentTimeMillis();
            bytesReadForSpeedCalculationCycle = totalBytesRead - bytesReadForSpeedCalculationCycle;
            // Bytes per millisecond, which is thousands of bytes per second.
            speed = (double) bytesReadForSpeedCalculationCycle / (currentUpdated - current); //KB/S

            // The speed is cut to the first six characters of Double.toString: 1310.72 shows as
            // "1310.7" and 3.5 stays "3.5", followed by " KB/s" and the remaining time.
            fileUpload.setUploadSpeedAndRemainingTime((Double.toString(speed).length() >= 6 ? Double.toString(speed).substring(0, 6) : Double.toString(speed)) + " KB/s <-> " + Utils.timeConversion((int) ((fileSize - totalBytesRead) / (speed * 1000))));
            // Shown every cycle, with no 500 ms limit.
            fileUpload.executeUpdateUploadSpeedAndRemainingTime();

            mainSlideFile.setUploadSpeedAndRemainingTime((Double.toString(speed).length() >= 6 ? Double.toString(speed).substring(0, 6) : Double.toString(speed)) + " KB/s <-> " + Utils.timeConversion((int) ((mainSlideFile.getTotalFilesSize() - mainSlideFile.getTotalBytesReadForWholeUpload()) / (speed * 1000))));
            mainSlideFile.executeUpdateUploadSpeedAndRemainingTime();
            cursor = 0;
        }

        // Every counter goes back into progressObject, including those left unchanged.
        progressObject.setCursor(cursor);
        progressObject.setTotalBytesRead(totalBytesRead);
        progressObject.setBytesReadForSpeedCalculationCycle(bytesReadForSpeedCalculationCycle);
        progressObject.setCurrent(current);
        progressObject.setCurrentUpdated(currentUpdated);
        progressObject.setSpeed(speed);
    }

    /**
     * Create the thread that will check the internet connectivity while the file is uploading
     * @return thread created
     */
    public static Thread createThreadCheckInternetConnection(FileUpload fileUpload, FileUpload mainSlideFile){

        //Separate thread with an endless loop that will check connectivity
        Thread thread = new Thread(() -> {
            // The loop ends once the thread is interrupted.
            while(!Thread.currentThread().isInterrupted()){
                try {
                    // One check per second.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt during sleep clears the flag, so it is set again here; the
                    // check below still runs once more, then the loop condition sees the flag and
                    // exits.
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                }
                // Utils.isConnectedToInternet decides which message applies.
                if(Utils.isConnectedToInternet()) {
                    // Messages change only on a transition read from mainSlideFile: "Stalling..."
                    // becomes "Running..." when the connection is back, and any other message is
                    // left as it is.
                    if(mainSlideFile.getMessage().equals("Stalling...")) {
                        fileUpload.executeUpdateMessage("Running...");
                        mainSlideFile.executeUpdateMessage("Running...");
                    }
                    System.out.println("Connected to internet");
                } else {
                    // "Running..." becomes "Stalling..." on both objects while there is no
                    // connection.
                    if(mainSlideFile.getMessage().equals("Running...")) {
                        fileUpload.executeUpdateMessage("Stalling...");
                        mainSlideFile.executeUpdateMessage("Stalling...");
                    }
                    System.out.println("No internet connection");
                }
            }
        });
        // As a daemon the watcher does not keep the JVM running on its own.
        thread.setDaemon(true);
        // It starts before returning, so the caller holds a running thread that only an interrupt
        // ends.
        thread.start();
        return thread;
    }

    /**
     * Stores the server, session, credentials and folder shared by the upload methods; it has to
     * run before any of them, since they build URLs and reconnect from these fields.
     */
    public static void initializeStaticValues(String server, String sessionId, String userName, String password, String folder){
        UploadUtility.server = server;
        UploadUtility.sessionId = sessionId;
        UploadUtility.userName = userName;
        UploadUtility.password = password;
        UploadUtility.folder = folder;
    }

    public static String getSessionId() {
        return sessionId;
    }

    /**
     * The upload methods replace this session themselves when a ping fails.
     */
    public static void setSessionId(String sessionId) {
        UploadUtility.sessionId = sessionId;
    }

    public static String getServer() {
        return server;
    }

    public static void setServer(String server) {
        UploadUtility.server = server;
    }

    public static String getUserName() {
        return userName;
    }

    public static void setUserName(String userName) {
        UploadUtility.userName = userName;
    }

    public static String getPassword() {
        return password;
    }

    public static void setPassword(String password) {
        UploadUtility.password = password;
    }

    public static String getFolder() {
        return folder;
    }

    public static void setFolder(String folder) {
        UploadUtility.folder = folder;
    }

    /**
     * Uploads the file to the bucket as an S3 multipart upload done by hand: initiate, send 5 MiB
     * parts one after another from their file offsets, collect each part's ETag, then complete. It
     * reports no progress and starts no watcher; failures are printed and logged, and the method
     * returns normally either way, so callers get no result.
     */
    public static void uploadFileCloudMultiPartLowLevel(String remotePath, File uploadFile, FileUpload fileUpload, FileUpload mainSlideFile) {

        // Same key rule as the other S3 uploads: every "/" is removed.
        String bucketKey = remotePath.replace("/","");
        final long fileSize = uploadFile.length();
        long partSize = BUFFER_SIZE_CLOUD;

        try {
            BasicAWSCredentials awsCreds = new BasicAWSCredentials(ACCESS_KEY, PRIVATE_KEY);
            AmazonS3 s3Client = s3ClientBuilder(clientRegion)
                    .withCredentials(new AWSStaticCredentialsProvider(awsCreds))
                    .build();

            // ETags are collected in part order for the completion request.
            List<PartETag> partETags = new ArrayList<PartETag>();

            // Initiate the multipart upload.
            InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(bucketName, bucketKey);
            // The upload id returned here ties every part and the completion together.
            InitiateMultipartUploadResult initResponse =
                    s3Client.initiateMultipartUpload(initRequest);

            // Upload the file parts.
            long filePosition = 0;
            // Part numbers start at 1 and rise by one; a 12 MiB file gives parts 1 to 3 at offsets
            // 0, 5 MiB and 10 MiB, the last one 2 MiB long.
            for (int i = 1; filePosition < fileSize; i++) {
                // Last part can be less than 5 MB. Adjust part size.
                partSize = Math.min(partSize, fileSize - filePosition);

                // Create request to upload a part.
                UploadPartRequest uploadRequest = new UploadPartRequest()
                        .withBucketName(bucketName).withKey(bucketKey)
                        .withUploadId(initResponse.getUploadId()).withPartNumber(i)
                        .withFileOffset(filePosition)
                        .withFile(uploadFile)
                        .withPartSize(partSize);

                // Upload part and add response to our list.
                partETags.add(s3Client.uploadPart(uploadRequest).getPartETag());

                // The offset moves by the size just sent, so the loop ends exactly at fileSize.
                filePosition += partSize;
            }

            // Complete the multipart upload.
            CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(bucketName, bucketKey,
                    initResponse.getUploadId(), partETags);
            // S3 joins the parts in part-number order into one object under bucketKey.
            s3Client.completeMultipartUpload(compRequest);
        } catch (AmazonServiceException e) {
            e.printStackTrace();
            if (Main.logger != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                Main.logger.severe(sw.toString());}
        } catch (SdkClientException e) {
            e.printStackTrace();
            if (Main.logger != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                Main.logger.severe(sw.toString());}
        }
    }
}
