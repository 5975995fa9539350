/*
 * Holds one catalogue song's tag data, file location and listening statistics as plain mutable
 * fields, plus two helpers that turn them into display text. No setter checks its value, so
 * whatever a caller sets is kept as given.
 */
package torvidor.model;

/**
 * A song of the catalogue, as stored on one line of songs.csv.
 */
public class Song {

    private int id;
    private String title;
    private String artist;
    private String album;
    private int year;
    private String genre;
    private int durationSeconds;
    private String filePath;
    /**
     * Stored as given here; StoreTest shows the service clamping it to 0..5, which this setter
     * does not do.
     */
    private int rating;
    private boolean favorite;
    private int playCount;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getArtist() { return artist; }
    public void setArtist(String artist) { this.artist = artist; }

    public String getAlbum() { return album; }
    public void setAlbum(String album) { this.album = album; }

    public int getYear() { return year; }
    public void setYear(int year) { this.year = year; }

    public String getGenre() { return genre; }
    public void setGenre(String genre) { this.genre = genre; }

    public int getDurationSeconds() { return durationSeconds; }
    public void setDurationSeconds(int durationSeconds) { this.durationSeconds = durationSeconds; }

    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }

    public int getRating() { return rating; }
    public void setRating(int rating) { this.rating = rating; }

    public boolean isFavorite() { return favorite; }
    public void setFavorite(boolean favorite) { this.favorite = favorite; }

    public int getPlayCount() { return playCount; }
    public void setPlayCount(int playCount) { this.playCount = playCount; }

    /**
     * Adds one play; StoreTest checks that two recorded plays are still 2 after a restart.
     */
    public void incrementPlayCount() { playCount++; }

    /**
     * Duration as m:ss, for example 215 seconds gives "3:35".
     */
    public String getFormattedDuration() {
        // Minutes are not folded into hours, so 3725 seconds gives "62:05", unlike Playlist's
        // total, which switches to h:mm:ss.
        return String.format("%d:%02d", durationSeconds / 60, durationSeconds % 60);
    }

    /**
     * Shown in the song choice list of the playlists panel.
     */
    @Override
    public String toString() {
        // A null title or artist is printed as the word "null", because string concatenation does
        // not skip it.
        return title + " — " + artist;
    }
}
