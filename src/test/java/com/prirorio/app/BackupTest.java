/*
 * Tests the app's Drive backup under Robolectric. stores() starts the local server and a
 * drive.DriveStore, then writes the store's url under "drive" in the "srv" preferences, so every
 * test calls it first. choose() taps a labelled control and answers the account chooser as though
 * a Google account were picked. The tests begin at the sign-up Drive step or the settings row and
 * wait for DriveBackup.lastOk() to turn positive. They then read the backup back through
 * DriveBackup.download and Transfer.imp, or through a fresh sign-in.
 */
package com.prirorio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import java.nio.file.Files;
import java.security.KeyPair;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The backup jobs: the sign-up backup step, the settings row with back up now, restore on a new identity. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * Static, and started only while null, so once set it is reused by every later call of
     * stores() along with its temp directory.
     */
    static drive.DriveStore store;

    /** The server and the Drive store stand-in, with the app pointed at both. */
    static void stores() throws Exception {
        Harness.server();
        if (store == null) store = drive.DriveStore.start(0, Files.createTempDirectory("drive").toFile());
        // commit() writes synchronously, so the url is stored before the next step of the test
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("srv", 0).edit().putString("drive", store.url()).commit();
    }

    /** Taps the row or button with text t, and answers the account chooser it opens with acc. */
    static void choose(Activity a, String t, String acc) {
        Harness.click(a, t);
        // The tap must have started the account chooser for a result; its request intent is the
        // one receiveResult answers.
        ShadowActivity.IntentForResult r = MediaTest.started(a, "android.accounts.ChooseTypeAndAccountActivity");
        // The result carries both the account name and the "com.google" type, as the platform
        // chooser returns them.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, acc).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
    }

    /** A contact with a chat message, as Store keeps them. */
    static String contactWithMessage(String text) throws Exception {
        KeyPair k = Crypto.genEc();
        // The contact's id is derived from the raw public key, and Store.learn records that key's
        // base64 with the name Bob.
        byte[] raw = Crypto.rawPub(k.getPublic());
        String id = Crypto.idOf(raw);
        Store.learn(id, Crypto.b64(raw), null, 0, "Bob");
        Store.pair(id);
        Store.addMsg(id, new JSONObject().put("id", "m1").put("ts", System.currentTimeMillis()).put("text", text).put("out", true));
        return id;
    }

    static MainActivity main() {
        // Builds the home screen from the intent Harness.next reports for MainActivity, so it
        // opens with exactly what the app asked for.
        return Robolectric.buildActivity(MainActivity.class, Harness.next(MainActivity.class)).setup().get();
    }

    @Test public void signUpBackupStepChoosesAnAccountAndMakesTheFirstBackup() throws Exception {
        stores();
        LoginActivity a = Harness.toDriveStep(Harness.login(), null);
        assertNotNull(Harness.find(a.getWindow().getDecorView(), a.getString(R.string.nx_gdrive_skip)));
        choose(a, a.getString(R.string.nx_gdrive_choose), "first@gmail.com");
        Harness.until(a::isFinishing);
        // The test waits for the login screen to finish and then, separately, for a positive
        // lastOk. download returns the backup for the chosen account and null for an account with
        // no backup.
        Harness.until(() -> DriveBackup.lastOk() > 0);
        assertEquals("first@gmail.com", DriveBackup.account());
        assertNotNull(DriveBackup.download("first@gmail.com"));
        assertNull(DriveBackup.download("nobody@gmail.com"));
        main();
    }

    @Test public void settingsRowShowsTheBackupAndBackUpNowTakesNewMessages() throws Exception {
        stores();
        LoginActivity a = Harness.toDriveStep(Harness.login(), null);
        Harness.click(a, a.getString(R.string.nx_gdrive_skip));
        main();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        choose(s, s.getString(R.string.nx_gdrive_title) + ": " + s.getString(R.string.nx_gdrive_off), "me@gmail.com");
        Harness.until(() -> DriveBackup.lastOk() > 0);
        // Keeps the first backup's time, so the row's date text can be rebuilt in the same SHORT
        // date-time format and a later backup can be told apart by a larger lastOk.
        long first = DriveBackup.lastOk();
        s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNotNull(Harness.find(s.getWindow().getDecorView(), "me@gmail.com"));
        String when = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT).format(new java.util.Date(first));
        assertNotNull(Harness.find(s.getWindow().getDecorView(), s.getString(R.string.nx_gdrive_last, when)));

        String peer = contactWithMessage("sent after the first backup");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1));
        Harness.click(s, s.getString(R.string.nx_gdrive_last, when));   // back up now
        Harness.until(() -> DriveBackup.lastOk() > first);
        // Drops the peer's stored messages before importing, so the text found afterwards can only
        // have come from the backup.
        Store.p.edit().remove("m_" + peer).commit();
        Transfer.imp(DriveBackup.download("me@gmail.com"), Harness.PW);
        assertEquals("sent after the first backup", Store.msgs(peer).getJSONObject(0).getString("text"));
    }

    @Test public void signInOnNewIdentityRestoresTheBackupOrSaysWhyNot() throws Exception {
        stores();
        LoginActivity a = Harness.toDriveStep(Harness.login(), null);
        choose(a, a.getString(R.string.nx_gdrive_choose), "me@gmail.com");
        Harness.until(a::isFinishing);
        main();
        Harness.until(() -> DriveBackup.lastOk() > 0);
        // Captured before logout, because signing in again gives Store a different id until the
        // restore brings this one back.
        String email = Harness.lastEmail, id = Store.id();
        String peer = contactWithMessage("hello Bob");
        DriveBackup.runBackup();
        DriveBackup.setAccount("old@gmail.com");               // a backup sealed with another password
        DriveBackup.setKey("an-older-password");
        DriveBackup.runBackup();
        Auth.logout();
        LoginActivity b = Harness.signedOutLogin();
        assertNotEquals(id, Store.id());

        Harness.toDriveStep(b, email);
        assertTrue(b.restore);
        String pick = b.getString(R.string.nx_gdrive_choose);
        choose(b, pick, "nobody@gmail.com");
        Harness.toast(b, R.string.nx_nobackup);
        assertNotNull(Harness.find(b.getWindow().getDecorView(), b.getString(R.string.nx_gdrive_fresh)));
        choose(b, pick, "old@gmail.com");
        Harness.toast(b, R.string.nx_backup_pw);
        choose(b, pick, "me@gmail.com");
        Harness.until(b::isFinishing);
        assertEquals(id, Store.id());
        assertTrue(Store.isPaired(peer));
        assertEquals("hello Bob", Store.msgs(peer).getJSONObject(0).getString("text"));
        assertTrue(Auth.loggedIn());
        assertEquals("me@gmail.com", DriveBackup.account());
    }
}
