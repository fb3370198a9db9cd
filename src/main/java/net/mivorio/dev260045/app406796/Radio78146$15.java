/*
 * Load listener bound to one AudioItem: on success it passes the item and its metadata to the
 * outer object's showTrackInfo, and on failure codes -3 or -1 it stores the URL in lastBadPage.
 */
package net.mivorio.dev260045.app406796;

final class Radio78146$15 implements StreamInfoTask2.LoadListener {
	Radio78146$15(Radio78146  outer, AudioItem p1) {
		this.outer = outer;
		this.item = p1;
	}

	final Radio78146  outer;
	final AudioItem item;

	public final void onLoadFailed( String url, int failureType ) {
		// Remember the URL for these two failure codes
		if (failureType == -3 ||
		        failureType == -1) {
	        outer.lastBadPage = url;
		}
	}

	public final void onLoaded( StreamMetadata result ) {
		this.outer.showTrackInfo( item, result );
	}
}
