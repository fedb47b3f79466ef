/*
 * Used by VelocityHelper: the bean that a barcode image is described
 * by in the Velocity report templates (file URL, path, relative path, width x and height y).
 */
package legacy.smart.util;

/** Image file and size, read by the report templates. */
public class JmImageInfo {
    private String url = "";
    private String path = "";
    private String relativePath = "";
    private int x;
    private int y;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    /** Width in pixels. */
    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    /** Height in pixels. */
    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }
}
