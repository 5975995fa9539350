package torvidor;

import java.awt.Dimension;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * A JWindow splash screen that displays the application's splash image.
 * The splash is closed after a fixed display duration.
 */
public class SplashScreen extends JWindow {

    /**
     * This is how long showAndWait blocks its caller, in milliseconds.
     */
    private static final int DURATION_MS = 3000;

    private SplashScreen() {
        // Load splash image
        URL imgUrl = getClass().getResource("/Images/splashimage.gif");
        // Returning here leaves the window unpacked with zero width, and showAndWait uses that to
        // skip showing it.
        if (imgUrl == null) {
            // No splash image available — silently skip splash
            return;
        }

        ImageIcon icon = new ImageIcon(imgUrl);
        JLabel imgLabel = new JLabel(icon);
        imgLabel.setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));

        setContentPane(imgLabel);
        pack();
        setLocationRelativeTo(null);
        setAlwaysOnTop(true);
    }

    /**
     * Show the splash screen and block the calling thread until the display
     * duration has elapsed.
     */
    public static void showAndWait() {
        // The one-element array lets the anonymous Runnable hand the window back to code outside
        // it.
        final SplashScreen[] ref = new SplashScreen[1];

        // Create and show on EDT
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    ref[0] = new SplashScreen();
                    // Width stays 0 only when the constructor returned before pack().
                    if (ref[0].getWidth() > 0) {
                        ref[0].setVisible(true);
                    }
                }
            });
        } catch (Exception ignored) {
            // If the window cannot be created on the event thread, there is no splash and no wait.
            return; // EDT issue — proceed without splash
        }

        // Block until display duration elapsed
        try { Thread.sleep(SplashScreen.DURATION_MS); } catch (InterruptedException ignored) {}

        // Close on EDT
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                ref[0].setVisible(false);
                ref[0].dispose();
            }
        });
        // This short pause gives the queued hide and dispose time to run before the caller
        // continues.
        try { Thread.sleep(80); } catch (InterruptedException ignored) {}
    }
}
