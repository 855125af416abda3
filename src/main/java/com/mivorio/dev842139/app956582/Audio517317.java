package com.mivorio.dev842139.app956582;

/**
 * Audio list screen: its playlist (bundled tones, a live stream, a podcast feed and a download)
 * expanded by Audio517317_PlaylistManager, played through AudioService, with track info.
 */
public class Audio517317 extends AudioListActivity {

    /** Dialog 2's content. */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /** The last stream whose server gave no status: asked again only once another one failed. */
    volatile String lastBadHtml;

    @Override
    protected int getTitleResId() {
        return R.string.Audio517317_activity_title;
    }

    @Override
    protected int getFilesResId() {
        return R.array.Audio517317_track_files;
    }

    @Override
    protected int getTitlesResId() {
        return R.array.Audio517317_track_titles;
    }

    @Override
    protected int getDescriptionsResId() {
        return R.array.Audio517317_track_descriptions;
    }

    @Override
    protected int getTypesResId() {
        return R.array.Audio517317_track_types;
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audio517317_PlaylistManager.class;
    }

    @Override
    protected String getManagerPrefix() {
        return Audio517317_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio517317_PlaylistManager.readStatus(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio517317_PlaylistManager.getSharedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist managerPlaylist) {
        Audio517317_PlaylistManager.setSharedPlaylist(managerPlaylist);
    }

    @Override
    protected ItemPicker.Callback createStreamInfoCallback(AudioItem item) {
        return new Audio517317$16(this, item);
    }

    @Override
    protected DialogCallback createTagInfoCallback(AudioItem item) {
        return new Audio517317$17(this, item);
    }

    @Override
    protected Runnable createInfoFallback(AudioItem item) {
        return new Audio517317$18(this, item);
    }

    @Override
    protected Runnable createInfoError() {
        return new Audio517317$19(this);
    }

    @Override
    protected boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /** A stream's status arrived (ItemPicker's answer through $16). */
    static void access$3300(Audio517317 screen, AudioItem item, ShoutcastInfo info) {
        screen.showTrackInfo(item, info);
    }

    /** Dialog 2 opens at the top. */
    static void access$5100(Audio517317 screen) {
        screen.trackInfoScrollY = 0;
    }

    /** The fetch has answered: no task is pending. */
    static void access$5300(Audio517317 screen) {
        screen.trackInfoTask = null;
    }

    /** No track waits for its info any more. */
    static void access$5500(Audio517317 screen) {
        screen.pendingTrackItem = null;
    }

    /**
     * In place of dialog 3: the stream's status, or, when its server gave none (lastBadHtml), the
     * error toast.
     */
    @Override
    protected void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        access$5300(this);
        access$5500(this);
        if (info == ShoutcastInfo.empty() && item.uri.equals(lastBadHtml)) {
            handler.post(new Audio517317$19(this));
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                boolean hasStatus = info != null && info != ShoutcastInfo.empty();
                trackInfoTitle = hasStatus ? getStreamTitle(item, info) : item.title;
                trackInfoShoutcast = hasStatus ? getShoutcastText(info) : "";
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                access$5100(Audio517317.this);
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    @Override
    protected void onTrackInfoClosed() {
        showingTrackInfo = false;
    }

    @Override
    protected void prepareTrackInfoView() {
        if (showingTrackInfo) {
            fillTrackInfoView(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
                    trackInfoDescription);
        }
    }
}
