/* Stand-in for the host program's native library libAnatellaJDBC, which can't be had here.
 * getJDBCClassUrlUserPassSQL(i, path) reads the request file at path: lines 1 to 8 are
 * class, url, user, password, sql, mode, notUseInt64, numIsFloat; every further line is one
 * more statement, handed out by getJDBCSQL and getJDBCSQL2. What the program hands back is
 * printed: headers, rows and row counts on standard output, stack traces on standard error. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static FILE *request;
static char *colTypes;
static jsize nCols;

/* The next line of the request without its line end, or NULL when none is left. */
static jstring nextLine(JNIEnv *env) {
  static char *line;
  static size_t size;
  if (getline(&line, &size, request) < 0) return NULL;
  line[strcspn(line, "\r\n")] = 0;
  return (*env)->NewStringUTF(env, line);
}

static void printString(JNIEnv *env, jstring s) {
  if (!s) { fputs("NULL", stdout); return; }
  const char *c = (*env)->GetStringUTFChars(env, s, NULL);
  fputs(c, stdout);
  (*env)->ReleaseStringUTFChars(env, s, c);
  (*env)->DeleteLocalRef(env, s);
}

JNIEXPORT jobjectArray JNICALL Java_AnatellaInterface_getJDBCClassUrlUserPassSQL(JNIEnv *env, jobject self, jint i, jstring s) {
  const char *path = (*env)->GetStringUTFChars(env, s, NULL);
  request = fopen(path, "r");
  if (!request) { perror(path); exit(1); }
  (*env)->ReleaseStringUTFChars(env, s, path);
  jobjectArray vs = (*env)->NewObjectArray(env, 8, (*env)->FindClass(env, "java/lang/String"), NULL);
  for (int k = 0; k < 8; k++) {
    jstring v = nextLine(env);
    (*env)->SetObjectArrayElement(env, vs, k, v ? v : (*env)->NewStringUTF(env, ""));
  }
  return vs;
}

JNIEXPORT jstring JNICALL Java_AnatellaInterface_getJDBCSQL(JNIEnv *env, jobject self) {
  return nextLine(env);
}

JNIEXPORT jstring JNICALL Java_AnatellaInterface_getJDBCSQL2(JNIEnv *env, jobject self, jlong n) {
  printf("%lld\n", (long long) n);
  return nextLine(env);
}

JNIEXPORT void JNICALL Java_AnatellaInterface_sendMeta(JNIEnv *env, jobject self, jobjectArray names, jcharArray types) {
  nCols = (*env)->GetArrayLength(env, types);
  colTypes = malloc(nCols + 1);
  jchar *t = (*env)->GetCharArrayElements(env, types, NULL);
  for (jsize k = 0; k < nCols; k++) {
    if (k) putchar('\t');
    printString(env, (*env)->GetObjectArrayElement(env, names, k));
    printf(":%c", colTypes[k] = (char) t[k]);
  }
  (*env)->ReleaseCharArrayElements(env, types, t, JNI_ABORT);
  putchar('\n');
}

/* The k-th U column is sData[k], the k-th F column dData[k], null where nullData[k] is set. */
JNIEXPORT void JNICALL Java_AnatellaInterface_sendData(JNIEnv *env, jobject self, jobjectArray sData, jdoubleArray dData, jbooleanArray nullData) {
  jdouble *d = (*env)->GetDoubleArrayElements(env, dData, NULL);
  jboolean *isNull = (*env)->GetBooleanArrayElements(env, nullData, NULL);
  for (jsize k = 0, u = 0, f = 0; k < nCols; k++) {
    if (k) putchar('\t');
    if (colTypes[k] != 'F') printString(env, (*env)->GetObjectArrayElement(env, sData, u++));
    else if (isNull[f++]) fputs("NULL", stdout);
    else printf("%.15g", d[f - 1]);
  }
  (*env)->ReleaseDoubleArrayElements(env, dData, d, JNI_ABORT);
  (*env)->ReleaseBooleanArrayElements(env, nullData, isNull, JNI_ABORT);
  putchar('\n');
}

JNIEXPORT void JNICALL Java_AnatellaInterface_sendError(JNIEnv *env, jobject self, jstring trace) {
  const char *c = (*env)->GetStringUTFChars(env, trace, NULL);
  fflush(stdout);
  fputs(c, stderr);
  (*env)->ReleaseStringUTFChars(env, trace, c);
}

JNIEXPORT void JNICALL Java_AnatellaInterface_sendError2(JNIEnv *env, jobject self, jstring trace) {
  Java_AnatellaInterface_sendError(env, self, trace);
}
