package si.dormetro.mirrors.gl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Builds the mirror quad and its reflection and stores the buffers in MirrorScene's static
 * fields. Must run before those are drawn.
 */
class MirrorGeometry {
	static float[] textureCoords;
	static float[] reflectedTextureCoords;
	static float[] mirroredTextureCoords;
	static float[] mirroredReflectedTextureCoords;

	public static void initBuffers() {
		float width = 0.5f; 
		float height = 0.75f;
		float[] vertices = { -width,  height,  0.0f,  // 0, Top Left
				width,  height,  0.0f,    // 1, Top Right
				-width, -height,  0.0f,    // 2, Bottom Left
				width, -height,  0.0f};    // 3, Bottom Right
		// Gap between the quad's bottom edge and the reflection. The reflection spans y -0.8 to
		// -1.5, 0.7 tall against the quad's 1.5.
		float shadow = 0.05f;
		float[] verticesReflection = { -width,  -height - shadow,  0.0f,  // 0, Top Left
				width,  -height - shadow,  0.0f,    // 1, Top Right
				-width, -(height+height),  0.0f,    // 2, Bottom Left
				width, -(height+height),  0.0f};    // 3, Bottom Right

		// width and height are reused here as texture-space extents.
		width = 0.9375f;
		height = 0.625f;
		float[] texture = {		// Mapping coordinates for the vertices
				0.0f,  height, // top left     (V2)
				0.0f, 0.0f, // bottom left  (V1)
				width,  height, // top right    (V4)
				width, 0.0f  // bottom right (V3)
		};

		// u runs from 0.9375 down to 2*0.9375/3 = 0.625, so the reflection shows a reversed strip
		// of the image.
		float[] textureReflection = {		// Mapping coordinates for the vertices
				width,  height, // top left     (V2)
				width, 0.0f, // bottom left  (V1)
				2.0f*width/3.0f,  height, // top right    (V4)
				2.0f*width/3.0f, 0.0f  // bottom right (V3)
		};
		
		// The mirrored variants swap the v values, flipping the image vertically.
		float[] textureMirrored = {		// Mapping coordinates for the vertices
				0.0f,  0.0f, // top left     (V2)
				0.0f, height, // bottom left  (V1)
				width,  0.0f, // top right    (V4)
				width, height  // bottom right (V3)
		};

		float[] textureMirroredReflection = {		// Mapping coordinates for the vertices
				width,  0.0f, // top left     (V2)
				width, height, // bottom left  (V1)
				2.0f*width/3.0f,  0.0f, // top right    (V4)
				2.0f*width/3.0f, height  // bottom right (V3)
		}; 
		MirrorScene.quadVertices = toFloatBuffer(vertices);
		MirrorScene.overlayVertices = toFloatBuffer(verticesReflection);
		MirrorScene.quadTexCoords = toFloatBuffer(texture);
		MirrorScene.flippedTexCoords = toFloatBuffer(texture);
		MirrorScene.overlayTexCoords = toFloatBuffer(textureReflection);

		// Grey on the top two vertices and black on the bottom two, in the vertex order above.
		MirrorScene.overlayColors = toFloatBuffer(new float[] {
				0.5f, 0.5f, 0.5f, 1.0f,
				0.5f, 0.5f, 0.5f, 1.0f,
				0.0f, 0.0f, 0.0f, 1.0f,
				0.0f, 0.0f, 0.0f, 1.0f
		});
		textureCoords = texture;
		reflectedTextureCoords = textureReflection;
		mirroredTextureCoords = textureMirrored;
		mirroredReflectedTextureCoords = textureMirroredReflection;
	}

	private static FloatBuffer toFloatBuffer(float[] array) {
		int bytesPerFloat = Float.SIZE / 8;
		// GL needs a direct buffer in native order, with Float.SIZE/8 = 4 bytes per float. clear()
		// resets the position to 0 after put has advanced it, so GL reads from the start.
		return (FloatBuffer) ByteBuffer.allocateDirect(array.length * bytesPerFloat).order(ByteOrder.nativeOrder()).asFloatBuffer().put(array).clear();
	}

}
