/*
 * Adds nothing to the barcode scanner's CaptureActivity; it only gives it a separate activity
 * class.
 */
package com.application.taf.wear;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityPortrait extends CaptureActivity {

}
