/*
 * Opens a read-only window showing an HTML manual that is read from a class-path resource chosen
 * by language code. The window takes a reference window's bounds, or is centred and given that
 * window's extended state. The text pane sits in a scroll pane that fills the frame.
 */
package valdetec;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.InputStream;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public final class ManualViewer extends JFrame {
    public ManualViewer(String language, String title, Rectangle refBounds, int refExtendedState) {
        scrollPane = new JScrollPane();
        textPane = new JTextPane();
        getContentPane().setLayout(new GridBagLayout());
        textPane.setEditable(false);
        textPane.setMargin(new Insets(0, 0, 0, 0));
        // The 1000x700 preferred size only sizes the frame at pack(); setBounds or an extended
        // state may change the size afterwards.
        textPane.setPreferredSize(new Dimension(1000, 700));
        scrollPane.setViewportView(textPane);
        GridBagConstraints gridBagConstraints;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        getContentPane().add(scrollPane, gridBagConstraints);
        pack();

        setTitle(title);
        setIconImage((new ImageIcon(ValdeTec.class.getResource("Icons/ValdeTec.png"))).getImage());
        // The reference bounds are used only for a window in normal state (0); otherwise the
        // viewer is centred and takes over the extended state, such as maximized.
        if (refBounds != null && refExtendedState == 0) setBounds(refBounds);
        else {
            ValdeTec.centerOnScreen(this);
            setExtendedState(refExtendedState);
        }
        textPane.setContentType("text/html");

        try {
            // A missing resource makes in null, and the resulting exception is caught below, which
            // leaves the pane empty but the window usable.
            InputStream in = getClass().getResourceAsStream("Manual_" + language + ".html");
            byte[] data = new byte[in.available()];
            int read = 0;
            while (read != data.length) read += in.read(data, read, data.length - read);
            in.close();
            String text = new String(data);
            textPane.setText(text);
            // Setting both selection ends to 0 after setText puts the caret at the start of the
            // document.
            textPane.setSelectionStart(0);
            textPane.setSelectionEnd(0);
        }
        catch (Exception ex) {
            //ignore
        }
    }

    private JTextPane textPane;
    private JScrollPane scrollPane;
}
