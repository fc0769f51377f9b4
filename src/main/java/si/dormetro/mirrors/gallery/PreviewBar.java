/*
 * Horizontal thumbnail strip over the MediaFiles list; each item is the media's thumbnail drawn
 * into one of four frames loaded from assets. setup must be called first: it loads the frames,
 * takes the composite size from the first image frame, and installs the adapter and click
 * listener. A video's thumbnail comes from a png beside the file, generated with FFmpeg when it
 * cannot be decoded. Image thumbnails are decoded at reduced size and passed to ImageUtils. reset
 * rebuilds the strip only when MediaFiles reports a change.
 */
package si.dormetro.mirrors.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

import si.dormetro.mirrors.R;
import si.dormetro.mirrors.recorder.encoder.FFmpeg;
import si.dormetro.mirrors.objects.HorizontalListView;
import si.dormetro.mirrors.objects.MediaFiles;
import si.dormetro.mirrors.utils.ImageUtils;

/**
 * Thumbnail bar; the frames drawn around the thumbnails are loaded from assets.
 */

public final class PreviewBar extends HorizontalListView
    {
    private final static String logTag = PreviewBar.class.getSimpleName();

    private static final String
        frameDir = "previewBar" + File.separator;

    /**
     * Static, so they are shared by all instances, and each setup reloads them. Index n holds the
     * asset numbered n+1.
     */
    private final static Bitmap[]
        imageFrames = new Bitmap[4], videoFrames = new Bitmap[4];

    // size of the frame bitmaps
	private static int frameWidth, frameHeight;

	private Context context;
    private ThumbnailAdapter thumbnailAdapter;


    public PreviewBar(Context context, AttributeSet attrs)
	    {
        super(context, attrs);
        this.context = context;
        }


    public void setup(AdapterView.OnItemClickListener clickListener)
        {
        loadFrames();
	    // Every composed thumbnail takes the size of the first image frame, and the other frames
	    // are drawn from the top-left corner onto it.
	    frameHeight = imageFrames[0].getHeight();
	    frameWidth = imageFrames[0].getWidth();

        setAdapter(thumbnailAdapter = new ThumbnailAdapter());
        setOnItemClickListener(clickListener);
        }


    private void loadFrames()
        {
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        // RGB_565 takes two bytes per pixel instead of the four of ARGB_8888.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;

        for (int i = 0; i < 4; i++)
            {
            final String path = "image.frame." + (i + 1) + ".png";
            InputStream is = ImageUtils.openAsset(context, frameDir + path);
            imageFrames[i] = BitmapFactory.decodeStream(is, null, opts);
            // closeQuietly accepts a null stream and swallows errors on close.
            IOUtils.closeQuietly(is);
            }

        for (int i = 0; i < 4; i++)
            {
            final String path = "video.frame." + (i + 1) + ".png";
            InputStream is = ImageUtils.openAsset(context, frameDir + path);
            videoFrames[i] = BitmapFactory.decodeStream(is, null, opts);
            IOUtils.closeQuietly(is);
            }
        }


    /**
     * Rebuilds the thumbnails when the media list has changed.
     */
    public void reset()
        {
        // notifyDataSetInvalidated makes the list drop its views and rebuild them from getCount
        // and getView.
        if (MediaFiles.consumeRefreshFlag())
            thumbnailAdapter.notifyDataSetInvalidated();
        }


	private static class ThumbnailAdapter extends BaseAdapter
	    {
	    /**
	     * One canvas serves every composition and is pointed at the new bitmap each time with
	     * setBitmap. getView runs on the UI thread, so compositions do not overlap.
	     */
	    private final Canvas canvas = new Canvas();


	    public int getCount()
	        { return MediaFiles.count(); }

	    public Object getItem(int position)
	        { return MediaFiles.getPath(position); }

	    public long getItemId(int position)
	        { return position; }


	    public View getView(final int i, View view, ViewGroup viewGroup)
	        {
	        final Context context = viewGroup.getContext();

	        ImageView imageView;

	        // A new holder tags its ImageView with itself, which is how a recycled view gives back
	        // its holder.
	        if (view == null)
	            {
	            ThumbnailHolder holder = new ThumbnailHolder(context);
	            imageView = holder.imageView;
	            }
	        else
	            {
	            ThumbnailHolder holder = (ThumbnailHolder) view.getTag();
	            imageView = holder.imageView;
	            }

	        // A new bitmap is composed on each call, recycled views included. A null result leaves
	        // the image empty.
	        final Bitmap thumbnailWithFrame = composeThumbnail(i, context);
	        imageView.setImageBitmap(thumbnailWithFrame);
	        return imageView;
	        }


	    /**
	     * Loads the thumbnail of an image file or the png thumbnail of a video.
	     * @return thumbnail drawn inside its frame, or null
	     */
	    private Bitmap composeThumbnail(int position, Context context)
	        {
	        Bitmap thumbnail;
            MediaFiles.MediaItem media = MediaFiles.getMedia(position);

            final String path;
            // Example: for clip.mp4 the thumbnail is read from clip.mp4.png beside it.
            if (media.isVideo)
                path = media.file.getAbsolutePath() + ".png";
            else
                path = media.file.getAbsolutePath();

            thumbnail = BitmapFactory.decodeFile(path);
            if (thumbnail == null)
                {
                if (media.isVideo)
                    {
                    // create the missing png thumbnail from the video
                    FFmpeg handler = FFmpeg.getInstance(context.getApplicationContext());
                    // The png is generated only when decoding it failed. If it still cannot be
                    // decoded, or ffmpeg could not be installed, the position gets no thumbnail.
                    if (handler != null)
                        handler.saveThumbnail(media.file.getName(), path);

                    thumbnail = BitmapFactory.decodeFile(path);
                    }
                else
                    thumbnail = loadThumbnail(MediaFiles.getFile(position), 101);

                // Both branches can still fail; the position is then shown without an image.
                if (thumbnail == null)
                    return null;
                }

            // compose thumbnail with frame
			final Bitmap thumbnailWithFrame =
				Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);

	        canvas.setBitmap(thumbnailWithFrame);
	        // The thumbnail is drawn at offset 20,51 inside the frame and then recycled, since
	        // only the composite is kept.
	        canvas.drawBitmap(thumbnail, 20, 51, null);
	        thumbnail.recycle();

	        // draw frame
	        final int framePos = position % 4;
            // Frames cycle by position: position 6 uses index 2, the third png of the video or
            // image set.
            final Bitmap[] bitmaps = media.isVideo ? videoFrames : imageFrames;
	        canvas.drawBitmap(bitmaps[framePos], 0, 0, null);

	        return thumbnailWithFrame;
	        }


	    private Bitmap loadThumbnail(File file, int reqWidth)
	        {
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        // 480 / 101 is 4 in integer arithmetic, so the file is decoded at a quarter of its
	        // width and height. The result is then handed to ImageUtils.saveThumbnail with 101.
	        options.inSampleSize = 480 / reqWidth;
	        options.inPreferredConfig = Bitmap.Config.RGB_565;

	        Bitmap bBig = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	        if (bBig == null)
	            return null;

	        final Bitmap bSmall = ImageUtils.saveThumbnail(
	        	file.getName(), 101, bBig);
	        bBig.recycle();
	        return bSmall;
	        }

	    private static class ThumbnailHolder
	        {
	        ImageView imageView;

	        public ThumbnailHolder(Context context)
	            {
	            imageView = new ImageView(context);
	            imageView.setTag(this);
	            imageView.setAdjustViewBounds(true);
	            // With adjustViewBounds, the max width taken from the bar's height dimension caps
	            // the width while the aspect ratio is kept.
	            final int width = (int) context.getResources().getDimension(R.dimen.previewBarHeight);
	            imageView.setMaxWidth(width);
	            }
	        }
	    }
    }
