/*
 * Groups a path with a list of file entries, each holding a path, a length and a main flag.
 */
package transfer;

import java.util.ArrayList;
import java.util.List;

public class UploadModel {
    private String Path;
    /**
     * Starts as an empty list. getFiles returns this same list, so adding to it changes the model,
     * and setFiles replaces it outright.
     */
    private List<FileModel> Files = new ArrayList<>();

    public UploadModel() { }

    public String getPath() {
        return Path;
    }

    public void setPath(String path) {
        Path = path;
    }

    public List<FileModel> getFiles() {
        return Files;
    }

    public void setFiles(List<FileModel> files) {
        Files = files;
    }
    
    /**
     * An inner, non-static class: each entry needs an enclosing model and is created as model.new
     * FileModel(path, length, isMain).
     */
    public class FileModel {
    	
        private String Path;
        private long Length;
        private boolean IsMain;

        public FileModel(String path, long length, boolean isMain) {
            Path = path;
            Length = length;
            IsMain = isMain;
        }

        public String getPath() {
            return Path;
        }

        public void setPath(String path) {
            Path = path;
        }

        public long getLength() {
            return Length;
        }

        public void setLength(long Length) {
            this.Length = Length;
        }

        public boolean isIsMain() {
            return IsMain;
        }

        public void setIsMain(boolean IsMain) {
            this.IsMain = IsMain;
        }

    }
}
