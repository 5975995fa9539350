/*
 * Plays one song at a time through a Java Sound Clip and walks a queue of songs under shuffle and
 * repeat settings. play() stops whatever was loaded, converts the file to 16-bit PCM into a new
 * Clip, starts it and starts a daemon thread that reports the position twice a second. When a clip
 * stops at its end, a line listener marks the state STOPPED and calls next(), which picks the
 * following entry by repeat mode. Progress calls reach listeners from the background thread, and
 * end-of-song calls from the thread that delivers the line event.
 */
package torvidor.audio;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

import torvidor.model.Song;

/**
 * Manages audio playback using Java Sound API.
 * Playback progress is reported from a background thread.
 */
public class AudioPlayer {

    /**
     * Observers registered with addListener; each notify method calls them in registration order
     * on the thread that caused the change.
     */
    public interface PlayerListener {
        void onStateChanged(State newState);
        void onSongChanged(Song song);
        void onProgress(long positionMicros, long totalMicros);
        void onPlaybackFinished();
        void onError(String message);
    }

    public enum State { STOPPED, PLAYING, PAUSED }
    public enum RepeatMode { NONE, ONE, ALL }

    private State state = State.STOPPED;
    private Song currentSong;
    /**
     * A copy of the list given to setQueue; toggleShuffle reorders it in place, and getQueue hands
     * out this same list.
     */
    private List<Song> queue = new ArrayList<>();
    /**
     * Index of the current entry in queue: -1 before any queue is set, and next() can leave it
     * equal to queue.size() after the last song.
     */
    private int queueIndex = -1;
    private boolean shuffle = false;
    private RepeatMode repeatMode = RepeatMode.NONE;
    /**
     * Linear level from 0 to 1, kept across songs and turned into decibels by applyVolume for
     * every new clip.
     */
    private float volume = 1.0f;

    private final List<PlayerListener> listeners = new ArrayList<>();
    private ProgressThread progressThread;
    private Clip clip;

    // Listener management
    public void addListener(PlayerListener l) { listeners.add(l); }
    public void removeListener(PlayerListener l) { listeners.remove(l); }

    private void notifyStateChanged() {
        for (PlayerListener l : listeners) l.onStateChanged(state);
    }
    private void notifySongChanged() {
        for (PlayerListener l : listeners) l.onSongChanged(currentSong);
    }
    private void notifyProgress(long pos, long len) {
        for (PlayerListener l : listeners) l.onProgress(pos, len);
    }
    private void notifyError(String msg) {
        for (PlayerListener l : listeners) l.onError(msg);
    }

    // Queue management
    public void setQueue(List<Song> songs, int startIndex) {
        // Copying means later changes to the caller's list do not affect the queue; an
        // out-of-range startIndex such as -1 is stored but starts nothing.
        this.queue = new ArrayList<>(songs);
        this.queueIndex = startIndex;
        if (!queue.isEmpty() && queueIndex >= 0 && queueIndex < queue.size()) {
            play(queue.get(queueIndex));
        }
    }

    public void play(Song song) {
        // stop() closes the previous clip and progress thread first, so at most one clip is open;
        // it also notifies STOPPED before the new song is announced.
        stop();
        currentSong = song;
        // Listeners hear the new song before its file is checked, so a song with a missing or
        // unreadable file is still reported as current while the state stays STOPPED.
        notifySongChanged();

        String path = song.getFilePath();
        if (path == null || path.trim().isEmpty()) {
            notifyError("Aucun fichier audio associe a cette chanson.");
            return;
        }

        File file = new File(path);
        if (!file.exists()) {
            notifyError("Fichier introuvable : " + path);
            return;
        }

        // The clip holds the decoded data once open, so the file is closed when this block ends.
        try (AudioInputStream ais = AudioSystem.getAudioInputStream(file)) {
            AudioFormat base     = ais.getFormat();
            // Target format is signed 16-bit little-endian PCM at the source rate and channel
            // count; frame size is channels times 2 bytes, e.g. 4 for stereo, and frame rate
            // equals sample rate.
            AudioFormat decoded  = new AudioFormat(
                AudioFormat.Encoding.PCM_SIGNED,
                base.getSampleRate(), 16,
                base.getChannels(), base.getChannels() * 2,
                base.getSampleRate(), false);
            AudioInputStream pcm = AudioSystem.getAudioInputStream(decoded, ais);
            clip = AudioSystem.getClip();
            clip.open(pcm);
            // The gain must be set again on each new clip, since stop() closes the old one and the
            // level lives only in the volume field.
            applyVolume();
            clip.addLineListener(new LineListener() {
                @Override
                public void update(LineEvent event) {
                    // A local copy, because stop() on another thread can set the field to null.
                    Clip c = clip;
                    // A STOP event also comes from pause() and stop(), so the song counts as
                    // finished only while the state is PLAYING and the position is within 50,000
                    // µs of the length; e.g. a 180 s clip must be past 179.95 s.
                    if (event.getType() == LineEvent.Type.STOP
                            && state == State.PLAYING
                            && c != null
                            && c.getMicrosecondPosition() >= c.getMicrosecondLength() - 50000) {
                        state = State.STOPPED;
                        notifyStateChanged();
                        // next() then plays the following entry, or stops at the end of the queue
                        // when repeat is NONE.
                        onSongEnded();
                    }
                }
            });
            // The state is set to PLAYING before the progress thread starts, because that thread's
            // loop exits as soon as it sees STOPPED.
            clip.start();
            state = State.PLAYING;
            notifyStateChanged();
            startProgressThread();
        } catch (UnsupportedAudioFileException e) {
            notifyError("Format non decode par les bibliotheques Java installees : " + file.getName());
        } catch (LineUnavailableException | IOException e) {
            notifyError("Erreur audio : " + e.getMessage());
        }
    }

    public void pause() {
        if (state == State.PLAYING) {
            // A stopped clip keeps its position, so clip.start() in resume() continues from the
            // same point.
            if (clip != null && clip.isRunning()) clip.stop();
            state = State.PAUSED;
            notifyStateChanged();
        }
    }

    public void resume() {
        if (state == State.PAUSED) {
            if (clip != null) clip.start();
            state = State.PLAYING;
            notifyStateChanged();
        }
    }

    public void stop() {
        stopProgressThread();
        if (clip != null) {
            // Setting clip to null turns seekTo and applyVolume into no-ops and tells the line
            // listener and progress thread that no clip is loaded.
            clip.stop();
            clip.close();
            clip = null;
        }
        state = State.STOPPED;
        notifyStateChanged();
    }

    public void next() {
        if (queue.isEmpty()) return;
        // Repeat one replays the current entry when there is one; past the end it goes on as below.
        if (repeatMode == RepeatMode.ONE && queueIndex >= 0 && queueIndex < queue.size()) {
            play(queue.get(queueIndex));
            return;
        }
        // At the end of the queue with repeat NONE, playback stops and queueIndex is left equal to
        // the queue size, also when next is pressed again there.
        queueIndex = Math.min(queueIndex + 1, queue.size());
        // E.g. with 3 songs at index 2 the index becomes 3; repeat ALL wraps it to 0 and plays the
        // first song again.
        if (queueIndex >= queue.size()) {
            if (repeatMode == RepeatMode.ALL) {
                queueIndex = 0;
            } else {
                stop();
                return;
            }
        }
        play(queue.get(queueIndex));
    }

    public void previous() {
        if (queue.isEmpty()) return;
        // From the first entry this replays it; from index queue.size() after the end it goes back
        // to the last song. Repeat mode does not affect this step.
        queueIndex = Math.max(0, queueIndex - 1);
        play(queue.get(queueIndex));
    }

    public void seekTo(long microseconds) {
        if (clip != null) {
            clip.setMicrosecondPosition(microseconds);
        }
    }

    public void setVolume(float vol) {
        // Values are clamped to 0..1, so 1.5 becomes 1 and -0.2 becomes 0.
        this.volume = Math.max(0f, Math.min(1f, vol));
        applyVolume();
    }

    private void applyVolume() {
        if (clip != null && clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
            FloatControl gc = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
            // Decibels are 20·log10(volume): 1.0 gives 0 dB and 0.5 about -6.02 dB, while 0 is
            // raised to 0.0001 (-80 dB) to avoid log of zero; the result is then clamped to the
            // control's range.
            double dB = Math.log10(Math.max(volume, 0.0001)) * 20.0;
            gc.setValue((float) Math.max(gc.getMinimum(), Math.min(gc.getMaximum(), dB)));
        }
    }

    public void toggleShuffle() {
        this.shuffle = !shuffle;
        // Turning shuffle off leaves the shuffled order in place.
        if (shuffle && !queue.isEmpty()) {
            Song current = queueIndex >= 0 && queueIndex < queue.size() ? queue.get(queueIndex) : null;
            Collections.shuffle(queue);
            // Keep current song at front after shuffle
            if (current != null) {
                queue.remove(current);
                queue.add(0, current);
                queueIndex = 0;
            }
        }
    }

    public void setRepeatMode(RepeatMode mode) {
        this.repeatMode = mode;
    }

    private void onSongEnded() {
        // Reached from the line listener when a clip plays to its end.
        next();
    }

    /**
     * Any earlier thread is told to stop first, and the new one is a daemon so it does not keep
     * the JVM running.
     */
    private void startProgressThread() {
        stopProgressThread();
        progressThread = new ProgressThread();
        progressThread.setDaemon(true);
        progressThread.start();
    }

    private void stopProgressThread() {
        if (progressThread != null) {
            // The thread is neither interrupted nor joined; it ends at its next loop check, up to
            // 500 ms later.
            progressThread.running = false;
            progressThread = null;
        }
    }

    private class ProgressThread extends Thread {
        volatile boolean running = true;

        @Override
        public void run() {
            // Also stops once the state is STOPPED, so pause keeps reporting while a finished song
            // ends the thread.
            while (running && state != AudioPlayer.State.STOPPED) {
                Clip c = clip;
                if (c != null) {
                    notifyProgress(c.getMicrosecondPosition(), c.getMicrosecondLength());
                }
                try { Thread.sleep(500); } catch (InterruptedException e) { break; }
            }
        }
    }

    // Getters
    public State      getState()       { return state; }
    public Song       getCurrentSong() { return currentSong; }
    public boolean    isShuffle()      { return shuffle; }
    public RepeatMode getRepeatMode()  { return repeatMode; }
    public float      getVolume()      { return volume; }
    /**
     * Returns the live list, so changes a caller makes alter the queue the player walks.
     */
    public List<Song> getQueue()       { return queue; }
    public int        getQueueIndex()  { return queueIndex; }
}
