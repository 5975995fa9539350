/*
 * Shows the stored playlists in a list on the left and the songs of the selected one in a table on
 * the right. It offers controls to create, rename, delete and play playlists and to add or remove
 * songs. Every change goes through CatalogService and is followed by a reload: loadPlaylists
 * refills the list from the service, and loadSelectedPlaylist refetches the selected playlist by
 * id to fill the table and the header label. Playback goes to the AudioPlayer as a song list plus
 * a start index. The constructor must build the components before loading, because the list model
 * only exists after buildUI.
 */
package torvidor.ui.panels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import torvidor.audio.AudioPlayer;
import torvidor.model.Playlist;
import torvidor.model.Song;
import torvidor.service.CatalogService;
import torvidor.ui.SongTableModel;
import torvidor.ui.Theme;
import torvidor.ui.dialogs.PlaylistDialog;

/**
 * Panneau de gestion des playlists.
 * Liste à gauche, détail à droite (chansons de la playlist).
 */
public class PlaylistsPanel extends JPanel {

    /**
     * Source of playlists and songs; each create, edit, delete and song change is written here
     * before the view is reloaded.
     */
    private final CatalogService service;
    /**
     * Receives the queue on double clicks and from the play button.
     */
    private final AudioPlayer    player;
    /**
     * Owner of the playlist dialog, the confirmation box and the song chooser.
     */
    private final Frame          parentFrame;

    /**
     * Backing model for the left list; it holds only Playlist objects, which the renderer relies
     * on when it casts each value.
     */
    private DefaultListModel<Playlist> listModel;
    private JList<Playlist>            playlistList;
    /**
     * Table model for the right side, refilled by loadSelectedPlaylist; its row order is the order
     * used when a row is removed.
     */
    private SongTableModel             songModel;
    private JTable                     songTable;
    /**
     * Header text over the table: a prompt when nothing is selected, otherwise the name, song
     * count and total duration.
     */
    private JLabel                     playlistInfo;

    public PlaylistsPanel(CatalogService service, AudioPlayer player, Frame parentFrame) {
        this.service     = service;
        this.player      = player;
        this.parentFrame = parentFrame;
        buildUI();
        // Order matters: loadPlaylists uses listModel, which buildUI creates.
        loadPlaylists();
    }

    private void buildUI() {
        setBackground(Theme.BG_PANEL);
        setLayout(new BorderLayout());

        // ── Header ────────────────────────────────────────
        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(Theme.BG_DARK);
        header.setBorder(Theme.padding(12, 16));
        header.add(Theme.createLabel("♫ Playlists", Theme.FONT_TITLE, Theme.TEXT_PRIMARY), BorderLayout.WEST);
        JButton newBtn = Theme.createAccentButton("+ Nouvelle playlist");
        newBtn.addActionListener(e -> createPlaylist());
        header.add(newBtn, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);

        // ── Split : liste gauche / chansons droite ─────────
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // Matches the 240-pixel preferred width of the left panel, so the divider starts at the
        // list's edge.
        split.setDividerLocation(240);
        split.setDividerSize(1);
        split.setBorder(null);
        split.setBackground(Theme.BG_PANEL);

        // ── Panneau playlists (gauche) ─────────────────────
        JPanel leftPanel = new JPanel(new BorderLayout());
        leftPanel.setBackground(Theme.BG_PANEL);
        leftPanel.setPreferredSize(new Dimension(240, 0));

        listModel    = new DefaultListModel<>();
        playlistList = new JList<>(listModel);
        playlistList.setBackground(Theme.BG_PANEL);
        playlistList.setForeground(Theme.TEXT_PRIMARY);
        playlistList.setFont(Theme.FONT_BODY);
        playlistList.setSelectionBackground(new Color(210,220,245));
        playlistList.setSelectionForeground(Theme.TEXT_PRIMARY);
        playlistList.setBorder(Theme.padding(4, 0));
        playlistList.setCellRenderer(new PlaylistCellRenderer());
        // Skipping adjusting events means a drag across several entries reloads the table once,
        // when the selection settles, instead of fetching from the service for each row passed.
        playlistList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) loadSelectedPlaylist();
        });
        playlistList.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // A double click on a playlist plays it from its first song, the same as the play
                // button.
                if (e.getClickCount() == 2) playPlaylist();
            }
        });

        // Menu contextuel sur liste
        playlistList.setComponentPopupMenu(buildListMenu());

        JScrollPane listScroll = new JScrollPane(playlistList);
        listScroll.setBorder(null);
        listScroll.getViewport().setBackground(Theme.BG_PANEL);
        leftPanel.add(listScroll, BorderLayout.CENTER);

        // ── Panneau détail (droite) ────────────────────────
        JPanel rightPanel = new JPanel(new BorderLayout());
        rightPanel.setBackground(Theme.BG_PANEL);

        // Header détail : titre + boutons cliquables visibles
        JPanel playlistHeader = new JPanel(new BorderLayout(8, 0));
        playlistHeader.setBackground(Theme.BG_CARD);
        playlistHeader.setBorder(Theme.padding(10, 16));

        playlistInfo = Theme.createLabel("Selectionner une playlist", Theme.FONT_H3, Theme.TEXT_SECONDARY);
        playlistHeader.add(playlistInfo, BorderLayout.CENTER);

        JPanel rightBtns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        rightBtns.setOpaque(false);

        // Boutons avec taille fixe et bien visibles
        JButton playBtn    = Theme.createAccentButton("\u25B6  PLAY");
        JButton addSongBtn = Theme.createAccentButton("+  AJOUTER");
        JButton removeSongBtn = Theme.createGhostButton("\u2212 Retirer");

        playBtn.setPreferredSize(new Dimension(105, 40));
        addSongBtn.setPreferredSize(new Dimension(125, 40));
        removeSongBtn.setPreferredSize(new Dimension(95, 40));

        playBtn.setToolTipText("Lire toute la playlist");
        addSongBtn.setToolTipText("Ajouter une chanson a la playlist");

        playBtn.addActionListener(e -> playPlaylist());
        addSongBtn.addActionListener(e -> addSongToPlaylist());
        removeSongBtn.addActionListener(e -> removeSongFromPlaylist());

        rightBtns.add(removeSongBtn);
        rightBtns.add(addSongBtn);
        rightBtns.add(playBtn);
        playlistHeader.add(rightBtns, BorderLayout.EAST);
        rightPanel.add(playlistHeader, BorderLayout.NORTH);

        // Table des chansons de la playlist
        songModel  = new SongTableModel();
        songTable  = new JTable(songModel);
        songTable.setBackground(Theme.BG_PANEL);
        songTable.setForeground(Theme.TEXT_PRIMARY);
        songTable.setFont(Theme.FONT_BODY);
        songTable.setRowHeight(34);
        songTable.setShowGrid(false);
        songTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // An alpha of 40 out of 255 makes the highlight translucent, so the row background shows
        // through.
        songTable.setSelectionBackground(new Color(37,99,235,40));
        songTable.setSelectionForeground(Theme.TEXT_PRIMARY);
        songTable.setFillsViewportHeight(true);
        songTable.getTableHeader().setBackground(Theme.BG_CARD);
        songTable.getTableHeader().setForeground(Theme.TEXT_SECONDARY);
        songTable.getTableHeader().setFont(Theme.FONT_SMALL);

        songTable.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // Queues the selected playlist's songs starting at the clicked row. The row index
                // is used directly because the table has no sorter. Nothing happens if no playlist
                // or no row is selected.
                if(e.getClickCount()==2) {
                    int row = songTable.getSelectedRow();
                    Playlist pl = playlistList.getSelectedValue();
                    if(row<0 || pl==null) return;
                    player.setQueue(pl.getSongs(), row);
                }
            }
        });

        JScrollPane songScroll = new JScrollPane(songTable);
        songScroll.setBorder(null);
        songScroll.getViewport().setBackground(Theme.BG_PANEL);
        rightPanel.add(songScroll, BorderLayout.CENTER);

        split.setLeftComponent(leftPanel);
        split.setRightComponent(rightPanel);
        add(split, BorderLayout.CENTER);
    }

    /**
     * Context menu on the playlist list; both items act on the current selection and do nothing
     * when there is none.
     */
    private JPopupMenu buildListMenu() {
        JPopupMenu menu = new JPopupMenu();
        menu.setBackground(Theme.BG_CARD);
        JMenuItem edit = new JMenuItem("✎  Renommer");
        JMenuItem del  = new JMenuItem("✕  Supprimer");
        for (JMenuItem mi : new JMenuItem[]{edit, del}) {
            mi.setBackground(Theme.BG_CARD);
            mi.setForeground(Theme.TEXT_PRIMARY);
            mi.setFont(Theme.FONT_BODY);
            menu.add(mi);
        }
        edit.addActionListener(e -> editPlaylist());
        del.addActionListener(e  -> deletePlaylist());
        return menu;
    }

    // ── Chargement ──────────────────────────────────────

    public void loadPlaylists() {
        // Clearing before refilling avoids duplicates, since each call adds every playlist the
        // service returns.
        listModel.clear();
        for (Playlist pl : service.getAllPlaylists()) listModel.addElement(pl);
    }

    private void loadSelectedPlaylist() {
        Playlist pl = playlistList.getSelectedValue();
        // With no selection the table is emptied and the prompt restored, so the right side never
        // shows the songs of a playlist that is no longer selected.
        if (pl == null) { songModel.setSongs(new ArrayList<>()); playlistInfo.setText("Selectionner une playlist"); return; }
        // The entry is refetched by id so the table and header reflect the service's current data;
        // if the lookup returns null, the previous table content stays.
        Playlist fresh = service.getPlaylistById(pl.getId());
        if (fresh != null) {
            songModel.setSongs(fresh.getSongs());
            // Example: a playlist "Road" with 3 songs reads "Road — 3 chansons  •  " followed by
            // the formatted total duration.
            playlistInfo.setText(fresh.getName() + " — " + fresh.getSongs().size()
                + " chansons  •  " + fresh.getFormattedTotalDuration());
        }
    }

    // ── Actions ──────────────────────────────────────────

    private void createPlaylist() {
        // A new empty Playlist is passed for the dialog to fill. It is saved only if the dialog
        // reports confirmation, and the list is then reloaded so the entry appears.
        PlaylistDialog dlg = new PlaylistDialog(parentFrame, new Playlist());
        dlg.setVisible(true);
        if (dlg.isConfirmed()) { service.savePlaylist(dlg.getPlaylist()); loadPlaylists(); }
    }

    private void editPlaylist() {
        Playlist pl = playlistList.getSelectedValue();
        if (pl == null) return;
        // Unlike creation, this hands the selected instance itself to the dialog, and the result
        // is saved through the same savePlaylist call.
        PlaylistDialog dlg = new PlaylistDialog(parentFrame, pl);
        dlg.setVisible(true);
        if (dlg.isConfirmed()) { service.savePlaylist(dlg.getPlaylist()); loadPlaylists(); }
    }

    private void deletePlaylist() {
        Playlist pl = playlistList.getSelectedValue();
        if (pl == null) return;
        int ok = JOptionPane.showConfirmDialog(parentFrame,
            "Supprimer la playlist \"" + pl.getName() + "\" ?",
            "Confirmation", JOptionPane.YES_NO_OPTION);
        // Only an explicit Yes deletes; No or closing the box leaves the playlist in place.
        if (ok == JOptionPane.YES_OPTION) {
            service.deletePlaylist(pl.getId());
            loadPlaylists();
        }
    }

    private void playPlaylist() {
        Playlist pl = playlistList.getSelectedValue();
        // Empty playlists are ignored, so the player never receives an empty queue.
        if (pl == null || pl.getSongs().isEmpty()) return;
        player.setQueue(pl.getSongs(), 0);
    }

    private void addSongToPlaylist() {
        Playlist pl = playlistList.getSelectedValue();
        if (pl == null) return;
        // Afficher sélecteur de chanson
        // The choices are shown through each Song's toString. Cancel returns null.
        Song[] choices = service.getAllSongs().toArray(new Song[0]);
        Song chosen = (Song) JOptionPane.showInputDialog(parentFrame,
            "Choisir une chanson a ajouter :", "Ajouter une chanson",
            JOptionPane.PLAIN_MESSAGE, null, choices, null);
        // After adding, only the detail side is reloaded and the playlist stays selected.
        if (chosen != null) {
            service.addSongToPlaylist(pl, chosen);
            loadSelectedPlaylist();
        }
    }

    private void removeSongFromPlaylist() {
        Playlist pl = playlistList.getSelectedValue();
        int row = songTable.getSelectedRow();
        if (pl == null || row < 0) return;
        // The table has no sorter, so the selected view row is also the model row; a null song
        // stops the removal.
        Song song = songModel.getSongAt(row);
        if (song == null) return;
        service.removeSongFromPlaylist(pl, song);
        loadSelectedPlaylist();
    }

    // ── Rendu de la liste ────────────────────────────────

    private static class PlaylistCellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value,
                                                      int idx, boolean sel, boolean focus) {
            // The superclass call sets up the default state; the text, colours and border are then
            // overwritten.
            super.getListCellRendererComponent(list, value, idx, sel, focus);
            Playlist pl = (Playlist) value;
            // Example: a playlist "Rock" with 12 songs renders as "♫  Rock  (12)".
            setText("♫  " + pl.getName() + "  (" + pl.getSongs().size() + ")");
            setFont(Theme.FONT_BODY);
            setForeground(sel ? Theme.ACCENT : Theme.TEXT_PRIMARY);
            // This is the same selected background as the list's own selection colour, so the
            // renderer and the list agree.
            setBackground(sel ? new Color(210,220,245) : Theme.BG_PANEL);
            setBorder(Theme.padding(8, 12));
            setOpaque(true);
            return this;
        }
    }
}
