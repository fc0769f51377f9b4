/*
 * A dynamic proxy answers every GL10 and GL11 call through invoke, so renderer code can run
 * without a GL context. Only a few calls have an effect: glViewport and glFrustumf store what the
 * matrix queries later return, and glTexSubImage2D keeps its buffer and size, while every other
 * call does nothing.
 */
package si.dormetro.mirrors;

import android.opengl.Matrix;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * GL10 and GL11 for tests, where Robolectric has no EGL surface: keeps the projection and the
 * viewport for the matrix queries, and the last texture upload.
 */
final class TestGL implements InvocationHandler {
	final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class, GL11.class }, this);
	private final float[] projection = new float[16];
	private final int[] viewport = new int[4];
	ByteBuffer upload;
	int uploadWidth, uploadHeight;

	@Override
	public Object invoke(Object proxy, Method method, Object[] a) {
		switch (method.getName()) {
		case "glViewport":
			for (int i = 0; i < 4; i++)
				viewport[i] = (Integer) a[i];
			break;
		case "glFrustumf":
			Matrix.frustumM(projection, 0, (Float) a[0], (Float) a[1], (Float) a[2], (Float) a[3], (Float) a[4], (Float) a[5]);
			break;
		case "glGetIntegerv":
			// Any glGetIntegerv query gets the stored viewport, whichever name it asks for.
			System.arraycopy(viewport, 0, (int[]) a[1], (Integer) a[2], 4);
			break;
		case "glGetFloatv":
			// Other matrices, such as the model-view, are read back as identity.
			if ((Integer) a[0] == GL11.GL_PROJECTION_MATRIX)
				System.arraycopy(projection, 0, (float[]) a[1], (Integer) a[2], 16);
			else
				Matrix.setIdentityM((float[]) a[1], (Integer) a[2]);
			break;
		case "glTexSubImage2D":
			uploadWidth = (Integer) a[4];
			uploadHeight = (Integer) a[5];
			upload = (ByteBuffer) a[8];
			break;
		}
		return method.getReturnType() == int.class ? (Object) 0 : null;
	}
}
