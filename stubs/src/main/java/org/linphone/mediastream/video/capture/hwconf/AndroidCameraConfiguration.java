// Stands in for the linphone library (mediastreamer2's Java API): the device's cameras, as
// android.hardware.Camera lists them.
package org.linphone.mediastream.video.capture.hwconf;

import android.hardware.Camera;

public class AndroidCameraConfiguration {
	public static class AndroidCamera {
		public final int id;
		public final boolean frontFacing;

		AndroidCamera(int id, boolean frontFacing) {
			this.id = id;
			this.frontFacing = frontFacing;
		}
	}

	@SuppressWarnings("deprecation")
	public static AndroidCamera[] retrieveCameras() {
		AndroidCamera[] cameras = new AndroidCamera[Camera.getNumberOfCameras()];
		for (int id = 0; id < cameras.length; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(id, info);
			cameras[id] = new AndroidCamera(id, info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
		}
		return cameras;
	}
}
