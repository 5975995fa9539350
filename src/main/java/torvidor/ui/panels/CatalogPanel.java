/*
 * Shows the song catalogue from CatalogService in a table, narrowed by a free-text search and a
 * genre combo, with a status bar that counts the visible songs against the whole catalogue.
 * Adding, editing, deleting, favourite toggles and successful folder imports write through the
 * service and then call refresh. refresh rebuilds the genre list and re-runs applyFilters, so the
 * table is reloaded from the service rather than patched in place. Pressing a mouse button or
 * opening the popup first selects the row under the pointer, and menu actions and playback then
 * read that selection. Playback hands the whole visible list to AudioPlayer, starting at the
 * chosen row.
 */
package torvidor.ui.panels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;

import torvidor.audio.AudioPlayer;
import torvidor.model.Playlist;
import torvidor.model.Song;
import torvidor.service.CatalogService;
import torvidor.service.MusicLibraryImporter;
import torvidor.ui.SongTableModel;
import torvidor.ui.Theme;
import torvidor.ui.dialogs.SongDialog;

/**
 * Main catalogue panel: searchable table of all songs.
 * Supports double-click to play, favourite toggle, and queue.
 */
public class CatalogPanel extends JPanel {

    /**
     * Source of songs, genres, playlists and totals; the table is always re-read from it after a
     * change.
     */
    private final CatalogService service;
    private final AudioPlayer player;
    /**
     * Owner window for the song, playlist, import and confirmation dialogs.
     */
    private final Frame parentFrame;

    /**
     * View row indices are passed straight to tableModel.getSongAt, which matches rows because
     * this class installs no row sorter.
     */
    private JTable table;
    private SongTableModel tableModel;
    private JTextField searchField;
    private JComboBox<String> genreFilter;
    private JLabel countLabel;
    /**
     * Kept as a field so the import worker can disable it and restore its label when it finishes.
     */
    private JButton importBtn;

    /**
     * buildUI must run before loadAll, because loadAll writes into the table model and count label
     * that buildUI creates.
     */
    public CatalogPanel(CatalogService service, AudioPlayer player, Frame parentFrame) {
        this.service = service;
        this.player = player;
        this.parentFrame = parentFrame;
        buildUI();
        loadAll();
    }

    private void buildUI() {
        setBackground(Theme.BG_PANEL);
        setLayout(new BorderLayout(0, 0));

        // Top toolbar
        JPanel topBar = new JPanel(new BorderLayout(12, 0));
        topBar.setBackground(Theme.BG_DARK);
        topBar.setBorder(Theme.padding(12, 16));

        JLabel title = Theme.createLabel("♪ Catalogue Musical", Theme.FONT_TITLE, Theme.TEXT_PRIMARY);
        topBar.add(title, BorderLayout.WEST);

        // Search + filter
        JPanel searchRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        searchRow.setOpaque(false);

        searchField = Theme.createSearchField("Rechercher...");
        searchField.setPreferredSize(new Dimension(220, 32));
        // Any insert, removal or attribute change in the text re-filters at once, so the table
        // follows each keystroke.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { applyFilters(); }
            public void removeUpdate(DocumentEvent e) { applyFilters(); }
            public void changedUpdate(DocumentEvent e) { applyFilters(); }
        });

        genreFilter = new JComboBox<>();
        genreFilter.setBackground(Theme.BG_CARD);
        genreFilter.setForeground(Theme.TEXT_PRIMARY);
        genreFilter.setFont(Theme.FONT_BODY);
        genreFilter.setPreferredSize(new Dimension(130, 32));
        // Filled before the action listener below is attached, so adding these items does not call
        // applyFilters while tableModel is still null.
        rebuildGenreFilter();
        genreFilter.addActionListener(e -> applyFilters());

        JButton addBtn = Theme.createAccentButton("+  AJOUTER");
        addBtn.setPreferredSize(new Dimension(125, 40));
        addBtn.setToolTipText("Ajouter une chanson au catalogue");
        addBtn.addActionListener(e -> addSong());

        importBtn = Theme.createGhostButton("IMPORTER UN DOSSIER");
        importBtn.setToolTipText("Importer toutes les chansons d'un dossier et de ses sous-dossiers");
        importBtn.addActionListener(e -> importDirectory());

        searchRow.add(searchField);
        searchRow.add(genreFilter);
        searchRow.add(importBtn);
        searchRow.add(addBtn);
        topBar.add(searchRow, BorderLayout.EAST);

        add(topBar, BorderLayout.NORTH);

        // Table
        tableModel = new SongTableModel();
        table = new JTable(tableModel) {
            // Swing asks for the menu's location before it shows it, on every platform. Where the
            // press is the popup trigger (Linux), that press never reaches mousePressed below.
            public Point getPopupLocation(MouseEvent e) {
                // A null event comes from a keyboard-triggered menu; the current selection is then
                // kept as it is.
                int r = e != null ? rowAtPoint(e.getPoint()) : -1;
                if (r >= 0) setRowSelectionInterval(r, r);
                // Only the selection is changed here; the menu position is left to the default.
                return super.getPopupLocation(e);
            }
        };
        table.setBackground(Theme.BG_PANEL);
        table.setForeground(Theme.TEXT_PRIMARY);
        table.setFont(Theme.FONT_BODY);
        table.setRowHeight(34);
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 0));
        // Translucent blue; the renderers below repeat this exact colour because they paint their
        // own backgrounds.
        table.setSelectionBackground(new Color(37, 99, 235, 40));
        table.setSelectionForeground(Theme.TEXT_PRIMARY);
        table.setFillsViewportHeight(true);
        table.getTableHeader().setBackground(Theme.BG_CARD);
        table.getTableHeader().setForeground(Theme.TEXT_SECONDARY);
        table.getTableHeader().setFont(Theme.FONT_SMALL);
        table.getTableHeader().setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER_COLOR));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Column widths
        int[] widths = tableModel.getColumnWidths();
        // Bounded by both lengths, so a width list longer or shorter than the column count does
        // not throw.
        for (int i = 0; i < widths.length && i < table.getColumnCount(); i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }

        // Favorite column: custom renderer for heart toggle
        table.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(JTable t, Object v, boolean sel, boolean focus, int r, int c) {
                JLabel lbl = (JLabel) super.getTableCellRendererComponent(t, v, sel, focus, r, c);
                // A cell value of "♥" paints red; anything else, null included, uses the muted
                // colour.
                lbl.setForeground("♥".equals(v) ? new Color(220, 53, 69) : Theme.TEXT_MUTED);
                lbl.setHorizontalAlignment(SwingConstants.CENTER);
                lbl.setFont(Theme.FONT_BODY);
        // Even rows use the panel colour and odd rows a light grey-blue, e.g. row 3 gets (237,
        // 242, 248); a selected row gets the table's selection blue, so this column lines up with
        // the others.
        lbl.setBackground(sel ? new Color(37, 99, 235, 40) : (r % 2 == 0 ? Theme.BG_PANEL : new Color(237, 242, 248)));
        lbl.setOpaque(true);
        return lbl;
    }
});

        // Column 8: yellow text in the small font
        table.getColumnModel().getColumn(8).setCellRenderer(new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(JTable t, Object v, boolean sel, boolean focus, int r, int c) {
                JLabel lbl = (JLabel) super.getTableCellRendererComponent(t, v, sel, focus, r, c);
                // The colour and small font apply whether or not the row is selected; only the
                // background follows the selection and stripe rules.
                lbl.setForeground(new Color(234, 179, 8));
                lbl.setFont(Theme.FONT_SMALL);
        lbl.setBackground(sel ? new Color(37, 99, 235, 40) : (r % 2 == 0 ? Theme.BG_PANEL : new Color(237, 242, 248)));
        lbl.setOpaque(true);
        return lbl;
    }
});
        // Default for columns whose class resolves to Object and that have no renderer of their
        // own; columns 1 and 8 keep the renderers set above.
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
    public Component getTableCellRendererComponent(JTable t, Object v, boolean sel, boolean focus, int r, int c) {
        super.getTableCellRendererComponent(t, v, sel, focus, r, c);
        setFont(Theme.FONT_BODY);
        if (sel) {
            setBackground(new Color(37, 99, 235, 40));
            setForeground(Theme.TEXT_PRIMARY);
        } else {
            setBackground(r % 2 == 0 ? Theme.BG_PANEL : new Color(237, 242, 248));
            setForeground(Theme.TEXT_PRIMARY);
        }
        setBorder(Theme.padding(0, 6));
        setOpaque(true);
        // Returns the renderer itself, so one label is reconfigured and reused for every cell it
        // paints.
        return this;
    }
});

        // Double-click to play
        table.addMouseListener(new MouseAdapter() {
    public void mouseClicked(MouseEvent e) {
        int col = table.columnAtPoint(e.getPoint());
        int row = table.rowAtPoint(e.getPoint());
        // A double-click anywhere plays; on the favourite column its first click arrives with
        // count 1 and toggles the favourite before the second click plays.
        if (e.getClickCount() == 2) {
            playSelected();
        } else if (e.getClickCount() == 1 && col == 1 && row >= 0) {
            toggleFavorite(tableModel.getSongAt(row));
        }
    }

    public void mousePressed(MouseEvent e) {
        int r = table.rowAtPoint(e.getPoint());
        // Pressing a button selects the row under the pointer (for the menu, getPopupLocation
        // does it too). Right-click menu actions and double-click play then act on that row, not
        // on an older selection.
        if (r >= 0) table.setRowSelectionInterval(r, r);
    }
});

        // Context menu
        table.setComponentPopupMenu(buildContextMenu());

        JScrollPane scroll = new JScrollPane(table);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(Theme.BG_PANEL);
        scroll.setBackground(Theme.BG_PANEL);
        add(scroll, BorderLayout.CENTER);

        // Bottom status bar
        JPanel statusBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        statusBar.setBackground(Theme.BG_DARK);
        statusBar.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER_COLOR));
        // Starts empty; updateCount fills it on every load or filter.
        countLabel = Theme.createLabel("", Theme.FONT_SMALL, Theme.TEXT_MUTED);
        statusBar.add(countLabel);
        add(statusBar, BorderLayout.SOUTH);
    }

    /**
     * Each item acts on the current selection, which the press and popup-location handlers have
     * already moved to the clicked row.
     */
    private JPopupMenu buildContextMenu() {
        JPopupMenu menu = new JPopupMenu();
        menu.setBackground(Theme.BG_CARD);

        JMenuItem play = menuItem("▶  Lire");
        JMenuItem edit = menuItem("✎  Modifier");
        JMenuItem fav = menuItem("♥  Favori");
        JMenuItem playlist = menuItem("+  Ajouter a une playlist");
        JMenuItem delete = menuItem("✕  Supprimer");

        menu.add(play);
        menu.add(edit);
        menu.add(fav);
        menu.add(playlist);
        menu.addSeparator();
        menu.add(delete);

        play.addActionListener(e -> playSelected());
        edit.addActionListener(e -> editSelected());
        // Unlike the mouse toggle, which uses the row under the pointer, this reads the selection
        // and does nothing when none exists.
        fav.addActionListener(e -> {
            Song s = getSelected();
            if (s != null) toggleFavorite(s);
        });
        playlist.addActionListener(e -> addSelectedToPlaylist());
        delete.addActionListener(e -> deleteSelected());
        return menu;
    }

    private JMenuItem menuItem(String text) {
        JMenuItem item = new JMenuItem(text);
        item.setBackground(Theme.BG_CARD);
        item.setForeground(Theme.TEXT_PRIMARY);
        item.setFont(Theme.FONT_BODY);
        return item;
    }

    // ── Data loading ──────────────────────────────────────────────────────────

    private void applyFilters() {
        // Trimmed, so a query of only spaces counts as empty.
        String query = searchField.getText().trim();
        String genre = (String) genreFilter.getSelectedItem();

        List<Song> songs;
        // The placeholder text is treated like an empty box, and both cases load the full
        // catalogue instead of searching.
        if (!query.isEmpty() && !"Rechercher...".equals(query)) {
            songs = service.search(query);
        } else {
            songs = service.getAllSongs();
        }

        // Null appears while the combo is being emptied during a rebuild; both null and the "all
        // genres" entry skip the genre pass.
        if (genre != null && !"Tous les genres".equals(genre)) {
            List<Song> filtered = new ArrayList<>();
            // The genre comparison ignores case, so a song tagged "rock" stays visible under
            // "Rock".
            for (Song s : songs) if (s.getGenre().equalsIgnoreCase(genre)) filtered.add(s);
            songs = filtered;
        }
        tableModel.setSongs(songs);
        updateCount(songs.size());
    }

    /**
     * Loads the full catalogue unfiltered, matching the default state of the search box and genre
     * combo at construction.
     */
    private void loadAll() {
        tableModel.setSongs(service.getAllSongs());
        updateCount(tableModel.getSongs().size());
    }

    /**
     * Public, so code outside this panel can also force a reload after changing the catalogue.
     */
    public void refresh() {
        rebuildGenreFilter();
        applyFilters();
    }

    private void rebuildGenreFilter() {
        // Remembered before clearing, because removeAllItems drops the current selection.
        String selected = (String) genreFilter.getSelectedItem();
        genreFilter.removeAllItems();
        genreFilter.addItem("Tous les genres");
        for (String g : service.getAllGenres()) genreFilter.addItem(g);
        // On a non-editable combo, setSelectedItem only selects a value already in the list, so if
        // the remembered genre has gone, the first entry, "Tous les genres", stays selected.
        if (selected != null) genreFilter.setSelectedItem(selected);
    }

    private void updateCount(int count) {
        // The total and the duration always describe the whole catalogue, not just the filtered
        // rows.
        int total = service.getAllSongs().size();
        int dur = service.getTotalDuration();
        // The duration is treated as seconds and split with integer division: dur = 7384 gives
        // 7384/3600 = 2 hours and (7384 % 3600)/60 = 184/60 = 3 minutes, shown as "2h 3m";
        // leftover seconds are dropped.
        countLabel.setText(String.format("%d/%d chansons  •  Duree totale : %dh %dm",
                count, total, dur / 3600, (dur % 3600) / 60));
    }

    /**
     * Returns null when nothing is selected, and each caller checks for that before acting.
     */
    private Song getSelected() {
        int row = table.getSelectedRow();
        return row >= 0 ? tableModel.getSongAt(row) : null;
    }

    // ── Actions ───────────────────────────────────────────────────────────────

    private void playSelected() {
        int row = table.getSelectedRow();
        if (row < 0) return;
        // The queue is the whole list currently shown, filtered and in table order; with the third
        // row selected, playback starts at index 2 of that list.
        player.setQueue(tableModel.getSongs(), row);
    }

    private void addSong() {
        // A fresh Song is filled in through the dialog, and nothing is saved if the dialog is not
        // confirmed.
        SongDialog dlg = new SongDialog(parentFrame, new Song());
        dlg.setVisible(true);
        if (dlg.isConfirmed()) {
            service.saveSong(dlg.getSong());
            refresh();
        }
    }

    private void importDirectory() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Choisir le dossier de chansons a importer");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);

        // Cancelling or closing the chooser leaves the panel untouched.
        if (chooser.showOpenDialog(parentFrame) != JFileChooser.APPROVE_OPTION) return;

        File directory = chooser.getSelectedFile();
        // Disabled while the import runs, so a second import cannot start until done restores it.
        importBtn.setEnabled(false);
        importBtn.setText("IMPORT EN COURS...");

        SwingWorker<Integer, Void> worker = new SwingWorker<Integer, Void>() {
            // Runs off the event thread; the returned count is the number of songs the importer
            // reports as added.
            protected Integer doInBackground() {
                return new MusicLibraryImporter(service).importDirectory(directory);
            }

            // done runs on the event thread, so the button, the refresh and the dialogs are
            // handled here; the button is restored before get, so it also comes back after a
            // failure.
            protected void done() {
                importBtn.setEnabled(true);
                importBtn.setText("IMPORTER UN DOSSIER");
                try {
                    // get rethrows a failure from doInBackground, wrapped in an
                    // ExecutionException, and the catch below turns it into an error dialog
                    // without refreshing.
                    int imported = get();
                    refresh();
                    JOptionPane.showMessageDialog(parentFrame,
                            imported == 0 ? "Aucune nouvelle chanson trouvee (les doublons sont ignores)."
                                    : imported + " chanson(s) importee(s).",
                            "Import termine",
                            JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame,
                            "L'import a echoue : " + ex.getMessage(),
                            "Erreur d'import",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        worker.execute();
    }

    private void editSelected() {
        Song song = getSelected();
        if (song == null) return;
        // The selected song object itself goes to the dialog, and whatever song the dialog returns
        // is what gets saved.
        SongDialog dlg = new SongDialog(parentFrame, song);
        dlg.setVisible(true);
        if (dlg.isConfirmed()) {
            service.saveSong(dlg.getSong());
            refresh();
        }
    }

    /**
     * Followed by a full reload, so the heart column and the counts show the new state.
     */
    private void toggleFavorite(Song song) {
        service.toggleFavorite(song);
        refresh();
    }

    private void addSelectedToPlaylist() {
        Song song = getSelected();
        if (song == null) return;

        List<Playlist> playlists = service.getAllPlaylists();
        Playlist selected;

        // With no playlists, the user is asked for a name and a new playlist is created;
        // cancelling or entering a blank name returns before anything is saved.
        if (playlists.isEmpty()) {
            String name = JOptionPane.showInputDialog(parentFrame,
                    "Aucune playlist. Nom de la nouvelle playlist :",
                    "Creer une playlist",
                    JOptionPane.PLAIN_MESSAGE);
            if (name == null || name.trim().isEmpty()) return;
            // The song is added to the playlist that savePlaylist returns, not to the object built
            // here.
            selected = service.savePlaylist(new Playlist(0, name.trim(), ""));
        } else {
            // The choice dialog shows each playlist through its toString, with the first one
            // preselected.
            Playlist[] choices = playlists.toArray(new Playlist[0]);
            selected = (Playlist) JOptionPane.showInputDialog(parentFrame,
                    "Ajouter \"" + song.getTitle() + "\" a :",
                    "Ajouter a une playlist",
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    choices,
                    choices[0]);
            // A null result means the user cancelled the choice.
            if (selected == null) return;
        }

        service.addSongToPlaylist(selected, song);
        JOptionPane.showMessageDialog(parentFrame,
                "La chanson a ete ajoutee a la playlist \"" + selected.getName() + "\".",
                "Playlist mise a jour",
                JOptionPane.INFORMATION_MESSAGE);
    }

    private void deleteSelected() {
        Song song = getSelected();
        if (song == null) return;
        // Only an explicit Yes deletes the song, and it is removed by its id before the table
        // reloads.
        int ok = JOptionPane.showConfirmDialog(parentFrame,
                "Supprimer \"" + song.getTitle() + "\" du catalogue ?",
                "Confirmer la suppression",
                JOptionPane.YES_NO_OPTION);
        if (ok == JOptionPane.YES_OPTION) {
            service.deleteSong(song.getId());
            refresh();
        }
    }
}
