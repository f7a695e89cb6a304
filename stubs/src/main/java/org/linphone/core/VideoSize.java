// Stands in for the linphone library (LinphoneCore 3.x Java API): a video frame size.
package org.linphone.core;

public final class VideoSize {
	public static final VideoSize VIDEO_SIZE_QCIF = new VideoSize(176, 144);
	public static final VideoSize VIDEO_SIZE_QVGA = new VideoSize(320, 240);
	public static final VideoSize VIDEO_SIZE_CIF = new VideoSize(352, 288);
	public static final VideoSize VIDEO_SIZE_VGA = new VideoSize(640, 480);
	public static final VideoSize VIDEO_SIZE_720P = new VideoSize(1280, 720);

	public int width;
	public int height;

	public VideoSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public String toString() {
		return "vsize=" + width + "x" + height;
	}
}
