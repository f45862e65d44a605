/*
 * Plain event carriers for download progress, completion and failure, and for app install failure,
 * cancellation and completion. Each one holds its data in public fields set by its constructor.
 */
package tv.teldelio.home.events;

import tv.teldelio.home.dao.Download;
import tv.teldelio.home.download.Downloader;

public class Event {
	
	public Event() {
	}
	
	public static class DownloadProgressEvent extends Event {
		public int progress;
		public Download download;
		public Downloader.TYPE type;
		public DownloadProgressEvent(int progress, Download download, Downloader.TYPE type) {
			super();
			this.progress = progress ;
			this.download = download;
			this.type = type;
		}
		/**
		 * The no-argument form leaves progress at 0 and download and type null, so the caller must
		 * fill the fields itself.
		 */
		public DownloadProgressEvent() {
			super();
		}
	}
	
	public static class DownloadCompleteEvent extends Event {
		public Download download;
		public DownloadCompleteEvent(Download download) {
			super();
			this.download = download;
		}
	}
	
	public static class DownloadFailedEvent extends Event {
		public Download download;
		public Downloader.TYPE type;
		public DownloadFailedEvent(Download download, Downloader.TYPE type) {
			super();
			this.download = download;
			this.type = type;
		}
	}
	
	public static class AppInstallFailedEvent extends Event {
		public String pkgName;
		public AppInstallFailedEvent(String pkgName) {
			super();
			this.pkgName = pkgName;
		}
	}
	
	/**
	 * This class has no constructor, so pkg stays null until it is assigned; note the field is
	 * pkg, not pkgName as in the failure and cancel events.
	 */
	public static class AppInstallEvent extends Event {
		public String pkg;
	}

	
	public static class AppInstallCancelledEvent extends Event {
		public String pkgName;

		public AppInstallCancelledEvent(String pkgName) {
			super();
			this.pkgName = pkgName;
		}
	}
}
