/*
 * Called by ReadImageTaskMuseo and implemented anonymously
 * by ImageCapturePage, JViewImageMuseoPanel and JViewImagePanel: the callbacks of a
 * 2D image or video capture.
 */
package legacy.smart.hhr.readimage2D;

import java.awt.Image;

/** Receives the results of an image capture task. */
public interface ImageReadyAction {

    /** The device announced an image; the receiver reads it from the task. */
    void imageReady();

    /** A complete image (its bytes and metadata). */
    void addImage(byte[] imageBytes, ReadImageTaskMuseo.ImageInfo imageInfo);

    /** A new video frame to show in a Swing view. */
    void updateVideoImage(Image frame);

    /** A new video frame (Base64 image text) to show in the web page. */
    void showVideoToWeb(String imageBase64);

    /** The capture failed; errMsg is shown to the user. */
    void errorHandling(String errMsg);
}
