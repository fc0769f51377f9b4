/*
 * Slides this screen in from the bottom, binds four image views and starts a loop on the main
 * thread that swaps face images into them every half second. onDestroy cancels the loop. The close
 * button goes through the normal Back path.
 */
package si.dormetro.mirrors.ad;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import java.util.Random;

import si.dormetro.mirrors.R;

/**
 * Shows four face slots. Every 500 ms, until the screen is destroyed, one slot gets the next of
 * the 14 faces, in order.
 */
public class FbUnlockActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Entry pair for the screen; onPause plays the matching exit pair.
        overridePendingTransition(R.anim.bottom2top, R.anim.hold);
        setContentView(R.layout.activity_fbunlock);
        bindViews();
        startFaceCycle();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	overridePendingTransition(R.anim.hold, R.anim.top2bottom);
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Removing all callbacks stops the self-reposting runnable; without it the loop keeps
    	// running and keeps this Activity reachable through the anonymous Runnable.
    	handler.removeCallbacksAndMessages(null);
    }
    
    private final ImageView[] faceViews = new ImageView[4];
    
    private final int[] faceResIds = new int[] {
    	R.drawable.superpack_face_1,
    	R.drawable.superpack_face_2,
    	R.drawable.superpack_face_3,
    	R.drawable.superpack_face_4,
    	R.drawable.superpack_face_5,
    	R.drawable.superpack_face_6,
    	R.drawable.superpack_face_7,
    	R.drawable.superpack_face_8,
    	R.drawable.superpack_face_9,
    	R.drawable.superpack_face_10,
    	R.drawable.superpack_face_11,
    	R.drawable.superpack_face_12,
    	R.drawable.superpack_face_13,
    	R.drawable.superpack_face_14,
    };

	/**
	 * Index of the next face to show, kept in 0..13 by the wrap in the loop.
	 */
	private int currentFace;
	private int activeSlot;
	/**
	 * Created during construction on the main thread, so it posts to the main looper and the loop
	 * may touch views directly.
	 */
	private final Handler handler = new Handler();
    
    private void startFaceCycle() {
    	final Random rnd = new Random();
    	handler.post(new Runnable() {
			@Override
			public void run() {
				
				// The first run puts face 1 in slot 0. After index 13 the counter wraps, so the
				// 15th run shows face 1 again.
				faceViews[activeSlot].setImageResource(faceResIds[currentFace++]);
				if (currentFace >= faceResIds.length) {
					currentFace = 0;
				}
				// The next slot is random and may repeat, so a slot can keep an old face for
				// several ticks.
				activeSlot = rnd.nextInt(4);
				handler.postDelayed(this, 500);
			}
		});
    }
    
    private void bindViews() {
    	faceViews[0] = (ImageView) findViewById(R.id.fbunlock_iv1);
    	faceViews[1] = (ImageView) findViewById(R.id.fbunlock_iv2);
    	faceViews[2] = (ImageView) findViewById(R.id.fbunlock_iv3);
    	faceViews[3] = (ImageView) findViewById(R.id.fbunlock_iv4);
    }

	/**
	 * Takes a View so it can serve as a click handler.
	 */
	public void onClose(final View _view) {
		onBackPressed();
	}
}
