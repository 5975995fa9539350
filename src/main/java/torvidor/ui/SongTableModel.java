/*
 * Presents a list of songs as ten read-only table columns, with a 1-based row number, a filled or
 * hollow heart for favorites and star text for the rating; setSongs replaces the whole list and
 * fires a data-changed event so the table redraws.
 */
package torvidor.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import torvidor.model.Song;

/**
 * Table model for the song list.
 */
public class SongTableModel extends AbstractTableModel {

    private static final String[] COLUMNS = {
        "#", "♥", "Titre", "Artiste", "Album", "Année", "Genre", "Durée", "Note", "Écoutes"
    };
    /**
     * Preferred pixel widths, one per entry of COLUMNS and in the same order.
     */
    private static final int[] WIDTHS = { 40, 30, 200, 150, 150, 60, 100, 60, 80, 60 };

    private List<Song> songs = new ArrayList<>();

    public void setSongs(List<Song> list) {
        // Copies the list, so later changes to the caller's list cannot alter the rows without a
        // change event.
        this.songs = new ArrayList<>(list);
        fireTableDataChanged();
    }

    public Song getSongAt(int row) {
        // Returns null rather than throwing for an out-of-range row, such as -1 when the table has
        // no selection.
        if (row < 0 || row >= songs.size()) return null;
        return songs.get(row);
    }

    public List<Song> getSongs() { return songs; }

    public int[] getColumnWidths() { return WIDTHS; }

    @Override public int getRowCount() { return songs.size(); }
    @Override public int getColumnCount() { return COLUMNS.length; }
    @Override public String getColumnName(int col) { return COLUMNS[col]; }
    @Override public boolean isCellEditable(int r, int c) { return false; }

    @Override
    public Object getValueAt(int row, int col) {
        Song s = songs.get(row);
        switch (col) {
            case 0: return row + 1;
            case 1: return s.isFavorite() ? "♥" : "♡";
            case 2: return s.getTitle();
            case 3: return s.getArtist();
            case 4: return s.getAlbum();
            case 5: return s.getYear();
            case 6: return s.getGenre();
            case 7: return s.getFormattedDuration();
            case 8: return Theme.ratingStars(s.getRating());
            case 9: return s.getPlayCount();
            default: return "";
        }
    }

    @Override
    public Class<?> getColumnClass(int col) {
        // Number, year and play count are reported as Integer so sorting and rendering treat them
        // as numbers.
        return (col == 0 || col == 5 || col == 9) ? Integer.class : String.class;
    }
}
