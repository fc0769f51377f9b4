/*
 * Copies an input stream into a file, then sets the file's executable and readable flags. install
 * is a thin wrapper that returns true or throws.
 */
package si.dormetro.mirrors.recorder.encoder;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BinaryInstaller {

	private static int cachedVersion = -1;
	private static String filePermissions = "700";
	private static final String TAG = BinaryInstaller.class.getSimpleName();

	File installFolder;

	Context context;

	public BinaryInstaller(Context context, File installFolder){
		this.installFolder = installFolder;
		this.context = context;
	}

	public boolean install(InputStream is, File outPath, boolean executable) throws IOException, FileNotFoundException {

		copyStream(is, outPath, executable);

		return true;

	}

	private static boolean copyStream(InputStream stm, File outFile, boolean executable) throws IOException
	{
		// 32 * 1008 = 32256-byte copy buffer.
		byte buf[] = new byte[32 * 1008];
		OutputStream stmOut = new FileOutputStream(outFile);
		try
		{
			for (;;)
			{
				int bytecount = stm.read(buf);
				if (bytecount < 0)
					break;
				stmOut.write(buf, 0, bytecount);
			}
		}
		finally
		{
			// Both streams are closed even if a read or write fails, so the caller's input stream
			// is always consumed and closed here.
			stmOut.close();
			stm.close();
		}

		// The flags are applied only after a full copy. Their boolean results are ignored.
		outFile.setExecutable(executable);
		outFile.setReadable(true);
		
		return true;
	}
}
