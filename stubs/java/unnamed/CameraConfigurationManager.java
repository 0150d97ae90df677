package unnamed;

import android.graphics.Point;
import android.hardware.Camera;

/**
 * Stand-in for the camera scanner module's CameraConfigurationManager (a scanner library that no registry
 * serves). Only the member the app calls: getCameraResolution gives the preview size of the opened camera.
 */
public final class CameraConfigurationManager {

    private final Point cameraResolution;

    public CameraConfigurationManager(Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        cameraResolution = new Point(size.width, size.height);
    }

    public Point getCameraResolution() {
        return cameraResolution;
    }
}
