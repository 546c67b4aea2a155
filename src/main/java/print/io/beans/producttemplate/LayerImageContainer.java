package print.io.beans.producttemplate;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import print.io.beans.GenericPhoto;

/**
 * The user's photo in an image layer: the photo, the matrix that places its bitmap (decoded with
 * bitmapManagerScale as sample size) in the layer's frame, and the bitmap drawn for the layer.
 */
public class LayerImageContainer {

	/**
	 * Writes a matrix as its nine values, so a saved or copied design keeps the placement.
	 */
	static class MatrixAdapter extends TypeAdapter<Matrix> {
		@Override
		public void write(JsonWriter out, Matrix matrix) throws IOException {
			// An Android Matrix is 3×3, so it always yields nine values.
			float[] values = new float[9];
			matrix.getValues(values);
			out.beginArray();
			for(float value : values) {
				out.value(value);
			}
			out.endArray();
		}

		@Override
		public Matrix read(JsonReader in) throws IOException {
			float[] values = new float[9];
			in.beginArray();
			// Reads exactly nine numbers. An array of another length makes the reader throw.
			for(int i = 0; i < 9; i++) {
				values[i] = (float) in.nextDouble();
			}
			in.endArray();
			Matrix matrix = new Matrix();
			matrix.setValues(values);
			return matrix;
		}
	}


	public GenericPhoto photoData;

	@JsonAdapter(MatrixAdapter.class)
	public Matrix matrix = new Matrix();

	public int bitmapManagerScale = 1;

	/**
	 * Transient, so Gson skips it. After a JSON copy it is null and must be drawn again.
	 */
	public transient Bitmap bitmap;


	public void copyFrom(LayerImageContainer other) {
		// The photo and bitmap are shared. The matrix is copied, so moving one placement does not
		// move the other.
		photoData = other.photoData;
		matrix = new Matrix(other.matrix);
		bitmapManagerScale = other.bitmapManagerScale;
		bitmap = other.bitmap;
	}
}
