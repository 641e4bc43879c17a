package me.vallavel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Locale;

import me.vallavel.AppTestCase;
import me.vallavel.NoServer;
import me.vallavel.R;

public class LangManagerTest extends AppTestCase {

    private static void load(boolean force) throws Exception {
        boolean[] done = new boolean[1];
        LangManager.getInstance().loadLanguage(force, () -> done[0] = true);
        idleUntil(() -> done[0]);
    }

    @Test
    public void serverTextsOverBundledOnesWithFallbacksAndCache() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("Sign in", LangManager.getText(R.string.login_start_btn).toString());
        load(false);
        // From stubs/server/lang.tsv, by resource id and by key.
        assertEquals("Log in", LangManager.getText(R.string.login_start_btn).toString());
        assertEquals("This login is taken, choose another one",
                LangManager.getText("reg_err_username_uniq").toString());
        // A key the server does not give falls back to its bundled text, an unknown key stays as
        // it is, and a text without a key is the bundled one.
        assertEquals(app.getString(R.string.reg_err_default), LangManager.getText("reg_err_default").toString());
        assertEquals("no_such_key", LangManager.getText("no_such_key").toString());
        assertEquals(app.getString(R.string.error_recover), LangManager.getText(R.string.error_recover).toString());

        File cached = new File(app.getCacheDir(), "lang/" + Locale.getDefault().getLanguage());
        assertTrue(FileUtils.readFile(cached.getPath()).contains("\"Log in\""));
        // A forced load asks the server; when it fails the bundled texts come back, and the next
        // load that is not forced reads the cache.
        FileUtils.writeToFile(cached.getPath(), "[{\"string_name\":\"login_start_btn\",\"string_text\":\"Cached\"}]");
        NoServer.run(() -> {
            load(true);
            assertEquals("Sign in", LangManager.getText(R.string.login_start_btn).toString());
            load(false);
        });
        assertEquals("Cached", LangManager.getText(R.string.login_start_btn).toString());
        // A forced load that reaches the server writes its texts over the cache.
        load(true);
        assertTrue(FileUtils.readFile(cached.getPath()).contains("\"Log in\""));
    }
}
