/*
 * Robolectric tests for MainActivity's startup and asset copying, run against a hard-coded
 * databases directory that is emptied before each test. Most tests take the activity through
 * create, start and resume, then inspect the files it leaves behind. The copy tests call
 * copyFileOrDir directly and reach the private copyFile by reflection.
 */
package com.pelravia.cdl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Absolute path in Robolectric's file system; the tests assume the activity copies its bundled
	 * database here.
	 */
	private final File databases = new File("/data/data/com.pelravia.cdl/databases/");

	@Before
	public void clearDatabases()
	{
		// Emptied before every test so files left by one test cannot satisfy or break another's
		// checks; mkdirs ensures the folder exists before listFiles reads it.
		databases.mkdirs();
		for (File child : databases.listFiles()) child.delete();
	}

	private MainActivity start()
	{
		return Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
	}

	@Test
	public void startFromLauncherLoadsLaunchPage() throws Exception
	{
		// Finds the activity through the manifest's launch intent instead of naming MainActivity,
		// so the test also checks which class the launcher starts.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.pelravia.cdl");
		@SuppressWarnings("unchecked")
		Class<Activity> activityClass = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(activityClass, launch).create().start().resume().get();

		WebView webView = activity.findViewById(100);
		assertEquals("file:///android_asset/www/index.html", webView.getUrl());
		assertTrue(new File(databases, MainActivity.DB_VERSION).exists());
	}

	@Test
	public void prepareDatabaseRemovesOtherVersionsOnly() throws Exception
	{
		// Older content_ versions should go whatever their extension, while the current version
		// and unrelated files stay.
		String[] kept = {"content_1.1.8.db", "notes.txt", "userdata.sqlite", "userinfo.sqlite"};
		for (String name : kept) new File(databases, name).createNewFile();
		new File(databases, "content_1.1.7.db").createNewFile();
		new File(databases, "content_1.1.7.sqlite").createNewFile();

		start();

		String[] now = databases.list();
		Arrays.sort(now);
		// The extra "1.1.8" entry is the bundled database that start copies in.
		assertArrayEquals(new String[] {"1.1.8", "content_1.1.8.db", "notes.txt", "userdata.sqlite", "userinfo.sqlite"}, now);
	}

	@Test
	public void bundledFileAlreadyInDatabasePathIsNotCopied() throws Exception
	{
		// A file already at the database path should make startup skip the copy.
		File existing = RuntimeEnvironment.getApplication().getDatabasePath(MainActivity.DB_VERSION);
		existing.getParentFile().mkdirs();
		existing.createNewFile();

		start();

		assertFalse(new File(databases, MainActivity.DB_VERSION).exists());
	}

	@Test
	public void copyWithoutDeleteKeepsFilesAndSkipsEmptyFolders() throws Exception
	{
		MainActivity activity = start();
		File target = new File(activity.getCacheDir(), "copy");
		File old = new File(target, "content_1.1.7.db");
		target.mkdirs();
		old.createNewFile();

		activity.copyFileOrDir("www/data", target.getPath() + "/", false);
		assertTrue(new File(target, MainActivity.DB_VERSION).exists());
		assertTrue(old.exists());

		File images = new File(activity.getCacheDir(), "images");
		// An asset folder with no files must not produce an empty target folder.
		activity.copyFileOrDir("www/multimedia/images", images.getPath() + "/", false);
		assertFalse(images.exists());
	}

	@Test
	public void copyFailingOnFullDiskLeavesNoFile() throws Exception
	{
		MainActivity activity = start();
		File page = new File(activity.getCacheDir(), "index.html");
		// Every write through this link fails for lack of space, so the copy aborts partway.
		Files.createSymbolicLink(page.toPath(), new File("/dev/full").toPath());
		Method copyFile = MainActivity.class.getDeclaredMethod("copyFile", String.class, String.class);
		copyFile.setAccessible(true);

		copyFile.invoke(activity, "www/index.html", page.getParent() + "/");
		// exists follows the link, so this passes only once the link itself is deleted, which
		// shows the failed copy removes its target.
		assertFalse(page.exists());
	}
}
