/*
 * Holds a static, lazily loaded list of saved media files and exposes it by display position.
 * loadFiles lists the mirrors directory and keeps only files named mirrors_ with a png or mp4
 * extension, deleting any file under 100 bytes while filtering, then sorts the rest. Positions
 * count from the end of the list, so position 0 is the last entry. invalidate forces a reload on
 * the next access, and changes set refreshNeeded for consumeRefreshFlag.
 */
package si.dormetro.mirrors.objects;

import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.FilenameUtils;

import si.dormetro.mirrors.utils.ImageUtils;

public class MediaFiles {
	
	public static class MediaItem {
		public final boolean isVideo;
		public final File file;
		public MediaItem(boolean isVideo, File file) {
			super();
			this.isVideo = isVideo;
			this.file = file;
		}
	}
	private static ArrayList<File> files;

	private static final String TAG = MediaFiles.class.getSimpleName();
	private static boolean refreshNeeded;

	/**
	 * Refresh flag needed for ListView data refresh.
	 * 
	 * @return Value of flag, then reset
	 */
	public static boolean consumeRefreshFlag() {
		// Only the first caller after a change sees true.
		boolean r = refreshNeeded;

		refreshNeeded = false;

		return r;
	}

	private static void loadFiles() {
		// Get source file
		File[] files = ImageUtils.getMirrorsDirectory().listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				if(pathname.isDirectory())
					return false;
				
				// Small files are deleted as a side effect of listing, before their names are
				// checked.
				if(pathname.length() < 100){
					pathname.delete();
					return false;
				}
				
				String name = pathname.getName();
				
				if(!name.startsWith("mirrors_"))
					return false;

				String ext = FilenameUtils.getExtension(name).toLowerCase();
				
				if(ext.equals("png") || ext.equals("mp4"))
					return true;
				
				return false;
			}
		});

		// Check for list content
		if (files != null) {
			// Files sort by path, so within this one directory the names decide the order.
			Arrays.sort(files);
			MediaFiles.files = new ArrayList<File>(Arrays.asList(files));
		} else {
			// listFiles gives null when the directory cannot be listed; that case becomes an empty
			// list.
			MediaFiles.files = new ArrayList<File>();
		}
	}

	public static void addFile(File path) {
		// A fresh listing already holds the new file. Otherwise it is appended without
		// re-sorting, so the new file becomes position 0.
		if(files == null) {
			loadFiles();
		} else {
			files.add(path);
		}
		refreshNeeded = true;
	}

	public static String getPath(int location) {
		if(files == null) {
			loadFiles();
		}
		return getFile(location).getAbsolutePath();
	}
	
	public static File getFile(int location){
		// The list is loaded through count. E.g. with 5 files, location 0 reads index 4 and
		// location 4 reads index 0.
		int index = count() - 1 - location;
		return files.get(index);
	}
	
	public static MediaItem getMedia(int location){
		if(files == null) {
			loadFiles();
		}
		int index = count() - 1 - location;
		// The returned file is the thumbnail of the same name in the thumbnails directory, not the
		// media file itself; video is decided by ".mp4" appearing in the name.
		File file = new File(ImageUtils.getThumbnailsDirectory(),files.get(index).getName());
		if(file.getName().toLowerCase().contains(".mp4")){
			return new MediaItem(true, file);
		}else{
			return new MediaItem(false, file);
		}
	}

	public static boolean deleteFile(int pos) {
		if(files == null) {
			loadFiles();
		}
		
		boolean result = false;
		
		try {
			// Any exception, such as an out-of-range pos, leaves result false and the list
			// unchanged.
			int index = count() - 1 - pos;
			result = ImageUtils.deleteFile(files.get(index));
			files.remove(index);
			refreshNeeded = true;
			
			// Once the entry is removed, true is returned whatever ImageUtils.deleteFile reported.
			result = true;
		} catch (Exception e) {
			
		}
		return result;
	}

	public static int count() {
		if(files == null) {
			loadFiles();
		}

		return files.size();
	}

	public static boolean isVideo(int position) {
		try {
			// Errors such as an out-of-range position are logged and reported as not a video.
			String extension = FilenameUtils.getExtension(getFile(position).getPath());
			
			if(extension.equalsIgnoreCase("mp4")) {
				return true;
			} else {
				return false;
			}
			
		} catch (Exception e) {
			Log.e(TAG, "isVideo::" + e);
		}
		
		return false;
	}

	public static void invalidate() {
		files = null;
	}
}
