/*
 * Shows a modal form for creating or editing a playlist; an id of 0 selects the creation title and
 * button text, any other id the edit wording. The name and description fields start from the
 * playlist passed in, and on OK the trimmed values are written back into that same object,
 * confirmed is set and the dialog closes. Annuler closes it with confirmed left false, so callers
 * check isConfirmed and then getPlaylist once the modal dialog returns.
 */
package torvidor.ui.dialogs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import torvidor.model.Playlist;
import torvidor.ui.Theme;

public class PlaylistDialog extends JDialog {

    private final Playlist playlist;
    private boolean confirmed = false;

    private JTextField nameField;
    private JTextArea descArea;

    /**
     * pack runs after buildUI so the dialog is sized to the finished form; resizing is then turned
     * off.
     */
    public PlaylistDialog(Frame parent, Playlist playlist) {
        super(parent, playlist.getId() == 0 ? "Nouvelle playlist" : "Modifier la playlist", true);
        this.playlist = playlist;
        buildUI();
        pack();
        setLocationRelativeTo(parent);
        setResizable(false);
    }

    private void buildUI() {
        getContentPane().setBackground(Theme.BG_PANEL);
        setLayout(new BorderLayout());

        JPanel header = new JPanel(new FlowLayout(FlowLayout.LEFT));
        header.setBackground(Theme.BG_DARK);
        header.setBorder(Theme.padding(12, 16));
        header.add(Theme.createLabel("♫  Playlist"
            , Theme.FONT_H2, Theme.TEXT_PRIMARY));
        add(header, BorderLayout.NORTH);

        JPanel form = new JPanel(new GridBagLayout());
        form.setBackground(Theme.BG_PANEL);
        form.setBorder(Theme.padding(16, 24, 8, 24));

        GridBagConstraints lc = new GridBagConstraints();
        // NORTHWEST keeps the Description label level with the top of the four-line text area
        // instead of centered beside it.
        lc.anchor = GridBagConstraints.NORTHWEST;
        lc.insets = new Insets(8, 0, 8, 12);
        lc.gridx = 0;

        GridBagConstraints fc = new GridBagConstraints();
        fc.fill = GridBagConstraints.HORIZONTAL;
        fc.weightx = 1;
        fc.insets = new Insets(8, 0, 8, 0);
        fc.gridx = 1;

        // The same two constraint objects are reused for every row with only gridy changed, since
        // GridBagLayout keeps its own copy of the constraints given to add.
        lc.gridy = 0; fc.gridy = 0;
        nameField = new JTextField(playlist.getName() != null ? playlist.getName() : "", 28);
        styleField(nameField);
        form.add(Theme.createLabel("Nom *", Theme.FONT_BODY, Theme.TEXT_SECONDARY), lc);
        form.add(nameField, fc);

        lc.gridy = 1; fc.gridy = 1;
        // A null description starts as an empty area; long text wraps at word boundaries inside
        // the 4-row, 28-column area.
        descArea = new JTextArea(playlist.getDescription() != null ? playlist.getDescription() : "", 4, 28);
        descArea.setBackground(Theme.BG_CARD);
        descArea.setForeground(Theme.TEXT_PRIMARY);
        descArea.setCaretColor(Theme.TEXT_PRIMARY);
        descArea.setFont(Theme.FONT_BODY);
        descArea.setLineWrap(true);
        descArea.setWrapStyleWord(true);
        descArea.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Theme.BORDER_COLOR), Theme.padding(5, 8)));
        JScrollPane sp = new JScrollPane(descArea);
        // The line border is drawn on the text area itself, so the scroll pane's own border is
        // removed.
        sp.setBorder(null);
        form.add(Theme.createLabel("Description", Theme.FONT_BODY, Theme.TEXT_SECONDARY), lc);
        form.add(sp, fc);

        add(form, BorderLayout.CENTER);

        JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        btns.setBackground(Theme.BG_PANEL);
        btns.setBorder(Theme.padding(8, 24, 16, 24));
        JButton cancel = Theme.createGhostButton("Annuler");
        cancel.addActionListener(e -> dispose());
        JButton ok = Theme.createAccentButton(playlist.getId() == 0 ? "Créer" : "Enregistrer");
        ok.addActionListener(e -> onOK());
        btns.add(cancel);
        btns.add(ok);
        add(btns, BorderLayout.SOUTH);
    }

    private void styleField(JTextField f) {
        f.setBackground(Theme.BG_CARD);
        f.setForeground(Theme.TEXT_PRIMARY);
        f.setCaretColor(Theme.TEXT_PRIMARY);
        f.setFont(Theme.FONT_BODY);
        f.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Theme.BORDER_COLOR), Theme.padding(5, 8)));
    }

    /**
     * The name is trimmed first, so a name made only of spaces counts as empty: the warning
     * appears and the dialog stays open. Otherwise "  Rock  " is stored as "Rock", and the
     * description is trimmed the same way.
     */
    private void onOK() {
        String name = nameField.getText().trim();
        if (name.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Le nom est obligatoire.", "Champ manquant", JOptionPane.WARNING_MESSAGE);
            return;
        }
        playlist.setName(name);
        playlist.setDescription(descArea.getText().trim());
        confirmed = true;
        dispose();
    }

    /**
     * True only after onOK passed validation; closing through Annuler or the window leaves it
     * false.
     */
    public boolean isConfirmed() { return confirmed; }
    public Playlist getPlaylist() { return playlist; }
}
