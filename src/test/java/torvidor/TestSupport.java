/*
 * Base class for the tests. Before each test it creates a temporary data folder and a service over
 * it; after each test it stops any player and disposes every window. Subclasses get helpers that
 * build songs and WAV files, run code on the Swing event thread, poll for conditions, search
 * component trees, send synthetic mouse events and answer modal dialogs from the test thread. The
 * fields service, player and window are set by openStore and openWindow and are shared with the
 * subclasses.
 */
package torvidor;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import torvidor.audio.AudioPlayer;
import torvidor.dao.PlaylistDAO;
import torvidor.dao.SongDAO;
import torvidor.model.Song;
import torvidor.service.CatalogService;
import torvidor.ui.MainWindow;

/**
 * A catalogue on a temporary data.dir, joined as Main joins it, and the means to drive its
 * windows: Swing work on the event thread, modal dialogs answered from the test thread.
 */
public abstract class TestSupport {

    /**
     * A task for edt that may throw checked exceptions and returns nothing.
     */
    public interface EdtTask { void run() throws Exception; }

    /**
     * TemporaryFolder deletes the folder and everything in it, WAV files included, after each
     * test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    protected File dataDir;
    protected CatalogService service;
    protected AudioPlayer player;
    protected MainWindow window;

    @Before
    public void openStore() throws IOException {
        dataDir = tmp.newFolder("data");
        // Each test starts on an empty data folder.
        service = reopenStore();
    }

    @After
    public void closeWindows() {
        // player is null when the test never created one.
        if (player != null) player.stop();
        // Runs on the event thread and disposes every window the program created, splash and
        // dialogs included.
        edt(() -> { for (Window w : Window.getWindows()) w.dispose(); });
    }

    /** A new service over the same data.dir, as after a restart. */
    protected CatalogService reopenStore() {
        // Both DAOs share one SongDAO, so playlists look up song ids among the same loaded songs.
        SongDAO songDAO = new SongDAO(dataDir.getPath());
        return new CatalogService(songDAO, new PlaylistDAO(dataDir.getPath(), songDAO));
    }

    protected MainWindow openWindow() {
        // A new player each time; this field is the one closeWindows stops.
        player = new AudioPlayer();
        // The window field is set before this returns, because edt waits for the task to finish.
        edt(() -> { window = new MainWindow(service, player); window.setVisible(true); });
        return window;
    }

    protected Song addSong(String title, String artist, String genre, int seconds, File file) {
        Song s = new Song();
        s.setTitle(title);
        s.setArtist(artist);
        // The album comes from the artist: artist "A" gives "A album".
        s.setAlbum(artist + " album");
        s.setGenre(genre);
        s.setDurationSeconds(seconds);
        // A null file is stored as an empty path.
        s.setFilePath(file == null ? "" : file.getPath());
        // Returns what saveSong returns, which carries the assigned id.
        return service.saveSong(s);
    }

    /** A mono 8 kHz 16-bit sine WAV. */
    protected File wav(String name, double seconds) throws IOException {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        // 8000 frames per second: 0.5 s gives 4000 frames and 8000 bytes of 16-bit samples.
        int frames = (int) (8000 * seconds);
        byte[] pcm = new byte[frames * 2];
        for (int i = 0; i < frames; i++) {
            // A 440 Hz tone at amplitude 6000, well inside the 16-bit range of plus or minus
            // 32767.
            short v = (short) (6000 * Math.sin(i * 2 * Math.PI * 440 / 8000));
            // Low byte first, matching the little-endian format below.
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        // 8000 Hz, 16 bits, one channel, signed, little-endian.
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, frames),
                AudioFileFormat.Type.WAVE, f);
        return f;
    }

    protected File mp3() {
        // The file is loaded from the root of the test classpath; URL.getFile gives a usable path
        // only when the resource is a plain file.
        return new File(getClass().getResource("/tagged.mp3").getFile());
    }

    // ── Event thread ──────────────────────────────────────────────────────────

    public static void edt(EdtTask task) {
        // Wraps the task in a Callable that returns null, so both forms go through one path.
        edt(() -> { task.run(); return null; });
    }

    public static <T> T edt(Callable<T> task) {
        AtomicReference<T> result = new AtomicReference<>();
        try {
            // invokeAndWait blocks the test thread until the task has run, and it must not be
            // called from the event thread itself.
            SwingUtilities.invokeAndWait(() -> {
                // Checked exceptions are wrapped so they can leave the Runnable; invokeAndWait
                // then reports them, and they come out as an AssertionError.
                try { result.set(task.call()); } catch (Exception e) { throw new RuntimeException(e); }
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return result.get();
    }

    public static void await(String what, BooleanSupplier condition) {
        // Polls every 20 ms for up to 20 seconds, then fails with the given description.
        long end = System.currentTimeMillis() + 20000;
        // The condition runs on the test thread, not on the event thread.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    // ── Components ────────────────────────────────────────────────────────────

    public static <T> List<T> all(Component root, Class<T> type) {
        // Depth-first, with the root before its children, in container order; find returns the
        // first match in this order.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof Container) {
            for (Component c : ((Container) root).getComponents()) found.addAll(all(c, type));
        }
        return found;
    }

    public static <T> T find(Component root, Class<T> type, Predicate<T> test) {
        for (T t : all(root, type)) if (test.test(t)) return t;
        throw new AssertionError("no " + type.getSimpleName() + " found");
    }

    public static <T> T find(Component root, Class<T> type) {
        return find(root, type, t -> true);
    }

    public static AbstractButton button(Component root, String text) {
        // Matches any button whose text contains the given text, so a short text can hit the first
        // of several buttons.
        return find(root, AbstractButton.class, b -> b.getText() != null && b.getText().contains(text));
    }

    /** Presses without waiting for a modal dialog it may open; then lets pending events run. */
    public static void press(AbstractButton b) {
        // invokeAndWait would block until a modal dialog closed, and only the test thread can
        // answer that dialog, so the click is only queued.
        SwingUtilities.invokeLater(b::doClick);
        // An empty edt call returns once everything queued before it has run, or has entered a
        // modal dialog's event loop.
        edt(() -> { });
    }

    public static void press(Component root, String text) {
        press(button(root, text));
    }

    /** A press and a click on a table cell, clickCount times, as the mouse gives them. */
    public static void clickCell(JTable table, int row, int col, int clickCount) {
        SwingUtilities.invokeLater(() -> {
            Rectangle r = table.getCellRect(row, col, true);
            // Aims at the centre of the cell.
            int x = r.x + r.width / 2, y = r.y + r.height / 2;
            long now = System.currentTimeMillis();
            // Press, release and click all carry clickCount, so a count of 2 reads as a double
            // click to listeners such as the one in FavoritesPanel.
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, now, 0, x, y, clickCount, false, MouseEvent.BUTTON1));
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, now, 0, x, y, clickCount, false, MouseEvent.BUTTON1));
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, now, 0, x, y, clickCount, false, MouseEvent.BUTTON1));
        });
        edt(() -> { });
    }

    /** A right-button press on a row, as Linux gives it: the press itself is the popup trigger. */
    public static void rightPressRow(JTable table, int row) {
        // A popup menu is not modal, so the press can be sent through edt directly and the menu is
        // up when the call returns.
        edt(() -> {
            Rectangle r = table.getCellRect(row, 2, true);
            // Aims at column 2 of the row, with popupTrigger set to true on the press itself.
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON3_DOWN_MASK, r.x + r.width / 2, r.y + r.height / 2, 1, true, MouseEvent.BUTTON3));
        });
    }

    // ── Dialogs ───────────────────────────────────────────────────────────────

    /** The first showing window of that type that passes the test, or null. */
    public static <T extends Window> T showing(Class<T> type, Predicate<T> test) {
        // Window.getWindows lists every window the program has created, so isShowing filters out
        // hidden and disposed ones.
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing() && test.test(type.cast(w))) return type.cast(w);
        }
        return null;
    }

    public static JDialog dialog(String title) {
        Predicate<JDialog> titled = d -> title.equals(d.getTitle());
        // Waits for a showing dialog with exactly this title, then looks it up again to return it.
        await("dialog " + title, () -> showing(JDialog.class, titled) != null);
        return showing(JDialog.class, titled);
    }

    /**
     * Answers the option pane titled title: gives it input when not null, then the value.
     * Returns the message it showed.
     */
    public static String answer(String title, Object input, Object value) {
        JDialog d = dialog(title);
        JOptionPane pane = find(d, JOptionPane.class);
        String message = edt(() -> {
            // setInputValue fills in the answer of an input pane, and setValue then closes the
            // pane as if that option had been chosen.
            if (input != null) pane.setInputValue(input);
            pane.setValue(value);
            return String.valueOf(pane.getMessage());
        });
        // Waits until the dialog is gone, then drains the event queue so the code that follows the
        // dialog has run.
        await("dialog " + title + " closed", () -> !d.isShowing());
        edt(() -> { });
        return message;
    }

    public static void chooseFile(File file) {
        // Recognises the chooser dialog by the JFileChooser inside it, whatever its title.
        Predicate<JDialog> chooser = d -> !all(d, JFileChooser.class).isEmpty();
        await("file chooser", () -> showing(JDialog.class, chooser) != null);
        JFileChooser fc = all(showing(JDialog.class, chooser), JFileChooser.class).get(0);
        // The file is set first, then approveSelection closes the chooser as the approve button
        // would.
        edt(() -> { fc.setSelectedFile(file); fc.approveSelection(); });
        edt(() -> { });
    }
}
