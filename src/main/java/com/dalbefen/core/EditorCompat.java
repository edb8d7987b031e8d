package com.dalbefen.core;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/*
* Helper class to apply or commit SharedPreferences Editor changes.
* Uses SharedPreferences.Editor.apply() when it can be found, else falls back to commit().
*/
public final class EditorCompat {
	/**
	 * Looked up once at class load. It is null when Editor has no apply() method, which was added
	 * in API 9.
	 */
	private static final Method applyMethod = findApplyMethod();

	private static Method findApplyMethod() {
		try {
			Class cls = SharedPreferences.Editor.class;
			return cls.getMethod("apply");
		} catch (NoSuchMethodException unused) {
			// fall through
		}
		return null;
	}

	public static void applyOrCommit(SharedPreferences.Editor editor) {
		if (applyMethod != null) {
			try {
				applyMethod.invoke(editor);
				return;
			} catch (InvocationTargetException unused) {
				// fall through
			} catch (IllegalAccessException unused) {
				// fall through
			}
		}
		// Reached when apply() is missing or its reflective call fails; commit() writes
		// synchronously.
		editor.commit();
	}
}
