/*
 * Runs the now-playing screen for the shared AudioPlayer singleton. It inflates the layout, then
 * sizes the album art, playlist and seek bar for either a tablet-landscape split or a handset
 * scroll layout. After that it keeps the title rows, album art, time labels, buffered progress,
 * download indicator and control states in step with the player. Player and library callbacks lead
 * into updateContent, updateElapsed and updatePlayPause, which read their state from AudioPlayer
 * itself rather than from their arguments. Button clicks, long touches, seek bar drags and a popup
 * action menu call into the player and then refresh the views. The flags isCreatingView,
 * isScrubbing and isTabletLandscape are shared across methods to choose instant or faded changes,
 * protect the bar during drags, and pick the layout mode.
 */
package com.lanmetra.thechurchapp.handlers.audio;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanmetra.thechurchapp.s_WWZZWM.R;
import com.lanmetra.util.BitmapEffects;
import com.lanmetra.util.DisplayInfo;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.LogoLoader;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ShareTargets;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringChecks;
import com.lanmetra.util.StringFallbacks;
import com.lanmetra.util.TimeFormat;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.e.LongTouchListener;
import com.lanmetra.widgets.PopupList;
import com.lanmetra.widgets.PopupListItem;

import java.util.List;

/**
 * Listens to the library from onCreateView and to the player from onResume; onDestroyView removes
 * both registrations, so no callback reaches views that are gone.
 */
public class NowPlayingUIFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        SeekBar.OnSeekBarChangeListener, AudioLibrary.AudioLibraryListener, AudioPlayer.AudioPlayerChangedListener,
        PopupList.Listener {

    private static final String TAG = "NowPlayingUIFragment";
    /**
     * Share of the usable width that holds content in tablet landscape; the remaining 6% becomes
     * two equal side margins.
     */
    private final double TABLET_CONTENT_RATIO = 0.94;
    /**
     * Share of the usable width given to the playlist column in tablet landscape; the two
     * art-width columns split what is left of the content share.
     */
    private final double PLAYLIST_WIDTH_RATIO = 0.37;
    /**
     * Read only to measure the thumb width, which sets the seek bar thumb offset and centres the
     * scrub indicator over the thumb.
     */
    private final int SEEKBAR_THUMB_DRAWABLE = R.drawable.scrubber_control_selector_holo;
    /**
     * Null until onCreateView inflates the layout; until then findViewById returns null for every
     * id.
     */
    View rootView = null;
    /**
     * True only during the setup steps of onCreateView; visibility helpers check it to switch
     * instantly instead of fading.
     */
    boolean isCreatingView = false;
    /**
     * Set by updatePlaylist to whether the playlist holds more than one track; it decides whether
     * rewind and forward skip tracks or seek 15 seconds.
     */
    boolean isPlaylist;
    /**
     * Comes from the constructor, or from the parent fragment in onCreateView; used to switch tabs
     * and to supply sharing data when a playlist item is tapped.
     */
    private NowPlayingFragment hostFragment;
    /**
     * Built on demand by setupAudioActionMenu and reused by later calls; onDestroyView dismisses
     * it and sets it to null.
     */
    private PopupList audioActionMenu;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; while set, updateElapsed and
     * onPositionChanged leave the bar position to the user's finger.
     */
    private boolean isScrubbing = false;
    /**
     * Worked out in setupContentContainer; read by the playlist, back key, completion and scrub
     * indicator logic to choose between the split and the overlay behaviour.
     */
    private boolean isTabletLandscape = false;
    private boolean wasPlaying = false;

    /**
     * Used when the framework recreates the fragment; hostFragment stays null here and
     * onCreateView then takes it from the parent fragment.
     */
    public NowPlayingUIFragment() {
        super();
    }

    public NowPlayingUIFragment(NowPlayingFragment hostFragment) {
        super();
        // The retained instance keeps hostFragment across configuration changes; after the no-argument
        // constructor, onCreateView takes it from the parent fragment.
        setRetainInstance(true);
        this.hostFragment = hostFragment;
    }

    /**
     * Anchor the download indicator to a sub-element of the album art container.
     *
     * @param anchorId The R.id for the input anchor (for example, R.id.nowplaying_albumart).
     */
    final void anchorDownloadIndicatorToViewWithId(int anchorId) {
        //anchor download indicator to bottom right corner of the anchor view
        ImageView downloadIndicator = (ImageView) findViewById(R.id.nowplaying_download_indicator);
        // The cast requires the indicator to sit inside a RelativeLayout, and the anchor must be a
        // sibling in that same RelativeLayout for the alignment rules to apply.
        RelativeLayout.LayoutParams indicatorLayoutParams = (RelativeLayout.LayoutParams) downloadIndicator
                .getLayoutParams();
        // addRule replaces the anchor for each verb, so a later call with another id moves the
        // indicator instead of stacking rules.
        indicatorLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, anchorId);
        indicatorLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, anchorId);
        // Setting the params again asks for a new layout, so the move shows up without waiting for
        // some other change.
        downloadIndicator.setLayoutParams(indicatorLayoutParams);
    }

    /**
     * Starts a download only for a track in the ONLINE_FILE state. Any other case, including no
     * track, a stream, or a track that is already downloading or downloaded, switches the host to
     * tab index 1 instead.
     */
    private void downloadCurrentTrack() {
        AudioTrack track = getPlayer().getCurrentAudioTrack();
        if (track != null && track.downloadState == AudioTrack.DownloadState.ONLINE_FILE) {
            // only supported for online files
            AudioLibrary.downloadTrack(track, getPlayer().getSharingData());
            // Refreshes the indicator at once, so the state change made by the download call shows
            // as the downloading overlay.
            updateDownloadIndicator(track);
        } else {
            hostFragment.setCurrentTab(1);
        }
    }

    /**
     * Guards every lookup against an uninflated layout; callers that skip their own null checks
     * depend on the view existing in the inflated layout.
     */
    final View findViewById(int resourceId) {
        return rootView != null ? rootView.findViewById(resourceId) : null;
    }

    /**
     * Get delegate methods to notify when album art load is complete.  If we are creating the view for the first time,
     * change visibility of album art view.  If the view has already been created, animate the visibility of album
     * art view.
     *
     * @return The delegate to pass to an ImageLoader.load() call.
     */
    private ImageLoader.Delegate getAlbumArtLoadDelegate() {
        // The activity is captured when the delegate is built, so a load that finishes later still
        // has a context to run the fade with.
        final FragmentActivity hostActivity = getActivity();
        return new ImageLoader.Delegate() {

            @Override
            public void imageDownloadFailed(ImageView imageView) {
                //if the image download failed do not leave the spinner spinning
                imageView.setVisibility(View.INVISIBLE);
                // On failure the logo placeholder takes the art's place and the download indicator
                // moves to the placeholder's corner.
                LogoLoader.setVisibility(rootView, View.VISIBLE);
                anchorDownloadIndicatorToViewWithId(R.id.logo_loader_container);
                View artLoadingContainer = findViewById(R.id.nowplaying_albumart_loading);
                if (artLoadingContainer != null) {
                    artLoadingContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void imageLoadComplete(ImageView imageView, boolean fastLoad) {

                if (imageView.getDrawable() != null) {
                    View parent = findViewById(R.id.nowplaying_albumart_container);
                    // The art becomes a square as tall as its container, whose height
                    // setupContentContainer set; for example, a 277 px container gives a 277 by
                    // 277 art view.
                    int adjustedSize = parent.getLayoutParams().height;
                    ViewUtils.setSize(imageView, adjustedSize, adjustedSize);

                    // For example, a 640 by 480 image gives 1.333 and gets a blurred backdrop,
                    // while a 500 by 500 image gives exactly 1 and shows none.
                    float aspectRatio = (float) imageView.getDrawable().getIntrinsicWidth()
                            / imageView.getDrawable().getIntrinsicHeight();

                    // show and setup blurred background behind album art if the aspect ratio is not 1
                    ImageView blurredImageView = (ImageView) findViewById(R.id.nowplaying_albumart_blurred);
                    // The cast expects the loader to have set a BitmapDrawable; the blur effect
                    // works on that bitmap.
                    Bitmap image = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    if (aspectRatio != 1 && image != null) {
                        blurredImageView.setVisibility(View.VISIBLE);
                        Bitmap blurredBitmap = BitmapEffects.Blur.apply(image);
                        ViewUtils.setSize(blurredImageView, adjustedSize, adjustedSize);
                        // The blurred copy fills the same square, so letterboxed parts of a
                        // non-square image show blur instead of empty space.
                        blurredImageView.setImageBitmap(blurredBitmap);
                    } else {
                        blurredImageView.setVisibility(View.INVISIBLE);
                    }

                    // The loading spinner that updateContent showed before the load is hidden once
                    // the image is in place.
                    findViewById(R.id.nowplaying_albumart_loading).setVisibility(View.GONE);

                    LogoLoader.setVisibility(rootView, View.INVISIBLE);

                    // isCreatingView is true only inside onCreateView's first setup steps; in that
                    // window the art is shown at once, and later loads fade it in instead.
                    if (isCreatingView) {
                        imageView.setVisibility(View.VISIBLE);
                    } else {
                        ViewUtils.fadeVisible(imageView, true, hostActivity);
                    }
                    // Now that the art has a size, the indicator moves from the logo container to
                    // the art's bottom right corner.
                    anchorDownloadIndicatorToViewWithId(R.id.nowplaying_albumart);
                }

            }
        };
    }

    /**
     * Every call returns the same singleton, so state the player keeps outlives this fragment and
     * its views.
     */
    final AudioPlayer getPlayer() {
        return AudioPlayer.getInstance();
    }

    private ListView getPlaylistView() {
        return (ListView) findViewById(R.id.nowplaying_track_list);
    }

    /**
     * The download button and menu item depend on the current track being downloadable; with no
     * track, neither is offered.
     */
    private boolean isDownloadAllowed() {
        AudioTrack currentTrack = AudioPlayer.getInstance().getCurrentAudioTrack();
        return currentTrack != null && currentTrack.isDownloadable();
    }

    /**
     * Sharing needs sharing data from the player that allows it; with no data, the share button
     * and menu item are left out.
     */
    private boolean isSharingAllowed() {
        SharingData data = AudioPlayer.getInstance().getSharingData();
        return data != null && data.isSharingAllowed();
    }

    /**
     * While playing, a track with a negative duration is stopped and any other track is paused.
     * While paused, a prepared player resumes and an unprepared one starts playing the current
     * track. Both paths end by redrawing the play button.
     */
    private void playPause() {
        if (getPlayer().getState() == PlayerState.Preparing) { // do not allow user to pause during preparing state
        } else if (getPlayer().isPlaying()) {
            // track analytics pause event
            getPlayer().trackAnalyticsEvent("pause");
            // A negative duration is the same case in which updateElapsed hides the seek bar, so
            // there is no position to pause at here.
            if (getPlayer().getDuration() < 0) {
                getPlayer().stop();
            } else {
                AudioPlayer.pause();
                wasPlaying = false;
            }
        } else // we were paused
        {
            // track analytics play event
            getPlayer().trackAnalyticsEvent("play");
            if (getPlayer().isPrepared()) {
                getPlayer().start();
            } else {
                // A player that is not yet prepared must load the track first, which passes
                // through the Preparing state and a call to updateContent.
                getPlayer().playCurrentTrack();
            }
            wasPlaying = true;
        }
        updatePlayPause();
    }

    /**
     * Rebuilds the menu items on each call, because sharing and download permission depend on the
     * current track; updateContent calls it on every refresh. If the layout has no action button,
     * nothing is built and updateAudioActionMenuItems later returns at once.
     */
    private void setupAudioActionMenu() {
        if (findViewById(R.id.nowplaying_audioaction) == null) {
            return;
        }

        if (audioActionMenu != null) {
            // Dismissing before clearing keeps an open menu from showing the old items while the
            // list is rebuilt.
            audioActionMenu.dismiss();
            audioActionMenu.clearItems();
        } else {
            int popupListWidth = (int) getActivity().getResources().getDimension(R.dimen.popuplist_width);
            audioActionMenu = new PopupList(getActivity(), popupListWidth, Gravity.END);
            audioActionMenu.setListener(this);
        }

        // create items to be added
        audioActionMenu.addItem(new PopupListItem(R.id.menuitem_shuffle, R.string.nowplaying_button_shuffle,
                R.drawable.nowplaying_audioaction_shuffle));
        // The repeat and download items start with no icon; updateAudioActionMenuItems below sets
        // their icons and titles from the player and track state.
        audioActionMenu.addItem(new PopupListItem(R.id.menuitem_repeat, R.string.nowplaying_button_repeat, 0));

        if (isSharingAllowed()) {
            audioActionMenu.addItem(new PopupListItem(R.id.menuitem_share, R.string.nowplaying_button_share,
                    R.drawable.nowplaying_audioaction_share));
        }

        if (isDownloadAllowed()) {
            audioActionMenu.addItem(new PopupListItem(R.id.menuitem_download, R.string.nowplaying_button_download, 0));
        }

        // Shuffle, repeat and download items take their checked state, icon and title from the
        // current player state right after they are added.
        updateAudioActionMenuItems();
    }

    private void setupButtonClickListeners() {
        int[] buttonIds = {R.id.nowplaying_audioaction, R.id.nowplaying_download, R.id.nowplaying_play,
                R.id.nowplaying_playlist, R.id.nowplaying_repeat, R.id.nowplaying_share, R.id.nowplaying_shuffle};
        // Ids with no view in the inflated layout are skipped; every button that is found goes to
        // onClick.
        for (int buttonId : buttonIds) {
            View button = findViewById(buttonId);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
    }

    /**
     * In tablet landscape, sizes are computed at once from the screen width. On handsets, sizing
     * waits for the first layout pass, because it needs the measured scroll view height.
     */
    private void setupContentContainer() {

        DisplayMetrics deviceSize = DisplayInfo.getMetrics();
        Resources resources = getActivity().getResources();
        // The content margin applies to both the left and the right edge, hence the factor of two.
        float horizontalPadding = resources.getDimension(R.dimen.nowplaying_ui_content_margin) * 2;
        int usableWidth = deviceSize.widthPixels - (int) horizontalPadding;

        SeekBar seekbar = (SeekBar) findViewById(R.id.nowplaying_seek);
        int thumbWidth = getActivity().getResources().getDrawable(SEEKBAR_THUMB_DRAWABLE).getIntrinsicWidth();
        // Half the thumb width is used as the offset so the thumb's centre, not its edge, lines up
        // with the track ends.
        int thumbOffset = thumbWidth / 2;
        seekbar.setThumbOffset(thumbOffset);

        // Tablet landscape needs both a tablet device and a screen wider than it is tall.
        isTabletLandscape = DisplayInfo.isTablet() && deviceSize.widthPixels > deviceSize.heightPixels;
        if (isTabletLandscape) {

            // first, calculate width of playlist and album art.
            // the album art takes half of the content width not used by the playlist.
            int playlistWidth = (int) (usableWidth * PLAYLIST_WIDTH_RATIO);
            // The cast applies to the difference before the integer division. With usableWidth
            // 1200, playlistWidth is 444 and artWidth is (1128 - 444) / 2 = 342.
            int artWidth = (int) (usableWidth * TABLET_CONTENT_RATIO - playlistWidth) / 2;

            // margin from the width left outside the content area
            int layoutMargin = (int) (usableWidth * (1 - TABLET_CONTENT_RATIO) / 2.0);

            // figure out height of album art and apply calculated width and height.
            int contentHeight = (int) (artWidth * 0.8125); // 0.8125 = 52/64
            View artContainer = findViewById(R.id.nowplaying_albumart_container);
            ViewUtils.setSize(artContainer, artWidth + layoutMargin, contentHeight);
            // The container is wider than the art by the margin, and right padding of the same
            // size keeps the inner art area exactly artWidth wide.
            artContainer.setPadding(0, 0, layoutMargin, 0);
            // The logo placeholder gets the same square height and right padding, so it sits where
            // the art would be.
            setupLogoLoaderContainer(contentHeight, layoutMargin);

            View textContainer = findViewById(R.id.nowplaying_text_rows);
            ViewUtils.setSize(textContainer, artWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

            // apply calculated width and height to playlist.
            View playlist = findViewById(R.id.nowplaying_track_list);
            // The playlist is as tall as artWidth, and its extra width is taken back by left
            // padding as a gap from the art column.
            ViewUtils.setSize(playlist, playlistWidth + layoutMargin, artWidth);
            playlist.setPadding(layoutMargin, 0, 0, 0);

            // apply calculated width to seekbar.
            int elementWidth = (artWidth * 2) + layoutMargin + thumbWidth;
            ViewUtils.setSize(seekbar, elementWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        } else {

            // Copied to a final local so the anonymous layout listener can use it.
            final View rootView = this.rootView;
            final View scrollView = findViewById(R.id.nowplaying_scrollview_container);
            assert scrollView != null;

            // hook to the layout changed event to measure and
            // complete the UI after layout is complete
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                // The measured height is only valid after layout, and the listener removes itself
                // first so the sizing runs once, not on every later layout pass.
                @Override
                public void onGlobalLayout() {
                    // layout is complete, we want this call back to be unhooked
                    scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    // Content height is the measured scroll height minus the navigation and status
                    // bars; the art gets that height minus the title area.
                    int contentHeight = scrollView.getMeasuredHeight() - ViewUtils.getNavigationBarHeight()
                            - ViewUtils.getStatusBarHeight();
                    // For example, a 1800 px scroll view with a 96 px navigation bar and a 48 px
                    // status bar gives 1656 px of content; a 200 px title area then leaves 1456 px
                    // for the art.
                    int artHeight = contentHeight - (int) getResources()
                            .getDimension(R.dimen.nowplaying_ui_title_height);

                    // apply calculated width and height to content
                    // containers
                    RelativeLayout body = (RelativeLayout) findViewById(R.id.nowplaying_primary_content);
                    ViewUtils.setSize(body, ViewGroup.LayoutParams.MATCH_PARENT, contentHeight);
                    RelativeLayout artContainer = (RelativeLayout) findViewById(R.id.nowplaying_albumart_container);
                    ViewUtils.setSize(artContainer, ViewGroup.LayoutParams.MATCH_PARENT, artHeight);
                    // The handset logo placeholder is a square as tall as the art area, drawn at
                    // 0.7 scale.
                    LogoLoader.setup(rootView, artHeight, artHeight, R.color.logo_loader_foreground, 0.7f, true);

                    // only after sizes are set, do we show the base
                    // container
                    // that contains all the content
                    View base = findViewById(R.id.nowplaying_content_scroll_view);
                    assert base != null;
                    // The content stays hidden until this point, so the user never sees it at its
                    // unmeasured size.
                    base.setVisibility(View.VISIBLE);
                }
            });

            // HACK: make seekbar hit margins instead of thumb edges
            seekbar.setPadding(thumbOffset, 0, thumbOffset, 0);
        }
    }

    /**
     * Builds the tablet logo placeholder at the given square size and keeps it hidden;
     * updateContent shows it when the track has no album art URL. The padding is applied only for
     * a positive margin.
     */
    private void setupLogoLoaderContainer(int size, int marginRight) {
        View logoLoaderContainer = LogoLoader.setup(rootView, size, size, R.color.logo_loader_foreground,
                0.9f, false);
        if (marginRight > 0 && logoLoaderContainer != null) {
            logoLoaderContainer.setPadding(0, 0, marginRight, 0);
        }
        if (logoLoaderContainer != null) {
            logoLoaderContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Always wraps the player's current playlist in a new adapter; updatePlaylist calls this again
     * when the adapter no longer matches the list.
     */
    private void setupPlaylist() {
        ListView playlist = getPlaylistView();
        playlist.setAdapter(new NowPlayingPlaylistAdapter(getActivity(), AudioPlayer.getInstance().getPlaylist()));
        playlist.setOnItemClickListener(this);
    }

    private void setupSeekBarListener() {
        SeekBar sBar = (SeekBar) findViewById(R.id.nowplaying_seek);
        // Drags call onProgressChanged, and touch start and end call the tracking methods that set
        // and clear isScrubbing.
        sBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Examines the supplied track to determine the title, subtitle, and secondary and tertiary rows.
     *
     * @param track The currently loaded (or playing) track.
     */
    private void setupTitleFields(AudioTrack track) {

        // create an array of resource ids to store each title field resource.
        // add any resources in the order you want them to appear.
        int[] resIds = {R.id.nowplaying_title, R.id.nowplaying_subtitle, R.id.nowplaying_alt1, R.id.nowplaying_alt2,
                R.id.nowplaying_alt3};

        // an array of strings to populate the above resources. The strings must already be sorted in the
        // order that they should appear.
        String[] titleFieldStrings = {track.title, track.artist, track.getAlternativeRow(0),
                track.getAlternativeRow(1), track.getAlternativeRow(2)};

        // sourceIndex walks the strings and targetIndex the rows, and only a non-empty string
        // moves targetIndex on.
        int sourceIndex = 0;
        int targetIndex = 0;

        // empty strings are skipped so the following strings move up to the next free row
        while (targetIndex < resIds.length && sourceIndex < titleFieldStrings.length) {

            // For title "A", an empty artist and a first alternative "B": A fills the title row,
            // the subtitle row is blanked, then B overwrites that same subtitle row. The last two
            // empty strings blank row 2, the loop below clears rows 2 to 4, and targetIndex ends
            // at 2.
            if (StringChecks.isNotEmpty(titleFieldStrings[sourceIndex])) {
                ViewUtils.setText(rootView, resIds[targetIndex], titleFieldStrings[sourceIndex], true);
                targetIndex++;
            } else {
                ViewUtils.setText(rootView, resIds[targetIndex], null, false);
            }
            sourceIndex++;
        }
        // the rows left over keep no text from the previous track
        for (int i = targetIndex; i < resIds.length; i++) {
            ViewUtils.setText(rootView, resIds[i], null, false);
        }

        View secondaryContentContainer = findViewById(R.id.nowplaying_secondary_content);

        // show the secondary content only if more than 2 rows were used
        boolean moreTitlesThanFitOnScreen = targetIndex > 2;
        // With two or fewer filled rows, the secondary container is set to GONE so it takes no
        // space.
        ViewUtils.setVisible(secondaryContentContainer, moreTitlesThanFitOnScreen, View.GONE, false);
    }

    /**
     * A single LongTouchListener serves both rewind and forward and tells them apart by view id. A
     * tap skips a track in a playlist or seeks 15 seconds on a single track; a long touch scans
     * backward or forward.
     */
    private void setupTrackButtonListeners() {
        LongTouchListener trackButtonListener = new LongTouchListener(getActivity()) {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.nowplaying_rewind:
                        if (isPlaylist) {
                            getPlayer().playPreviousAudioTrack();
                        } else {
                            // 15000 ms is the 15 second step shown by the rewind_15 and
                            // fastforward_15 drawables that updatePlaylist sets.
                            getPlayer().seekToPosition(getPlayer().getCurrentPosition() - 15000);
                        }
                        break;
                    case R.id.nowplaying_forward:
                        if (isPlaylist) {
                            getPlayer().playNextAudioTrack();
                        } else {
                            getPlayer().seekToPosition(getPlayer().getCurrentPosition() + 15000);
                        }
                        break;
                }
                // Runs after either kind of tap, so a track skip also brings in the new title, art
                // and time.
                updateContent();
            }

            @Override
            public void onLongTouchAction(View v) {
                switch (v.getId()) {
                    case R.id.nowplaying_rewind:
                        getPlayer().scan(true);
                        break;
                    case R.id.nowplaying_forward:
                        getPlayer().scan(false);
                        break;
                }
                // Scanning keeps updatePlayPause from treating Seeking or Preparing as loading, so
                // the play button stays usable during a scan.
                updatePlayPause();
            }

            @Override
            public void onTouchDown(View v) {
            }

            @Override
            public void onTouchUp(View v) {
                // Ends any scan begun by onLongTouchAction when the finger lifts.
                getPlayer().endScan();
            }
        };

        ImageButton btn = (ImageButton) findViewById(R.id.nowplaying_rewind);
        if (btn != null) {
            // The touch listener, not a click listener, is attached because LongTouchListener
            // turns touches into taps and long touches itself.
            btn.setOnTouchListener(trackButtonListener);
        }

        btn = (ImageButton) findViewById(R.id.nowplaying_forward);
        if (btn != null) {
            btn.setOnTouchListener(trackButtonListener);
        }
    }

    /**
     * Switches the handset view between the playlist overlay and the main content, based on
     * whether the playlist is visible now. Enabling only the view being shown keeps the hidden one
     * from taking input.
     */
    private void showHidePlaylist() {
        // get references to base and playlist containers
        View base = findViewById(R.id.nowplaying_content_scroll_view);
        ListView playlist = getPlaylistView();

        // toggle list visibility
        boolean showPlaylist = playlist.getVisibility() != View.VISIBLE;
        // The playlist data is refreshed before the fade, so the list appears with the current
        // tracks.
        updatePlaylist();
        playlist.setEnabled(showPlaylist);
        base.setEnabled(!showPlaylist);
        ViewUtils.fadeVisible(playlist, showPlaylist, getActivity());
        ViewUtils.fadeVisible(base, !showPlaylist, getActivity());
    }

    /**
     * Does nothing before the menu exists; the share item has no state and is left as it is.
     */
    private void updateAudioActionMenuItems() {
        if (audioActionMenu == null) {
            return;
        }

        for (int i = 0; i < audioActionMenu.getItemCount(); i++) {
            PopupListItem item = audioActionMenu.getItem(i);
            switch (item.getId()) {
                case R.id.menuitem_download:
                    updateDownloadMenuItem(item);
                    break;
                case R.id.menuitem_repeat:
                    updateRepeatMenuItem(item);
                    break;
                case R.id.menuitem_shuffle:
                    updateShuffleMenuItem(item);
                    break;
            }
        }
    }

    /**
     * Refreshes the shuffle and repeat checkboxes when the layout has them; the popup menu items
     * are handled by updateAudioActionMenuItems instead.
     */
    private void updateAudioPlayerSettingsButtons() {
        AudioPlayer player = AudioPlayer.getInstance();

        CheckBox cb = (CheckBox) findViewById(R.id.nowplaying_shuffle);
        if (cb != null) {
            cb.setChecked(player.isShuffle());
        }

        cb = (CheckBox) findViewById(R.id.nowplaying_repeat);
        if (cb != null) {
            AudioPlayer.RepeatState state = player.getRepeatState();
            // Any repeat mode other than REPEAT_NONE shows as checked; REPEAT_ONE also gets its
            // own drawable so it can be told apart from REPEAT_ALL.
            cb.setChecked(state != AudioPlayer.RepeatState.REPEAT_NONE);
            if (state == AudioPlayer.RepeatState.REPEAT_ONE) {
                cb.setButtonDrawable(R.drawable.button_nowplaying_repeat_one);
            } else {
                cb.setButtonDrawable(R.drawable.nowplaying_button_repeat);
            }
        }
    }

    /**
     * Reads the buffered amount from the player again rather than from the callback's percent
     * argument, and compares it to the bar max, which updateElapsed sets to the duration.
     */
    private void updateBuffered() {
        SeekBar seekbar = (SeekBar) findViewById(R.id.nowplaying_seek);
        int buffered = getPlayer().getBuffered();
        int seekbarMax = seekbar.getMax();

        // set the seekbar progress to max if max is within 2%
        if (buffered > seekbarMax || seekbarMax - buffered < (0.02 * seekbarMax)) {
            buffered = seekbarMax;
        }

        seekbar.setSecondaryProgress(buffered);
    }

    /**
     * Updates primary and secondary content, including title and download indicator, based on the
     * currently-loading (or currently-playing) track.
     */
    final void updateContent() {
        ImageView imageView = (ImageView) findViewById(R.id.nowplaying_albumart);
        AudioPlayer player = AudioPlayer.getInstance();
        AudioTrack track = player.getCurrentAudioTrack();
        if (track != null) {
            // The view's tag is compared with the new URL and file path to decide whether the
            // image shown already belongs to this track.
            String currentImageUrlOrFilePath = (String) imageView.getTag();
            // An empty URL becomes null, so it counts as having no album art.
            String newImageUrl = StringFallbacks.nonEmptyOr(track.getAlbumArtUrl(), null);
            String newImageFilePath = track.albumArtFilePath;

            View controlsContainer = findViewById(R.id.nowplaying_controls_container);
            if (controlsContainer != null) {
                controlsContainer.setVisibility(View.VISIBLE);
            }

            boolean hasAlbumArtUrl = newImageUrl != null;
            // Without an art URL the art view is hidden and the logo placeholder, shown below,
            // takes its place with the indicator anchored to it.
            if (!hasAlbumArtUrl) {
                if (imageView != null) {
                    imageView.setVisibility(View.INVISIBLE);
                }

                anchorDownloadIndicatorToViewWithId(R.id.logo_loader_container);

            } else {
                // A match against either the URL or the local file path avoids reloading the same
                // image, for example after the track was downloaded.
                if (currentImageUrlOrFilePath != null
                        && (currentImageUrlOrFilePath.equals(newImageUrl) || currentImageUrlOrFilePath
                        .equals(newImageFilePath))) {
                    // new image matches with currently displayed image, only
                    // make sure it is visible
                    if (imageView != null) {
                        imageView.setVisibility(View.VISIBLE);
                        // The indicator is anchored to the art only after the view has a measured
                        // size; before that it stays where it was.
                        if (imageView.getWidth() > 0 && imageView.getHeight() > 0) {
                            anchorDownloadIndicatorToViewWithId(R.id.nowplaying_albumart);
                        }
                    }
                } else {
                    // new image, display spinner and start load of the image
                    View albumArtLoadingContainer = findViewById(R.id.nowplaying_albumart_loading);
                    if (albumArtLoadingContainer != null) {
                        albumArtLoadingContainer.setVisibility(View.VISIBLE);
                    }

                    if (imageView != null) {
                        // The old image is cleared and hidden so the previous track's art never
                        // shows next to the new titles while the load runs.
                        ViewUtils.clearImage(imageView);
                        imageView.setVisibility(View.INVISIBLE);
                    }
                    anchorDownloadIndicatorToViewWithId(R.id.logo_loader_container);
                    // The delegate from getAlbumArtLoadDelegate later shows or fades in the art,
                    // or shows the logo on failure.
                    ImageLoader.load(imageView, track.getAlbumArtSource(), true, getAlbumArtLoadDelegate());
                }
            }

            // The logo placeholder is shown only when there is no art URL; while art is loading,
            // the spinner stands in for it instead.
            LogoLoader.setVisibility(rootView, hasAlbumArtUrl ? View.INVISIBLE : View.VISIBLE);
            setupTitleFields(track);

            View scrubber = findViewById(R.id.nowplaying_seek);
            // Online streams cannot be scrubbed, so the seek bar is disabled for them.
            scrubber.setEnabled(track.downloadState != AudioTrack.DownloadState.ONLINE_STREAM);

            // The track's last played position fills in the time labels before any position
            // callback arrives.
            updateElapsed(track.lastPlayedPosition);
            updatePlaylist();
        }

        // Runs even with no track, so an error or a finished playback still switches to the
        // all-done view.
        updatePlaybackCompleted(player.isPlaybackCompleted(), player.isUnrecoverableError());
        setupAudioActionMenu();
        // Share collapses with GONE, while download uses INVISIBLE and keeps its space in the
        // layout.
        ViewUtils.setVisible(findViewById(R.id.nowplaying_share), isSharingAllowed(), View.GONE, true);
        ViewUtils.setVisible(findViewById(R.id.nowplaying_download), isDownloadAllowed(), View.INVISIBLE, true);
        // A null track takes the final branch in updateDownloadIndicator, which fades the
        // indicator out.
        updateDownloadIndicator(track);
    }

    /**
     * Shows the downloaded overlay for a completed track and the downloading overlay for a pending
     * or in-progress one; every other case, including a null track, fades it out.
     */
    private void updateDownloadIndicator(AudioTrack track) {
        ImageView downloadIndicator = (ImageView) findViewById(R.id.nowplaying_download_indicator);

        // default behavior is to hide the download indicator
        if (track != null && track.isDownloadComplete()) {
            downloadIndicator.setImageResource(R.drawable.indicator_overlay_trackdownloadstate_downloaded);
            ViewUtils.fadeVisible(downloadIndicator, true, getActivity());
        } else if (track != null
                && (track.downloadState == AudioTrack.DownloadState.DOWNLOAD_PENDING || track.downloadState == AudioTrack.DownloadState.DOWNLOAD_IN_PROGRESS)) {
            downloadIndicator.setImageResource(R.drawable.indicator_overlay_trackdownloadstate_downloading);
            ViewUtils.fadeVisible(downloadIndicator, true, getActivity());
        } else {
            ViewUtils.fadeVisible(downloadIndicator, false, getActivity());
        }
    }

    /**
     * Starts from the plain download icon and title; only a current track that is complete,
     * pending or downloading changes them.
     */
    private void updateDownloadMenuItem(PopupListItem item) {
        AudioTrack track = AudioPlayer.getInstance().getCurrentAudioTrack();
        int iconId = R.drawable.icon_audioactionmenu_download;
        int titleId = R.string.nowplaying_button_download;
        if (track != null) {
            if (track.isDownloadComplete()) {
                iconId = R.drawable.icon_audioactionmenu_downloaded;
                titleId = R.string.nowplaying_button_downloaded;
            } else if (track.downloadState == AudioTrack.DownloadState.DOWNLOAD_PENDING
                    || track.downloadState == AudioTrack.DownloadState.DOWNLOAD_IN_PROGRESS) {
                iconId = R.drawable.icon_audioactionmenu_downloading;
                titleId = R.string.nowplaying_button_downloading;
            }
        }
        item.setIcon(iconId);
        item.setTitle(titleId);
    }

    /**
     * Takes the duration from the player while playing and from the track's stored length
     * otherwise. A negative duration hides the bar and greys out the skip buttons. Any other value
     * sets the bar range, position, time labels and buffered amount. The play button is updated in
     * both cases.
     */
    private void updateElapsed(int elapsed) {
        if (getPlayer() == null) {
            return;
        }

        AudioTrack currentTrack = getPlayer().getCurrentAudioTrack();
        boolean isOnlineStream = currentTrack != null && currentTrack.downloadState == AudioTrack.DownloadState.ONLINE_STREAM;

        SeekBar bar = (SeekBar) findViewById(R.id.nowplaying_seek);
        TextView elapsedTextView = (TextView) findViewById(R.id.nowplaying_elapsed);
        TextView scrubbingTimeText = (TextView) findViewById(R.id.nowplaying_elapsed_scrub);
        TextView remainingText = (TextView) findViewById(R.id.nowplaying_remaining);
        AudioPlayer player = AudioPlayer.getInstance();
        boolean isPlaying = player.isPlaying();

        // Time labels are dimmed while the player loads or seeks, except during a scan, matching
        // updatePlayPause's idea of loading.
        boolean fade = ((player.getState() == PlayerState.Preparing || player.getState() == PlayerState.Seeking)
                && !player.isScanning());
        int duration = 0;
        if (currentTrack != null) {
            if (isPlaying) {
                duration = player.getDuration();
            } else {
                // The stored length in seconds becomes milliseconds before the cast, so the
                // fraction stays, e.g. 95.6 s gives 95600, as the player reports while playing.
                duration = (int) (currentTrack.duration * 1000);
            }
        }

        if (duration < 0) {
            // Checking that the bar is still visible makes this hiding happen once, not on every
            // position update.
            if (bar.getVisibility() == View.VISIBLE) {
                ViewUtils.fadeVisible(bar, false, getContext());
                elapsedTextView.setVisibility(View.INVISIBLE);
                remainingText.setVisibility(View.INVISIBLE);
                ImageButton rewind = (ImageButton) findViewById(R.id.nowplaying_rewind);
                assert rewind != null;
                ImageButton forward = (ImageButton) findViewById(R.id.nowplaying_forward);
                assert forward != null;
                // View.setAlpha needs API 11, so older devices hide the buttons instead of dimming
                // and disabling them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    forward.setEnabled(false);
                    rewind.setEnabled(false);
                    forward.setAlpha(0.2f);
                    rewind.setAlpha(0.2f);
                } else {
                    forward.setVisibility(View.GONE);
                    rewind.setVisibility(View.GONE);
                }
            }
        } else {
            int remaining = duration - elapsed;

            // For example, a duration of 0 becomes a bar max of 100000.
            if (duration < 1000) {
                // use bogus max of 100 seconds if duration is < 1 second to
                // ensure scrubbor is less than max as otherwise setProgress()
                // never gets called which makes onProgressChanged()
                // never get called
                duration = 100000;
            }
            bar.setMax(duration);

            if (isOnlineStream) {
                // An online stream shows a full bar instead of a position.
                bar.setProgress(duration);
            } else if (!isScrubbing) {
                // During a drag the bar already shows the finger's position, so only the labels
                // follow.
                bar.setProgress(elapsed);
            }

            // Elapsed and remaining are set to -1 here, after the bar was updated, so they only
            // change the text passed to TimeFormat.format and not the bar position.
            if (player.getState() == PlayerState.Preparing) {
                elapsed = -1;
            }

            if (player.getState() == PlayerState.Preparing || isOnlineStream) {
                remaining = -1;
            }

            // The same elapsed text fills both the normal label and the label shown during
            // scrubbing.
            String elapsedTime = TimeFormat.format(elapsed, true);
            elapsedTextView.setText(elapsedTime);
            scrubbingTimeText.setText(elapsedTime);
            remainingText.setText(TimeFormat.format(remaining, false));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // A fully opaque alpha is set again when not fading, so labels dimmed during
                // loading come back.
                elapsedTextView.setAlpha(fade ? 0.2f : 1.0f);
                remainingText.setAlpha(fade ? 0.2f : 1.0f);
            }

            updateBuffered();
        }
        // Runs on both paths, because the duration state and the player state can both change the
        // button.
        updatePlayPause();
    }

    /**
     * Loading means Preparing or Seeking without a scan. During loading the pause icon is shown,
     * the button is disabled and hidden, and the spinner is shown. While creating the view the
     * changes are instant; later they fade.
     */
    final void updatePlayPause() {
        ImageButton play = (ImageButton) findViewById(R.id.nowplaying_play);
        boolean isPreparingOrSeeking = getPlayer().getState() == PlayerState.Preparing
                || getPlayer().getState() == PlayerState.Seeking;
        boolean isLoading = isPreparingOrSeeking && !getPlayer().isScanning();
        play.setEnabled(!isLoading);

        if (isLoading || getPlayer().isPlaying()) {
            play.setImageResource(R.drawable.nowplaying_button_pause);
        } else // we were paused
        {
            play.setImageResource(R.drawable.nowplaying_button_play);
        }
        if (isCreatingView) {
            ViewUtils.setVisible(findViewById(R.id.nowplaying_play_loading), isLoading);
            ViewUtils.setVisible(play, !isLoading, View.INVISIBLE, false);
        } else {
            ViewUtils.fadeVisible(findViewById(R.id.nowplaying_play_loading), isLoading, getActivity());
            ViewUtils.fadeVisible(play, !isLoading, getActivity());
        }
    }

    /**
     * Shows the all-done panel and hides the info and seek areas when playback is complete. On
     * handsets, the info also hides while the playlist overlay is visible. An unrecoverable error
     * swaps the panel texts for error messages.
     */
    private void updatePlaybackCompleted(boolean isComplete, boolean unrecoverableError) {
        // on handsets the content is only shown while the playlist is hidden
        boolean showContent = isTabletLandscape || !ViewUtils.isVisible(getPlaylistView());
        // For example, a handset with its playlist open gets hideInfo true even when playback is
        // not complete.
        boolean hideInfo = !showContent || isComplete;

        ViewUtils.setVisible(findViewById(R.id.nowplaying_alldone), isComplete);
        ViewUtils.setVisible(findViewById(R.id.nowplaying_content_scroll_view), !hideInfo);

        ViewUtils.setVisible(findViewById(R.id.nowplaying_seek_container), !hideInfo);

        int alldoneTitle = unrecoverableError ? R.string.error_generic : R.string.nowplaying_alldone_title;
        int alldoneText = unrecoverableError ? R.string.error_content_failed : R.string.nowplaying_alldone_subtitle;

        TextView tv = (TextView) findViewById(R.id.nowplaying_alldone_title);
        tv.setText(alldoneTitle);
        tv = (TextView) findViewById(R.id.nowplaying_alldone_subtitle);
        tv.setText(alldoneText);

        // The action, download, play and share buttons are disabled when complete; they are
        // enabled again once isComplete is false.
        int[] buttonIds = {R.id.nowplaying_audioaction, R.id.nowplaying_download, R.id.nowplaying_play,
                R.id.nowplaying_share};
        for (int buttonId : buttonIds) {
            View button = findViewById(buttonId);
            if (button != null) {
                button.setEnabled(!isComplete);
            }
        }

        // hide the controls, too!
        View controls = findViewById(R.id.nowplaying_controls_container);
        if (controls != null) {
            int controlVisibility = isComplete ? View.INVISIBLE : View.VISIBLE;
            controls.setVisibility(controlVisibility);
        }
    }

    /**
     * Treats more than one track as a playlist. It refreshes or rebuilds the adapter, shows or
     * hides the list by layout mode, and swaps the rewind and forward icons between skip and
     * 15-second seek.
     */
    private void updatePlaylist() {
        ListView lv = getPlaylistView();
        List<AudioTrack> playlist = AudioPlayer.getInstance().getPlaylist();
        isPlaylist = playlist.size() > 1;
        if (isPlaylist) {
            NowPlayingPlaylistAdapter adapter = (NowPlayingPlaylistAdapter) lv.getAdapter();
            if (adapter != null) {
                // List.hashCode depends on the elements and their order; when the adapter reports
                // a mismatch a new adapter is built, otherwise the existing one just redraws.
                if (!adapter.dataSourceMatchesHash(playlist.hashCode())) {
                    setupPlaylist();
                } else {
                    adapter.notifyDataSetChanged();
                }
            }

            if (isTabletLandscape) {
                // In tablet landscape the playlist is a fixed column, so it is always shown for
                // multiple tracks; on handsets showHidePlaylist decides its visibility.
                lv.setVisibility(View.VISIBLE);
            }
        } else if (lv != null) {
            // A single track collapses the tablet column with GONE; on handsets the list becomes
            // INVISIBLE.
            lv.setVisibility(isTabletLandscape ? View.GONE : View.INVISIBLE);
        }
        View playlistView = findViewById(R.id.nowplaying_playlist);
        if (playlistView != null) {
            if (isCreatingView) {
                ViewUtils.setVisible(playlistView, isPlaylist, View.INVISIBLE, false);
            } else {
                ViewUtils.fadeVisible(playlistView, isPlaylist, getActivity());
            }
            // The playlist toggle button is disabled as well as hidden for a single track, so it
            // cannot open an empty overlay.
            playlistView.setEnabled(isPlaylist);
        }
        ImageButton btn = (ImageButton) findViewById(R.id.nowplaying_rewind);
        if (btn != null) {
            btn.setImageResource(isPlaylist ? R.drawable.nowplaying_button_previous
                    : R.drawable.nowplaying_button_rewind_15);
        }
        btn = (ImageButton) findViewById(R.id.nowplaying_forward);
        if (btn != null) {
            btn.setImageResource(isPlaylist ? R.drawable.nowplaying_button_next
                    : R.drawable.nowplaying_button_fastforward_15);
        }
    }

    /**
     * REPEAT_ONE gets its own icon and title; REPEAT_ALL keeps the default icon with its own
     * title; REPEAT_NONE keeps both defaults and is unchecked.
     */
    private void updateRepeatMenuItem(PopupListItem item) {
        AudioPlayer player = AudioPlayer.getInstance();
        AudioPlayer.RepeatState repeatState = player.getRepeatState();

        item.setChecked(repeatState != AudioPlayer.RepeatState.REPEAT_NONE);

        int iconId = R.drawable.nowplaying_audioaction_repeat;
        int titleId = R.string.nowplaying_button_repeat;

        if (repeatState == AudioPlayer.RepeatState.REPEAT_ONE) {
            iconId = R.drawable.icon_audioactionmenu_repeat_one;
            titleId = R.string.nowplaying_button_repeat_one;
        } else if (repeatState == AudioPlayer.RepeatState.REPEAT_ALL) {
            titleId = R.string.nowplaying_button_repeat_all;
        }
        item.setIcon(iconId);
        item.setTitle(titleId);
    }

    private void updateScrubIndicator(SeekBar seekBar) {
        View scrubIndicator = findViewById(R.id.now_playing_scrub_indicator);
        View scrubIndicatorBackground = findViewById(R.id.now_playing_scrub_indicator_background);

        // For example, progress 50000 of max 100000 gives a ratio of 0.5.
        double ratio = ((double) seekBar.getProgress()) / seekBar.getMax();
        int scrubberThumbWidth = getActivity().getResources().getDrawable(SEEKBAR_THUMB_DRAWABLE).getIntrinsicWidth();

        // With a 600 px bar at left 40 and a 32 px thumb, the thumb's left edge is 0.5 * 568 + 40
        // = 324.
        int scrubberLeftPosition = (int) (ratio * (seekBar.getWidth() - scrubberThumbWidth) + seekBar.getLeft());
        // With an 80 px indicator background this gives 284, and setX below adds half the thumb
        // width to reach 300, the thumb's centre.
        int xOffset = scrubberLeftPosition - (scrubIndicatorBackground.getWidth() / 2);

        if (isTabletLandscape) {
            int margin = (int) getActivity().getResources().getDimension(R.dimen.nowplaying_ui_content_margin);
            // In tablet landscape the content margin is added to the computed offset.
            xOffset += margin;
        }

        // setX() requires API 11, so on older versions we apply left padding
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            scrubIndicator.setX(xOffset + (scrubberThumbWidth / 2));
        } else {
            scrubIndicator.setPadding(xOffset, 0, 0, 0);
        }
    }

    private void updateShuffleMenuItem(PopupListItem item) {
        item.setChecked(AudioPlayer.getInstance().isShuffle());
    }

    /**
     * A public entry point that runs the full content refresh.
     */
    public void initializeContent() {
        updateContent();
    }

    /**
     * Only the handset playlist overlay responds to the back key; it is closed and true is
     * returned, while every other case returns false so the caller can handle the key.
     */
    public boolean onBackKeyPressed() {
        boolean isHandled = false;
        if (!isTabletLandscape && getPlaylistView().getVisibility() == View.VISIBLE) {
            showHidePlaylist();
            isHandled = true;
        }
        return isHandled;
    }

    @Override
    public void onBufferedChanged(int percentComplete) {
        // The callback's percent value is ignored; updateBuffered reads the current buffered
        // amount from the player.
        updateBuffered();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nowplaying_playlist:
                showHidePlaylist();
                break;
            case R.id.nowplaying_play:
                playPause();
                break;
            case R.id.nowplaying_audioaction:
                // The menu items are refreshed before the menu is shown; the menu was built by
                // setupAudioActionMenu, which only skips building when this button is absent.
                updateAudioActionMenuItems();
                audioActionMenu.show(v);
                break;
            case R.id.nowplaying_download:
                downloadCurrentTrack();
                break;
            case R.id.nowplaying_shuffle: {
                // The player's shuffle flag is flipped, and the playlist is refreshed because the
                // order it reports can change the adapter match.
                boolean checked = !getPlayer().isShuffle();
                getPlayer().setShuffle(checked);
                updateAudioPlayerSettingsButtons();
                updatePlaylist();
            }
            break;
            case R.id.nowplaying_repeat: {
                // Repeat cycles through the player's states; the checkbox and drawable then follow
                // from updateAudioPlayerSettingsButtons.
                getPlayer().toggleRepeatState();
                updateAudioPlayerSettingsButtons();
            }
            break;
            case R.id.nowplaying_share:
                shareCurrentTrack();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (hostFragment == null) {
            // After the no-argument constructor, the host is taken from the parent fragment.
            hostFragment = (NowPlayingFragment) getParentFragment();
        }
        rootView = inflater.inflate(R.layout.now_playing_ui, container, false);
        // The steps between these two assignments run with isCreatingView true, so their
        // visibility changes happen at once instead of fading.
        isCreatingView = true;
        // Runs first so isTabletLandscape is set before the content, playlist and completion
        // updates read it.
        setupContentContainer();
        initializeContent();
        setupSeekBarListener();
        setupPlaylist();
        setupAudioActionMenu();
        updateAudioPlayerSettingsButtons();
        isCreatingView = false;

        // Listeners are attached after the flag is cleared, so user actions from then on get faded
        // transitions.
        setupButtonClickListeners();
        setupTrackButtonListeners();

        // Player callbacks are registered in onResume instead; only library events are subscribed
        // here.
        AudioLibrary.addListener(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Both registrations are removed here, so callbacks stop reaching views that no longer
        // exist.
        AudioPlayer.removeAudioPlayerChangedListener(this);
        AudioLibrary.removeListener(this);

        if (audioActionMenu != null) {
            audioActionMenu.dismiss();
            // The menu is set to null so the next onCreateView builds a new one for the new
            // activity views.
            audioActionMenu = null;
        }
    }

    /**
     * Ignores positions beyond the player's current playlist. Tapping the current track toggles
     * play and pause; any other track starts the playlist there with the host handler's sharing
     * data.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long dataId) {

        List<AudioTrack> playlist = AudioPlayer.getInstance().getPlaylist();
        AudioTrack currentTrack = AudioPlayer.getInstance().getCurrentAudioTrack();

        if (playlist.size() > position) {
            AudioTrack tappedTrack = playlist.get(position);
            if (tappedTrack.matches(currentTrack)) {
                playPause();
            } else {
                AudioPlayer.getInstance().startPlaylistAtPosition(position, hostFragment.getHandler().sharingData);
                updatePlaylist();
            }
        }
    }

    @Override
    public void onLibraryChanged() {
    }

    @Override
    public void onLocalAudioTrackDeleted(AudioTrack track, AudioPlayer playingPlayer) {
        // Refreshes when the deleted track is the current one or when nothing is loaded, so the
        // screen no longer shows the removed track.
        AudioTrack currentTrack = playingPlayer.getCurrentAudioTrack();
        if (currentTrack == null || currentTrack.matches(track)) {
            wasPlaying = false;
            updateContent();
            updatePlayPause();
        }
    }

    /**
     * Resets the bar and time labels to the start of the track.
     */
    @Override
    public void onPlaybackComplete(AudioTrack track) {
        Log.d(TAG, "onPlaybackComplete");
        updateElapsed(0);
    }

    /**
     * Preparing and Error need a full content refresh, for a new track or for the error panel
     * through updatePlaybackCompleted; the other states listed only change the play button.
     */
    @Override
    public void onPlayerStateChanged(PlayerState state) {
        switch (state) {
            case Preparing:
                updateContent();
                break;
            case Paused:
            case PlaybackCompleted:
            case Prepared:
            case Started:
            case Stopped:
                updatePlayPause();
                break;
            case Error:
                updateContent();
                break;
            default:
                break;
        }
    }

    /**
     * Download and share act and return false; shuffle and repeat update their items in place and
     * return true.
     */
    @Override
    public boolean onPopupItemClick(PopupList audioActionMenu, PopupListItem item) {
        boolean keepOpen = false;
        AudioPlayer player = AudioPlayer.getInstance();
        switch (item.getId()) {
            case R.id.menuitem_download:
                downloadCurrentTrack();
                break;
            case R.id.menuitem_shuffle:
                player.setShuffle(!player.isShuffle());
                updateAudioActionMenuItems();
                updatePlaylist();
                keepOpen = true;
                break;
            case R.id.menuitem_repeat:
                player.toggleRepeatState();
                updateAudioActionMenuItems();
                keepOpen = true;
                break;
            case R.id.menuitem_share:
                shareCurrentTrack();
                break;
        }
        return keepOpen;
    }

    /**
     * Position updates are skipped while seeking, scanning or scrubbing, so the bar does not jump
     * away from the target the user chose.
     */
    @Override
    public void onPositionChanged(AudioTrack track, int progress, int duration) {
        AudioPlayer player = AudioPlayer.getInstance();
        if (player.getState() != PlayerState.Seeking && !player.isScanning() && !isScrubbing) {
            updateElapsed(progress);
        }
    }

    /**
     * Only user drags are handled here; with isScrubbing set, updateElapsed changes the labels but
     * leaves the bar where the finger put it.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            updateElapsed(progress);
            updateScrubIndicator(seekBar);

        }
    }

    /**
     * Registration happens here and is paired with the removal in onDestroyView.
     */
    @Override
    public void onResume() {
        super.onResume();
        AudioPlayer.addAudioPlayerChangedListener(this);
    }

    @Override
    public void onSeekComplete(AudioPlayer player) {
        Log.d(TAG, "onSeekComplete");
        updatePlayPause();
        // Once the seek is done, the bar and labels move to the player's actual position.
        updateElapsed(player.getCurrentPosition());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Set before any drag progress arrives, so onPositionChanged stops moving the bar.
        isScrubbing = true;
        View scrubIndicator = findViewById(R.id.now_playing_scrub_indicator);
        assert scrubIndicator != null;
        scrubIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Cleared before seeking, so later position updates move the bar again; the bar's progress
        // is in milliseconds and is passed straight to the player.
        isScrubbing = false;
        ViewUtils.fadeVisible(findViewById(R.id.now_playing_scrub_indicator), false, getActivity());
        getPlayer().seekToPosition(seekBar.getProgress());
        int buffered = AudioPlayer.getInstance().getBuffered();
        // When the seek target is past the buffered amount, the play button is refreshed for the
        // loading state the player enters.
        if (buffered < seekBar.getProgress()) {
            // seeking beyond buffered content will generate buffering state change
            updatePlayPause();
        }
    }

    @Override
    public void onTrackUpdated(AudioTrack track) {
        // Updates for tracks other than the current one are ignored.
        if (track != null && track.matches(AudioPlayer.getInstance().getCurrentAudioTrack())) {
            updateDownloadIndicator(track);
        }
    }

    /**
     * Opens a chooser for the player's share intent; when the share text is not empty, SMS and
     * email intents are placed first in the chooser through EXTRA_INITIAL_INTENTS.
     */
    public void shareCurrentTrack() {
        Intent shareIntent = Intent.createChooser(AudioPlayer.getInstance().getSharingData().getShareIntent(),
                "Share via");
        String primaryListShareString = AudioPlayer.getInstance().getSharingData().getShareText();
        // Extra chooser targets are added only when the primary list share string is not empty.
        if (StringChecks.isNotEmpty(primaryListShareString)) {
            Parcelable firstExtraIntent = ShareTargets.getSmsIntent(getActivity(), primaryListShareString);
            Parcelable secondExtraIntent = ShareTargets.getEmailIntent(getActivity(), primaryListShareString);

            Parcelable[] extraIntents = {firstExtraIntent, secondExtraIntent};
            shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        }
        getActivity().startActivity(shareIntent);
    }
}
