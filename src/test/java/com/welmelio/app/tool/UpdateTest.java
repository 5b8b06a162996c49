/*
 * Tests the update check of UpdateApp, UpdateManager and the home page against the test backend: a
 * newer latest version brings the prompt, and confirming it starts a download that is installed
 * only once the package manager reports the archive's signatures equal to the installed app's.
 * Without that match the file is not kept and no install screen opens; an equal version brings no
 * prompt; removed storage brings the storage message instead.
 */
package com.welmelio.app.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Environment;

import com.welmelio.app.AsyncNetworkTask;
import com.welmelio.app.Screens;
import com.welmelio.app.backend.Backend;
import com.welmelio.app.ui.MainPageActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private Activity activity;
    private File apk;

    @Before
    public void newerVersionOnServer() {
        Screens.signIn(RuntimeEnvironment.getApplication(), "owner", "123456", null);
        // Raising version.latest in the backend's JSON to 1.1 makes the next check see a newer
        // version; equalVersionOffersNothing lowers it to 1.0 and expects no prompt.
        Backend.data().getAsJsonObject("version").addProperty("latest", "1.1");
        // The download goes to external storage, which must read as mounted;
        // withoutStorageBothAlert sets it removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Where the tests expect the downloaded archive; it is checked both for absence and for
        // its final length.
        apk = new File(Environment.getExternalStorageDirectory(), "download/店铺管理.apk");
    }

    @Test
    public void homeOffersUpdateAppWhichInstallsOnlyAnArchiveWithTheInstalledSignatures() {
        // Building the home page runs its own version check, so the prompt comes without executing
        // a task here.
        MainPageActivity page = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        Screens.idleUntil(() -> "检测到新版本，立即更新吗？".equals(Screens.dialogMessage()));
        Screens.confirmDialog();
        ProgressDialog unsigned = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress dialog closing marks the end of the download made before the signatures
        // match.
        Screens.idleUntil(() -> !unsigned.isShowing());
        assertFalse(apk.exists());
        assertNull(shadowOf(page).getNextStartedActivity());

        signArchive();
        // A fresh UpdateApp on the same page, now that the archive's signatures match the
        // installed ones.
        offerAndConfirm(new UpdateApp(page));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        Intent[] install = new Intent[1];
        Screens.idleUntil(() -> (install[0] = shadowOf(page).getNextStartedActivity()) != null);
        assertEquals("已下载0KB", shadowOf(progress).getMessage().toString());
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("file://" + apk, install[0].getData().toString());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The saved archive has the full length of the backend's stub file.
        assertEquals(new File("stubs/backend/download/app.apk").length(), apk.length());
    }

    @Test
    public void updateManagerInstallsOnlyAnArchiveWithTheInstalledSignatures() {
        offerAndConfirm(new UpdateManager(activity));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        Screens.idleUntil(() -> !progress.isShowing());
        assertFalse(apk.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());

        signArchive();
        offerAndConfirm(new UpdateManager(activity));
        Intent[] install = new Intent[1];
        Screens.idleUntil(() -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("file://" + apk, install[0].getData().toString());
        assertTrue(apk.exists());
    }

    @Test
    public void equalVersionOffersNothing() {
        Backend.data().getAsJsonObject("version").addProperty("latest", "1.0");
        // Whatever AppDialog.aDialog holds before the checks; assertSame then shows neither task
        // replaced it with a prompt.
        AlertDialog shown = AppDialog.aDialog;
        AsyncNetworkTask<String> app = new UpdateApp(activity);
        AsyncNetworkTask<String> manager = new UpdateManager(activity);
        app.execute();
        manager.execute();
        // Both tasks must be finished before the assertion, or a prompt could still be on its way.
        Screens.idleUntil(() -> app.getStatus() == AsyncTask.Status.FINISHED && manager.getStatus() == AsyncTask.Status.FINISHED);
        assertSame(shown, AppDialog.aDialog);
    }

    @Test
    public void withoutStorageBothAlert() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        offerAndConfirm(new UpdateApp(activity));
        // Confirming the prompt leads to the storage message instead of a download.
        assertEquals("你的SD卡不存在或者不能写入", Screens.dialogMessage());
        offerAndConfirm(new UpdateManager(activity));
        assertEquals("你的SD卡不存在或者不能写入", Screens.dialogMessage());
    }

    /** Gives the installed app and the archive at apk the same signatures. */
    private void signArchive() {
        PackageManager pm = activity.getPackageManager();
        // One shared array, so the installed package and the archive report identical signatures.
        Signature[] signatures = {new Signature("0a1b2c")};
        shadowOf(pm).getInternalMutablePackageInfo("com.welmelio.app").signatures = signatures;
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.welmelio.app";
        archive.signatures = signatures;
        // Registers what the package manager returns for the archive at apk's path; before this
        // call nothing is registered for it, which is the state the first half of each install
        // test runs in.
        shadowOf(pm).setPackageArchiveInfo(apk.getPath(), archive);
    }

    private static void offerAndConfirm(AsyncNetworkTask<String> update) {
        update.execute();
        Screens.idleUntil(() -> "检测到新版本，立即更新吗？".equals(Screens.dialogMessage()));
        Screens.confirmDialog();
    }
}
