/*
 * Stand-in for the maker's native EQ library (libEQUtils), which cannot be had.
 * com.garverio.equtils.EQUtils.getSettingGains(int[] types, int[] flags, double[] gains, int freq_number)
 * answers one int per band, in one plain conversion: a band that is on (flag 1) and of type 1
 * (the only type the plugin uses) gives its gain in tenths of a dB, rounded; any other band gives 0.
 */
#include <jni.h>
#include <math.h>

JNIEXPORT jintArray JNICALL
Java_com_garverio_equtils_EQUtils_getSettingGains(JNIEnv *env, jobject self, jintArray types,
                                                 jintArray flags, jdoubleArray gains, jint freq_number)
{
    jsize nt = (*env)->GetArrayLength(env, types);
    jsize nf = (*env)->GetArrayLength(env, flags);
    jsize ng = (*env)->GetArrayLength(env, gains);
    jint *t = (*env)->GetIntArrayElements(env, types, NULL);
    jint *f = (*env)->GetIntArrayElements(env, flags, NULL);
    jdouble *g = (*env)->GetDoubleArrayElements(env, gains, NULL);
    jintArray out = (*env)->NewIntArray(env, freq_number);
    for (jint i = 0; i < freq_number; i++) {
        jint v = 0;
        if (i < nt && i < nf && i < ng && t[i] == 1 && f[i] == 1) {
            v = (jint) lround(g[i] * 10.0);
        }
        (*env)->SetIntArrayRegion(env, out, i, 1, &v);
    }
    (*env)->ReleaseIntArrayElements(env, types, t, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, flags, f, JNI_ABORT);
    (*env)->ReleaseDoubleArrayElements(env, gains, g, JNI_ABORT);
    return out;
}
