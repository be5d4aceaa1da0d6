/*
 * Finds and calls constructors and methods by name, including non-public ones, through reflection.
 * Every public entry catches any exception, logs it with the member name and returns null, so null
 * also results from a method that returns void or null. Method lookup starts at the given class
 * and walks up through its superclasses.
 */
package android.media.utils;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Calls hidden or non-public framework members by name. A failure is logged and gives null.
 */
public class ReflectionUtils {
	private static final String TAG = "ReflectionUtils";

	public static Object invokeStaticMethod(String className, String methodName,
			Class<?>[] types, Object... args) {
		try {
			// A null target makes the call a static one.
			return invoke(Class.forName(className), null, methodName, types, args);
		} catch (Exception e) {
			Log.w(TAG, "invokeStaticMethod " + className + "." + methodName + " failed: " + e);
			return null;
		}
	}

	public static Object invokeMethod(Object target, String methodName,
			Class<?>[] types, Object... args) {
		try {
			// Lookup starts from the target's runtime class. A null target throws inside the try
			// and gives null.
			return invoke(target.getClass(), target, methodName, types, args);
		} catch (Exception e) {
			Log.w(TAG, "invokeMethod " + methodName + " failed: " + e);
			return null;
		}
	}

	public static Object newInstance(Class<?> clazz, Class<?>[] types, Object... args) {
		try {
			// Only constructors declared in that class itself are searched, not those of its
			// superclasses.
			Constructor<?> constructor = clazz.getDeclaredConstructor(types);
			constructor.setAccessible(true);
			return constructor.newInstance(args);
		} catch (Exception e) {
			Log.w(TAG, "newInstance " + clazz.getName() + " failed: " + e);
			return null;
		}
	}

	// Looks the method up in the class and then in its superclasses, public or not.
	private static Object invoke(Class<?> clazz, Object target, String methodName,
			Class<?>[] types, Object[] args) throws Exception {
		// The first class declaring a matching method wins, so a subclass's method shadows a
		// superclass's. An exception thrown by the invoked method leaves here and is logged by the
		// caller.
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				// The types must match the declared parameter types exactly.
				Method method = c.getDeclaredMethod(methodName, types);
				method.setAccessible(true);
				return method.invoke(target, args);
			} catch (NoSuchMethodException e) {
				// try the superclass
			}
		}
		// Reached only when no class in the chain declares the method.
		throw new NoSuchMethodException(methodName);
	}
}
