/* AHRS: fuses the sensors' readings into the phone's orientation for the viewport */
#include <jni.h>
#include <math.h>
#include <time.h>

#define NO_GYRO -999.9f
#define ATTITUDE_SHARE 0.02f
#define MAX_GAP 1.0	/* seconds */

/* w, x, y, z: turns screen axes into east-north-up axes */
static float q[4];
static double lastTime = -1;

static void normalise(float *v, int n)
{
	float length = 0;
	int i;
	for (i = 0; i < n; i++)
		length += v[i] * v[i];
	length = sqrtf(length);
	for (i = 0; i < n; i++)
		v[i] /= length;
}

static void cross(const float *a, const float *b, float *c)
{
	c[0] = a[1] * b[2] - a[2] * b[1];
	c[1] = a[2] * b[0] - a[0] * b[2];
	c[2] = a[0] * b[1] - a[1] * b[0];
}

/* The attitude from gravity and the field, as a quaternion */
static void attitude(float *acc, float *mag, float *a)
{
	float r[3][3], k[4][4];
	int i, j, m = 0;
	cross(mag, acc, r[0]);
	normalise(r[0], 3);
	normalise(acc, 3);
	cross(acc, r[0], r[1]);
	normalise(r[1], 3);
	for (i = 0; i < 3; i++)
		r[2][i] = acc[i];

	/* k[i][j] = 4 a[i] a[j]; the row with the largest diagonal gives a */
	k[0][0] = 1 + r[0][0] + r[1][1] + r[2][2];
	k[1][1] = 1 + r[0][0] - r[1][1] - r[2][2];
	k[2][2] = 1 - r[0][0] + r[1][1] - r[2][2];
	k[3][3] = 1 - r[0][0] - r[1][1] + r[2][2];
	k[0][1] = r[2][1] - r[1][2];
	k[0][2] = r[0][2] - r[2][0];
	k[0][3] = r[1][0] - r[0][1];
	k[1][2] = r[0][1] + r[1][0];
	k[1][3] = r[0][2] + r[2][0];
	k[2][3] = r[1][2] + r[2][1];
	for (i = 0; i < 4; i++) {
		for (j = 0; j < i; j++)
			k[i][j] = k[j][i];
		if (k[i][i] > k[m][m])
			m = i;
	}
	for (i = 0; i < 4; i++)
		a[i] = k[m][i];
	normalise(a, 4);
}

JNIEXPORT void JNICALL Java_fi_solnotec_gyrocompass_Compass_updateKanziViewport(JNIEnv *env, jobject thiz,
		jfloat accX, jfloat accY, jfloat accZ, jfloat magX, jfloat magY, jfloat magZ,
		jfloat gyroX, jfloat gyroY, jfloat gyroZ, jfloat noGyro,
		jfloat q1, jfloat q2, jfloat q3, jstring currentTime)
{
	float acc[3], mag[3], a[4], p[4], dt, sign;
	double time;
	int i;
	jobject view;
	struct timespec now;

	clock_gettime(CLOCK_MONOTONIC, &now);
	time = now.tv_sec + now.tv_nsec * 1e-9;
	dt = time - lastTime;

	acc[0] = accX; acc[1] = accY; acc[2] = accZ;
	mag[0] = magX; mag[1] = magY; mag[2] = magZ;
	attitude(acc, mag, a);

	if (noGyro == NO_GYRO || lastTime < 0 || dt > MAX_GAP) {
		for (i = 0; i < 4; i++)
			q[i] = a[i];
	} else {
		/* turn by the gyro rates: q += q * (0, gyro) * dt / 2 */
		p[0] = -q[1] * gyroX - q[2] * gyroY - q[3] * gyroZ;
		p[1] = q[0] * gyroX + q[2] * gyroZ - q[3] * gyroY;
		p[2] = q[0] * gyroY - q[1] * gyroZ + q[3] * gyroX;
		p[3] = q[0] * gyroZ + q[1] * gyroY - q[2] * gyroX;
		/* and a little toward the attitude, with the sign nearer to it */
		sign = q[0] * a[0] + q[1] * a[1] + q[2] * a[2] + q[3] * a[3] < 0 ? -1 : 1;
		for (i = 0; i < 4; i++) {
			q[i] += p[i] * dt / 2;
			q[i] += (sign * a[i] - q[i]) * ATTITUDE_SHARE;
		}
		normalise(q, 4);
	}
	lastTime = time;

	view = (*env)->CallObjectMethod(env, thiz, (*env)->GetMethodID(env,
			(*env)->GetObjectClass(env, thiz), "getView", "()Lcom/rightware/kanzi/KanziView;"));
	(*env)->CallVoidMethod(env, view, (*env)->GetMethodID(env,
			(*env)->GetObjectClass(env, view), "setOrientation", "(FFFF)V"), q[0], q[1], q[2], q[3]);
}
