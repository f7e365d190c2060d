package com.brarotro.android.alarm;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Lets Robolectric's MediaPlayer take the app's two sounds and records each player made. */
final class Sounds {
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

    Sounds() {
        for (int id : new int[] {R.raw.small_angry_dog, R.raw.small_angry_dog_once}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Player.MP3_URI_PREFIX + id),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /**
     * Waits up to 5 s, as AsyncPlayer plays on its own thread, for the newest player of the sound
     * to reach the state.
     */
    boolean reaches(int rawId, ShadowMediaPlayer.State state) throws InterruptedException {
        DataSource source = DataSource.toDataSource(Player.MP3_URI_PREFIX + rawId);
        for (int i = 0; i < 100; i++) {
            for (int p = players.size() - 1; p >= 0; p--) {
                if (source.equals(players.get(p).getDataSource())) {
                    if (players.get(p).getState() == state) {
                        return true;
                    }
                    break;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }
}
