/*
 * Reports paid mode only when the package manager returns SIGNATURE_MATCH for the main app package
 * and a separate key package; a missing package yields another code, so false.
 */
package com.solrodex.weightrecord;

import android.content.Context;
import android.content.pm.PackageManager;

public class PaidMode {
	public static boolean isInPaidMode(Context context) {

	    String mainAppPkg = "com.solrodex.weightrecord";
	    String keyPkg = "com.solrodex.weightrecordplus";

	    PackageManager pm = context.getPackageManager();
	    final int sigMatch = pm.checkSignatures(mainAppPkg, keyPkg);
	    return (sigMatch == PackageManager.SIGNATURE_MATCH);
	}

}
