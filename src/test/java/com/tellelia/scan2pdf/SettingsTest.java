/*
 * Tests the settings screen reached from main's menu: that it holds the preference kinds and list
 * values the app reads, and what happens to an activation code when the screen is left.
 * openSettings is shared by both tests and builds the Preferences activity from main's menu click.
 * The activation test points the JVM's HTTP proxy properties at a local ActivationServer, which
 * answers ">REFUSED<". The @After method clears those properties so later tests connect directly.
 */
package com.tellelia.scan2pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import activation.ActivationServer;

/** The settings, and the activation code sent when leaving them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

	ActivityController<Preferences> openSettings(main m) {
		shadowOf(m).clickMenuItem(R.id.menu_sets);
		ActivityController<Preferences> c = Robolectric.buildActivity(Preferences.class, started(m, Preferences.class)).setup();
		idle();
		return c;
	}

	@Test
	public void settingsHoldEveryKeyTheCodeReads() {
		main m = startMain();
		Preferences p = openSettings(m).get();
		for (String k : new String[] { "PrefCode", "PrefLoc", "PrefFile", "PrefEmailSubject", "PrefEmailRecipient" })
			assertTrue(k, p.findPreference(k) instanceof EditTextPreference);
		for (String k : new String[] { "PrefMonoScan", "PrefNoRotate", "PrefDelAfter", "PrefViewAfter", "PrefEmailAfter" })
			assertTrue(k, p.findPreference(k) instanceof CheckBoxPreference);
		assertArrayEquals(new String[] { "Q1", "Q2", "Q3" }, ((ListPreference) p.findPreference("PrefQual")).getEntryValues());
		assertArrayEquals(new String[] { "A4", "Letter" }, ((ListPreference) p.findPreference("PrefPageSize")).getEntryValues());
		assertArrayEquals(new String[] { "V1", "V2" }, ((ListPreference) p.findPreference("PrefEmail")).getEntryValues());

		((CheckBoxPreference) p.findPreference("PrefMonoScan")).setChecked(true);
		// With PrefMonoScan checked, the scan button is expected to start ChoosePhoto.
		click(m, R.id.BtnScan);
		started(m, ChoosePhoto.class);
	}

	/** Sets the code in Settings and leaves them, as Back does; waits for the answer when one is due. */
	void leaveWithCode(main m, String code, boolean answered) throws Exception {
		ActivityController<Preferences> c = openSettings(m);
		((EditTextPreference) c.get().findPreference("PrefCode")).setText(code);
		// Calling finish and then pause copies what Back does, and leaving the screen is what
		// sends the code.
		c.get().finish();
		c.pause();
		// The count is taken first so that waitFor waits for a new toast and not one shown
		// earlier.
		int shown = ShadowToast.shownToastCount();
		if (answered)
			waitFor(() -> ShadowToast.shownToastCount() > shown);
		// The fixed sleep and idle give late work time to finish, even when no answer is awaited.
		Thread.sleep(300);
		idle();
	}

	@After
	public void noProxy() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void activationIsRefusedAndTheAppStaysLite() throws Exception {
		// Port 0 lets the system choose a free port, which is read back for the proxy setting.
		HttpServer server = ActivationServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		main m = startMain();
		try {
			leaveWithCode(m, "ABCDE1", true);
		} finally {
			// The server stops even if the wait fails; the proxy still points at its port, so
			// "ABCDE2" cannot connect.
			server.stop(0);
		}
		assertEquals("Activation code invalid.", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().contains("PrefCode") || prefs().contains("PrefAll"));
		assertTrue(m.IsLite);

		leaveWithCode(m, "ABCDE2", true);
		assertEquals("Connection failed.", ShadowToast.getTextOfLatestToast());
		assertTrue(m.IsLite);

		int shown = ShadowToast.shownToastCount();
		// "ABCD" causes no toast, yet it is still saved as PrefCode, while the refused "ABCDE1"
		// left nothing saved.
		leaveWithCode(m, "ABCD", false);
		assertEquals(shown, ShadowToast.shownToastCount());
		assertEquals("ABCD", prefs().getString("PrefCode", ""));
	}
}
