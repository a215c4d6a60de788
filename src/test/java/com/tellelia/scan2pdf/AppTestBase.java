/*
 * Gives every Robolectric test the same starting state and the user-level helpers they share.
 * Before each test, resetStatics puts the static page state held by main and ChoosePhoto back to
 * empty values, so each test begins alike. The page helpers write pictures, thumbnails and the
 * remembered size into the app's files directory under the names the app looks for, before the
 * activity is started. The other helpers start activities, drain the main looper after each
 * action, take started intents from an activity's queue and press dialog buttons. This lets a test
 * read as a sequence of user steps followed by checks on files and views.
 */
package com.tellelia.scan2pdf;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shared set-up: the statics reset, page files as the app keeps them, and the user's taps. */
abstract class AppTestBase {
	/**
	 * Set afresh in resetStatics before each test, so it is never null inside a test.
	 */
	Context ctx;

	@Before
	public void resetStatics() {
		ctx = RuntimeEnvironment.getApplication();
		main.me = null;
		main.LastIndex = 0;
		main.Photos = new String[0];
		ChoosePhoto.DontChoose = false;
		ChoosePhoto.Mono = false;
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	/** A JPEG of w x h: left half red, right half light grey. */
	static byte[] jpeg(int w, int h) {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.rgb(220, 220, 220));
		Paint red = new Paint();
		red.setColor(Color.rgb(200, 30, 30));
		// The red rectangle covers x from 0 to w/2 with integer division, so jpeg(300, 400) is red
		// up to x 150. The two colours let tests tell how a picture was turned or made mono.
		new Canvas(bm).drawRect(0, 0, w / 2, h, red);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	static void write(File f, byte[] data) throws Exception {
		// Creates missing folders such as the external PDF folder; a file of the same name will
		// make the FileOutputStream below fail.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
	}

	/** Page n as a scan leaves it: pic_00n.jpg, thumb_00n.jpg a fifth of its sides, its size remembered. */
	void page(int n, int w, int h) throws Exception {
		// The names only follow the app's three-digit pattern for n from 1 to 9.
		write(file("pic_00" + n + ".jpg"), jpeg(w, h));
		// Example: page(1, 300, 400) writes a 60x80 thumbnail, which the preview-width check in
		// MainTest relies on.
		write(file("thumb_00" + n + ".jpg"), jpeg(w / 5, h / 5));
		// commit writes synchronously, so the size is stored before any activity reads it.
		prefs().edit().putString("pic_00" + n + ".jpg", w + "x" + h).commit();
	}

	File file(String name) {
		return new File(ctx.getFilesDir(), name);
	}

	static String size(File f) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Only the header is read, so outWidth and outHeight are filled without decoding pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), o);
		return o.outWidth + "x" + o.outHeight;
	}

	static void idle() {
		// Runs the tasks queued on the main looper, such as callbacks posted from other threads,
		// so their effects exist before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 200 times, 50 ms apart (about ten seconds), idling between polls so that
		// work posted from a background thread runs. It returns quietly on timeout, so callers
		// assert afterwards.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
	}

	main startMain() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(ctx, main.class.getName());
		// setup() runs the activity through create, start and resume before the looper is drained.
		main m = Robolectric.buildActivity(main.class, launch).setup().get();
		idle();
		return m;
	}

	static <T extends Activity> T start(Class<T> cls, Intent i) {
		T a = Robolectric.buildActivity(cls, i).setup().get();
		idle();
		return a;
	}

	/** The newest start by a that matches, skipping others (such as the lite notice). */
	static Intent started(Activity a, Predicate<Intent> matches, String what) {
		Intent i;
		// Takes started intents one at a time and drops those that don't match, so a later call
		// only sees starts after the one returned. An empty queue ends in the AssertionError.
		while ((i = shadowOf(a).getNextStartedActivity()) != null)
			if (matches.test(i))
				return i;
		throw new AssertionError("no start of " + what);
	}

	static Intent started(Activity a, Class<?> cls) {
		return started(a, i -> i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()),
				cls.getSimpleName());
	}

	static Intent startedAction(Activity a, String action) {
		return started(a, i -> action.equals(i.getAction()), action);
	}

	static void click(Activity a, int id) {
		// Asserting first makes a missing view fail as an assertion rather than as a
		// NullPointerException.
		assertNotNull(a.findViewById(id));
		a.findViewById(id).performClick();
		idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static AlertDialog dialog() {
		// This is the latest dialog shown anywhere in the test, not one tied to a given activity.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String dialogMessage() {
		return shadowOf(dialog()).getMessage().toString();
	}

	static void answer(int which) {
		// which is one of the DialogInterface.BUTTON_ constants; idling afterwards lets the
		// button's effects finish.
		dialog().getButton(which).performClick();
		idle();
	}
}
