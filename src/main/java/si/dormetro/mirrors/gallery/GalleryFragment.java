/*
 * Shows one gallery image per fragment, decoding the file off the main thread. newInstance stores
 * the image number in the arguments and the click listener in a static field. onCreate reads the
 * number back, and onCreateView inflates the page and attaches that shared listener.
 * onActivityCreated then starts an ImageLoadTask. The task resolves the number to a path through
 * MediaFiles, decodes it in the background and sets the bitmap only if the view is still
 * referenced.
 */
package si.dormetro.mirrors.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import si.dormetro.mirrors.R;
import si.dormetro.mirrors.objects.MediaFiles;

public final class GalleryFragment extends Fragment {
	/**
	 * One options object is shared by every decode. RGB_565 uses 2 bytes per pixel instead of 4,
	 * so a 1000x1000 image takes about 2 MB rather than 4 MB.
	 */
	private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	static {
		decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
	}
	
	private int imageNum;
	/**
	 * Static: the listener from the most recent newInstance call, or of the gallery's newest pager
	 * for pages restored without it, is the one every fragment attaches in onCreateView.
	 */
	static View.OnClickListener clickListener;
	private ImageView imageView;
	
	static GalleryFragment newInstance(int imageNum, View.OnClickListener onClickListener) {
		clickListener = onClickListener;
		GalleryFragment f = new GalleryFragment();
		Bundle args = new Bundle();
		args.putInt("num", imageNum);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the number is -1, which is still passed to MediaFiles.getPath by the
		// load task.
		imageNum = getArguments() != null ? getArguments().getInt("num") : -1;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.gallery_image, container, false);
		imageView = (ImageView) v.findViewById(R.id.gallery_imageView);
		// Reads the static listener at view-creation time, so a page recreated later gets
		// whichever listener was stored last.
		imageView.setOnClickListener(clickListener);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must run after onCreateView, because the task captures the imageView field that
		// onCreateView assigns.
		ImageLoadTask task = new ImageLoadTask(imageView);
		task.execute(new Integer[] { Integer.valueOf(imageNum) });
	}

	/**
	 * Raw AsyncTask: the parameters arrive as Object[] and are cast back to Integer[], and the
	 * result is cast to Bitmap.
	 */
	static class ImageLoadTask extends AsyncTask {

		private int imageNum = 0;

		/**
		 * Weak, so a running decode does not keep a destroyed page's view alive; showBitmap drops
		 * the result once the view is collected.
		 */
		private final WeakReference<ImageView> imageViewRef;

		@Override
		protected Object doInBackground(Object[] params) {
			return loadBitmap((Integer[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showBitmap((Bitmap) result);
		}

		public ImageLoadTask(ImageView img) {
			imageViewRef = new WeakReference<ImageView>(img);
		}

		/**
		 * Loads the bitmap of the given image number in the background
		 */
		protected Bitmap loadBitmap(Integer... opt) {
			imageNum = opt[0];
			String picture = MediaFiles.getPath(imageNum);
			// Returns null when the file cannot be decoded, and showBitmap then leaves the view
			// unchanged.
			return BitmapFactory.decodeFile(picture, decodeOptions);
		}

		/**
		 * Displays the bitmap if the image view is still alive
		 *
		 * @param bitmap
		 */
		protected void showBitmap(Bitmap bitmap) {
			if (imageViewRef != null && bitmap != null) {
				final ImageView imageView = imageViewRef.get();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}
}
