/*
 * Modal form for adding or editing a song, writing the entered values back into the Song it was
 * given. Text rows, a rating slider and a favorite box sit on a two-column grid, prefilled from
 * that song. Picking an audio file with the browse button, or confirming with a typed path, runs
 * AudioMetadataReader.detect on the file and fills only the fields still empty. onOK then requires
 * a title and an artist, copies every field into the song and marks the dialog confirmed; callers
 * read isConfirmed and getSong after the dialog closes.
 */
package torvidor.ui.dialogs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import torvidor.model.Song;
import torvidor.service.AudioMetadataReader;
import torvidor.ui.Theme;

/**
 * Modal dialog for adding or editing a song.
 */
public class SongDialog extends JDialog {

    /**
     * The song being edited; an id of 0 selects the add wording for the window title, header and
     * OK button.
     */
    private final Song song;
    private boolean confirmed = false;

    private JTextField titleField, artistField, albumField, yearField, genreField, durationField, filePathField;
    private JSlider ratingSlider;
    private JCheckBox favoriteBox;

    public SongDialog(Frame parent, Song song) {
        super(parent, song.getId() == 0 ? "Ajouter une chanson" : "Modifier la chanson", true);
        this.song = song;
        buildUI();
        pack();
        setLocationRelativeTo(parent);
        setResizable(false);
    }

    private void buildUI() {
        getContentPane().setBackground(Theme.BG_PANEL);
        setLayout(new BorderLayout(0, 0));

        // ── Header ───────────────────────────────────────────────────────────
        JPanel header = new JPanel(new FlowLayout(FlowLayout.LEFT));
        header.setBackground(Theme.BG_DARK);
        header.setBorder(Theme.padding(12, 16));
        JLabel title = Theme.createLabel(
            song.getId() == 0 ? "+ Nouvelle chanson" : "Modifier la chanson",
            Theme.FONT_H2, Theme.TEXT_PRIMARY);
        header.add(title);
        add(header, BorderLayout.NORTH);

        // ── Form ─────────────────────────────────────────────────────────────
        JPanel form = new JPanel(new GridBagLayout());
        form.setBackground(Theme.BG_PANEL);
        form.setBorder(Theme.padding(16, 24, 8, 24));

        GridBagConstraints lc = new GridBagConstraints();
        lc.anchor = GridBagConstraints.WEST;
        lc.insets = new Insets(6, 0, 6, 12);
        lc.gridx = 0;

        GridBagConstraints fc = new GridBagConstraints();
        fc.fill = GridBagConstraints.HORIZONTAL;
        fc.weightx = 1;
        fc.insets = new Insets(6, 0, 6, 0);
        fc.gridx = 1;

        // Counts grid rows: the seven addRow calls take rows 0 to 6, then the browse button,
        // rating and favorite take rows 7, 8 and 9.
        int row = 0;
        titleField = addRow(form, "Titre *", song.getTitle(), lc, fc, row++);
        artistField = addRow(form, "Artiste *", song.getArtist(), lc, fc, row++);
        albumField = addRow(form, "Album", song.getAlbum(), lc, fc, row++);
        // A year of 0 or less is shown blank, while the duration is always shown as a number, so
        // an unset duration of 0 appears as "0".
        yearField = addRow(form, "Année", song.getYear() > 0 ? String.valueOf(song.getYear()) : "", lc, fc, row++);
        genreField = addRow(form, "Genre", song.getGenre(), lc, fc, row++);
        durationField = addRow(form, "Durée (sec)", String.valueOf(song.getDurationSeconds()), lc, fc, row++);

        // File path with browse button
        filePathField = addRow(form, "Fichier audio", song.getFilePath() != null ? song.getFilePath() : "", lc, fc, row++);
        // The browse button gets its own row under the path field, with an empty label in column 0
        // so it lines up with the text fields.
        lc.gridy = row; fc.gridy = row++;
        JPanel fileRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        fileRow.setOpaque(false);
        JButton browseBtn = Theme.createGhostButton("Parcourir...");
        browseBtn.addActionListener(e -> browseFile());
        fileRow.add(browseBtn);
        form.add(new JLabel(""), lc);
        form.add(fileRow, fc);

        // Rating
        lc.gridy = row; fc.gridy = row++;
        JLabel ratingLbl = Theme.createLabel("Note :", Theme.FONT_BODY, Theme.TEXT_SECONDARY);
        // The song's rating must lie between 0 and 5, otherwise the JSlider constructor throws
        // IllegalArgumentException.
        ratingSlider = new JSlider(0, 5, song.getRating());
        ratingSlider.setMajorTickSpacing(1);
        ratingSlider.setPaintTicks(true);
        ratingSlider.setPaintLabels(true);
        ratingSlider.setBackground(Theme.BG_PANEL);
        ratingSlider.setForeground(Theme.TEXT_SECONDARY);
        ratingSlider.setFont(Theme.FONT_SMALL);
        form.add(ratingLbl, lc);
        form.add(ratingSlider, fc);

        // Favorite
        lc.gridy = row; fc.gridy = row++;
        favoriteBox = new JCheckBox("Marquer comme favori", song.isFavorite());
        favoriteBox.setBackground(Theme.BG_PANEL);
        favoriteBox.setForeground(Theme.ACCENT);
        favoriteBox.setFont(Theme.FONT_BODY);
        form.add(new JLabel(""), lc);
        form.add(favoriteBox, fc);

        add(form, BorderLayout.CENTER);

        // ── Button Bar ────────────────────────────────────────────────────────
        JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        btns.setBackground(Theme.BG_PANEL);
        btns.setBorder(Theme.padding(8, 24, 16, 24));
        JButton cancel = Theme.createGhostButton("Annuler");
        cancel.addActionListener(e -> dispose());
        JButton ok = Theme.createAccentButton(song.getId() == 0 ? "Ajouter" : "Enregistrer");
        ok.addActionListener(e -> onOK());
        btns.add(cancel);
        btns.add(ok);
        add(btns, BorderLayout.SOUTH);
    }

    /**
     * Puts a label in column 0 and a styled text field in column 1 of the given row, and returns
     * the field so its text can be read later; a null value starts the field empty.
     */
    private JTextField addRow(JPanel form, String label, String value,
                               GridBagConstraints lc, GridBagConstraints fc, int row) {
        lc.gridy = row; fc.gridy = row;
        JLabel lbl = Theme.createLabel(label, Theme.FONT_BODY, Theme.TEXT_SECONDARY);
        JTextField field = new JTextField(value != null ? value : "", 28);
        field.setBackground(Theme.BG_CARD);
        field.setForeground(Theme.TEXT_PRIMARY);
        field.setCaretColor(Theme.TEXT_PRIMARY);
        field.setFont(Theme.FONT_BODY);
        field.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Theme.BORDER_COLOR),
            Theme.padding(5, 8)));
        form.add(lbl, lc);
        form.add(field, fc);
        return field;
    }

    private void browseFile() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Sélectionner un fichier audio");
        fc.setFileFilter(new FileNameExtensionFilter(
            "Audio (MP3, WAV, AAC, FLAC, OGG, M4A, ALAC, WMA)",
            "mp3", "wav", "wave", "aac", "flac", "ogg", "oga", "m4a", "alac", "wma", "aiff", "aif", "au"));
        // Only an approved selection changes anything; cancelling the chooser leaves the path and
        // every field as they were.
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File selected = fc.getSelectedFile();
            filePathField.setText(selected.getAbsolutePath());
            autoFillFields(selected);
        }
    }

    /**
     * Reads metadata from the selected file and fills empty fields automatically.
     * Only fills fields that are currently empty so user edits are preserved.
     */
    private void autoFillFields(File file) {
        Song detected = AudioMetadataReader.detect(file);
        if (titleField.getText().trim().isEmpty())     titleField.setText(detected.getTitle());
        if (artistField.getText().trim().isEmpty())    artistField.setText(detected.getArtist());
        if (albumField.getText().trim().isEmpty())     albumField.setText(detected.getAlbum());
        if (genreField.getText().trim().isEmpty())     genreField.setText(detected.getGenre());
        if (yearField.getText().trim().isEmpty() && detected.getYear() > 0)
                                                       yearField.setText(String.valueOf(detected.getYear()));
        String dur = durationField.getText().trim();
        // A duration of "0" counts as empty, so the placeholder is replaced, but only when the
        // detected duration is positive; the year likewise needs a detected value above 0.
        if ((dur.isEmpty() || "0".equals(dur)) && detected.getDurationSeconds() > 0)
                                                       durationField.setText(String.valueOf(detected.getDurationSeconds()));
    }

    private void onOK() {
        // Auto-detect metadata from file right before committing (handles manual path typing too)
        String audioPath = filePathField.getText().trim();
        if (!audioPath.isEmpty()) autoFillFields(new File(audioPath));

        // Validation runs after the auto-fill, so a title and artist detected from the file can
        // satisfy the required fields; a blank title or artist shows the warning and keeps the
        // dialog open.
        String t = titleField.getText().trim();
        String a = artistField.getText().trim();
        if (t.isEmpty() || a.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Le titre et l'artiste sont obligatoires.",
                "Champs manquants", JOptionPane.WARNING_MESSAGE);
            return;
        }
        song.setTitle(t);
        song.setArtist(a);
        song.setAlbum(albumField.getText().trim());
        // An empty or non-numeric year such as "abc" throws NumberFormatException, which is
        // ignored, leaving the song's previous year unchanged; the duration below is handled the
        // same way.
        try { song.setYear(Integer.parseInt(yearField.getText().trim())); } catch (Exception ignored) { }
        song.setGenre(genreField.getText().trim());
        try { song.setDurationSeconds(Integer.parseInt(durationField.getText().trim())); } catch (Exception ignored) { }
        song.setFilePath(filePathField.getText().trim());
        // The rating comes straight from the slider, so it is always within 0 to 5.
        song.setRating(ratingSlider.getValue());
        song.setFavorite(favoriteBox.isSelected());
        confirmed = true;
        dispose();
    }

    /**
     * True only after onOK succeeded; closing through Annuler or the window leaves it false, and
     * the song is then left unchanged by this dialog.
     */
    public boolean isConfirmed() { return confirmed; }
    public Song getSong() { return song; }
}
