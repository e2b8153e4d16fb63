package com.alravio.efis_sense;

/** The build constants that Android's build would generate; App.init reads FLAVOR. */
public final class BuildConfig {
	public static final String APPLICATION_ID = "com.alravio.efis_sense";
	public static final String FLAVOR = "free";
}
