/*
 * Delayed task that stores the typed code as the device name and starts the wifi-step request.
 */
package com.obtalor.olimpia.ui.installation;

class DelayedCodeSetupRunnable implements Runnable {

  final DelayedCodeSetup setup;

  DelayedCodeSetupRunnable(DelayedCodeSetup setup) {
    this.setup = setup;
  }

  @Override
  public void run() {
    setup.fragment.storeCodeAndSetupWifi(setup.code);
  }
}
