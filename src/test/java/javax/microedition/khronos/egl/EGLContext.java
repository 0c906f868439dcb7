package javax.microedition.khronos.egl;

/**
 * Plays the device's EGLContext in tests. Robolectric leaves javax classes to the JVM, where the
 * platform class cannot start: its static EGL instance needs the device's native EGL library.
 */
public abstract class EGLContext {
}
