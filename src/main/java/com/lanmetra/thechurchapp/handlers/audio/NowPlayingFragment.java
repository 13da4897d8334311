/*
 * Hosts two tabs: the now-playing UI, added as a child fragment, and a list of the titles in
 * AudioLibrary. It registers as a library listener when its view is built, unregisters when the
 * view is destroyed, and rebuilds the list's adapter on each library change. Back-key presses are
 * passed to the child UI fragment.
 */
package com.lanmetra.thechurchapp.handlers.audio;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.lanmetra.thechurchapp.s_WWZZWM.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The now-playing host: tab 0 holds the NowPlayingUIFragment, tab 1 lists the downloads.
 */
public class NowPlayingFragment extends Fragment implements AudioLibrary.AudioLibraryListener {

    /**
     * Used to avoid adding the UI fragment twice and to find it for the back key.
     */
    private static final String UI_TAG = "now_playing_ui";
    private AudioHandler handler;
    private TabHost tabHost;
    private ListView downloadsList;

    /**
     * The system uses this constructor on re-creation; handler stays null until setHandler.
     */
    public NowPlayingFragment() {
        super();
    }

    public NowPlayingFragment(AudioHandler handler) {
        super();
        // The fragment is kept across configuration changes, though the activity still hands it a
        // new handler then.
        setRetainInstance(true);
        this.handler = handler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.now_playing, container, false);
        tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
        tabHost.setup();
        tabHost.addTab(tabHost.newTabSpec("now_playing").setIndicator(getString(R.string.tab_now_playing))
                .setContent(R.id.now_playing_ui_container));
        tabHost.addTab(tabHost.newTabSpec("downloads").setIndicator(getString(R.string.tab_downloads))
                .setContent(R.id.downloads_list));
        downloadsList = (ListView) rootView.findViewById(R.id.downloads_list);
        // Fills the list once before registering, because the listener only fires on later
        // changes.
        onLibraryChanged();
        AudioLibrary.addListener(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On re-creation the child fragment manager restores the UI fragment, so it is added only
        // when missing.
        if (getChildFragmentManager().findFragmentByTag(UI_TAG) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.now_playing_ui_container, new NowPlayingUIFragment(this), UI_TAG).commit();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering stops library changes from reaching a list whose view is gone.
        AudioLibrary.removeListener(this);
    }

    public AudioHandler getHandler() {
        return handler;
    }

    public void setHandler(AudioHandler handler) {
        this.handler = handler;
    }

    public void setCurrentTab(int index) {
        // Only valid after onCreateView, since tabHost is null before then; index 0 is now playing
        // and 1 is downloads.
        tabHost.setCurrentTab(index);
    }

    /**
     * @return true when the now-playing screen handled the back key.
     */
    public boolean onBackKeyPressed() {
        NowPlayingUIFragment ui = (NowPlayingUIFragment) getChildFragmentManager().findFragmentByTag(UI_TAG);
        // False when the UI fragment is absent.
        return ui != null && ui.onBackKeyPressed();
    }

    @Override
    public void onLibraryChanged() {
        // A new adapter is built from a copy of the library's tracks on every change.
        List<String> titles = new ArrayList<>();
        for (AudioTrack track : AudioLibrary.getTracks()) {
            titles.add(track.title);
        }
        downloadsList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
    }

    @Override
    public void onLocalAudioTrackDeleted(AudioTrack track, AudioPlayer playingPlayer) {
    }

    @Override
    public void onTrackUpdated(AudioTrack track) {
    }
}
