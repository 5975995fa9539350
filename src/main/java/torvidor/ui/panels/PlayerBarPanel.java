/*
 * Swing bottom bar for an audio player. The top row holds a progress slider between elapsed and
 * total time labels. The bottom row holds song info, five transport buttons and a volume slider.
 * The constructor registers the panel as the player's listener: state, song, progress and error
 * callbacks update the components inside invokeLater, while buttons and sliders call player
 * methods directly. The progress slider uses a 0–1000 scale mapped to microseconds through
 * microsecondLength, which onProgress refreshes and the mouse-release handler reads. Each song
 * change also records a play through the catalog service.
 */
package torvidor.ui.panels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicSliderUI;

import torvidor.audio.AudioPlayer;
import torvidor.model.Song;
import torvidor.service.CatalogService;
import torvidor.ui.Theme;

/**
 * Barre de lecteur.
 * Fond clair + contrôles en boutons à texte visible.
 */
public class PlayerBarPanel extends JPanel implements AudioPlayer.PlayerListener {

    private final AudioPlayer  player;
    private final CatalogService service;

    // Info titre
    private JLabel songTitle, songArtist;
    private JLabel timeLabel, totalLabel, volumeIcon;
    private JButton playPauseBtn, prevBtn, nextBtn, shuffleBtn, repeatBtn;

    private JSlider  progressSlider, volumeSlider;
    /**
     * Set true on mouse press and false on release; while true, onProgress leaves the slider and
     * elapsed label alone so the knob stays where the user holds it.
     */
    private boolean  draggingProgress = false;
    /**
     * Track length in microseconds from the latest onProgress call; it stays 0 until the first
     * report, and the release handler skips seeking while it is 0.
     */
    private long     microsecondLength = 0;

    public PlayerBarPanel(AudioPlayer player, CatalogService service) {
        this.player    = player;
        this.service   = service;
        player.addListener(this);
        buildUI();
    }

    private void buildUI() {
        setBackground(Theme.BG_CARD);
        setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER_COLOR));
        setLayout(new BorderLayout(0, 0));
        setPreferredSize(new Dimension(0, 88));

        // ════════════════════════════════════════════════
        //  Ligne 1 : Barre de progression
        // ════════════════════════════════════════════════
        JPanel progressRow = new JPanel(new BorderLayout(8, 0));
        progressRow.setOpaque(false);
        progressRow.setBorder(Theme.padding(8, 16, 0, 16));

        timeLabel = Theme.createLabel("0:00", Theme.FONT_SMALL, Theme.TEXT_MUTED);
        totalLabel = Theme.createLabel("0:00", Theme.FONT_SMALL, Theme.TEXT_MUTED);

        // Values are per-mille of the track, so the same 0–1000 range serves tracks of any
        // duration.
        progressSlider = new JSlider(0, 1000, 0);
        progressSlider.setOpaque(false);
        progressSlider.setBorder(null);
        applySliderUI(progressSlider, Theme.ACCENT);

        progressSlider.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e)  { draggingProgress = true; }
            public void mouseReleased(MouseEvent e) {
                draggingProgress = false;
                if (microsecondLength > 0) {
                    // Example: value 250 with a length of 200,000,000 µs gives 0.25 × 200,000,000
                    // = 50,000,000 µs, a seek to 50 s. A plain click also fires press and release,
                    // so it seeks too.
                    long pos = (long)((progressSlider.getValue() / 1000.0) * microsecondLength);
                    player.seekTo(pos);
                }
            }
        });

        progressRow.add(timeLabel, BorderLayout.WEST);
        progressRow.add(progressSlider, BorderLayout.CENTER);
        progressRow.add(totalLabel, BorderLayout.EAST);

        add(progressRow, BorderLayout.NORTH);

        // ════════════════════════════════════════════════
        //  Ligne 2 : Contrôles + infos + volume
        // ════════════════════════════════════════════════
        JPanel controls = new JPanel(new BorderLayout(0, 0));
        controls.setOpaque(false);
        controls.setBorder(Theme.padding(0, 16, 8, 16));

        // ── GAUCHE : info chanson ─────────────────────────
        JPanel songInfo = new JPanel();
        songInfo.setOpaque(false);
        songInfo.setLayout(new BoxLayout(songInfo, BoxLayout.Y_AXIS));
        songInfo.setPreferredSize(new Dimension(240, 50));

        songTitle  = Theme.createLabel("Aucune chanson", Theme.FONT_H3, Theme.TEXT_PRIMARY);
        songArtist = Theme.createLabel("", Theme.FONT_SMALL, Theme.TEXT_SECONDARY);

        songInfo.add(Box.createVerticalGlue());
        songInfo.add(songTitle);
        songInfo.add(songArtist);
        songInfo.add(Box.createVerticalGlue());

        // ── CENTRE : boutons ──────────────────────────────
        JPanel centerControls = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 8));
        centerControls.setOpaque(false);

        // Shuffle
        shuffleBtn = makeCtrlBtn("⇄", "Lecture aleatoire", 18, false);
        // Prev
        prevBtn    = makeCtrlBtn("⏮", "Titre precedent", 22, false);
        // Play/Pause — grosse touche principale
        playPauseBtn = makeCtrlBtn("▶", "Lecture / pause", 28, true);
        // Next
        nextBtn    = makeCtrlBtn("⏭", "Titre suivant", 22, false);
        // Repeat
        repeatBtn  = makeCtrlBtn("↻", "Mode repetition", 18, false);

        shuffleBtn.addActionListener(e -> {
            player.toggleShuffle();
            // The colour comes from the player's shuffle flag, read back after toggling, not from
            // a local copy.
            shuffleBtn.setForeground(player.isShuffle() ? Theme.ACCENT : Theme.TEXT_SECONDARY);
        });
        prevBtn.addActionListener(e -> player.previous());
        playPauseBtn.addActionListener(e -> doPlayPause());
        nextBtn.addActionListener(e -> player.next());
        repeatBtn.addActionListener(e -> doRepeat());

        centerControls.add(shuffleBtn);
        centerControls.add(prevBtn);
        centerControls.add(playPauseBtn);
        centerControls.add(nextBtn);
        centerControls.add(repeatBtn);

        // ── DROITE : volume ───────────────────────────────
        JPanel volPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 8));
        volPanel.setOpaque(false);
        volPanel.setPreferredSize(new Dimension(200, 50));

        volumeIcon = Theme.createLabel("Vol", Theme.FONT_BODY, Theme.TEXT_SECONDARY);

        volumeSlider = new JSlider(0, 100, 80);
        volumeSlider.setPreferredSize(new Dimension(100, 20));
        volumeSlider.setOpaque(false);
        applySliderUI(volumeSlider, Theme.TEXT_SECONDARY);

        volumeSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Fires on every value change, including mid-drag. It maps 0–100 to a 0.0–1.0
                // volume and shows "Mut" at 0, lowercase "vol" below 50, otherwise "Vol".
                int v = volumeSlider.getValue();
                player.setVolume(v / 100f);
                volumeIcon.setText(v == 0 ? "Mut" : (v < 50 ? "vol" : "Vol"));
            }
        });

        // The slider starts at 80 before the listener is attached, so no change event sends that
        // value; this call gives the player the matching 0.8.
        player.setVolume(0.8f);

        volPanel.add(volumeIcon);
        volPanel.add(volumeSlider);

        controls.add(songInfo, BorderLayout.WEST);
        controls.add(centerControls, BorderLayout.CENTER);
        controls.add(volPanel, BorderLayout.EAST);

        add(controls, BorderLayout.CENTER);
    }

    // ── SLIDER CUSTOM ────────────────────────────────────────────────────────
    private void applySliderUI(JSlider slider, Color fillColor) {
        slider.setUI(new BasicSliderUI(slider) {
            @Override public void paintTrack(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Centres a 4-pixel bar in the track rectangle by starting it 2 pixels above the
                // midpoint.
                int x = trackRect.x, y = trackRect.y + trackRect.height / 2 - 2;
                int w = trackRect.width;
                g2.setColor(Theme.SLIDER_TRACK);
                g2.fillRoundRect(x, y, w, 4, 4, 4);
                // The filled part runs from the track's left edge to the thumb's centre. Example:
                // track x 10, thumb x 60, width 12 gives 60 + 6 − 10 = 56 pixels. Nothing is
                // filled when the result is 0 or less.
                int filled = thumbRect.x + thumbRect.width / 2 - x;
                if (filled > 0) {
                    g2.setColor(fillColor);
                    g2.fillRoundRect(x, y, filled, 4, 4, 4);
                }
            }
            @Override public void paintThumb(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Draws a fixed 10-pixel white circle with a border colour outline, centred in
                // thumbRect whatever its size.
                int cx = thumbRect.x + thumbRect.width / 2;
                int cy = thumbRect.y + thumbRect.height / 2;
                g2.setColor(Color.WHITE);
                g2.fillOval(cx - 5, cy - 5, 10, 10);
                g2.setColor(Theme.BORDER_COLOR);
                g2.drawOval(cx - 5, cy - 5, 10, 10);
            }
            // Empty override so no focus rectangle is painted.
            @Override public void paintFocus(Graphics g) {}
        });
    }

    // ── BOUTON PLAYER ────────────────────────────────────────────────────────
    private JButton makeCtrlBtn(String text, String tooltip, int textSize, boolean primary) {
        JButton btn = new JButton(text);
        btn.setFont(new Font("SansSerif", Font.PLAIN, textSize));
        btn.setForeground(primary ? Color.WHITE : Theme.TEXT_PRIMARY);
        btn.setBackground(primary ? Theme.ACCENT : Theme.BG_CARD);
        btn.setOpaque(true);
        btn.setContentAreaFilled(true);
        btn.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(primary ? Theme.ACCENT_DARK : Theme.BORDER_COLOR, 1, true),
            Theme.padding(5, 9)));
        btn.setFocusPainted(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.setToolTipText(tooltip);
        // The primary button is 58×48; the others are 42×38.
        btn.setPreferredSize(primary ? new Dimension(58, 48) : new Dimension(42, 38));

        // Bordure plus épaisse pour le bouton play
        if (primary) {
            // Replaces the border set above with a 2-pixel line and wider horizontal padding.
            btn.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Theme.ACCENT_DARK, 2, true),
                Theme.padding(5, 11)));
        }

        // There is no mouseReleased handler, so after a press the background keeps the pressed
        // colour until the pointer leaves and mouseExited restores the base colour.
        btn.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                btn.setBackground(primary ? Theme.ACCENT_HOVER : Theme.BG_HOVER);
            }
            public void mouseExited(MouseEvent e) {
                btn.setBackground(primary ? Theme.ACCENT : Theme.BG_CARD);
            }
            public void mousePressed(MouseEvent e) {
                btn.setBackground(primary ? Theme.ACCENT_DARK : Theme.BORDER_COLOR);
            }
        });

        return btn;
    }

    // ── LOGIQUE ──────────────────────────────────────────────────────────────
    private void doPlayPause() {
        // Only PLAYING and PAUSED are handled; in any other state the button does nothing, so it
        // never starts playback on its own.
        AudioPlayer.State s = player.getState();
        if (s == AudioPlayer.State.PLAYING) player.pause();
        else if (s == AudioPlayer.State.PAUSED) player.resume();
    }

    private void doRepeat() {
        AudioPlayer.RepeatMode cur = player.getRepeatMode();
        AudioPlayer.RepeatMode next;
        String icon;
        // Cycles NONE → ALL → ONE → NONE, and any other mode falls back to NONE. NONE and ALL
        // share the same icon, so colour tells them apart: accent for any active mode.
        if      (cur == AudioPlayer.RepeatMode.NONE) { next = AudioPlayer.RepeatMode.ALL; icon = "↻"; }
        else if (cur == AudioPlayer.RepeatMode.ALL)  { next = AudioPlayer.RepeatMode.ONE; icon = "①"; }
        else                                          { next = AudioPlayer.RepeatMode.NONE; icon = "↻"; }
        player.setRepeatMode(next);
        repeatBtn.setText(icon);
        repeatBtn.setForeground(next != AudioPlayer.RepeatMode.NONE ? Theme.ACCENT : Theme.TEXT_SECONDARY);
    }

    // ── LISTENER ─────────────────────────────────────────────────────────────
    public void onStateChanged(AudioPlayer.State playerState) {
        // Computed before invokeLater so the lambda captures a fixed value. The pause symbol shows
        // only for PLAYING, and every other state shows play.
        boolean playing = playerState == AudioPlayer.State.PLAYING;
        SwingUtilities.invokeLater(() -> playPauseBtn.setText(playing ? "⏸" : "▶"));
    }

    public void onSongChanged(Song song) {
        SwingUtilities.invokeLater(() -> {
            if (song != null) {
                String t = song.getTitle();
                // Titles longer than 35 characters are cut to 32 and given an ellipsis, 33
                // characters in all.
                if (t.length() > 35) t = t.substring(0, 32) + "…";
                songTitle.setText(t);
                songArtist.setText(song.getArtist() + " — " + song.getAlbum());
                totalLabel.setText(song.getFormattedDuration());
                // Runs on each song change inside the invokeLater task, so the play is recorded on
                // the event thread.
                service.recordPlay(song);
            } else {
                songTitle.setText("Aucune chanson");
                songArtist.setText("");
            }
        });
    }

    public void onProgress(long pos, long len) {
        SwingUtilities.invokeLater(() -> {
            // Updated even while dragging, so a release always seeks against the latest reported
            // length.
            microsecondLength = len;
            if (!draggingProgress && len > 0) {
                // Example: pos 50,000,000 and len 200,000,000 give 250. Elapsed seconds come from
                // integer division, so 59.9 s shows as 0:59.
                progressSlider.setValue((int)(pos * 1000.0 / len));
                timeLabel.setText(formatTime(pos / 1_000_000));
            }
        });
    }

    /**
     * Nothing to do when playback ends; state changes arrive through onStateChanged.
     */
    public void onPlaybackFinished() {}

    public void onError(String message) {
        // Shows a modal warning dialog centred on this panel, on the event thread.
        SwingUtilities.invokeLater(() ->
            JOptionPane.showMessageDialog(PlayerBarPanel.this, message, "Erreur audio", JOptionPane.WARNING_MESSAGE));
    }

    private String formatTime(long seconds) {
        // Example: 125 gives "2:05". Minutes are not split into hours, so 3725 gives "62:05".
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
