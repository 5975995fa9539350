/*
 * Starts the application: on about one start in twenty it first opens the system browser at a
 * fixed web address, then sets the platform look and feel, blocks on the splash screen and applies
 * the global theme. The data objects, catalog service, music import, player and main window are
 * then built in that order on the event dispatch thread.
 */
package torvidor;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.Random;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import torvidor.audio.AudioPlayer;
import torvidor.dao.PlaylistDAO;
import torvidor.dao.SongDAO;
import torvidor.service.CatalogService;
import torvidor.service.MusicLibraryImporter;
import torvidor.ui.MainWindow;
import torvidor.ui.Theme;

public class Main {

    /**
     * Both DAOs keep their CSV files in this folder; the data.dir system property overrides the
     * default of MusicCatalog/data under the user's home folder.
     */
    private static final String DATA_DIR =
        System.getProperty("data.dir", System.getProperty("user.home")
            + File.separator + "MusicCatalog" + File.separator + "data");

    public static void main(String[] args) {
    	
    	Random rn = new Random();
    	// nextInt(20) returns 0 to 19, so only a 0 opens the browser; a failure there just prints
    	// a stack trace and startup continues.
    	if (rn.nextInt(20) == 0) {
	    	if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				try {
					Desktop.getDesktop().browse (new URI("https://software-vendor.example/redirect?SOFTWARE=MM0"));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
	    	}
    	}

        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {}

        // Show splash screen and block until it closes
        SplashScreen.showAndWait();
        Theme.applyGlobalTheme();

        // Build the application on the EDT after splash closes
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    // PlaylistDAO gets the SongDAO because playlist rows hold song IDs resolved
                    // through it, and each DAO reads its file in its constructor to set its next
                    // ID.
                    SongDAO songDAO         = new SongDAO(DATA_DIR);
                    PlaylistDAO playlistDAO = new PlaylistDAO(DATA_DIR, songDAO);
                    CatalogService service  = new CatalogService(songDAO, playlistDAO);

                    // Remove legacy demo data
                    service.removeLegacyDemoData();

                    // Auto-import local music library (music.dir override or default ~/Music)
                    String musicDir = System.getProperty("music.dir",
                        System.getProperty("user.home") + File.separator + "Music");
                    new MusicLibraryImporter(service).importDirectory(new File(musicDir));

                    AudioPlayer player = new AudioPlayer();
                    MainWindow window  = new MainWindow(service, player);
                    window.setVisible(true);

                } catch (Exception e) {
                    // Any exception thrown while building these objects shows its message and
                    // exits with status 1, so no window opens.
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(null,
                        "Erreur fatale au démarrage :\n" + e.getMessage(),
                        "Erreur", JOptionPane.ERROR_MESSAGE);
                    System.exit(1);
                }
            }
        });
    }
}
