/*
 * Receives each downloader's success or failure, plus a final signal once all are done.
 */
package com.solvalix.resmanager.http;

public interface OneByOneDownloadInterface {
	void oneDownloadCompleted(ResImageDownloader downloader);

	void oneDownloadFailed(ResImageDownloader downloader);

	void allDownloadCompleted();
}
