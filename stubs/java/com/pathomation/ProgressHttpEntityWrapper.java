/*
 * Stand-in for the slide-server SDK, which can't be had here: only the progress callback that the
 * transfer code implements.
 */
package com.pathomation;

public class ProgressHttpEntityWrapper {

    /**
     * Called once per chunk sent or received.
     */
    public interface ProgressCallback {
        void progress(long chunkSize, long bytesDone, long totalSize, String fileName);
    }
}
