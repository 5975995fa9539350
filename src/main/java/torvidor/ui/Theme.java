/*
 * Holds the light palette, the fonts and small factories that apply them, so the panels build
 * labels, buttons and search fields the same way. Colours and fonts are static constants shared by
 * every caller. applyGlobalTheme copies some of them into UIManager defaults, and StartTest checks
 * that they are in place once the program has started. Both button styles go through one private
 * builder that differs only in the three colours passed to it.
 */
package torvidor.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Light theme shared by every window: colours, fonts and small component factories.
 */
public final class Theme {

    /**
     * The class has only static members and is never instantiated.
     */
    private Theme() {}

    // ── Couleurs ──────────────────────────────────────────────────────────────
    public static final Color BG_PANEL       = new Color(255, 255, 255);
    /**
     * BG_DARK fills panel headers, as FavoritesPanel uses it.
     */
    public static final Color BG_DARK        = new Color(241, 245, 249);
    public static final Color BG_CARD        = new Color(248, 250, 252);
    public static final Color BG_HOVER       = new Color(226, 232, 240);
    public static final Color BORDER_COLOR   = new Color(203, 213, 225);
    /**
     * ACCENT is the face of the accent button under white text, and ACCENT_DARK draws that
     * button's outline.
     */
    public static final Color ACCENT         = new Color(79, 70, 229);
    public static final Color ACCENT_DARK    = new Color(55, 48, 163);
    public static final Color ACCENT_HOVER   = new Color(99, 102, 241);
    public static final Color ACCENT_BLUE    = new Color(37, 99, 235);
    public static final Color TEXT_PRIMARY   = new Color(15, 23, 42);
    public static final Color TEXT_SECONDARY = new Color(51, 65, 85);
    public static final Color TEXT_MUTED     = new Color(90, 104, 124);
    public static final Color SLIDER_TRACK   = new Color(226, 232, 240);

    // ── Polices ───────────────────────────────────────────────────────────────
    public static final Font FONT_TITLE = new Font("SansSerif", Font.BOLD, 20);
    public static final Font FONT_H2    = new Font("SansSerif", Font.BOLD, 17);
    public static final Font FONT_H3    = new Font("SansSerif", Font.BOLD, 14);
    public static final Font FONT_BODY  = new Font("SansSerif", Font.PLAIN, 13);
    public static final Font FONT_SMALL = new Font("SansSerif", Font.PLAIN, 11);

    /**
     * Uses the same space above and below and the same space on both sides: padding(6, 14) gives 6
     * px at the top and bottom and 14 px at the left and right.
     */
    public static Border padding(int v, int h) {
        return BorderFactory.createEmptyBorder(v, h, v, h);
    }

    public static Border padding(int top, int left, int bottom, int right) {
        return BorderFactory.createEmptyBorder(top, left, bottom, right);
    }

    public static JLabel createLabel(String text, Font font, Color color) {
        JLabel label = new JLabel(text);
        label.setFont(font);
        label.setForeground(color);
        return label;
    }

    /**
     * A filled accent-coloured button with white text and a darker accent outline.
     */
    public static JButton createAccentButton(String text) {
        return button(text, ACCENT, Color.WHITE, ACCENT_DARK);
    }

    /**
     * A light card-coloured button with dark text and the ordinary border colour.
     */
    public static JButton createGhostButton(String text) {
        return button(text, BG_CARD, TEXT_PRIMARY, BORDER_COLOR);
    }

    private static JButton button(String text, Color background, Color foreground, Color border) {
        JButton btn = new JButton(text);
        btn.setFont(FONT_H3);
        btn.setBackground(background);
        btn.setForeground(foreground);
        // The button is opaque with its content area filled, so the chosen background colour is
        // painted behind the text.
        btn.setOpaque(true);
        btn.setContentAreaFilled(true);
        btn.setFocusPainted(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // A rounded one-pixel line in the given colour, around 6 px by 14 px of inner padding.
        btn.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(border, 1, true), padding(6, 14)));
        return btn;
    }

    /**
     * The hint stands in the field as its text, in the muted colour, until the field gets the
     * focus. It comes back when the field is left empty.
     */
    public static JTextField createSearchField(final String hint) {
        // The hint is real text, so a caller that reads the field before the user ever focuses it
        // gets the hint itself, not an empty string.
        final JTextField field = new JTextField(hint);
        field.setFont(FONT_BODY);
        field.setBackground(BG_PANEL);
        field.setForeground(TEXT_MUTED);
        field.setCaretColor(TEXT_PRIMARY);
        field.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER_COLOR), padding(4, 8)));
        field.addFocusListener(new FocusAdapter() {
            @Override public void focusGained(FocusEvent e) {
                // The field is cleared only when its text is exactly the hint, so text the user
                // typed is still there when focus comes back.
                if (hint.equals(field.getText())) {
                    field.setText("");
                    field.setForeground(TEXT_PRIMARY);
                }
            }
            @Override public void focusLost(FocusEvent e) {
                // Text made only of whitespace counts as empty and is replaced by the hint.
                if (field.getText().trim().isEmpty()) {
                    field.setText(hint);
                    field.setForeground(TEXT_MUTED);
                }
            }
        });
        return field;
    }

    /**
     * Five stars, the first rating ones filled: 3 gives "★★★☆☆". Out-of-range values are clamped.
     */
    public static String ratingStars(int rating) {
        // A rating of -2 gives 0 filled stars and a rating of 9 gives 5.
        int filled = Math.max(0, Math.min(5, rating));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) sb.append(i < filled ? '★' : '☆');
        return sb.toString();
    }

    /**
     * UIManager defaults taken by the components built afterwards, dialogs and option panes
     * included.
     */
    public static void applyGlobalTheme() {
        // The keys cover panels, option panes, labels, buttons, text fields, combo boxes, lists
        // and tooltips; other component types keep the look-and-feel defaults.
        UIManager.put("Panel.background", BG_PANEL);
        UIManager.put("OptionPane.background", BG_PANEL);
        UIManager.put("OptionPane.messageForeground", TEXT_PRIMARY);
        UIManager.put("OptionPane.messageFont", FONT_BODY);
        UIManager.put("Label.foreground", TEXT_PRIMARY);
        UIManager.put("Button.background", BG_CARD);
        UIManager.put("Button.foreground", TEXT_PRIMARY);
        UIManager.put("Button.font", FONT_BODY);
        UIManager.put("TextField.background", BG_PANEL);
        UIManager.put("TextField.foreground", TEXT_PRIMARY);
        UIManager.put("ComboBox.background", BG_CARD);
        UIManager.put("ComboBox.foreground", TEXT_PRIMARY);
        UIManager.put("List.background", BG_PANEL);
        UIManager.put("List.foreground", TEXT_PRIMARY);
        UIManager.put("ToolTip.background", BG_CARD);
        UIManager.put("ToolTip.foreground", TEXT_PRIMARY);
    }
}
