/* Stand-in for the native engine's JNI entry points (library nativejmi):
 * each native method of the project is handed, with its arguments, to a
 * static method of the Java engine stand-in. No logic here. */
#include <jni.h>
