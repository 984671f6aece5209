package app.task;

/**
 * What InstallHandler installs: the download's URL, whose job holds the file, and the package
 * that the file installs.
 */
public class TaskInfo {
    public final String downloadUrl;
    public final String packageName;

    public TaskInfo(String downloadUrl, String packageName) {
        this.downloadUrl = downloadUrl;
        this.packageName = packageName;
    }
}
