/*
 * Robolectric tests of Utility's file, first-run, manifest and free-space helpers, all working
 * under the app's files folder.
 */
package com.gardetia.v5.sharpsz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
	private Application app;
	private File root;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		root = app.getFilesDir();
	}

	@Test
	public void fileOperationsMakeParentsCopyAndMoveTrees() throws Exception {
		// Here the default storage path is the files folder itself.
		assertEquals(root.getAbsolutePath(), Utility.getDefaultSDPath(app));

		// The last path segment is taken as a file name: a/b is made but not c.apk. A name with no
		// parent folder passes without error.
		Utility.makeDirs(root + "/a/b/c.apk");
		assertTrue(new File(root, "a/b").isDirectory());
		assertFalse(new File(root, "a/b/c.apk").exists());
		Utility.makeDirs("noparent");

		Files.writeString(new File(root, "a/b/x.txt").toPath(), "new");
		new File(root, "copy/b").mkdirs();
		Files.writeString(new File(root, "copy/b/x.txt").toPath(), "old and longer");
		// Existing files are overwritten in full, with the short "new" replacing the longer old
		// text and no bytes left over. The source stays in place.
		Utility.copyDir(new File(root, "a"), new File(root, "copy"));
		assertEquals("new", Files.readString(new File(root, "copy/b/x.txt").toPath()));
		assertTrue(new File(root, "a/b/x.txt").exists());

		// Unlike copyDir, this leaves no source folder behind.
		Utility.moveDir(new File(root, "a"), new File(root, "moved"));
		assertEquals("new", Files.readString(new File(root, "moved/b/x.txt").toPath()));
		assertFalse(new File(root, "a").exists());
	}

	@Test
	public void firstRunStaysTrueUntilClearedForThatFlag() {
		// Flags are kept per name, so clearing "Launcher" leaves "Lobby" still on its first run.
		assertTrue(Utility.GetFirstRun(app, "Launcher"));
		Utility.ClearFirstRun(app, "Launcher");
		assertFalse(Utility.GetFirstRun(app, "Launcher"));
		assertTrue(Utility.GetFirstRun(app, "Lobby"));
	}

	@Test
	public void metaDataReadsChannelFromManifest() {
		// Reset first, so the assert shows that GetMetaData itself sets the static field from the
		// manifest.
		Utility.mChannel = null;
		Utility.GetMetaData(app);
		assertEquals("sharpsz", Utility.mChannel);
	}

	@Test
	public void assetCopyWritesBundledFilesAndFailsForMissingOnes() throws Exception {
		File target = new File(root, "assets");
		target.mkdirs();
		// An empty asset path copies the asset root, and the result is compared byte for byte with
		// the asset.
		Utility.copyAssetsDir(app, "", target.getPath());
		InputStream in = app.getAssets().open("gardetia-launcher-common.apk");
		byte[] asset = in.readAllBytes();
		in.close();
		assertArrayEquals(asset, Files.readAllBytes(new File(target, "gardetia-launcher-common.apk").toPath()));

		// A missing asset yields false rather than an exception.
		assertFalse(Utility.copyAssetData(app, "missing.apk", target.getPath()));
	}

	@Test
	public void freeSpaceInBytesAndWholeMegabytesAndZeroWhenUnqueryable() {
		// With 1000 free blocks, GetSpace gives 1000 × 4096 = 4096000 bytes. GetSDFreeSize turns
		// that into whole megabytes: 4096000 / 1048576 ≈ 3.9, truncated to 3. A null path gives 0
		// for both.
		ShadowStatFs.registerStats(root, 2000, 1000, 1000);
		assertEquals(1000L * 4096, Utility.GetSpace(root.getPath()));
		assertEquals(3, Utility.GetSDFreeSize(root.getPath()));
		assertEquals(0, Utility.GetSpace(null));
		assertEquals(0, Utility.GetSDFreeSize(null));
	}
}
