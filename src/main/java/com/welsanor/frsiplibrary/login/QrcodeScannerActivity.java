/*
 * Scans a QR code with the camera and returns its text to the calling activity. The camera runs
 * between onResume and onPause, with the activity registered as the result handler. A non-empty
 * scan finishes with RESULT_OK and puts the text in an extra under dataExtraKey. An empty or
 * missing scan opens a dialog that either cancels the activity or restarts the scanner. Back and
 * Close both finish with RESULT_CANCELED.
 */
package com.welsanor.frsiplibrary.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import unnamed.R;
import com.google.zxing.Result;

/**
 * An activity for scanning QR code.
 */
public final class QrcodeScannerActivity extends AppCompatActivity
    implements ZXingScannerView.ResultHandler {
  private ZXingScannerView scannerView;
  /**
   * Exposed to callers through getRequestCode.
   */
  private static int requestCode = 99;
  /**
   * Callers read the scanned text from the result intent under this key, which getDataExtraKey
   * also returns.
   */
  private static String dataExtraKey = "com.welsanor.frsiplibrary.login.QrcodeScannerActivity.DATA";

  public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

  /** A getter for requestCode */
  public static final int getRequestCode() {
    return requestCode;
  }

  /** A getter for dataExtraKey */
  public static final String getDataExtraKey() {
    return dataExtraKey;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_qrcode_scanner);
    // The layout must contain a view with id zxScannerView; if findViewById returns null,
    // Intrinsics throws before the cast.
    View view = this.findViewById(R.id.zxScannerView);
    Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.zxScannerView)");
    scannerView = (ZXingScannerView)view;
  }

  @Override protected void onResume() {
    super.onResume();
    // The handler is set before startCamera on every resume, pairing with stopCamera in onPause.
    scannerView.setResultHandler((ZXingScannerView.ResultHandler)this);
    scannerView.startCamera();
  }

  @Override protected void onPause() {
    super.onPause();
    scannerView.stopCamera();
  }

  @Override public void handleResult(Result result) {
    String scannedResult = result != null ? result.getText() : null;
    CharSequence scannedText = (CharSequence)scannedResult;
    boolean isEmpty;
    // A null result, null text and zero-length text all count as empty.
    if(scannedText != null && scannedText.length() != 0) {
      isEmpty = false;
    } else {
      isEmpty = true;
    }

    if(isEmpty) {
      showInvalidQrDialog();
    } else {
      Intent intent = new Intent();
      intent.putExtra(dataExtraKey, scannedResult);
      // -1 is RESULT_OK; the scanned text travels back in the intent.
      this.setResult(-1, intent);
      this.finish();
    }
  }

  private final void restartScanner() {
    // The camera is stopped before it starts again, and the handler is registered again before the
    // new start.
    scannerView.stopCamera();
    scannerView.setResultHandler((ZXingScannerView.ResultHandler)this);
    scannerView.startCamera();
  }

  public final void showInvalidQrDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder((Context)this);
    builder.setTitle((CharSequence)"Error");
    builder.setMessage((CharSequence)"QR code scanned is not valid.");
    builder.setNegativeButton((CharSequence)"Close", (DialogInterface.OnClickListener)(new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        cancelFromDialog(QrcodeScannerActivity.this);
      }
    }));
    builder.setPositiveButton((CharSequence)"Try again", (DialogInterface.OnClickListener)(new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        retryFromDialog(QrcodeScannerActivity.this);
      }
    }));
    builder.show();
  }

  @Override
  public void onBackPressed() {
    // super is not called, so Back always returns RESULT_CANCELED (0) through finishWithCanceled.
    finishWithCanceled();
  }

  private final void finishWithCanceled() {
    setResult(0);
    finish();
  }

  /**
   * Static helpers let the dialog's anonymous listeners reach the activity's private methods.
   */
  public static final void cancelFromDialog(QrcodeScannerActivity activity) {
    activity.finishWithCanceled();
  }

  public static final void retryFromDialog(QrcodeScannerActivity activity) {
    activity.restartScanner();
  }

  /**
   * Holds no members; the static getters live on the activity itself.
   */
  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker constructorMarker) {
      this();
    }
  }
}
