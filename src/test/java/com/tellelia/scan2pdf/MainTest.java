/*
 * Drives the main activity through its visible features and checks the files, preferences and
 * widget states they leave behind. Each test prepares pages, starts main and acts through clicks,
 * menu items or dialog answers. It follows started intents into help, LiteAlert or ShowPic by
 * starting that activity from the captured intent. Import is tested against Gallery, a content
 * provider registered under its own authority, which answers any query with one row naming the
 * picked picture's file. Rotation, deletion and dragging are checked by reading back image sizes,
 * file presence and scroll offsets.
 */
package com.tellelia.scan2pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen, its pages, the lite notice, Help and Exit. */
@RunWith(RobolectricTestRunner.class)
public class MainTest extends AppTestBase {

	/**
	 * These are the buttons that need at least one page; enabled() reports them in this order.
	 */
	static final int[] PAGE_BUTTONS = { R.id.BtnView, R.id.BtnRotate, R.id.BtnDel, R.id.BtnDelAll, R.id.BtnMakePDF };

	static boolean[] enabled(Activity a, int... ids) {
		// A missing id makes findViewById return null and the loop throw.
		boolean[] on = new boolean[ids.length];
		for (int i = 0; i < ids.length; i++)
			on[i] = a.findViewById(ids[i]).isEnabled();
		return on;
	}

	@Test
	public void opensWithNoPages() {
		main m = startMain();
		assertEquals("No pages", text(m, R.id.lblPages));
		assertArrayEquals(new boolean[] { true, true }, enabled(m, R.id.BtnScan, R.id.BtnPDFs));
		// new boolean[5] is all false: with no pages every page button is disabled.
		assertArrayEquals(new boolean[5], enabled(m, PAGE_BUTTONS));
	}

	@Test
	public void opensWithPagesAndBrowsesThem() throws Exception {
		page(1, 300, 400);
		page(2, 400, 300);
		main m = startMain();
		// Only the count at the start of the label is checked; the rest of the label is not fixed
		// by this test.
		assertTrue(text(m, R.id.lblPages).startsWith("2 pages, "));
		Spinner sp = m.findViewById(R.id.Spinner1);
		assertEquals(2, sp.getCount());
		assertEquals("Page 1", sp.getItemAtPosition(0));
		assertEquals("Page 2", sp.getItemAtPosition(1));
		assertArrayEquals(new boolean[] { true, true, true, true, true }, enabled(m, PAGE_BUTTONS));

		ImageView preview = m.findViewById(R.id.ImageView01);
		for (int p = 0; p < 2; p++) {
			sp.setSelection(p);
			idle();
			// A thumbnail is a fifth of its page, so page 1 at 300 wide shows 60 and page 2 at 400
			// wide shows 80, which gives 60 + 20 * p.
			assertEquals(60 + 20 * p, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
			assertEquals("pic_00" + (p + 1) + ".jpg", m.CurrentFile);
		}
	}

	@Test
	public void exitFinishes() {
		main m = startMain();
		shadowOf(m).clickMenuItem(R.id.menu_exit);
		assertTrue(m.isFinishing());
	}

	@Test
	public void helpShowsHowToUseTheApp() {
		main m = startMain();
		shadowOf(m).clickMenuItem(R.id.menu_help);
		help h = start(help.class, started(m, help.class));
		// The first child of the content frame is the view that help passed to setContentView.
		View content = ((android.view.ViewGroup) h.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(content instanceof ScrollView);
		String shown = ((TextView) ((ScrollView) content).getChildAt(0)).getText().toString();
		assertTrue(shown.contains("Make PDF") && shown.contains("Rotate"));
	}

	@Test
	public void liteNoticeComesAfterStart() throws Exception {
		main m = startMain();
		// Real time passes before idling, because the notice is expected to be started only after
		// a delay shorter than this wait.
		Thread.sleep(1300);
		idle();
		LiteAlert la = start(LiteAlert.class, started(m, LiteAlert.class));
		click(la, R.id.btnmarket);
		Intent store = startedAction(la, Intent.ACTION_VIEW);
		assertEquals("market://search?q=pname:com.tellelia.scan2pdf2", store.getDataString());
		// The store button leaves the notice open; only OK closes it.
		assertFalse(la.isFinishing());
		click(la, R.id.btnok);
		assertTrue(la.isFinishing());
	}

	/** The media store's part: a picked picture's row names its file. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static, so the test can set it before Robolectric creates the provider instance.
		 */
		static String path;
		public boolean onCreate() { return true; }
		/**
		 * The URI, projection, selection and sort order are ignored; every query returns the same
		 * single row in the DATA column.
		 */
		public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}
		public String getType(Uri u) { return "image/jpeg"; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void importAddsThePickedPicture() throws Exception {
		page(1, 300, 400);
		File picked = new File(ctx.getCacheDir(), "gallery.jpg");
		write(picked, jpeg(1200, 1600));
		Gallery.path = picked.getPath();
		// Registering under test.gallery makes the content URI delivered below resolve to Gallery.
		Robolectric.setupContentProvider(Gallery.class, "test.gallery");
		main m = startMain();
		shadowOf(m).clickMenuItem(R.id.menu_imp);
		Intent pick = startedAction(m, Intent.ACTION_PICK);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// receiveResult hands main the picked URI, as if the gallery returned it to
		// onActivityResult.
		shadowOf(m).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://test.gallery/images/1")));
		idle();
		// The picked picture becomes page 2 because page 1 already exists. Its width comes back as
		// 1024 with the aspect kept: 1600 * 1024 / 1200 = 1365.33, stored as 1365. The thumbnail
		// is a fifth of that, 204.8 rounding to 205 and 273.
		assertEquals("1024x1365", size(file("pic_002.jpg")));
		assertEquals("205x273", size(file("thumb_002.jpg")));
		assertEquals("1024x1365", prefs().getString("pic_002.jpg", ""));
		assertTrue(text(m, R.id.lblPages).startsWith("2 pages, "));
	}

	static MotionEvent touch(long t, int action, float x, float y) {
		// The down time is 0 and metaState is 0; only the event time and position matter to the
		// scroller.
		return MotionEvent.obtain(0, t, action, x, y, 0);
	}

	@Test
	public void viewShowsThePageAndDragsNoFurtherThanItsEdge() throws Exception {
		page(1, 900, 1200);
		main m = startMain();
		click(m, R.id.BtnView);
		Intent i = started(m, ShowPic.class);
		assertEquals("pic_001.jpg", i.getStringExtra("FName"));
		ShowPic sp = start(ShowPic.class, i);
		View img = sp.sv.getChildAt(0);
		assertEquals(900, img.getWidth());
		assertEquals(1200, img.getHeight());
		// maxX and maxY are the largest scroll offsets at which the picture's edge meets the
		// view's edge; the picture must be larger than the view for dragging to matter.
		int maxX = 900 - sp.sv.getWidth(), maxY = 1200 - sp.sv.getHeight();
		assertTrue(maxX > 0 && maxY > 0);
		long t = SystemClock.uptimeMillis();
		sp.sv.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 200, 300));
		// Moving the finger left and up by 50 at each step scrolls the view right and down.
		sp.sv.dispatchTouchEvent(touch(t + 10, MotionEvent.ACTION_MOVE, 150, 250));
		sp.sv.dispatchTouchEvent(touch(t + 20, MotionEvent.ACTION_MOVE, 100, 200));
		assertTrue(sp.sv.getScrollX() > 0 && sp.sv.getScrollX() < maxX);
		// A jump far past the picture must stop at the edge, so the scroll ends exactly at maxX
		// and maxY.
		sp.sv.dispatchTouchEvent(touch(t + 30, MotionEvent.ACTION_MOVE, -3000, -3000));
		sp.sv.dispatchTouchEvent(touch(t + 40, MotionEvent.ACTION_UP, -3000, -3000));
		assertEquals(maxX, sp.sv.getScrollX());
		assertEquals(maxY, sp.sv.getScrollY());
	}

	@Test
	public void rotateTurnsPageThumbnailAndSize() throws Exception {
		page(1, 900, 1200);
		main m = startMain();
		click(m, R.id.BtnRotate);
		// The negative button leaves the page as it was. The neutral button below turns 900x1200
		// into 1200x900, with a 240x180 thumbnail and the stored size updated. The positive button
		// then turns it back.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("900x1200", size(file("pic_001.jpg")));
		click(m, R.id.BtnRotate);
		answer(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("1200x900", size(file("pic_001.jpg")));
		assertEquals("240x180", size(file("thumb_001.jpg")));
		assertEquals("1200x900", prefs().getString("pic_001.jpg", ""));
		click(m, R.id.BtnRotate);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("900x1200", prefs().getString("pic_001.jpg", ""));
		assertEquals("180x240", size(file("thumb_001.jpg")));
	}

	@Test
	public void deleteAndDeleteAllAskFirst() throws Exception {
		page(1, 300, 400);
		page(2, 400, 300);
		main m = startMain();
		// The newest page is the one selected after start.
		click(m, R.id.BtnDel);
		// Cancelling leaves the file in place.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(file("pic_002.jpg").exists());
		click(m, R.id.BtnDel);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(file("pic_002.jpg").exists() || file("thumb_002.jpg").exists());
		// The label uses the singular "page" for a count of one.
		assertTrue(text(m, R.id.lblPages).startsWith("1 page, "));
		click(m, R.id.BtnDelAll);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(file("pic_001.jpg").exists());
		click(m, R.id.BtnDelAll);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(file("pic_001.jpg").exists() || file("thumb_001.jpg").exists());
		assertEquals("No pages", text(m, R.id.lblPages));
		// Once every page is deleted, all page buttons go back to disabled.
		assertArrayEquals(new boolean[5], enabled(m, PAGE_BUTTONS));
	}
}
