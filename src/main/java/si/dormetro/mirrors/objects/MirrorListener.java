package si.dormetro.mirrors.objects;

import java.io.File;

/**
 * Callbacks of the mirror scene: screen state, mirror name, recording and the promo packs.
 */
public interface MirrorListener {
	public void onScreenStateChanged();
	public void onFileReady(File file);
	public void onMirrorChanged(String name);
	public void onPurchase();
	public void onRecordingStopped();
	public void onRecordingStarted();
	public void onFacebook();
}
