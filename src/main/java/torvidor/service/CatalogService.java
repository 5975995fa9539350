/*
 * Sits between the callers and the song and playlist DAOs. Lookups pass straight through, while
 * favorites, statistics and artist or genre lists are computed in memory from a full findAll. Each
 * mutating method changes the given model object first and then saves it, so the caller's instance
 * matches what was stored. removeLegacyDemoData deletes demo songs and one demo playlist
 * recognised by fixed titles, name and description.
 */
package torvidor.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import torvidor.dao.PlaylistDAO;
import torvidor.dao.SongDAO;
import torvidor.model.Playlist;
import torvidor.model.Song;

public class CatalogService {

    /**
     * A song counts as demo data only if its title is in this set and it has no file path, so an
     * imported file with the same title is never removed.
     */
    private static final Set<String> LEGACY_DEMO_TITLES = new HashSet<String>(Arrays.asList(
            "Bohemian Rhapsody", "Hotel California", "Stairway to Heaven", "Imagine", "Billie Jean",
            "Smells Like Teen Spirit", "Like a Rolling Stone", "Purple Rain", "Johnny B. Goode",
            "What's Going On", "Let It Be", "Yesterday", "Good Vibrations", "Respect", "Superstition",
            "Born to Run", "London Calling", "Sweet Child O' Mine", "One", "Lose Yourself"));

    private final SongDAO     songDAO;
    private final PlaylistDAO playlistDAO;

    public CatalogService(SongDAO songDAO, PlaylistDAO playlistDAO) {
        this.songDAO     = songDAO;
        this.playlistDAO = playlistDAO;
    }

    // ---- Chansons ----
    public List<Song> getAllSongs()               { return songDAO.findAll(); }
    public Song       getSongById(int id)         { return songDAO.findById(id); }
    public List<Song> search(String query)        { return songDAO.search(query); }
    public List<Song> getSongsByGenre(String g)   { return songDAO.findByGenre(g); }
    public List<Song> getSongsByArtist(String a)  { return songDAO.findByArtist(a); }
    public Song       saveSong(Song s)            { return songDAO.save(s); }
    public boolean    deleteSong(int id)          { return songDAO.delete(id); }

    /**
     * Loads every song and filters in memory into a new list.
     */
    public List<Song> getFavorites() {
        List<Song> favs = new ArrayList<>();
        for (Song s : songDAO.findAll()) if (s.isFavorite()) favs.add(s);
        return favs;
    }

    /**
     * The flag is flipped on the given object before saving, so two calls restore and persist the
     * original state.
     */
    public void toggleFavorite(Song song) {
        song.setFavorite(!song.isFavorite());
        songDAO.save(song);
    }

    public void setRating(Song song, int rating) {
        // Clamped to 0..5 before saving: 7 is stored as 5 and -2 as 0.
        song.setRating(Math.max(0, Math.min(5, rating)));
        songDAO.save(song);
    }

    public void recordPlay(Song song) {
        song.incrementPlayCount();
        songDAO.save(song);
    }

    /**
     * Only songs with a positive count are rewritten, so the result equals the number of saves and
     * is 0 on an already reset catalog.
     */
    public int resetPlayStatistics() {
        int resetCount = 0;
        for (Song song : songDAO.findAll()) {
            if (song.getPlayCount() > 0) {
                song.setPlayCount(0);
                songDAO.save(song);
                resetCount++;
            }
        }
        return resetCount;
    }

    public List<Song> getMostPlayed(int limit) {
        List<Song> all = new ArrayList<>();
        // Unplayed songs are left out, so fewer than limit songs may come back. The sort is
        // stable, so ties keep the DAO's order. The result is a view over the local list built
        // here.
        for (Song s : songDAO.findAll()) if (s.getPlayCount() > 0) all.add(s);
        Collections.sort(all, new Comparator<Song>() {
            @Override public int compare(Song a, Song b) {
                return Integer.compare(b.getPlayCount(), a.getPlayCount());
            }
        });
        return all.subList(0, Math.min(limit, all.size()));
    }

    /**
     * The TreeSet sorts names and merges duplicates, so many songs by one artist give a single
     * entry.
     */
    public Set<String> getAllArtists() {
        Set<String> artists = new TreeSet<>();
        for (Song s : songDAO.findAll()) artists.add(s.getArtist());
        return artists;
    }

    public Set<String> getAllGenres() {
        Set<String> genres = new TreeSet<>();
        for (Song s : songDAO.findAll()) genres.add(s.getGenre());
        return genres;
    }

    /**
     * Keys come back sorted; genres Rock, Jazz, Rock give {Jazz=1, Rock=2}.
     */
    public Map<String, Integer> getSongCountByGenre() {
        Map<String, Integer> map = new TreeMap<>();
        for (Song s : songDAO.findAll()) {
            String g = s.getGenre();
            map.put(g, map.containsKey(g) ? map.get(g) + 1 : 1);
        }
        return map;
    }

    public int getTotalDuration() {
        int total = 0;
        for (Song s : songDAO.findAll()) total += s.getDurationSeconds();
        return total;
    }

    // ---- Playlists ----
    public List<Playlist> getAllPlaylists()     { return playlistDAO.findAll(); }
    public Playlist       getPlaylistById(int id) { return playlistDAO.findById(id); }
    public Playlist       savePlaylist(Playlist pl) { return playlistDAO.save(pl); }
    public boolean        deletePlaylist(int id)  { return playlistDAO.delete(id); }

    /**
     * The playlist is changed in memory and then saved as a whole, the same way removals are.
     */
    public void addSongToPlaylist(Playlist pl, Song song) {
        pl.addSong(song);
        playlistDAO.save(pl);
    }

    public void removeSongFromPlaylist(Playlist pl, Song song) {
        pl.removeSong(song);
        playlistDAO.save(pl);
    }

    public void removeLegacyDemoData() {
        // Each loop walks a copy of the list, so deletions made inside the loop do not alter the
        // list being iterated.
        for (Song song : new ArrayList<>(songDAO.findAll())) {
            String path = song.getFilePath();
            if ((path == null || path.trim().isEmpty()) && LEGACY_DEMO_TITLES.contains(song.getTitle())) {
                songDAO.delete(song.getId());
            }
        }
        for (Playlist playlist : new ArrayList<>(playlistDAO.findAll())) {
            // Name and description must both match exactly, so a playlist with this name but
            // another description is kept.
            if ("Classiques Rock".equals(playlist.getName())
                    && "Les meilleurs classiques du rock".equals(playlist.getDescription())) {
                playlistDAO.delete(playlist.getId());
            }
        }
    }
}
