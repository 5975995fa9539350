/*
 * Builds the main frame: a sidebar on the west, a card-switched content area in the center and a
 * player bar on the south, all sharing the one CatalogService and AudioPlayer given to the
 * constructor. The sidebar's navigation callback goes through navigateTo, which reloads the target
 * panel's data and then flips the CardLayout to the card of the same name, so a section shows
 * fresh data each time it is opened. The catalog and playlists panels also receive this frame
 * itself.
 */
package torvidor.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JPanel;

import torvidor.audio.AudioPlayer;
import torvidor.service.CatalogService;
import torvidor.ui.panels.CatalogPanel;
import torvidor.ui.panels.FavoritesPanel;
import torvidor.ui.panels.PlayerBarPanel;
import torvidor.ui.panels.PlaylistsPanel;
import torvidor.ui.panels.SidebarPanel;
import torvidor.ui.panels.StatsPanel;

/**
 * Main application window.
 * Layout: Sidebar (west) | ContentArea (center) | PlayerBar (south)
 */
public class MainWindow extends JFrame {

    private final CatalogService service;
    private final AudioPlayer player;

    // Panels
    private CardLayout cardLayout;
    private JPanel centerPanel;
    private CatalogPanel catalogPanel;
    private PlaylistsPanel playlistsPanel;
    private FavoritesPanel favoritesPanel;
    private StatsPanel statsPanel;

    public MainWindow(CatalogService service, AudioPlayer player) {
        this.service = service;
        this.player = player;
        buildUI();
    }

    /**
     * Runs once from the constructor; the frame starts at 1200x780, cannot be shrunk below
     * 900x600, and is centered on screen because null is passed to setLocationRelativeTo.
     */
    private void buildUI() {
        setTitle("MusicCatalog — Gestion & Ecoute de musique");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(1200, 780);
        setMinimumSize(new Dimension(900, 600));
        setLocationRelativeTo(null);
        getContentPane().setBackground(Theme.BG_PANEL);
        setLayout(new BorderLayout(0, 0));

        // ── Sidebar ──────────────────────────────────────────────────────────
        SidebarPanel sidebar = new SidebarPanel();
        sidebar.setNavigationListener(new SidebarPanel.NavigationListener() {
            @Override public void navigate(String section) { navigateTo(section); }
        });
        add(sidebar, BorderLayout.WEST);

        // ── Center CardLayout ─────────────────────────────────────────────────
        cardLayout = new CardLayout();
        centerPanel = new JPanel(cardLayout);
        centerPanel.setBackground(Theme.BG_PANEL);

        catalogPanel = new CatalogPanel(service, player, this);
        playlistsPanel = new PlaylistsPanel(service, player, this);
        favoritesPanel = new FavoritesPanel(service, player);
        statsPanel = new StatsPanel(service);

        // These card names are the only strings navigateTo can show; a section string matching
        // none of them refreshes nothing and leaves the current card displayed.
        centerPanel.add(catalogPanel, "catalog");
        centerPanel.add(playlistsPanel, "playlists");
        centerPanel.add(favoritesPanel, "favorites");
        centerPanel.add(statsPanel, "stats");

        add(centerPanel, BorderLayout.CENTER);

        // ── Player Bar ────────────────────────────────────────────────────────
        PlayerBarPanel playerBar = new PlayerBarPanel(player, service);
        add(playerBar, BorderLayout.SOUTH);
    }

    /**
     * Refreshes before showing so the card appears with current data; for example "stats" calls
     * statsPanel.refresh() and then shows the stats card. The playlists card is reloaded through
     * loadPlaylists instead of refresh.
     */
    private void navigateTo(String section) {
        if ("catalog".equals(section)) catalogPanel.refresh();
        else if ("playlists".equals(section)) playlistsPanel.loadPlaylists();
        else if ("favorites".equals(section)) favoritesPanel.refresh();
        else if ("stats".equals(section)) statsPanel.refresh();
        cardLayout.show(centerPanel, section);
    }
}
