/*
 * Stand-in for the PDF writer library's crl.android.pdfwriter.PDFWriter, which no registry here
 * serves: writes one page of text and lines, in points from the bottom left, as a whole PDF
 * document (catalog, pages, the page, its fonts and content stream, cross-reference table).
 */
package crl.android.pdfwriter;

import java.util.ArrayList;
import java.util.List;

public class PDFWriter {

	private int mPageWidth = 612;
	private int mPageHeight = 792;
	private final List<String> mFonts = new ArrayList<String>();
	private String mFont;
	private final StringBuilder mContent = new StringBuilder();

	public void setPageWidth(int width) {
		mPageWidth = width;
	}

	public void setPageHeight(int height) {
		mPageHeight = height;
	}

	/** Picks the font of the text added after it; each distinct font is one font resource of the page. */
	public void setPageFont(String subType, String baseFont) {
		String font = "/Subtype /" + subType + " /BaseFont /" + baseFont;
		if (!mFonts.contains(font)) {
			mFonts.add(font);
		}
		mFont = "/F" + (mFonts.indexOf(font) + 1);
	}

	public void addRawContent(String content) {
		mContent.append(content);
	}

	public void addText(int x, int y, int size, String text) {
		mContent.append("BT ").append(mFont).append(' ').append(size).append(" Tf ")
				.append(x).append(' ').append(y).append(" Td (").append(escape(text)).append(") Tj ET\n");
	}

	public void addLine(int x1, int y1, int x2, int y2) {
		mContent.append(x1).append(' ').append(y1).append(" m ").append(x2).append(' ').append(y2).append(" l S\n");
	}

	public String asString() {
		List<String> objects = new ArrayList<String>();
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		objects.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
		StringBuilder fonts = new StringBuilder();
		for (int i = 0; i < mFonts.size(); i++) {
			fonts.append(" /F").append(i + 1).append(' ').append(i + 5).append(" 0 R");
		}
		objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + mPageWidth + " " + mPageHeight
				+ "] /Resources << /Font <<" + fonts + " >> >> /Contents 4 0 R >>");
		objects.add("<< /Length " + mContent.length() + " >>\nstream\n" + mContent + "\nendstream");
		for (String font : mFonts) {
			objects.add("<< /Type /Font " + font + " /Encoding /WinAnsiEncoding >>");
		}

		// Every character is ASCII (escape() sees to it), so a character offset is a byte offset.
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.size(); i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
		}
		int xrefOffset = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\n")
				.append("startxref\n").append(xrefOffset).append("\n%%EOF\n");
		return pdf.toString();
	}

	/** Text strings keep to ASCII: PDF's own delimiters are escaped, other Latin-1 characters written as octal codes. */
	private static String escape(String text) {
		StringBuilder s = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '(' || c == ')' || c == '\\') {
				s.append('\\').append(c);
			} else if (c >= ' ' && c < 127) {
				s.append(c);
			} else if (c < 256) {
				s.append(String.format("\\%03o", (int) c));
			} else {
				s.append('?');
			}
		}
		return s.toString();
	}
}
