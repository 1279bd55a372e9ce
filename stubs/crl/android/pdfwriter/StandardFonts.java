/*
 * Stand-in for the PDF writer library's crl.android.pdfwriter.StandardFonts, which no registry
 * here serves: the names of the PDF standard fonts that the report uses.
 */
package crl.android.pdfwriter;

public class StandardFonts {
	public static final String SUBTYPE = "Type1";
	public static final String TIMES_ROMAN = "Times-Roman";
}
