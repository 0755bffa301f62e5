package com.android.demo.notepad3;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
