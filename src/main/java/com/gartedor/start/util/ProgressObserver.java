package com.gartedor.start.util;

/**
 * Receives the progress and status of a long running task, such as the verification of an application's resources.
 */
public interface ProgressObserver {

  void progress(int pPercent);

  void updateStatus(String pStatus);
}
