/*
 * Reads and writes whole text files as UTF-8 through the Context's private file streams; a missing
 * file reads as null, and a failed write returns false instead of throwing.
 */
package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Text files in the app's private storage.
 */
public class FileStore {

	/**
	 * @return the file's text, or null when the file does not exist.
	 */
	public static String readFile(Context context, String filename) throws IOException {
		InputStream in;
		try {
			in = context.openFileInput(filename);
		} catch (FileNotFoundException e) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) != -1;) {
				out.write(buffer, 0, count);
			}
			// Decoding only after all bytes are collected keeps a multi-byte character that spans
			// two reads intact.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	public static boolean writeFile(Context context, String filename, String text) {
		try {
			// MODE_PRIVATE replaces any earlier content of the file.
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
