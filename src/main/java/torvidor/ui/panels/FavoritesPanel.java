/*
 * Shows the songs the service reports as favourites in a single-selection table and hands them to
 * the player on a double click. The table model is filled once in the constructor and again each
 * time refresh is called. Nothing here listens for changes to favourites, so the table changes
 * only when refresh runs.
 */
package torvidor.ui.panels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import torvidor.audio.AudioPlayer;
import torvidor.service.CatalogService;
import torvidor.ui.SongTableModel;
import torvidor.ui.Theme;

/**
 * Panneau des favoris : table des chansons marquées ♥, double-clic pour lire.
 */
public class FavoritesPanel extends JPanel {

    private final CatalogService service;
    private final AudioPlayer    player;

    /**
     * No row sorter is set on the table, so a view row is also the index into the model's list.
     */
    private final SongTableModel tableModel = new SongTableModel();
    private final JTable         table      = new JTable(tableModel);

    public FavoritesPanel(CatalogService service, AudioPlayer player) {
        this.service = service;
        this.player  = player;
        buildUI();
        // Loads the favourites right away, so the table is already filled when it is first shown.
        refresh();
    }

    private void buildUI() {
        setBackground(Theme.BG_PANEL);
        setLayout(new BorderLayout());

        // ── Header ────────────────────────────────────────
        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(Theme.BG_DARK);
        header.setBorder(Theme.padding(12, 16));
        header.add(Theme.createLabel("♥ Favoris", Theme.FONT_TITLE, Theme.TEXT_PRIMARY), BorderLayout.WEST);
        add(header, BorderLayout.NORTH);

        // ── Table ─────────────────────────────────────────
        table.setBackground(Theme.BG_PANEL);
        table.setForeground(Theme.TEXT_PRIMARY);
        table.setFont(Theme.FONT_BODY);
        table.setRowHeight(34);
        table.setShowGrid(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The translucent blue (alpha 40 of 255) lets the white row show through, so the text can
        // stay TEXT_PRIMARY when a row is selected.
        table.setSelectionBackground(new Color(37, 99, 235, 40));
        table.setSelectionForeground(Theme.TEXT_PRIMARY);
        table.setFillsViewportHeight(true);
        table.getTableHeader().setBackground(Theme.BG_CARD);
        table.getTableHeader().setForeground(Theme.TEXT_SECONDARY);
        table.getTableHeader().setFont(Theme.FONT_SMALL);

        // Double-clicking a row plays the favourites from that row, as in the catalogue.
        table.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // getSelectedRow returns -1 when nothing is selected, and a double click then does
                // nothing.
                int row = table.getSelectedRow();
                // Passes the whole favourites list with the clicked row as the start index, so
                // playback continues through the favourites that follow.
                if (e.getClickCount() == 2 && row >= 0) player.setQueue(tableModel.getSongs(), row);
            }
        });

        JScrollPane scroll = new JScrollPane(table);
        // With no border, a viewport painted in the panel colour and setFillsViewportHeight, the
        // empty space under the rows matches the table.
        scroll.setBorder(null);
        scroll.getViewport().setBackground(Theme.BG_PANEL);
        add(scroll, BorderLayout.CENTER);
    }

    /**
     * Rereads the favourites from the service.
     */
    public void refresh() {
        tableModel.setSongs(service.getFavorites());
    }
}
