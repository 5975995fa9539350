/*
 * Runs the real entry point against a temporary data folder and a music folder holding one WAV
 * file, then checks the start-up: the splash first for at least three seconds, then the main
 * window with the global theme applied. The old sample song and playlist written beforehand have
 * to be gone, and the imported file has to appear in the store and in the catalogue table.
 */
package torvidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import javax.swing.JTable;
import javax.swing.UIManager;

import org.junit.Test;

import torvidor.model.Playlist;
import torvidor.model.Song;
import torvidor.ui.MainWindow;
import torvidor.ui.Theme;
import torvidor.ui.panels.CatalogPanel;

public class StartTest extends TestSupport {

    @Test
    public void startShowsSplashThenImportsMusicFolderIntoMainWindowWithoutDemoData() throws Exception {
        addSong("Imagine", "John Lennon", "Rock", 180, null);
        service.savePlaylist(new Playlist(0, "Classiques Rock", "Les meilleurs classiques du rock"));
        // Two getParentFile calls give the Music folder, so the import has to look inside the
        // Album subfolder to find the file.
        File music = wav("Music/Album/07_Some Band - Night Drive.wav", 0.5).getParentFile().getParentFile();
        System.setProperty("data.dir", dataDir.getPath());
        System.setProperty("music.dir", music.getPath());

        long start = System.currentTimeMillis();
        // Main.main runs on its own thread so the test can poll for windows while start-up goes
        // on.
        Thread main = new Thread(() -> Main.main(new String[0]));
        main.start();
        await("splash", () -> showing(SplashScreen.class, w -> true) != null);
        await("main window", () -> showing(MainWindow.class, w -> true) != null);
        assertTrue("splash stays about 3 s", System.currentTimeMillis() - start >= 3000);
        assertTrue(showing(SplashScreen.class, w -> true) == null);
        assertEquals(Theme.BG_PANEL, UIManager.getColor("OptionPane.background"));

        List<Song> songs = reopenStore().getAllSongs();
        assertEquals(1, songs.size());
        // The title and artist come from the file name: the leading track number is dropped and
        // the rest is split at " - ".
        assertEquals("Night Drive", songs.get(0).getTitle());
        assertEquals("Some Band", songs.get(0).getArtist());
        assertTrue(reopenStore().getAllPlaylists().isEmpty());
        JTable table = find(find(showing(MainWindow.class, w -> true), CatalogPanel.class), JTable.class);
        // Column 2 of the catalogue table holds the title, and the cell is read on the event
        // thread.
        assertEquals("Night Drive", edt(() -> table.getValueAt(0, 2)));
    }
}
