package com.brivazo.wear.activities;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * mets la caméra en portrait
 */
public class CaptureActivityPortrait extends CaptureActivity {
}
