/*
 * Lets EGL10.EGL_NO_CONTEXT be built on the JVM; the handle is ignored.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;

/** Plays the device's EGL10.EGL_NO_CONTEXT in tests, without the native GL that the JVM has not. */
public class EGLContextImpl extends EGLContext {
	public EGLContextImpl(final long handle) {
	}
}
