/*
 * Drives the catalog panel of the main window as a user would: sidebar navigation, table columns
 * and status line, text and genre filters, the add and edit dialogs, deletion, favourites, adding
 * to playlists and folder import. Each test starts from the same two stored songs, added before
 * the window opens. Most results are checked twice, once in the table and once by rereading the
 * store with reopenStore, so a check passes only if the change was really saved. Dialogs and
 * option panes are handled with dialog and answer, which pass in the button or value a user would
 * choose.
 */
package torvidor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Test;

import torvidor.TestSupport;
import torvidor.model.Playlist;
import torvidor.model.Song;
import torvidor.ui.panels.CatalogPanel;
import torvidor.ui.panels.FavoritesPanel;
import torvidor.ui.panels.PlaylistsPanel;
import torvidor.ui.panels.SidebarPanel;
import torvidor.ui.panels.StatsPanel;

public class CatalogJobsTest extends TestSupport {

    private CatalogPanel catalog;
    private JTable table;

    @Before
    public void open() {
        // Beat It is added first and Paranoid second, and later tests rely on this when they read
        // Paranoid back with getSongById(2).
        addSong("Beat It", "Michael Jackson", "Pop", 258, null);
        addSong("Paranoid", "Black Sabbath", "Rock", 170, null);
        openWindow();
        catalog = find(window, CatalogPanel.class);
        table = find(catalog, JTable.class);
    }

    /**
     * This counts the rows in the table's view, so the number drops when the search or the genre
     * filter hides songs.
     */
    private int rows() { return edt(() -> table.getRowCount()); }

    private void menu(String item) {
        // This picks the first popup menu item whose text contains the given fragment.
        press(find(table.getComponentPopupMenu(), javax.swing.JMenuItem.class, m -> m.getText().contains(item)));
    }

    @Test
    public void sidebarShowsEachPanelReloaded() {
        SidebarPanel sidebar = find(window, SidebarPanel.class);
        Song s = service.getAllSongs().get(0);
        service.toggleFavorite(s);
        service.savePlaylist(new Playlist(0, "Route", ""));
        addSong("Hurt", "Johnny Cash", "Country", 218, null);
        // Each sidebar label is paired with the panel class that should be the first visible child
        // of the shared parent after it is pressed.
        Object[][] steps = {{"Favoris", FavoritesPanel.class}, {"Playlists", PlaylistsPanel.class},
            {"Statistiques", StatsPanel.class}, {"Catalogue", CatalogPanel.class}};
        for (Object[] step : steps) {
            press(sidebar, (String) step[0]);
            Component shown = edt(() -> {
                for (Component c : catalog.getParent().getComponents()) if (c.isVisible()) return c;
                return null;
            });
            assertSame(step[1], shown.getClass());
        }
        // The favourite, the playlist and the third song were all added after the window opened,
        // so each panel has to reload from the service when it is shown.
        assertEquals(1, edt(() -> find(find(window, FavoritesPanel.class), JTable.class).getRowCount()).intValue());
        assertEquals(1, edt(() -> find(find(window, PlaylistsPanel.class), javax.swing.JList.class).getModel().getSize()).intValue());
        assertTrue(all(find(window, StatsPanel.class), JLabel.class).stream().anyMatch(l -> l.getText().contains("Beat It")));
        // Back on the catalogue, the song added after opening also shows, so the table reloads
        // too.
        assertEquals(3, rows());
    }

    @Test
    public void tableShowsEveryColumnAndStatusLine() {
        Song s = service.getAllSongs().get(0);
        s.setYear(1982);
        s.setRating(3);
        s.setPlayCount(4);
        service.toggleFavorite(s);
        edt(() -> catalog.refresh());
        // The columns are id, heart, title, artist, album, year, genre, duration (258 s shown as
        // 4:18), rating (3 shown as three filled and two empty stars) and play count.
        Object[] expected = {1, "♥", "Beat It", "Michael Jackson", "Michael Jackson album", 1982, "Pop", "4:18", "★★★☆☆", 4};
        for (int c = 0; c < expected.length; c++) {
            final int col = c;
            assertEquals(expected[c], edt(() -> table.getValueAt(0, col)));
        }
        // A song that is not a favourite shows an empty heart.
        assertEquals("♡", edt(() -> table.getValueAt(1, 1)));
        JLabel status = find(catalog, JLabel.class, l -> l.getText().contains("chansons"));
        // The two durations add up to 258 + 170 = 428 s, which is 7 min 8 s. It is shown as "0h
        // 7m", so leftover seconds are dropped.
        assertEquals("2/2 chansons  •  Duree totale : 0h 7m", status.getText());
    }

    @Test
    public void searchFiltersOnEachFieldAndHintCountsAsEmpty() {
        JTextField search = find(catalog, JTextField.class);
        assertEquals("Rechercher...", search.getText());
        assertEquals(2, rows());
        // The queries hit the title, artist, album and genre in turn and ignore letter case.
        // "JACKSON ALBUM" can only match through the album text.
        String[] queries = {"beat", "sabbath", "JACKSON ALBUM", "rock"};
        String[] titles = {"Beat It", "Paranoid", "Beat It", "Paranoid"};
        for (int i = 0; i < queries.length; i++) {
            final String q = queries[i];
            edt(() -> search.setText(q));
            assertEquals(1, rows());
            assertEquals(titles[i], edt(() -> table.getValueAt(0, 2)));
        }
        // Putting the hint text back into the field counts as an empty search and brings back
        // every row.
        edt(() -> search.setText("Rechercher..."));
        assertEquals(2, rows());
        assertTrue(find(catalog, JLabel.class, l -> l.getText().contains("chansons")).getText().startsWith("2/2"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void genreFilterKeepsOnlyThatGenre() {
        JComboBox<String> genres = find(catalog, JComboBox.class);
        // The list holds one "all genres" entry plus one entry for each genre, here Pop and Rock.
        assertEquals(3, genres.getItemCount());
        assertEquals("Tous les genres", genres.getItemAt(0));
        edt(() -> genres.setSelectedItem("Rock"));
        assertEquals(1, rows());
        assertEquals("Paranoid", edt(() -> table.getValueAt(0, 2)));
        assertTrue(find(catalog, JLabel.class, l -> l.getText().contains("chansons")).getText().startsWith("1/2"));
        edt(() -> genres.setSelectedItem("Tous les genres"));
        assertEquals(2, rows());
    }

    @Test
    public void addSongRequiresTitleAndArtistThenFillsBlanksFromTypedPath() throws Exception {
        File file = wav("Daft Punk - One More Time.wav", 2);
        press(catalog, "AJOUTER");
        JDialog dlg = dialog("Ajouter une chanson");
        // Pressing add with every field blank shows a warning, and the dialog stays open.
        press(dlg, "Ajouter");
        assertEquals("Le titre et l'artiste sont obligatoires.",
            answer("Champs manquants", null, JOptionPane.OK_OPTION));
        assertTrue(dlg.isShowing());
        // The dialog fields are, in order, title, artist, album, year, genre, duration and path,
        // as the browse test shows. So index 4 is the genre and index 6 is the path.
        edt(() -> all(dlg, JTextField.class).get(4).setText("House"));
        edt(() -> all(dlg, JTextField.class).get(6).setText(file.getPath()));
        press(dlg, "Ajouter");
        await("dialog closed", () -> !dlg.isShowing());

        // The title and artist come from the typed file's name and the duration from the file
        // itself, while the genre typed by hand is kept.
        Song added = service.getAllSongs().get(2);
        assertEquals("One More Time", added.getTitle());
        assertEquals("Daft Punk", added.getArtist());
        assertEquals("House", added.getGenre());
        assertEquals(2, added.getDurationSeconds());
        assertEquals(file.getPath(), added.getFilePath());
        assertEquals(3, rows());
    }

    @Test
    public void browseFillsOnlyBlankFieldsAndCancelSavesNothing() {
        press(catalog, "AJOUTER");
        JDialog dlg = dialog("Ajouter une chanson");
        edt(() -> all(dlg, JTextField.class).get(0).setText("Mine"));
        // Browsing to the MP3 fills every blank field from its tags but keeps the typed title
        // "Mine".
        press(dlg, "Parcourir...");
        chooseFile(mp3());
        List<String> fields = edt(() -> all(dlg, JTextField.class).stream().map(JTextField::getText).collect(Collectors.toList()));
        assertEquals(Arrays.asList("Mine", "Mp3 Artist", "Mp3 Album", "2004", "Jazz", "2", mp3().getAbsolutePath()), fields);
        press(dlg, "Annuler");
        assertFalse(dlg.isShowing());
        // Cancelling after browsing leaves only the two original songs in the store.
        assertEquals(2, reopenStore().getAllSongs().size());
    }

    @Test
    public void editSongFromContextMenu() {
        // Row 0 is selected first, yet the saved edit lands on song 2, so the right press on row 1
        // is what picks the song to edit.
        edt(() -> table.setRowSelectionInterval(0, 0));
        rightPressRow(table, 1);
        menu("Modifier");
        JDialog dlg = dialog("Modifier la chanson");
        edt(() -> all(dlg, JTextField.class).get(0).setText("Iron Man"));
        press(dlg, "Enregistrer");
        await("saved", () -> "Iron Man".equals(reopenStore().getSongById(2).getTitle()));
        assertEquals(2, reopenStore().getAllSongs().size());
        assertEquals("Iron Man", edt(() -> table.getValueAt(1, 2)));
    }

    @Test
    public void deleteSongOnlyAfterYes() {
        rightPressRow(table, 0);
        menu("Supprimer");
        // Answering no keeps both songs, and the confirmation message names the song.
        assertTrue(answer("Confirmer la suppression", null, JOptionPane.NO_OPTION).contains("Beat It"));
        assertEquals(2, reopenStore().getAllSongs().size());
        // The menu is opened again without a new right press, and it still targets Beat It.
        menu("Supprimer");
        answer("Confirmer la suppression", null, JOptionPane.YES_OPTION);
        assertEquals(1, reopenStore().getAllSongs().size());
        assertEquals("Paranoid", reopenStore().getAllSongs().get(0).getTitle());
        assertEquals(1, rows());
    }

    @Test
    public void favouriteTogglesByHeartColumnAndMenu() {
        // A single click in column 1, the heart, toggles the favourite. The later click in column
        // 2, the title, leaves it unchanged.
        clickCell(table, 1, 1, 1);
        assertTrue(reopenStore().getSongById(2).isFavorite());
        assertEquals("♥", edt(() -> table.getValueAt(1, 1)));
        clickCell(table, 1, 2, 1);
        assertTrue(reopenStore().getSongById(2).isFavorite());
        edt(() -> table.setRowSelectionInterval(1, 1));
        // The context menu entry toggles the favourite back off for the selected row.
        menu("Favori");
        assertFalse(reopenStore().getSongById(2).isFavorite());
    }

    @Test
    public void addToPlaylistCreatesFirstThenOffersChoice() {
        edt(() -> table.setRowSelectionInterval(0, 0));
        menu("playlist");
        // With no playlist yet, the menu asks for a name to create one, and cancelling creates
        // nothing.
        answer("Creer une playlist", null, JOptionPane.CANCEL_OPTION);
        assertTrue(reopenStore().getAllPlaylists().isEmpty());

        menu("playlist");
        // The typed name is trimmed before saving, and the selected song goes straight into the
        // new playlist.
        answer("Creer une playlist", "  Soirée  ", JOptionPane.OK_OPTION);
        answer("Playlist mise a jour", null, JOptionPane.OK_OPTION);
        Playlist created = reopenStore().getAllPlaylists().get(0);
        assertEquals("Soirée", created.getName());
        assertEquals("Beat It", created.getSongs().get(0).getTitle());

        edt(() -> table.setRowSelectionInterval(1, 1));
        menu("playlist");
        // Once a playlist exists, the menu offers a choice among the existing ones instead of
        // asking for a new name.
        answer("Ajouter a une playlist", created, JOptionPane.OK_OPTION);
        answer("Playlist mise a jour", null, JOptionPane.OK_OPTION);
        assertEquals(2, reopenStore().getAllPlaylists().get(0).getSongs().size());
        assertEquals(1, reopenStore().getAllPlaylists().size());
    }

    @Test
    public void importFolderAddsNewAudioFilesAndReportsCount() throws Exception {
        // The root is "lib". It holds two WAV files at different depths, one with an upper-case
        // extension, plus a text file that must not be imported.
        File root = wav("lib/a/Artist A - One.wav", 0.2).getParentFile().getParentFile();
        wav("lib/b/c/Two.WAV", 0.2);
        Files.write(new File(root, "notes.txt").toPath(), "x".getBytes());
        press(catalog, "IMPORTER UN DOSSIER");
        chooseFile(root);
        // Two new files on top of the two stored songs make four rows.
        assertEquals("2 chanson(s) importee(s).", answer("Import termine", null, JOptionPane.OK_OPTION));
        assertEquals(4, rows());
        // The import button is enabled again once the import has finished.
        assertTrue(button(catalog, "IMPORTER UN DOSSIER").isEnabled());

        press(catalog, "IMPORTER UN DOSSIER");
        chooseFile(root);
        // Importing the same folder again finds only known paths, so a separate message is shown
        // instead of a count.
        assertEquals("Aucune nouvelle chanson trouvee (les doublons sont ignores).",
            answer("Import termine", null, JOptionPane.OK_OPTION));
        assertEquals(4, reopenStore().getAllSongs().size());
    }
}
