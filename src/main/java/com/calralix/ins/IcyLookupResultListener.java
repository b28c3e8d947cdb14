/*
 * Handles the outcome of an IcyLookupTask for one audio item. A result is passed, together with
 * that item, to the activity's showTrackInfo. An HTTP error or a non-status page records the
 * failing uri in the activity's lastBadHtml, and other error types are ignored.
 */
package com.calralix.ins;

final class IcyLookupResultListener implements IcyLookupTask.ResultListener {
    final AudioItem item;
    final Audio515078 activity;

    IcyLookupResultListener(final Audio515078 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamStats trackInfo) {
        // get the track info
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(final String uri, final int errorType) {
        switch (errorType) {
        case IcyLookupTask.HTTP_ERROR:
        case IcyLookupTask.NOT_STATUS_PAGE:
            activity.lastBadHtml = uri;
            break;

        default:
            break;

        }
    }

}
