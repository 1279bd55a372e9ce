/*
 * Drives the report screen with native graphics, saves its PDF to the mounted card directory, and
 * reads the file back with PDFBox to check page size, fonts and text. save() empties the card and
 * clicks save, and onlyReport() requires exactly one file there, so each check reads that save's
 * report. read() collects the single page's media box, its sorted font names and its
 * position-sorted text, and notes() keeps only Ann's rows so date ranges can be compared. Other
 * tests cover the view and email intents, the toasts for a missing viewer and a failed write, and
 * that spinner and date choices survive reopening the screen.
 */
package com.solrodex.weightrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** PDF report; native graphics, so that text is measured as on a phone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportTest {
	/**
	 * Milliseconds in one day, 24 × 60 × 60 × 1000, used to place records on past days.
	 */
	private static final long DAY = 86400000L;
	/**
	 * Directory from Phone.mountCard(); every report file is looked for here.
	 */
	private File card;

	@Before
	public void setUp() {
		Phone.reset();
		card = Phone.mountCard();
	}

	@Test
	public void printReportSavesViewsAndEmailsThePdf() throws Exception {
		long now = System.currentTimeMillis();
		// Ann starts 9 days ago and Bob 8, so the default range runs from Ann's start to today.
		long ann = Phone.person("Ann", 5.5, 200, 180, 10, now - 9 * DAY);
		Phone.person("Bob", 6, 220, 200, 10, now - 8 * DAY);
		Phone.weighIn(Phone.db(), ann, 195, now - DAY, "after run");
		Activity main = Phone.launch();
		ListView drawer = main.findViewById(R.id.left_drawer);
		// Drawer entry 5 is Print Report.
		drawer.performItemClick(drawer.getChildAt(5), 5, 5);
		ReportView report = Phone.open(main, ReportView.class);

		Phone.click(report, R.id.save_pdf_button);
		File pdf = onlyReport();
		// The regex checks only the shape of the time stamp in the name, not its value.
		assertTrue(pdf.getName().matches("WeightReport_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.pdf"));
		Intent view = shadowOf(report).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(Uri.fromFile(pdf), view.getData());

		Page page = read(pdf);
		// 612 by 792 points is US Letter, 8.5 by 11 inches at 72 points per inch.
		assertEquals(612, page.width, 0);
		assertEquals(792, page.height, 0);
		assertEquals(List.of("Times-Bold", "Times-Roman"), page.fonts);
		// The subtitle's dates use MM/dd/yyyy and span Ann's start to now.
		String date = DateFormat.format("MM/dd/yyyy", now - 9 * DAY) + " and " + DateFormat.format("MM/dd/yyyy", now);
		assertTrue(page.text, page.text.startsWith("Weight Record Detail Report\nAll People - Between " + date + "\n"
				+ "Weight Date Person Weight Note\nNickname Pounds Notes\n"));
		// row() writes the date the same way the report does, so each record must appear as one
		// whole line.
		assertTrue(page.text.contains(row(now - 9 * DAY, "Ann 200.0 Starting Weight")));
		assertTrue(page.text.contains(row(now - 8 * DAY, "Bob 220.0 Starting Weight")));
		assertTrue(page.text.contains(row(now - DAY, "Ann 195.0 after run")));

		// The saved file is deleted first so onlyReport finds only the file that emailing writes.
		pdf.delete();
		Phone.click(report, R.id.email_pdf_button);
		Intent send = shadowOf(report).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/pdf", send.getType());
		assertEquals(Uri.fromFile(onlyReport()), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void aFailedWriteOrNoViewerIsReported() throws Exception {
		Phone.person("Ann", 5.5, 200, 180, 10, System.currentTimeMillis());
		ReportView report = Phone.start(ReportView.class, null);
		// With activity checking on, the viewer can't start and the screen must toast instead; the
		// PDF is still written, since onlyReport finds it.
		shadowOf(Phone.app()).checkActivities(true);
		save(report);
		assertEquals("Activity not found", ShadowToast.getTextOfLatestToast());
		shadowOf(Phone.app()).checkActivities(false);

		onlyReport().delete();
		// The report is deleted first because File.delete removes only an empty directory; with
		// the card gone, the next save must toast an IOException.
		card.delete();
		Phone.click(report, R.id.save_pdf_button);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("IOException: "));
	}

	@Test
	public void eachDateChoiceKeepsOnlyTheRecordsInItsRange() throws Exception {
		Calendar today = Calendar.getInstance();
		Calendar lastMonth = Calendar.getInstance();
		lastMonth.add(Calendar.MONTH, -1);
		lastMonth.set(Calendar.DAY_OF_MONTH, 15);
		Calendar lastYear = Calendar.getInstance();
		// July 1 of last year always falls before last month's 15th and before the current year,
		// even in January.
		lastYear.set(today.get(Calendar.YEAR) - 1, Calendar.JULY, 1);
		long ann = Phone.person("Ann", 5.5, 200, 180, 10, lastYear.getTimeInMillis());
		WtDbAdapter db = Phone.db();
		Phone.weighIn(db, ann, 195, lastMonth.getTimeInMillis(), "last month");
		Phone.weighIn(db, ann, 190, today.getTimeInMillis(), "today");
		ReportView report = Phone.start(ReportView.class, null);
		Spinner dates = report.findViewById(R.id.Spinner02);

		// In January last month is in the previous year, so choice 3 then keeps only today's
		// record.
		boolean lastMonthIsThisYear = lastMonth.get(Calendar.YEAR) == today.get(Calendar.YEAR);
		// Choice order: every record, only today's, only last month's, then the current year's.
		String[] expected = { "Starting Weight,last month,today", "today", "last month",
				lastMonthIsThisYear ? "last month,today" : "today" };
		for (int choice = 0; choice < expected.length; choice++) {
			dates.setSelection(choice);
			Phone.idle();
			assertEquals(expected[choice], notes(save(report)));
		}

		// Choice 4 is the custom range; From and To both set to the 15th of last month keep only
		// that day's record.
		dates.setSelection(4);
		Phone.idle();
		Phone.click(report, R.id.from_button);
		pick(lastMonth);
		Phone.click(report, R.id.to_button);
		pick(lastMonth);
		assertEquals("last month", notes(save(report)));

		// On reopening, the From dialog must show the date chosen before, the 15th of last month.
		Phone.close(report);
		report = Phone.start(ReportView.class, null);
		Phone.click(report, R.id.from_button);
		DatePickerDialog from = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(lastMonth.get(Calendar.MONTH), from.getDatePicker().getMonth());
		assertEquals(15, from.getDatePicker().getDayOfMonth());
	}

	@Test
	public void selectedPersonReportOnA4InHelveticaAddsTheTotalChangeAndIsKept() throws Exception {
		// Setting 1 switches weights to kilograms, as the Kilograms header below shows.
		Phone.setting("weight_preference", 1);
		long now = System.currentTimeMillis();
		Phone.person("Ann", 5.5, 200, 180, 10, now - 9 * DAY);
		long bob = Phone.person("Bob", 6, 220, 200, 10, now - 8 * DAY);
		Phone.weighIn(Phone.db(), bob, 214, now - DAY, "");
		ReportView report = Phone.start(ReportView.class, null);
		// Entry 1 picks Bob on the person spinner, A4 on page size and Helvetica on font, as the
		// asserts show; each change is idled so its listener runs.
		int[] spinners = { R.id.Spinner01, R.id.personspin, R.id.pagesizespin, R.id.fontspin };
		for (int id : spinners) {
			((Spinner) report.findViewById(id)).setSelection(1);
			Phone.idle();
		}
		Page page = read(save(report));
		// 595 by 841 points is A4 at 72 points per inch.
		assertEquals(595, page.width, 0);
		assertEquals(841, page.height, 0);
		assertEquals(List.of("Helvetica", "Helvetica-Bold"), page.fonts);
		assertTrue(page.text, page.text.contains("Person: Bob - Between "));
		assertTrue(page.text.contains("Weight Date Weight Note\nKilograms Notes\n"));
		assertFalse(page.text.contains("Ann"));
		String[] lines = page.text.trim().split("\n");
		// 214 lb is about 97.1 kg, and the last line is Bob's total change, 220 − 214 = 6 lb,
		// about 2.7 kg.
		assertEquals(row(now - DAY, "97.1"), lines[lines.length - 2].trim());
		assertEquals("2.7", lines[lines.length - 1]);

		// After Back and a reopen, every spinner must still be on entry 1, so the choices are
		// stored.
		report.onBackPressed();
		Phone.close(report);
		report = Phone.start(ReportView.class, null);
		for (int id : spinners) {
			assertEquals(1, ((Spinner) report.findViewById(id)).getSelectedItemPosition());
		}
	}

	private static String row(long date, String rest) {
		// In Android's DateFormat hh is the 12-hour clock, matching the dates the report prints.
		return DateFormat.format("yyyy-MM-dd_hh-mm-ss", date) + " " + rest;
	}

	private File save(ReportView report) {
		// Emptying the card first makes onlyReport return this save's file.
		for (File f : card.listFiles()) {
			f.delete();
		}
		Phone.click(report, R.id.save_pdf_button);
		return onlyReport();
	}

	private File onlyReport() {
		File[] files = card.listFiles();
		// More or fewer than one file fails the test.
		assertEquals(1, files.length);
		return files[0];
	}

	private static void pick(Calendar day) {
		// Sets the newest date dialog to the given day and confirms it, then idles so the screen
		// takes the date.
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
	}

	/** The notes of the report's rows, in order. */
	private static String notes(File pdf) throws IOException {
		StringBuilder notes = new StringBuilder();
		for (String line : read(pdf).text.split("\n")) {
			// Ann's rows read date, Ann, a one-decimal weight and a note; the text up to the
			// weight is stripped, so "… Ann 195.0 after run" gives "after run".
			if (line.matches("\\d{4}-.* Ann \\d+\\.\\d .*")) {
				notes.append(notes.length() == 0 ? "" : ",").append(line.replaceFirst(".* Ann \\d+\\.\\d ", ""));
			}
		}
		return notes.toString();
	}

	private static Page read(File pdf) throws IOException {
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			// Every report here is expected to fit on one page.
			assertEquals(1, doc.getNumberOfPages());
			PDPage p = doc.getPage(0);
			Page page = new Page();
			page.width = p.getMediaBox().getWidth();
			page.height = p.getMediaBox().getHeight();
			// Font names are collected, then sorted below, so the list comparison doesn't depend
			// on resource order.
			for (org.apache.pdfbox.cos.COSName name : p.getResources().getFontNames()) {
				page.fonts.add(p.getResources().getFont(name).getName());
			}
			page.fonts.sort(null);
			PDFTextStripper stripper = new PDFTextStripper();
			// Sorting by position keeps each printed row on one line in reading order, and a fixed
			// "\n" makes splitting independent of the platform.
			stripper.setSortByPosition(true);
			stripper.setLineSeparator("\n");
			page.text = stripper.getText(doc);
			return page;
		}
	}

	private static class Page {
		float width;
		float height;
		List<String> fonts = new java.util.ArrayList<>();
		String text;
	}
}
