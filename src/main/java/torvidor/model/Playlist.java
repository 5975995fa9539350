package torvidor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A named, ordered list of songs, as stored on one line of playlists.csv.
 */
public class Playlist {

    private int id;
    private String name;
    private String description;
    private final List<Song> songs = new ArrayList<>();

    public Playlist() {}

    public Playlist(int id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    /**
     * The songs in playlist order. This is the internal list.
     */
    public List<Song> getSongs() { return songs; }

    public void addSong(Song song) { songs.add(song); }

    /**
     * Removes the first song with the same id. Callers pass songs reread from the store, which
     * are other objects than the ones held here.
     */
    public void removeSong(Song song) {
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == song.getId()) {
                songs.remove(i);
                return;
            }
        }
    }

    /**
     * Sum of the song durations, as m:ss, or h:mm:ss from one hour on.
     */
    public String getFormattedTotalDuration() {
        int total = 0;
        for (Song s : songs) total += s.getDurationSeconds();
        if (total >= 3600) {
            return String.format("%d:%02d:%02d", total / 3600, (total % 3600) / 60, total % 60);
        }
        return String.format("%d:%02d", total / 60, total % 60);
    }

    /**
     * Shown in the playlist choice list of the catalogue panel.
     */
    @Override
    public String toString() {
        return name;
    }
}
