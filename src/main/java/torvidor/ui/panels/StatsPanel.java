/*
 * Builds a statistics screen from a snapshot of CatalogService data: a header with a reset button,
 * then a scrolling column of summary cards, a genre bar chart, a top-10 play chart and a favorites
 * list. Each builder queries the service once, while the panel is built, and the custom-painted
 * charts keep those results in their closures, so later catalog changes stay invisible until
 * refresh() tears down and rebuilds every child. The reset button goes through a confirmation
 * dialog, asks the service to clear play counts, then calls refresh() so the charts redraw before
 * the result message appears.
 */
package torvidor.ui.panels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import torvidor.model.Song;
import torvidor.service.CatalogService;
import torvidor.ui.Theme;

/**
 * Panneau de statistiques -- jauges visuelles custom-dessinees,
 * top 10 des chansons ecoutees, favoris et resume global.
 */
public class StatsPanel extends JPanel {

    /**
     * Only data source for every section; queried again on each rebuild.
     */
    private final CatalogService service;

    /**
     * The whole component tree is built right away, so the service must already be able to answer
     * queries here.
     */
    public StatsPanel(CatalogService service) {
        this.service = service;
        buildUI();
    }

    /**
     * Runs both at construction and from refresh(), which clears all children first; it always
     * adds the header to NORTH and the scroll pane to CENTER from scratch.
     */
    private void buildUI() {
        setBackground(Theme.BG_PANEL);
        setLayout(new BorderLayout());

        // Header
        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(Theme.BG_DARK);
        header.setBorder(Theme.padding(12, 16));
        header.add(Theme.createLabel("Statistiques", Theme.FONT_TITLE, Theme.TEXT_PRIMARY));
        JButton resetButton = Theme.createGhostButton("Reinitialiser les stats");
        resetButton.setToolTipText("Remettre a zero tous les compteurs d'ecoute");
        resetButton.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) { resetStatistics(); }
        });
        header.add(resetButton, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);

        // Scroll
        JScrollPane scroll = new JScrollPane(buildContent());
        scroll.setBorder(null);
        scroll.getViewport().setBackground(Theme.BG_PANEL);
        scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        add(scroll, BorderLayout.CENTER);
    }

    /**
     * Sections are stacked top to bottom in BoxLayout in the order added, with fixed struts of 20
     * px between sections and 8 px under each section title.
     */
    private JPanel buildContent() {
        JPanel content = new JPanel();
        content.setBackground(Theme.BG_PANEL);
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(Theme.padding(16, 16));

        content.add(buildSummaryCards());
        content.add(Box.createVerticalStrut(20));

        content.add(buildSectionHeader("Répartition par genre"));
        content.add(Box.createVerticalStrut(8));
        content.add(buildGenreChart());
        content.add(Box.createVerticalStrut(20));

        content.add(buildSectionHeader("Top 10 — Chansons les plus écoutées"));
        content.add(Box.createVerticalStrut(8));
        content.add(buildTopPlayedChart());
        content.add(Box.createVerticalStrut(20));

        content.add(buildSectionHeader("❤ Chansons favorites"));
        content.add(Box.createVerticalStrut(8));
        content.add(buildFavoritesList());

        return content;
    }

    // ── Summary cards ─────────────────────────────────────────────────────────
    private JPanel buildSummaryCards() {
        // Reads all four figures up front; the artist count is the size of the set the service
        // returns, so it depends on how that set merges repeated names.
        List<Song> songs = service.getAllSongs();
        int totalSongs = songs.size();
        Set<String> artists = service.getAllArtists();
        int totalDur = service.getTotalDuration();
        int favorites = service.getFavorites().size();

        // One row and four equal columns with 12 px gaps; the 90 px maximum height stops the
        // vertical BoxLayout from stretching the cards to fill leftover space.
        JPanel row = new JPanel(new GridLayout(1, 4, 12, 0));
        row.setOpaque(false);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 90));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);

        row.add(card("\u266a", "Chansons",     String.valueOf(totalSongs)));
        row.add(card("\u265c", "Artistes",    String.valueOf(artists.size())));
        row.add(card("[T]", "Durée totale", formatDuration(totalDur)));
        row.add(card("\u2665", "Favoris",     String.valueOf(favorites)));

        return row;
    }

    /**
     * Small grey "icon label" caption on top and the value in large accent text below, inside a
     * rounded 1 px border plus inner padding.
     */
    private JPanel card(String icon, String label, String value) {
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(Theme.BG_CARD);
        p.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Theme.BORDER_COLOR, 1, true),
                Theme.padding(12, 16)));
        JLabel ic = Theme.createLabel(icon + "  " + label, Theme.FONT_SMALL, Theme.TEXT_SECONDARY);
        JLabel val = Theme.createLabel(value, Theme.FONT_H2, Theme.ACCENT);
        p.add(ic, BorderLayout.NORTH);
        p.add(val, BorderLayout.CENTER);
        return p;
    }

    /**
     * The one-pixel bottom matte border draws an underline under the section title.
     */
    private JLabel buildSectionHeader(String text) {
        JLabel lbl = Theme.createLabel(text, Theme.FONT_H3, Theme.TEXT_SECONDARY);
        lbl.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER_COLOR));
        lbl.setAlignmentX(Component.LEFT_ALIGNMENT);
        return lbl;
    }

    // ── Genre bar chart ───────────────────────────────────────────────────────
    private JPanel buildGenreChart() {
        // An empty map skips the chart entirely and shows a muted message instead.
        Map<String, Integer> byGenre = service.getSongCountByGenre();
        if (byGenre.isEmpty()) return emptyPanel("Aucune donnée");

        // Percentages are computed against the full song count, not the sum of the genre counts.
        int total = service.getAllSongs().size();

        JPanel chart = new JPanel() {
            @Override protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D)g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                final int BAR_HEIGHT = 22;
                final int GAP = 8;
                final int LABEL_W = 120;
                // The bar area is the panel width minus a fixed label column and 60 px kept free
                // on the right for the count text; it is recomputed on every paint, so bars follow
                // resizes.
                final int BAR_MAX = getWidth() - LABEL_W - 60;

                int y = 8;
                Color[] palette = {
                    Theme.ACCENT, Theme.ACCENT_BLUE,
                    new Color(245,158,11), new Color(139,92,246),
                    new Color(239,68,68), new Color(20,184,166),
                    new Color(251,146,60)
                };
                int ci = 0;
                for (Map.Entry<String, Integer> e : byGenre.entrySet()) {
                    String genre = e.getKey();
                    int count = e.getValue();
                    // Example: 3 songs out of 12 gives pct 0.25; with a BAR_MAX of 300 the bar is
                    // 75 px wide and the text reads "3 (25%)". A zero total yields 0 rather than
                    // dividing by zero.
                    double pct = total > 0 ? (double) count / total : 0;
                    int barW = (int)(BAR_MAX * pct);
                    // Genres after the seventh reuse the palette from the start.
                    Color c = palette[ci % palette.length];

                    // Label
                    g2.setColor(Theme.TEXT_SECONDARY);
                    g2.setFont(Theme.FONT_SMALL);
                    // Names longer than 14 characters are cut to their first 12 plus an ellipsis
                    // so they stay inside the 120 px label column.
                    String lbl = genre.length() > 14 ? genre.substring(0,12)+"…" : genre;
                    g2.drawString(lbl, 0, y + BAR_HEIGHT - 5);

                    // Bar fill
                    g2.setColor(c);
                    // A minimum width of 4 px keeps a sliver visible even when the computed width
                    // rounds down to zero.
                    g2.fillRoundRect(LABEL_W, y, Math.max(barW, 4), BAR_HEIGHT, 6, 6);

                    // Count label
                    g2.setColor(Theme.TEXT_SECONDARY);
                    g2.drawString(count + " (" + (int)(pct*100) + "%)",
                        LABEL_W + barW + 6, y + BAR_HEIGHT - 5);

                    y += BAR_HEIGHT + GAP;
                    ci++;
                }
            }
            @Override public Dimension getPreferredSize() {
                // Each row takes 30 px (22 bar plus 8 gap), plus 16 px for the top and bottom
                // margins; five genres give a height of 166.
                return new Dimension(500, byGenre.size() * 30 + 16);
            }
        };
        chart.setOpaque(false);
        chart.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The maximum height matches the preferred height so the vertical box does not stretch the
        // chart.
        chart.setMaximumSize(new Dimension(Integer.MAX_VALUE, byGenre.size() * 30 + 16));
        return chart;
    }

    // ── Top 10 most played ────────────────────────────────────────────────────
    private JPanel buildTopPlayedChart() {
        // An empty result replaces the chart with a muted message.
        List<Song> top = service.getMostPlayed(10);
        if (top.isEmpty()) return emptyPanel("Aucune chanson écoutée pour l'instant");

        // The first entry's play count is taken as the scale maximum, so bar lengths are relative
        // to the first song in the returned list.
        final int maxPlays = top.isEmpty() ? 1 : top.get(0).getPlayCount();
        // Clamping to at least 1 avoids a division by zero when the leading song has zero plays.
        final int max = Math.max(maxPlays, 1);

        JPanel chart = new JPanel() {
            @Override protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D)g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                final int BAR_H = 22;
                final int GAP = 6;
                final int LABEL_W = 200;
                final int BAR_MAX = getWidth() - LABEL_W - 60;

                int y = 8;
                for (int i = 0; i < top.size(); i++) {
                    Song s = top.get(i);
                    // Example: max 20, a song with 5 plays and BAR_MAX 240 gives a 60 px bar.
                    int barW = (int)((double) s.getPlayCount() / max * BAR_MAX);
                    // Rank 1 uses the accent color, ranks 2 and 3 blue, the rest the muted border
                    // color.
                    Color c = i == 0 ? Theme.ACCENT : i < 3 ? Theme.ACCENT_BLUE : Theme.BORDER_COLOR;

                    // Rank, title and artist
                    g2.setColor(Theme.TEXT_SECONDARY);
                    g2.setFont(Theme.FONT_SMALL);
                    String label = (i+1) + ". " + s.getTitle() + " — " + s.getArtist();
                    // Labels over 32 characters keep their first 30 plus an ellipsis to fit the
                    // 200 px label column.
                    if (label.length() > 32) label = label.substring(0,30) + "…";
                    g2.drawString(label, 0, y + BAR_H - 5);

                    // Bar
                    g2.setColor(c);
                    g2.fillRoundRect(LABEL_W, y, Math.max(barW, 4), BAR_H, 6, 6);

                    // Count
                    g2.setColor(Theme.TEXT_SECONDARY);
                    g2.drawString(s.getPlayCount() + "x", LABEL_W + barW + 6, y + BAR_H - 5);

                    y += BAR_H + GAP;
                }
            }
            @Override public Dimension getPreferredSize() {
                // Rows are 28 px (22 bar plus 6 gap) plus 16 px of margin; ten songs need 296 px.
                return new Dimension(500, top.size() * 28 + 16);
            }
        };
        chart.setOpaque(false);
        chart.setAlignmentX(Component.LEFT_ALIGNMENT);
        chart.setMaximumSize(new Dimension(Integer.MAX_VALUE, top.size() * 28 + 16));
        return chart;
    }

    // ── Favorites list ────────────────────────────────────────────────────────
    private JPanel buildFavoritesList() {
        // With no favorites the returned panel wraps the empty-message panel, so callers always
        // get the same container type.
        List<Song> favs = service.getFavorites();
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setAlignmentX(Component.LEFT_ALIGNMENT);

        if (!favs.isEmpty()) {
            for (Song s : favs) {
                // Each favorite becomes one label with title, artist and the star string Theme
                // builds from its rating.
                JLabel lbl = Theme.createLabel("♥  " + s.getTitle() + "  —  " + s.getArtist() + "  " + Theme.ratingStars(s.getRating()),
                    Theme.FONT_BODY, Theme.TEXT_PRIMARY);
                lbl.setBorder(Theme.padding(4, 0));
                p.add(lbl);
            }
            return p;
        }
        p.add(emptyPanel("Aucun favori pour l'instant"));
        return p;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────
    private JPanel emptyPanel(String msg) {
        // Left-aligned flow layout keeps the muted message at the left edge instead of centering
        // it.
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p.setOpaque(false);
        p.add(Theme.createLabel(msg, Theme.FONT_BODY, Theme.TEXT_MUTED));
        return p;
    }

    private String formatDuration(int seconds) {
        // Seconds below a minute are dropped and hours are not rolled into days: 7384 s gives "2h
        // 3m" and 90000 s gives "25h 0m".
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        return h + "h " + m + "m";
    }

    private void resetStatistics() {
        int choice = JOptionPane.showConfirmDialog(this,
                "Remettre a zero tous les compteurs d'ecoute ?",
                "Reinitialiser les statistiques",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        // Any answer other than Yes, including closing the dialog, leaves the counters untouched.
        if (choice != JOptionPane.YES_OPTION) {
            return;
        }

        // The returned count only decides which message is shown; zero means nothing needed
        // resetting.
        int resetCount = service.resetPlayStatistics();
        // Rebuilding before the message dialog makes the zeroed charts visible behind it.
        refresh();
        JOptionPane.showMessageDialog(this,
                resetCount == 0 ? "Les statistiques sont deja a zero."
                        : "Statistiques reinitialisees pour " + resetCount + " chanson(s).",
                "Statistiques",
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * removeAll() must come first or buildUI() would add a second header and scroll pane;
     * revalidate() and repaint() make Swing lay out and draw the new children.
     */
    public void refresh() {
        removeAll();
        buildUI();
        revalidate();
        repaint();
    }
}
