/*
 * Exercises the playlists and statistics panels. Playlists are created, renamed and deleted
 * through a dialog and the list's popup menu, and songs are added, removed and played in a
 * playlist's detail view. The statistics panel's summary labels and its reset action, with its
 * confirmations, are checked as well. Store contents are reread with reopenStore after each
 * change, and list cells are read through the renderer so the text checks match what is drawn.
 */
package torvidor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Test;

import torvidor.TestSupport;
import torvidor.audio.AudioPlayer.State;
import torvidor.model.Playlist;
import torvidor.model.Song;
import torvidor.ui.panels.PlaylistsPanel;
import torvidor.ui.panels.SidebarPanel;
import torvidor.ui.panels.StatsPanel;

public class PlaylistStatsJobsTest extends TestSupport {

    private PlaylistsPanel panel;
    private JList<Playlist> list;

    @SuppressWarnings("unchecked")
    private void openPlaylists() {
        openWindow();
        press(find(window, SidebarPanel.class), "Playlists");
        panel = find(window, PlaylistsPanel.class);
        list = find(panel, JList.class);
    }

    /**
     * This asks the list's renderer for the cell at this index, unselected and unfocused, and
     * returns the label text.
     */
    private String cell(int index) {
        return edt(() -> ((JLabel) list.getCellRenderer().getListCellRendererComponent(
            list, list.getModel().getElementAt(index), index, false, false)).getText());
    }

    private void listMenu(String item) {
        press(find(list.getComponentPopupMenu(), JMenuItem.class, m -> m.getText().contains(item)));
    }

    @Test
    public void createRenameAndDeletePlaylists() {
        Playlist kept = service.savePlaylist(new Playlist(0, "Kept", ""));
        service.addSongToPlaylist(kept, addSong("A", "B", "C", 60, null));
        openPlaylists();
        // A cell shows a note sign, the name and the song count in parentheses.
        assertEquals("♫  Kept  (1)", cell(0));

        press(panel, "Nouvelle playlist");
        JDialog dlg = dialog("Nouvelle playlist");
        // Creating with an empty name shows a warning and keeps the dialog open.
        press(dlg, "Créer");
        assertEquals("Le nom est obligatoire.", answer("Champ manquant", null, JOptionPane.OK_OPTION));
        edt(() -> all(dlg, JTextField.class).get(0).setText("Matin"));
        press(dlg, "Créer");
        await("created", () -> edt(() -> list.getModel().getSize()) == 2);
        assertEquals("♫  Matin  (0)", cell(1));

        edt(() -> list.setSelectedIndex(1));
        listMenu("Renommer");
        JDialog edit = dialog("Modifier la playlist");
        edt(() -> all(edit, JTextField.class).get(0).setText("Soir"));
        press(edit, "Enregistrer");
        // Kept holds id 1, so the playlist created through the dialog is read back as id 2.
        await("renamed", () -> "Soir".equals(edt(() -> reopenStore().getPlaylistById(2).getName())));
        assertEquals("♫  Soir  (0)", cell(1));

        edt(() -> list.setSelectedIndex(1));
        listMenu("Supprimer");
        // Answering no keeps the playlist. Answering yes below removes it from both the store and
        // the list.
        answer("Confirmation", null, JOptionPane.NO_OPTION);
        assertEquals(2, reopenStore().getAllPlaylists().size());
        edt(() -> list.setSelectedIndex(1));
        listMenu("Supprimer");
        answer("Confirmation", null, JOptionPane.YES_OPTION);
        assertEquals(1, reopenStore().getAllPlaylists().size());
        assertEquals(1, edt(() -> list.getModel().getSize()).intValue());
    }

    @Test
    public void playlistDetailAddsRemovesAndPlaysSongs() throws Exception {
        Song one = addSong("One", "X", "Test", 90, wav("one.wav", 6));
        // Two is stored as 3600 s although its file lasts 3 s, so the header totals below must
        // come from stored durations.
        Song two = addSong("Two", "X", "Test", 3600, wav("two.wav", 3));
        Playlist pl = service.savePlaylist(new Playlist(0, "Mix", ""));
        service.addSongToPlaylist(pl, one);
        openPlaylists();
        JTable songs = find(panel, JTable.class);
        JLabel info = find(panel, JLabel.class, l -> l.getText().contains("Selectionner"));

        edt(() -> list.setSelectedIndex(0));
        // The header shows name, song count and total duration, and 90 s is shown as 1:30.
        assertEquals("Mix — 1 chansons  •  1:30", info.getText());
        press(panel, "AJOUTER");
        answer("Ajouter une chanson", two, JOptionPane.OK_OPTION);
        // 90 + 3600 = 3690 s, shown as 1:01:30 once it passes an hour.
        assertEquals("Mix — 2 chansons  •  1:01:30", info.getText());
        assertEquals("Two", edt(() -> songs.getValueAt(1, 2)));

        clickCell(songs, 1, 2, 2);
        // A double click on row 1 queues the playlist and starts at index 1.
        await("second playing", () -> player.getState() == State.PLAYING && player.getQueueIndex() == 1);
        assertEquals("Two", player.getCurrentSong().getTitle());
        // PLAY starts the same playlist from its first song.
        press(panel, "PLAY");
        await("first playing", () -> player.getState() == State.PLAYING && player.getQueueIndex() == 0);
        assertEquals("One", player.getCurrentSong().getTitle());
        assertEquals(2, player.getQueue().size());

        edt(() -> songs.setRowSelectionInterval(0, 0));
        press(panel, "Retirer");
        // Removing One leaves 3600 s, shown as 1:00:00.
        assertEquals("Mix — 1 chansons  •  1:00:00", info.getText());
        assertEquals("Two", reopenStore().getPlaylistById(1).getSongs().get(0).getTitle());
    }

    @Test
    public void statisticsShowSummaryAndResetPlayCountsAfterYes() {
        Song a = addSong("Alpha", "Ann", "Rock", 3600, null);
        Song b = addSong("Beta", "Bob", "Jazz", 120, null);
        addSong("Gamma", "Ann", "Rock", 60, null);
        service.recordPlay(a);
        service.recordPlay(b);
        service.toggleFavorite(b);
        service.setRating(b, 4);
        openWindow();
        press(find(window, SidebarPanel.class), "Statistiques");
        StatsPanel stats = find(window, StatsPanel.class);
        // The counts 3, 2 and 1 follow from three songs, two recorded plays and one favourite.
        // 3600 + 120 + 60 = 3780 s is 1 h 3 min, and Beta's line shows its heart and four stars.
        for (String text : new String[] {"3", "2", "1h 3m", "1", "♥  Beta  —  Bob  ★★★★☆"}) {
            assertTrue(text, all(stats, JLabel.class).stream().anyMatch(l -> text.equals(l.getText())));
        }
        assertFalse(hasLabel(stats, "Aucune chanson écoutée pour l'instant"));

        press(stats, "Reinitialiser les stats");
        answer("Reinitialiser les statistiques", null, JOptionPane.NO_OPTION);
        // Answering no leaves Alpha's play count at 1.
        assertEquals(1, reopenStore().getSongById(1).getPlayCount());

        press(stats, "Reinitialiser les stats");
        answer("Reinitialiser les statistiques", null, JOptionPane.YES_OPTION);
        // The reported count is 2 because only Alpha and Beta were played.
        assertEquals("Statistiques reinitialisees pour 2 chanson(s).",
            answer("Statistiques", null, JOptionPane.OK_OPTION));
        assertTrue(reopenStore().getMostPlayed(10).isEmpty());
        assertTrue(hasLabel(stats, "Aucune chanson écoutée pour l'instant"));

        press(stats, "Reinitialiser les stats");
        answer("Reinitialiser les statistiques", null, JOptionPane.YES_OPTION);
        // A second reset with nothing left to clear reports that the stats are already at zero
        // instead of giving a count.
        assertEquals("Les statistiques sont deja a zero.", answer("Statistiques", null, JOptionPane.OK_OPTION));
    }

    /**
     * The text must match a label in the panel exactly, not just be part of it.
     */
    private static boolean hasLabel(StatsPanel stats, String text) {
        return edt(() -> all(stats, JLabel.class).stream().anyMatch(l -> text.equals(l.getText())));
    }
}
