/*
 * Drives makePDF from the main screen and checks the PDF files it writes by reading them as
 * Latin-1 text. pdf() checks the header, follows startxref to the cross-reference table and checks
 * that each listed offset begins its numbered object. A broken layout therefore fails before any
 * content is examined. The tests cover the default name and folder, page sizes, mono output,
 * deleting pages afterwards, overwrite confirmation, falling back to phone memory, and mailing or
 * viewing the PDF once it is made.
 */
package com.tellelia.scan2pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Make PDF, then mail and view it. */
@RunWith(RobolectricTestRunner.class)
public class PdfTest extends AppTestBase {

	static File sd(String name) {
		return new File(Environment.getExternalStorageDirectory(), name);
	}

	static String latin(byte[] b) {
		// ISO-8859-1 maps each byte to exactly one char, so string offsets equal byte offsets and
		// embedded JPEG bytes can be compared as text.
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	/** The file as text, after checking that it is a PDF whose xref offsets each point at their object. */
	static String pdf(File f) throws Exception {
		String s = latin(Files.readAllBytes(f.toPath()));
		assertTrue(s.startsWith("%PDF-"));
		// "startxref" is 9 chars, and with the CRLF that makes 11, so the substring starts at the
		// offset digits and the split keeps just that line.
		int xref = Integer.parseInt(s.substring(s.lastIndexOf("startxref") + 11).split("\r\n")[0]);
		String[] table = s.substring(xref).split("\r\n");
		assertEquals("xref", table[0]);
		int count = Integer.parseInt(table[1].split(" ")[1]);
		for (int i = 1; i < count; i++)
			assertTrue(s.startsWith(i + " 0 obj", Integer.parseInt(table[2 + i].substring(0, 10))));
		return s;
	}

	static int count(String s, String part) {
		// The limit of -1 keeps trailing empty pieces, so a match at the very end still counts;
		// the number of pieces minus one is the number of matches.
		return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	makePDF openMake(main m) {
		click(m, R.id.BtnMakePDF);
		return start(makePDF.class, started(m, makePDF.class));
	}

	static void make(makePDF mk) throws Exception {
		click(mk, R.id.BtnMake);
		// Making finishes on its own after work off the main thread; the assertion catches a wait
		// that timed out.
		waitFor(mk::isFinishing);
		assertTrue(mk.isFinishing());
	}

	@Test
	public void makesOnePdfOfAllPagesAndDeletesThem() throws Exception {
		page(1, 300, 400);
		page(2, 400, 300);
		String pic1 = latin(Files.readAllBytes(file("pic_001.jpg").toPath()));
		String pic2 = latin(Files.readAllBytes(file("pic_002.jpg").toPath()));
		main m = startMain();
		makePDF mk = openMake(m);
		// These are the default folder and the first free file name.
		assertEquals("/SDCard/PDF", text(mk, R.id.lblPath));
		assertEquals("PDF_001", text(mk, R.id.editFile));
		assertTrue(((CheckBox) mk.findViewById(R.id.CHBDel)).isChecked());
		make(mk);
		String s = pdf(sd("PDF/PDF_001.pdf"));
		assertEquals(2, count(s, "/Type /Page\r\n"));
		// A4 is 595x841 points, with width and height swapped for the landscape 400x300 page.
		assertTrue(s.contains("/MediaBox [0 0 595 841 ]") && s.contains("/MediaBox [0 0 841 595 ]"));
		// Without mono, each picture's JPEG bytes are embedded unchanged in its page's stream.
		assertTrue(s.contains("stream\r\n" + pic1 + "\r\nendstream") && s.contains("stream\r\n" + pic2 + "\r\nendstream"));
		// The text is counted once per page.
		assertEquals(2, count(s, "(Scan2PDF) Tj"));
		// With the delete box checked, every picture and thumbnail is gone from the files
		// directory afterwards.
		assertArrayEquals(new String[0], ctx.getFilesDir().list());
		assertEquals("No pages", text(m, R.id.lblPages));
		assertFalse(m.findViewById(R.id.BtnMakePDF).isEnabled());
	}

	@Test
	public void namesLetterPagesMonoAndOverwriting() throws Exception {
		prefs().edit().putBoolean("PrefDelAfter", false).putString("PrefPageSize", "Letter").commit();
		page(1, 300, 400);
		main m = startMain();
		makePDF mk = openMake(m);
		((CheckBox) mk.findViewById(R.id.CHBMono)).setChecked(true);
		make(mk);
		byte[] b = Files.readAllBytes(sd("PDF/PDF_001.pdf").toPath());
		String s = pdf(sd("PDF/PDF_001.pdf"));
		assertTrue(s.contains("/MediaBox [0 0 612 792 ]"));
		// Adding 8 skips "stream\r\n", so the decode starts at the first byte of page 1's JPEG.
		int at = s.indexOf("stream\r\n", s.indexOf("/Name /Page001")) + 8;
		Bitmap img = BitmapFactory.decodeByteArray(b, at, b.length - at);
		// The point (75, 200) lies in the red left half; mono output must make its red and blue
		// nearly equal.
		int red = img.getPixel(75, 200);
		assertTrue(Math.abs(Color.red(red) - Color.blue(red)) < 8);
		assertTrue(file("pic_001.jpg").exists());
		// The page is kept because PrefDelAfter is false, and no file named pic_001.jpg.2 is left
		// behind.
		assertFalse(file("pic_001.jpg.2").exists());

		mk = openMake(m);
		// PDF_001 now exists, so the next free name offered is PDF_002.
		assertEquals("PDF_002", text(mk, R.id.editFile));
		((EditText) mk.findViewById(R.id.editFile)).setText("PDF_001");
		click(mk, R.id.BtnMake);
		assertEquals("This file exists, do you want to overwrite?", dialogMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(mk::isFinishing);
		// Confirming the overwrite writes to PDF_001, so no PDF_002 appears and PDF_001 is
		// rewritten.
		assertFalse(sd("PDF/PDF_002.pdf").exists());
		assertFalse(s.equals(pdf(sd("PDF/PDF_001.pdf"))));
	}

	@Test
	public void monoDeletesEachPageAfterAndAMissingPictureStillEnds() throws Exception {
		page(1, 300, 400);
		page(2, 300, 400);
		main m = startMain();
		// The picture is deleted after main has started, so main still lists page 2.
		file("pic_002.jpg").delete();
		makePDF mk = openMake(m);
		((CheckBox) mk.findViewById(R.id.CHBMono)).setChecked(true);
		make(mk);
		// Making still finishes; the only file left is the thumbnail of the missing picture.
		assertArrayEquals(new String[] { "thumb_002.jpg" }, ctx.getFilesDir().list());
	}

	@Test
	public void unwritableFolderSaysSoAndNoSdCardUsesThePhone() throws Exception {
		// A plain file named blocker stands where a folder would have to be created.
		write(sd("blocker"), new byte[1]);
		page(1, 300, 400);
		prefs().edit().putString("PrefLoc", "/blocker/").commit();
		main m = startMain();
		makePDF mk = openMake(m);
		click(mk, R.id.BtnMake);
		// The error is shown and the screen stays open.
		assertEquals("Unable to write to " + sd("blocker").getPath(), dialogMessage());
		assertFalse(mk.isFinishing());

		// blocker/PDF cannot be made under a file, so makePDF shows the phone label and writes to
		// the PDF folder in the app's data directory.
		prefs().edit().putString("PrefLoc", "blocker/PDF").commit();
		mk = openMake(m);
		assertEquals(mk.getString(R.string.Phone_text), text(mk, R.id.lblPath));
		make(mk);
		pdf(new File(ctx.getFilesDir().getParent(), "PDF/PDF_001.pdf"));
	}

	@Test
	public void mailsThePdfAfterMaking() throws Exception {
		prefs().edit().putBoolean("PrefEmailAfter", true).putString("PrefEmailRecipient", "office@example.com").commit();
		page(1, 300, 400);
		makePDF mk = openMake(startMain());
		make(mk);
		Intent send = startedAction(mk, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The subject is "Sending " followed by the file name.
		assertEquals("Sending PDF_001.pdf", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertArrayEquals(new String[] { "office@example.com" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(Uri.parse("file://" + sd("PDF/PDF_001.pdf").getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// Without PrefEmail set, the type is message/rfc822.
		assertEquals("message/rfc822", send.getType());
	}

	@Test
	public void viewsThePdfAfterMaking() throws Exception {
		prefs().edit().putBoolean("PrefViewAfter", true).putBoolean("PrefDelAfter", false).commit();
		page(1, 300, 400);
		page(2, 400, 300);
		byte[] pic2 = Files.readAllBytes(file("pic_002.jpg").toPath());
		makePDF mk = openMake(startMain());
		make(mk);
		Intent i = started(mk, viewPDF.class);
		assertEquals(sd("PDF/PDF_001.pdf").getPath(), i.getStringExtra("FName"));
		viewPDF v = start(viewPDF.class, i);
		// The label is the file name followed by the current page and the page count.
		assertEquals("PDF_001.pdf, Page 1/2", text(v, R.id.LblView));
		assertFalse(v.findViewById(R.id.BtnViewPrev).isEnabled());
		click(v, R.id.BtnViewNext);
		assertEquals("PDF_001.pdf, Page 2/2", text(v, R.id.LblView));
		assertFalse(v.findViewById(R.id.BtnViewNext).isEnabled());
		click(v, R.id.ViewPic);
		Intent full = started(v, ShowPic.class);
		byte[] b = Files.readAllBytes(sd("PDF/PDF_001.pdf").toPath());
		// FOffset and FSize locate page 2's JPEG inside the PDF, and the bytes there match the
		// original picture.
		int offset = (int) full.getLongExtra("FOffset", 0);
		assertEquals(pic2.length, full.getIntExtra("FSize", 0));
		assertArrayEquals(pic2, java.util.Arrays.copyOfRange(b, offset, offset + pic2.length));
		// ShowPic decodes the page straight from the PDF and shows it at its full 400-pixel width.
		assertEquals(400, start(ShowPic.class, full).sv.getChildAt(0).getWidth());
	}
}
