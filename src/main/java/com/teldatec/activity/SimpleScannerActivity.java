/*
 * Shows a full-screen camera scanner and returns the first decoded code, with its text and barcode
 * format, to the activity that started it for a result. The camera runs only between onResume and
 * onPause, and the result handler is set again on each resume.
 */
package com.teldatec.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.Result;
import com.teldatec.interfaces.ZBarConstants;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Scans a code with the camera and returns its text and format to the caller.
 */
public class SimpleScannerActivity extends Activity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView mScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScannerView = new ZXingScannerView(this);
        setContentView(mScannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler is set before the camera starts, so the first frame that decodes already has
        // somewhere to go.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        Intent data = new Intent();
        data.putExtra(ZBarConstants.SCAN_RESULT, result.getText());
        data.putExtra(ZBarConstants.SCAN_RESULT_TYPE, result.getBarcodeFormat().toString());
        // The activity finishes after the first result, so the caller gets one code per launch,
        // with RESULT_OK.
        setResult(RESULT_OK, data);
        finish();
    }
}
