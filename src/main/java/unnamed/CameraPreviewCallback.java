/*
 * Hands one camera preview frame to a Handler. On each frame it reads the camera resolution from
 * the configuration manager. When a handler is set, it sends a message carrying messageId, the
 * width and height as arguments, and the raw frame bytes. It then drops the handler, so setHandler
 * must be called again before another frame is delivered.
 */
package unnamed;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

/**
 * Callback for PreviewCallback
 * called the previeww frame captured by the camera
 */
public final class CameraPreviewCallback implements Camera.PreviewCallback {

	public static final String LOG_TAG = CameraPreviewCallback.class.getSimpleName();
		
	public final CameraConfigurationManager configManager;
	public final boolean oneShot;
	public Handler handler;
	public int messageId;
	
	public CameraPreviewCallback(CameraConfigurationManager configManager, boolean oneShot)
	{
		this.configManager = configManager;
		this.oneShot = oneShot;
	}
	
	public void setHandler(Handler handler, int messageId) {
		this.handler = handler;
		this.messageId = messageId;
	}
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		Point cameraResolution = configManager.getCameraResolution();
		if (!oneShot) {
			camera.setPreviewCallback(null);
		}
		if (handler != null) {
			Message message = handler.obtainMessage(messageId, cameraResolution.x,
					cameraResolution.y, data);
			message.sendToTarget();
			handler = null;
		}
	}
}
