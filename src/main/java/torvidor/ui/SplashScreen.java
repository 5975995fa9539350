package torvidor.ui;

import java.awt.Dimension;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * Splash image shown for DURATION_MS milliseconds before the main window appears.
 * Images/splashimage.gif is taken from the JAR root.
 */
public class SplashScreen extends JWindow {

    private static final int DURATION_MS = 3000;

    private SplashScreen() {
        URL imgUrl = getClass().getResource("/Images/splashimage.gif");
        // If the image is missing, the window is never packed and its width stays 0. showAndWait
        // relies on that width to skip showing it.
        if (imgUrl == null) return;

        ImageIcon icon = new ImageIcon(imgUrl);
        JLabel imgLabel = new JLabel(icon);
        imgLabel.setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
        setContentPane(imgLabel);
        pack();
        setLocationRelativeTo(null);
        setAlwaysOnTop(true);
    }

    /**
     * Shows the splash, waits DURATION_MS milliseconds, then closes it.
     * Call from main() BEFORE showing the main window.
     */
    public static void showAndWait() {
        // A one-element array lets the Runnable hand back the instance it creates on the EDT.
        final SplashScreen[] ref = new SplashScreen[1];
        try {
            // This blocks until the splash is built and shown. It must be called off the EDT,
            // because invokeAndWait cannot run on it.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    ref[0] = new SplashScreen();
                    if (ref[0].getWidth() > 0) ref[0].setVisible(true);
                }
            });
        } catch (Exception ex) {
            // If creation failed there is nothing to close, so the delay is skipped too.
            return;
        }

        try { Thread.sleep(DURATION_MS); } catch (InterruptedException ignored) { }

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The window is disposed even when it was never shown because it had zero width.
                ref[0].setVisible(false);
                ref[0].dispose();
            }
        });
        // Give EDT time to flush before main window appears
        try { Thread.sleep(80); } catch (InterruptedException ignored) { }
    }
}
