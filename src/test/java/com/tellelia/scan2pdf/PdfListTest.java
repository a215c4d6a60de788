/*
 * Checks the PDF list activity over two folders: the PDF folder on external storage, and a PDF
 * folder beside the app's files directory whose entries the list marks with a trailing *. openList
 * puts three test files of different ages in place and opens the list once by menu and once by
 * button. It starts the activity from the second intent. Rows are read from the adapter's maps.
 * The long-press menu is driven by calling onCreateContextMenu and onContextItemSelected directly
 * with a built menu and a row position.
 */
package com.tellelia.scan2pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The PDF list and its long-press menu. */
@RunWith(RobolectricTestRunner.class)
public class PdfListTest extends AppTestBase {

	/**
	 * Set by openList; the tests use them only after calling it.
	 */
	File sd, phone;

	File pdf(File folder, String name, long age) throws Exception {
		File f = new File(folder, name);
		write(f, "%PDF-1.2 test".getBytes());
		// age is in milliseconds back from now, so new.pdf (1,000,000) sorts before old.pdf
		// (2,000,000).
		f.setLastModified(System.currentTimeMillis() - age);
		return f;
	}

	PDFList openList() throws Exception {
		sd = PdfTest.sd("PDF");
		// The phone folder sits in the app's data directory beside files, not inside it.
		phone = new File(ctx.getFilesDir().getParent(), "PDF");
		pdf(sd, "old.pdf", 2000000);
		pdf(sd, "new.pdf", 1000000);
		pdf(phone, "phone.pdf", 3000000);
		main m = startMain();
		shadowOf(m).clickMenuItem(R.id.menu_pdfs);
		// The start from the menu is only consumed, so the next call finds the start made by the
		// button.
		started(m, PDFList.class);
		click(m, R.id.BtnPDFs);
		return start(PDFList.class, started(m, PDFList.class));
	}

	static String rows(PDFList l) {
		ListAdapter a = l.getListAdapter();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++)
			s.append(((Map<?, ?>) a.getItem(i)).get("line1")).append(' ');
		return s.toString().trim();
	}

	static ContextMenu longPress(PDFList l, int row) {
		ContextMenuBuilder menu = new ContextMenuBuilder(l);
		// The menu info has no target view; its position and id are both the row.
		l.onCreateContextMenu(menu, l.getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row));
		return menu;
	}

	static void choose(PDFList l, int row, int item) {
		l.onContextItemSelected(longPress(l, row).findItem(item));
		idle();
	}

	@Test
	public void listsSdThenPhoneFilesNewestFirst() throws Exception {
		PDFList l = openList();
		// SD files come first, newest first, then the phone file with its *.
		assertEquals("new.pdf old.pdf phone.pdf*", rows(l));
		String details = (String) ((Map<?, ?>) l.getListAdapter().getItem(0)).get("line2");
		// "%PDF-1.2 test" is 13 bytes long.
		assertTrue(details, details.endsWith(" 13 bytes"));

		// A PDF folder that is a file lists nothing of its own.
		write(PdfTest.sd("blocker"), new byte[1]);
		// PrefLoc names a folder under external storage; here it is a plain file.
		prefs().edit().putString("PrefLoc", "blocker").commit();
		assertEquals("phone.pdf*", rows(start(PDFList.class, new Intent(ctx, PDFList.class))));
	}

	@Test
	public void sdFileViewsMailsAndDeletes() throws Exception {
		prefs().edit().putString("PrefEmailSubject", "Scans").putString("PrefEmail", "V2").commit();
		PDFList l = openList();
		ContextMenu menu = longPress(l, 0);
		// On an SD row the menu ids are 1 view, 2 mail, 3 delete and 4 cancel; id 5, move, appears
		// only for phone files.
		assertEquals("Cancel", menu.findItem(4).getTitle());
		assertNull(menu.findItem(5));

		choose(l, 0, 1);
		assertEquals(new File(sd, "new.pdf").getPath(), started(l, viewPDF.class).getStringExtra("FName"));
		choose(l, 0, 2);
		// The send intent is wrapped in a chooser and is read back from its EXTRA_INTENT.
		Intent send = startedAction(l, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Scans", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Uri.parse("file://" + new File(sd, "new.pdf").getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// With PrefEmail set to V2 the type is text/plain; mailsThePdfAfterMaking sees
		// message/rfc822 without it.
		assertEquals("text/plain", send.getType());

		choose(l, 0, 3);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(new File(sd, "new.pdf").exists());
		choose(l, 0, 3);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(sd, "new.pdf").exists());
		assertEquals("old.pdf phone.pdf*", rows(l));
	}

	@Test
	public void phoneFileMovesToSdUnlessThereAlready() throws Exception {
		PDFList l = openList();
		// A copy already on the SD card blocks the move with a message instead of a confirmation.
		File there = pdf(sd, "phone.pdf", 0);
		choose(l, 2, 5);
		assertEquals("Unable to move, file exists on SD card already.", dialogMessage());
		assertTrue(new File(phone, "phone.pdf").exists());

		there.delete();
		choose(l, 2, 5);
		assertEquals("Move to SD Card?", dialogMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(phone, "phone.pdf").exists());
		assertArrayEquals("%PDF-1.2 test".getBytes(), java.nio.file.Files.readAllBytes(there.toPath()));
		// phone.pdf now lists first and without a *, as an SD file.
		assertEquals("phone.pdf new.pdf old.pdf", rows(l));
	}
}
