/*
 * Checks that AndroidGalleryBridge and AndroidGalleryFolderBridge, called as static methods,
 * report the same version and device details. The test edits the package info that Robolectric's
 * package manager keeps for the app, so the version name and code both classes give must be read
 * from the package. getDeciceInfo is expected to give two strings: model, brand and device joined
 * by "&sep.;", then the version name.
 */
package jp.co.alneto.android.androidgallerylibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Version and device info, through both classes as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class VersionInfoTest extends DeviceTestBase {

    @Test
    public void versionAndDeviceInfoComeFromThePackageAndTheBuild() {
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.versionName = "2.5.1";
        info.versionCode = 251;
        String device = Build.MODEL + "&sep.;" + Build.BRAND + "&sep.;" + Build.DEVICE;

        assertEquals("2.5.1", AndroidGalleryBridge.getVersion());
        assertEquals(251, AndroidGalleryBridge.getVersionCode(activity));
        assertEquals("2.5.1", AndroidGalleryBridge.getVersionName(activity));
        assertArrayEquals(new String[]{device, "2.5.1"}, AndroidGalleryBridge.getDeciceInfo());

        assertEquals("2.5.1", AndroidGalleryFolderBridge.getVersion());
        assertEquals(251, AndroidGalleryFolderBridge.getVersionCode(activity));
        assertEquals("2.5.1", AndroidGalleryFolderBridge.getVersionName(activity));
        assertArrayEquals(new String[]{device, "2.5.1"}, AndroidGalleryFolderBridge.getDeciceInfo());
    }
}
