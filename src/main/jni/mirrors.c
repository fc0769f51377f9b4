/*
 * Image conversions of the mirrors: the camera's NV21 frame into RGBA, a mirror's
 * transformation of that frame, and RGBA into planar YUV 4:2:0 for the video.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

#define FRAME_WIDTH 640
#define FRAME_HEIGHT 480
#define OUT_HEIGHT 320

static int yR[256], yG[256], yB[256];
static int uR[256], uG[256], uB[256];
static int vR[256], vG[256], vB[256];

static inline uint8_t clamp(int v)
{
	return v < 0 ? 0 : (v > 255 ? 255 : v);
}

/* NV21: the Y plane, then interleaved V and U at half resolution. Full-range BT.601. */
JNIEXPORT void JNICALL Java_si_dormetro_mirrors_utils_ImageUtils_yuvToRgbJNI(JNIEnv *env, jclass cls,
		jbyteArray data, jint width, jint height, jint frameSize, jobject rgbaBuffer, jint cameraId)
{
	uint8_t *rgba = (*env)->GetDirectBufferAddress(env, rgbaBuffer);
	uint8_t *yuv = (uint8_t *) (*env)->GetPrimitiveArrayCritical(env, data, NULL);
	const uint8_t *vu = yuv + frameSize;
	for (int y = 0; y < height; y++) {
		for (int x = 0; x < width; x++) {
			const int lum = yuv[y * width + x];
			const int v = vu[(y >> 1) * width + (x & ~1)] - 128;
			const int u = vu[(y >> 1) * width + (x & ~1) + 1] - 128;
			uint8_t *out = rgba + 4 * (y * width + x);
			out[0] = clamp(lum + ((359 * v) >> 8));
			out[1] = clamp(lum - ((88 * u + 183 * v) >> 8));
			out[2] = clamp(lum + ((454 * u) >> 8));
			out[3] = 255;
		}
	}
	(*env)->ReleasePrimitiveArrayCritical(env, data, yuv, JNI_ABORT);
}

/*
 * For each output pixel of 480x320, row by row, the pack holds the little-endian 32-bit index
 * of its source pixel in the 640x480 frame; an index outside the frame gives transparent black.
 * The low-resolution output, 240x160, takes every second row and column.
 */
JNIEXPORT void JNICALL Java_si_dormetro_mirrors_utils_ImageUtils_transformPictureJNI(JNIEnv *env, jclass cls,
		jobject frameBuffer, jbyteArray packData, jobject outBuffer, jint frameSize, jint outWidth, jboolean isHighRes)
{
	const uint32_t *frame = (*env)->GetDirectBufferAddress(env, frameBuffer);
	uint32_t *out = (*env)->GetDirectBufferAddress(env, outBuffer);
	const uint8_t *pack = (uint8_t *) (*env)->GetPrimitiveArrayCritical(env, packData, NULL);
	const int step = isHighRes ? 1 : 2;
	for (int y = 0; y < OUT_HEIGHT; y += step) {
		for (int x = 0; x < outWidth; x += step) {
			const uint8_t *p = pack + 4 * (y * outWidth + x);
			const int32_t index = (int32_t) (p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24);
			*out++ = index >= 0 && index < FRAME_WIDTH * FRAME_HEIGHT ? frame[index] : 0;
		}
	}
	(*env)->ReleasePrimitiveArrayCritical(env, packData, (void *) pack, JNI_ABORT);
}

/* Limited-range BT.601 coefficients, scaled by 256. */
JNIEXPORT void JNICALL Java_si_dormetro_mirrors_utils_ImageUtils_initTabJNI(JNIEnv *env, jclass cls)
{
	for (int i = 0; i < 256; i++) {
		yR[i] = 66 * i; yG[i] = 129 * i; yB[i] = 25 * i;
		uR[i] = -38 * i; uG[i] = -74 * i; uB[i] = 112 * i;
		vR[i] = 112 * i; vG[i] = -94 * i; vB[i] = -18 * i;
	}
}

/* RGBA into planar YUV 4:2:0: the Y plane, then U, then V, each chroma sample from a 2x2 block. */
JNIEXPORT void JNICALL Java_si_dormetro_mirrors_utils_ImageUtils_rgbaToYuv420pJNI(JNIEnv *env, jclass cls,
		jobject rgbaBuffer, jbyteArray data, jint width, jint height)
{
	const uint8_t *rgba = (*env)->GetDirectBufferAddress(env, rgbaBuffer);
	uint8_t *yuv = (uint8_t *) (*env)->GetPrimitiveArrayCritical(env, data, NULL);
	uint8_t *uPlane = yuv + width * height;
	uint8_t *vPlane = uPlane + width * height / 4;
	for (int y = 0; y < height; y++) {
		for (int x = 0; x < width; x++) {
			const uint8_t *p = rgba + 4 * (y * width + x);
			yuv[y * width + x] = ((yR[p[0]] + yG[p[1]] + yB[p[2]] + 128) >> 8) + 16;
		}
	}
	for (int y = 0; y < height; y += 2) {
		for (int x = 0; x < width; x += 2) {
			int r = 0, g = 0, b = 0;
			for (int dy = 0; dy < 2; dy++) {
				for (int dx = 0; dx < 2; dx++) {
					const uint8_t *p = rgba + 4 * ((y + dy) * width + x + dx);
					r += p[0]; g += p[1]; b += p[2];
				}
			}
			r >>= 2; g >>= 2; b >>= 2;
			const int i = (y / 2) * (width / 2) + x / 2;
			uPlane[i] = ((uR[r] + uG[g] + uB[b] + 128) >> 8) + 128;
			vPlane[i] = ((vR[r] + vG[g] + vB[b] + 128) >> 8) + 128;
		}
	}
	(*env)->ReleasePrimitiveArrayCritical(env, data, yuv, 0);
}
