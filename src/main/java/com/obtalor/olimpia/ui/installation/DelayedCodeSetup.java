/*
 * Response listener for the typed-code request: any reply, whatever its Boolean value, schedules
 * DelayedCodeSetupRunnable on the given handler 3000 ms later, carrying the fragment and code it
 * was built with.
 */
package com.obtalor.olimpia.ui.installation;

import protocol.PairingRequest;

import android.os.Handler;

class DelayedCodeSetup implements PairingRequest.ResponseListener {

  final CodeEntryFragment fragment;
  final Handler handler;
  final String code;

  @Override
  public void onResponse(Object response) {
    onResult((Boolean) response);
  }

  public void onResult(Boolean rsp) {
    handler.postDelayed(new DelayedCodeSetupRunnable(this), 3000);
  }

  DelayedCodeSetup(CodeEntryFragment fragment, Handler handler, String code) {
    this.fragment = fragment;
    this.handler = handler;
    this.code = code;
  }
}
