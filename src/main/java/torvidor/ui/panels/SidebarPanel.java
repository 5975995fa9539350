/*
 * Builds the left navigation column: a logo, a separator, a section heading, one button per
 * section, vertical glue that pushes the footer down, and a footer with a second separator and a
 * version label. The three parallel arrays are read with the same index, so entry i of sections,
 * labels and icons describes one button. Clicking a button highlights it through setActive and
 * then passes its section key to the registered NavigationListener. activeBtn is shared by the
 * click handlers, the hover handlers and setActive, which keeps the hover colour off the
 * highlighted button.
 */
package torvidor.ui.panels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import torvidor.ui.Theme;

/**
 * Barre latérale de navigation principale.
 */
public class SidebarPanel extends JPanel {

    /**
     * Callback for section changes; navigate receives one of the keys in sections, such as
     * "playlists".
     */
    @FunctionalInterface
    public interface NavigationListener {
        void navigate(String section);
    }

    /**
     * May stay null; clicks then only move the highlight.
     */
    private NavigationListener navListener;
    /**
     * The highlighted button; the hover handlers compare against it so they never repaint it.
     */
    private JButton            activeBtn;

    /**
     * The loop length comes from this array, so labels and icons need at least as many entries.
     */
    private final String[] sections = {"catalog", "playlists", "favorites", "stats"};
    private final String[] labels   = {"  Catalogue", "  Playlists", "  Favoris", "  Statistiques"};
    private final String[] icons    = {"♪", "♫", "♥", "▣"};

    public SidebarPanel() {
        buildUI();
    }

    public void setNavigationListener(NavigationListener l) {
        this.navListener = l;
    }

    private void buildUI() {
        setBackground(Theme.BG_DARK);
        setPreferredSize(new Dimension(200, 0));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Theme.BORDER_COLOR));

        // ── Logo ──────────────────────────────────────────
        JPanel logo = new JPanel(new BorderLayout());
        logo.setBackground(Theme.BG_DARK);
        logo.setBorder(Theme.padding(18, 16, 14, 16));
        // BoxLayout can stretch children up to their maximum size, so each row caps its width at
        // the sidebar's 200 pixels.
        logo.setMaximumSize(new Dimension(200, 72));

        JLabel icon  = Theme.createLabel("♪",          new Font("SansSerif", Font.BOLD, 26), Theme.ACCENT);
        JLabel name  = Theme.createLabel("MusicCatalog", Theme.FONT_H3,      Theme.TEXT_PRIMARY);
        icon.setBorder(Theme.padding(0, 0, 0, 10));
        JPanel logoInner = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        logoInner.setOpaque(false);
        logoInner.add(icon);
        logoInner.add(name);
        logo.add(logoInner, BorderLayout.CENTER);
        add(logo);

        // Séparateur
        JSeparator sep = new JSeparator();
        sep.setForeground(Theme.BORDER_COLOR);
        sep.setBackground(Theme.BORDER_COLOR);
        sep.setMaximumSize(new Dimension(200, 1));
        add(sep);
        add(Box.createVerticalStrut(8));

        // ── Label section ─────────────────────────────────
        JLabel libLabel = Theme.createLabel("  BIBLIOTHEQUE", Theme.FONT_SMALL, Theme.TEXT_MUTED);
        libLabel.setMaximumSize(new Dimension(200, 20));
        add(libLabel);
        add(Box.createVerticalStrut(4));

        // ── Boutons de navigation ──────────────────────────
        JButton[] btns = new JButton[sections.length];
        for (int i = 0; i < sections.length; i++) {
            final String section = sections[i];
            // Example: index 1 gives the text "♫  Playlists".
            String labelText = icons[i] + labels[i];
            final JButton btn = createNavButton(labelText);
            btn.addActionListener(e -> {
                setActive(btn);
                if (navListener != null) navListener.navigate(section);
            });
            btns[i] = btn;
            add(btn);
        }

        // Bouton actif par défaut
        setActive(btns[0]);

        // The glue takes the spare height, which keeps the footer at the bottom.
        add(Box.createVerticalGlue());

        // ── Bas de sidebar ────────────────────────────────
        JSeparator sep2 = new JSeparator();
        sep2.setForeground(Theme.BORDER_COLOR);
        sep2.setBackground(Theme.BORDER_COLOR);
        sep2.setMaximumSize(new Dimension(200, 1));
        add(sep2);

        JLabel ver = Theme.createLabel("  v1.0  •  JRE 8+", Theme.FONT_SMALL, Theme.TEXT_MUTED);
        ver.setMaximumSize(new Dimension(200, 30));
        ver.setBorder(Theme.padding(6, 8));
        add(ver);
    }

    private JButton createNavButton(String label) {
        JButton btn = new JButton(label);
        btn.setMaximumSize(new Dimension(200, 44));
        btn.setPreferredSize(new Dimension(200, 44));
        btn.setAlignmentX(Component.LEFT_ALIGNMENT);
        btn.setBackground(Theme.BG_DARK);
        btn.setForeground(Theme.TEXT_PRIMARY);
        btn.setFont(Theme.FONT_H3);
        btn.setFocusPainted(false);
        btn.setHorizontalAlignment(SwingConstants.LEFT);
        // The inactive left stripe is 3 pixels plus 13 of padding, and setActive uses 4 plus 12.
        // Both total 16, so the text does not shift when the highlight moves.
        btn.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0,3,0,0, Theme.BORDER_COLOR),
            Theme.padding(0,13)));
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.setOpaque(true);
        btn.setContentAreaFilled(true);

        btn.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) {
                JButton b = (JButton)e.getSource();
                // The active button keeps its highlight colour when the pointer enters or leaves
                // it.
                if (b != activeBtn) b.setBackground(Theme.BG_HOVER);
            }
            @Override public void mouseExited(MouseEvent e) {
                JButton b = (JButton)e.getSource();
                if (b != activeBtn) b.setBackground(Theme.BG_DARK);
            }
        });
        return btn;
    }

    private void setActive(JButton btn) {
        // The previous button is restored to the same look createNavButton gives it; activeBtn is
        // null only on the first call.
        if (activeBtn != null) {
            activeBtn.setBackground(Theme.BG_DARK);
            activeBtn.setForeground(Theme.TEXT_PRIMARY);
            activeBtn.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0,3,0,0, Theme.BORDER_COLOR),
                Theme.padding(0,13)));
        }
        activeBtn = btn;
        btn.setBackground(new Color(220, 228, 245));
        btn.setForeground(Theme.ACCENT_DARK);
        btn.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0,4,0,0, Theme.ACCENT),
            Theme.padding(0,12)));
    }
}
