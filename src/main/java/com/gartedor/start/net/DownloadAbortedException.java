package com.gartedor.start.net;

import java.io.IOException;

/**
 * The exception is thrown when the observer aborts the download
 * by refusing a progress notification.
 */
@SuppressWarnings("serial")
public class DownloadAbortedException extends IOException {
}
