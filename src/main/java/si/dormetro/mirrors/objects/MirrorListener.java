package si.dormetro.mirrors.objects;

import java.io.File;

/**
 * Capture, sharing and lifecycle callbacks. onFileReady receives a File while onShare receives a
 * path string.
 */
public interface MirrorListener {
	public void onCaptureStart();
	public void onFileReady(File file);
	public void onShare(String file);
	public void onCaptureStop();
	public void onPause2();
	public void onResume2();
	public void onFacebook();
}
