/*
 * Runs queued upload or download tasks, taking the lowest priority number first. A scheduler
 * serves only uploads or only downloads, chosen at construction, and keeps a priority queue for
 * that kind plus a pool of daemon worker threads. A single dispatcher thread loops until
 * interrupted; whenever the open flag is set and the queue is not empty, it hands the head job to
 * the pool and closes the flag. Another caller must reopen the flag with setOpenForNewJobs(true)
 * before the next job goes out, so a larger pool does not by itself run jobs in parallel.
 * closeScheduler stops the connectivity watcher, the pool and the dispatcher.
 */
package transfer;

import application.Main;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;

public class PriorityJobScheduler {
    private boolean isForUpload = true;
    /**
     * Volatile because the dispatcher thread reads it while other threads reopen it.
     */
    private volatile boolean isOpenForNewJobs = true;
    private ExecutorService priorityJobPoolExecutor;
    /**
     * Uses a default non-daemon thread; it stops only through closeScheduler's shutdownNow, whose
     * interrupt ends the loop.
     */
    private ExecutorService priorityJobScheduler = Executors.newSingleThreadExecutor();
    private PriorityBlockingQueue<FileUpload> priorityQueueForUploads;
    private PriorityBlockingQueue<FileDownload> priorityQueueForDownloads;


    public PriorityJobScheduler(Integer poolSize, Integer queueSize, Boolean... flag) {
    	// With no flag the scheduler serves uploads: new PriorityJobScheduler(2, 10) serves
    	// uploads, and new PriorityJobScheduler(2, 10, false) serves downloads. Only the queue for
    	// the chosen kind is created, and the other stays null.
    	isForUpload = flag.length > 0 ? flag[0] : true;
        priorityJobPoolExecutor = Executors.newFixedThreadPool(poolSize, new ThreadFactory() {
    		public Thread newThread(Runnable r) {
    			Thread t = new Thread(r);
    			// Daemon pool threads do not keep the JVM alive when the application exits.
    			t.setDaemon(true);
    			return t;
    		}
    	});
        if(isForUpload) {
        	// queueSize is only the initial capacity; PriorityBlockingQueue grows past it.
        	priorityQueueForUploads = new PriorityBlockingQueue<>(queueSize, Comparator.comparing(FileUpload::getPriority));
        	priorityJobScheduler.execute(() -> {
                while (!Thread.currentThread().isInterrupted()) {
                	try {
						// The loop polls without blocking and checks again at once while the flag
						// is closed or the queue is empty.
						if(isOpenForNewJobs & getQueuedTaskForUploadCount() > 0) {
							priorityJobPoolExecutor.execute(priorityQueueForUploads.poll());
							// Closed after each hand-over. If execute throws, the exception is
							// logged, the flag stays open and the polled job is not put back.
							isOpenForNewJobs = false;
						}
                	} catch(Exception e) {
            			e.printStackTrace();
                		if(Main.logger != null) {
                			StringWriter sw = new StringWriter();
                	        e.printStackTrace(new PrintWriter(sw));
                	        String exceptionAsString = sw.toString();
                	        Main.logger.severe(exceptionAsString);
                		}
            		}
                }
            }); 
        } else {
        	priorityQueueForDownloads = new PriorityBlockingQueue<>(queueSize, Comparator.comparing(FileDownload::getPriority));
        	priorityJobScheduler.execute(() -> {
                while (!Thread.currentThread().isInterrupted()) {
                	try {
						if(isOpenForNewJobs & getQueuedTaskForDownloadCount() > 0) {
							priorityJobPoolExecutor.execute(priorityQueueForDownloads.poll());
							isOpenForNewJobs = false;
						}
                	} catch(Exception e) {
            			e.printStackTrace();
                		if(Main.logger != null) {
                			StringWriter sw = new StringWriter();
                	        e.printStackTrace(new PrintWriter(sw));
                	        String exceptionAsString = sw.toString();
                	        Main.logger.severe(exceptionAsString);
                		}
            		}
                }
            }); 
        }
    }
    
    public boolean isOpenForNewJobs() {
		return isOpenForNewJobs;
	}

	public void setOpenForNewJobs(boolean isOpenForNewJobs) {
		this.isOpenForNewJobs = isOpenForNewJobs;
	}
	
    public boolean isForUpload() {
		return isForUpload;
	}

	public void setForUpload(boolean isForUpload) {
		this.isForUpload = isForUpload;
	}

	/**
	 * Only valid on an upload scheduler; the upload queue is null otherwise.
	 */
	public void scheduleJob(FileUpload fileUpload) {
        priorityQueueForUploads.add(fileUpload);
    }
	
    /**
     * Only valid on a download scheduler; the download queue is null otherwise.
     */
    public void scheduleJob(FileDownload fileDownload) {
        priorityQueueForDownloads.add(fileDownload);
    }

    public int getQueuedTaskForUploadCount() {
        return priorityQueueForUploads.size();
    }

    public int getQueuedTaskForDownloadCount() {
        return priorityQueueForDownloads.size();
    }
    
    private void close(ExecutorService executorService) {
    	try {
    		// shutdownNow interrupts running tasks and drops jobs that have not yet started in
    		// that executor; if it throws, the error is logged and it is attempted once more.
    		executorService.shutdownNow();
    	} catch(Exception e) {
			e.printStackTrace();
    		if(Main.logger != null) {
    			StringWriter sw = new StringWriter();
    	        e.printStackTrace(new PrintWriter(sw));
    	        String exceptionAsString = sw.toString();
    	        Main.logger.severe(exceptionAsString);
    		}
    		executorService.shutdownNow();
		}
    }

    public void closeScheduler() {
    	if(isForUpload) {
    		
    		// Interrupts the shared connectivity thread and clears the static reference; any
    		// multipart upload in progress is aborted too.
    		if(UploadUtility.threadCheckInternetConnectivity != null) {
    			UploadUtility.threadCheckInternetConnectivity.interrupt();
    			UploadUtility.threadCheckInternetConnectivity = null;
    		}
    		if (UploadUtility.uploadMultiPart != null)
    			UploadUtility.uploadMultiPart.abort();
    		
    	} else {
    		
    		if(DownloadUtility.threadCheckInternetConnectivity != null) {
    			DownloadUtility.threadCheckInternetConnectivity.interrupt();
    			DownloadUtility.threadCheckInternetConnectivity = null;
    		}
    		
    	}
    	// The pool is shut down before the dispatcher, so running jobs are interrupted first.
    	close(priorityJobPoolExecutor);
		close(priorityJobScheduler);
    }
}
