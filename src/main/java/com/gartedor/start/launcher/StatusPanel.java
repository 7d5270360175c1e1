/*
 * Shows a white, black-bordered status panel: a logo image on top, then a bold centered title, a
 * 0..100 progress bar with a text caption, and a read-only wrapping text area for messages.
 * Callers push state through three setters, and each one touches only its own widget. setProgress
 * and setApplicationName do nothing when the value has not changed. setStatus always redraws the
 * text area, and in error mode it turns the text red and appends a translated quit hint.
 */
package com.gartedor.start.launcher;

import com.gartedor.start.util.SwingUtil;
import com.gartedor.start.util.Translate;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.text.MessageFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class StatusPanel extends JPanel
{
    private JLabel lblTitle;
    private JProgressBar progressBar;
    private JTextArea statusTextArea;

    /**
     * Starts at -1 so the first setProgress call, even with 0, differs from it and updates the
     * bar.
     */
    private int progress=-1;
    private String status;
    private String applicationName;
    private boolean displayError;

    public StatusPanel()
    {
        super(new BorderLayout(5, 5) );
        jbInit();
    }

    private void jbInit()
    {
        // Custom yellow shared by the progress bar's look-and-feel defaults and its own
        // background.
        Color apteanYellow=new Color(248, 237, 69);

        setBorder(new LineBorder(Color.BLACK));
        setBackground(Color.WHITE);

        JLabel logoLabel = new JLabel(SwingUtil.getImageIcon("com/gartedor/start/images/aptean.png"));
        add(logoLabel, BorderLayout.NORTH);

        JPanel innerPanel=new JPanel(new BorderLayout());
        innerPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
        innerPanel.setBackground(Color.WHITE);

        lblTitle=new JLabel(" ");
        Font labelFont=lblTitle.getFont();
        lblTitle.setFont(labelFont.deriveFont(Font.BOLD, 20F));
        lblTitle.setForeground(Color.BLACK);
        lblTitle.setHorizontalAlignment(JLabel.CENTER);
        lblTitle.setSize(500,25);
        innerPanel.add(lblTitle, BorderLayout.NORTH);

        // These go into the global UIManager defaults, so they also apply to progress bars created
        // later elsewhere in the program. They are set before the bar is constructed so its UI
        // delegate picks them up; the selection colors set the caption color over the filled and
        // unfilled parts.
        UIManager.put("ProgressBar.background", Color.BLACK);
        UIManager.put("ProgressBar.foreground",apteanYellow);
        UIManager.put("ProgressBar.selectionBackground", Color.BLACK);
        UIManager.put("ProgressBar.selectionForeground", apteanYellow);
        progressBar=new JProgressBar();
        progressBar.setBackground(apteanYellow);
        progressBar.setForeground(Color.BLACK);
        progressBar.setStringPainted(true);
        progressBar.setBorderPainted(true);
        progressBar.setMinimum(0);
        progressBar.setMaximum(100);
        progressBar.setValue(20);
        // An empty caption with string painting on hides the default percentage text until
        // setProgress supplies a translated one; until then the bar sits at 20.
        progressBar.setString("");
        progressBar.setSize(500,15);
        innerPanel.add(progressBar,BorderLayout.CENTER);

        statusTextArea=new JTextArea();
        statusTextArea.setFont(labelFont);
        statusTextArea.setEditable(false);
        statusTextArea.setLineWrap(true);
        statusTextArea.setRows(5);
        statusTextArea.setFocusable(false);
        statusTextArea.setForeground(Color.BLACK);
        statusTextArea.setSize(500,200);
        innerPanel.add(statusTextArea, BorderLayout.SOUTH);

        add(innerPanel, BorderLayout.CENTER);
    }

    /**
     * The caption comes from the "m.complete" pattern with the raw percent as argument {0}. The
     * bar's range model clamps the value to 0..100, but the caption does not, so 150 shows a full
     * bar captioned with 150.
     */
    public void setProgress(int pPercent)
    {
        if( progress !=pPercent )
        {
            progress =pPercent;
            progressBar.setString(MessageFormat.format(Translate.get("m.complete"), pPercent));
            progressBar.setValue(progress);

            progressBar.revalidate();
            revalidate();
        }
    }

    public void setApplicationName(String pName)
    {
        // The null check covers the first call, since applicationName starts unset; later calls
        // with the same name skip the label update.
        if( applicationName ==null || !applicationName.equals(pName) )
        {
            lblTitle.setText(pName);
            applicationName =pName;
        }
    }

    /**
     * Unlike the other setters, this has no change check: the text and color are rewritten on
     * every call.
     */
    public void setStatus(String pStatus, boolean pDisplayError)
    {
        status =pStatus;
        displayError=pDisplayError;
        updateStatusLabel();
    }

    private void updateStatusLabel()
    {
        String statusTxt= status;
        if( displayError )
        {
            statusTextArea.setForeground(Color.RED);
            // A blank line separates the status text from the hint; the hint is added only for
            // display, and the stored status is left as given.
            statusTxt+="\n\n"+Translate.get("m.click_to_quit");
        }
        else
        {
            statusTextArea.setForeground(Color.BLACK);
        }

        statusTextArea.setText(statusTxt);
        // The text height can change with the line count, so both the area and this panel are
        // revalidated and then repainted.
        statusTextArea.revalidate();
        revalidate();
        repaint();
    }
}
