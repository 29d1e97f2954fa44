import java.awt.AWTException;
import java.awt.CheckboxMenuItem;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class SystemTrayProgram {

    /**
     * Assigned only when SystemTray.isSupported() is true; otherwise it stays null for every later
     * use.
     */
    static TrayIcon trayIcon = null;
    static Timer timer; // monitoring timer
    /** Reads the cloud off the event dispatch thread, one read at a time, in the order asked. */
    static ExecutorService cloudReader = Executors.newSingleThreadExecutor();
    /**
     * Written by the checkbox listener and read by the timer callback, both on the event dispatch
     * thread.
     */
    static boolean enableCheck; // enable/disable the monitoring
    private static final String nkuwebmailLabel = "NKU Webmail";
    private static final String blackboardLabel = "BlackBoard";
    private static final String xkcdLabel = "XKCD";
    private static final String spikedMathLabel = "Spiked Math";
    private static final String kickassLabel = "Kick Ass Torrents";
    private static final String smilProjectLabel = "SMIL Project";
    private static final String smilCloudLabel = "Cloud Link";
    private static final String likeABossLabel="Instant Boss";
    private static final String downloadsLabel = "My Downloads";
    private static final String myDocumentsLabel = "My Documents";
    private static final String myImagesLabel = "My Picutes";
    static int numOfFilesOnCloud; // hold how many files on cloud

    public static void main(String[] args) {

        JFileChooser fileChooser = new JFileChooser();
        fileChooser.getFileSystemView();

        try {
            // Set before anything is queued on the event thread, so components built later pick up
            // this look and feel. On platforms where it is unsupported, setLookAndFeel throws and
            // the default look and feel stays.
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        } catch (UnsupportedLookAndFeelException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        } catch (InstantiationException ex) {
            ex.printStackTrace();
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }
        SwingUtilities.invokeLater(new Runnable() {

            // Order matters here. The tray is built before the first count so that its error
            // balloon can use trayIcon. The baseline count is queued on cloudReader before the
            // timer starts so the first tick has something to compare against.
            @Override
            public void run() {

                // create tray if tray is supported on operating system's tray
                setupTray();

                // get the number of files on the cloud when this application is first ran
                cloudReader.execute(new Runnable() {
                    @Override
                    public void run() {
                        numOfFilesOnCloud = getNumberOfFilesOnCloud();
                    }
                });

                // enable monitoring cloud
                enableCheck = true;

                // create a timer to check cloud the specified amount of time
                timer = new Timer(10000, new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (enableCheck) // keep monitoring cloud if not disable
                        {
                            // monitor cloud for more files
                            cloudReader.execute(new Runnable() {
                                @Override
                                public void run() {
                                    checkForNewFilesOnCloud();
                                }
                            });
                        }
                    }
                });
                // javax.swing.Timer fires on the event dispatch thread every 10000 ms (10 s) and
                // hands each check's network read to cloudReader. It keeps firing while monitoring
                // is disabled; enableCheck only skips the work.
                timer.start(); // start monitoring cloud
            }
        }); // run on the AWT event queue
    }

    /**
     * Create tray if tray is supported on operating system's tray
     */
    public static void setupTray() {

        if (SystemTray.isSupported()) { // tray is supported
            SystemTray tray = SystemTray.getSystemTray(); // create a tray instance
            // A relative path, so it resolves against this class's package. The error sound uses a
            // leading slash and resolves from the classpath root.
            URL imgURL = SystemTrayProgram.class.getResource("images/tray.png");
            Image image = Toolkit.getDefaultToolkit().getImage(imgURL); // tray iamge 

            ActionListener exitListener = new ActionListener() { // listener for exit menu item
                @Override
                public void actionPerformed(ActionEvent e) {
                    System.out.println("Exiting...");
                    // The tray icon and the running timer keep the AWT event thread alive, so the
                    // JVM does not end on its own.
                    System.exit(0);
                }
            };

            // Fires on the tray icon's own default action, not on any menu item.
            ActionListener actionListener = new ActionListener() { // listener for default option

                @Override
                public void actionPerformed(ActionEvent e) {
                    String url = "https://appengine.google.com/blobstore/explorer?&app_id=YOUR_APP_ID";
                    Desktop desktop = Desktop.getDesktop();
                    try {
                        URI location = new URI(url);
                        desktop.browse(location);
                    } catch (URISyntaxException e1) {
                        e1.printStackTrace();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            };

            // create a listener for all menu item for people's desired websites
            ActionListener websiteMenuListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    String url = "";
                    String currentUser = System.getProperty("user.name");
                    MenuItem item = (MenuItem) e.getSource();
                    // Dispatch is by exact label text, so a new menu item needs a matching
                    // constant and branch here. A label that matches no branch leaves url empty.
                    // The popup and the websites menu both carry an item labelled downloadsLabel,
                    // so both open the same folder.
                    if (nkuwebmailLabel.equals(item.getLabel())) {
                        url = "https://webmail.nku.edu";
                    } else if (blackboardLabel.equals(item.getLabel())) {
                        url = "https://learnonline.nku.edu/webapps/portal/frameset.jsp";
                    } else if (xkcdLabel.equals(item.getLabel())) {
                        url = "http://xkcd.com/";
                    } else if (spikedMathLabel.equals(item.getLabel())) {
                        url = "http://spikedmath.com/";
                    } else if (kickassLabel.equals(item.getLabel())) {
                        url = "http://kickasstorrents.com";
                    } else if (smilProjectLabel.equals(item.getLabel())) {
                        url = "http://project-site.example/";
                    } 
                    else if (smilCloudLabel.equals(item.getLabel())) {
                        url = "https://appengine.google.com/dashboard?&app_id=YOUR_APP_ID";
                    } else if (downloadsLabel.equals(item.getLabel())) {
                        // Built from the user.name property, e.g. user "alex" gives
                        // "C:/Users/alex/Downloads".
                        url = "C:/Users/" + currentUser + "/Downloads";
                    } else if (myDocumentsLabel.equals(item.getLabel())) {
                        url = "C:/Users/" + currentUser + "/Documents";
                    } else if (myImagesLabel.equals(item.getLabel())) {
                        url = "C:/Users/" + currentUser + "/Pictures";
                    } else if (likeABossLabel.equals(item.getLabel())) {
                        url = "http://cdn.instantboss.org/boss.swf";
                    }

                    Desktop desktop = Desktop.getDesktop();
                    try {
                        URI location = new URI(url);
                        desktop.browse(location);
                    } catch (URISyntaxException e1) {
                        e1.printStackTrace();
                        setErrorMessage("Could not open link");
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        setErrorMessage("Could not open link");
                    }
                }
            };

            // create a popup menu
            PopupMenu popup = new PopupMenu();

            // create a trayicon
            trayIcon = new TrayIcon(image, "My Tray", popup);

            // create a menu item
            MenuItem exitItem = new MenuItem("Exit");
            exitItem.addActionListener(exitListener); // add a listener for the menu item

            CheckboxMenuItem checkCloud = new CheckboxMenuItem("Disable Upload Monitor");

            // generate events from user's interaction with chechbox menu item
            checkCloud.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    int state = e.getStateChange(); // user's actions
                    // The item label reads "Disable", so a checked box turns monitoring off and
                    // unchecking turns it back on.
                    if (state == ItemEvent.SELECTED) { // user selects the option
                        enableCheck = false;
                    } else // user deselect the option
                    {
                        enableCheck = true;
                    }
                }
            });

            // AWT menus accept items after being placed in the popup, so websites is filled after
            // it is added.
            Menu websites = new Menu("websites"); // create a menu
            // create the folder menu items for the popup menu
            MenuItem myImagesItem = new MenuItem(myImagesLabel);
            myImagesItem.addActionListener(websiteMenuListener);
            MenuItem myDocsItem = new MenuItem(myDocumentsLabel);
            myDocsItem.addActionListener(websiteMenuListener);
            MenuItem myDownloadsItem = new MenuItem(downloadsLabel);
            myDownloadsItem.addActionListener(websiteMenuListener);
            popup.add(checkCloud);
            popup.addSeparator();
            popup.add(websites);
            popup.addSeparator();
            popup.add(myImagesItem);
            popup.add(myDocsItem);
            popup.add(myDownloadsItem);
            popup.addSeparator();
            popup.add(exitItem); // add an exit item to the popup menu
            MenuItem nkuwebmailItem = new MenuItem(nkuwebmailLabel);
            nkuwebmailItem.addActionListener(websiteMenuListener);
            websites.add(nkuwebmailItem);
            MenuItem blackboardItem = new MenuItem(blackboardLabel);
            blackboardItem.addActionListener(websiteMenuListener);
            websites.add(blackboardItem);
            websites.addSeparator();
            MenuItem xkcdItem = new MenuItem(xkcdLabel);
            xkcdItem.addActionListener(websiteMenuListener);
            websites.add(xkcdItem);
            MenuItem spikedMathItem = new MenuItem(spikedMathLabel);
            spikedMathItem.addActionListener(websiteMenuListener);
            websites.add(spikedMathItem);
            websites.addSeparator();
            MenuItem kickassItem = new MenuItem(kickassLabel);
            kickassItem.addActionListener(websiteMenuListener);
            websites.add(kickassItem);
            websites.addSeparator();
            MenuItem smilProjectItem = new MenuItem(smilProjectLabel);
            smilProjectItem.addActionListener(websiteMenuListener);
            websites.add(smilProjectItem);
            MenuItem smilCloudItem = new MenuItem(smilCloudLabel);
            smilCloudItem.addActionListener(websiteMenuListener);
            websites.add(smilCloudItem);
            MenuItem likeABossItem = new MenuItem(likeABossLabel);
            likeABossItem.addActionListener(websiteMenuListener);
            websites.add(likeABossItem);
            websites.addSeparator();
            MenuItem downloadsItem = new MenuItem(downloadsLabel);
            downloadsItem.addActionListener(websiteMenuListener);
            websites.add(downloadsItem);
            // Scales the image to whatever size the tray slot has.
            trayIcon.setImageAutoSize(true);

            // open the cloud explorer on the tray icon's default action
            trayIcon.addActionListener(actionListener);

            // tool tip message
            String toolTip = "Home Grown System Tray Program";
            trayIcon.setToolTip(toolTip);

            // add the trayicon to the system tray
            try {
                // Throws AWTException when the desktop has no tray area; trayIcon is then still
                // set but never shown.
                tray.add(trayIcon);
            } catch (AWTException e) {
                System.err.println("TrayIcon could not be added.");
            }
        }

    }

    // check for new files on the cloud and the number of files, if changed send notification
    static void checkForNewFilesOnCloud() {
        int numOfFiles = getNumberOfFilesOnCloud(); // the number of file when the fuction is called
        if (numOfFiles == -1) { // a failed read has shown its error; keep the last good count
            return;
        }
        if (numOfFilesOnCloud == -1) { // the baseline read failed: this good read is the baseline
            numOfFilesOnCloud = numOfFiles;
            return;
        }
        if (numOfFiles > numOfFilesOnCloud) { // file count increases
            String message = "Someone just added a file to the cloud. There are now " + numOfFiles + " on the cloud.";
            if (trayIcon != null) { // null where the platform has no system tray
                trayIcon.displayMessage("Status of Cloud", message, TrayIcon.MessageType.INFO);
            }
            numOfFilesOnCloud = numOfFiles;
        } 
        else if (numOfFiles < numOfFilesOnCloud) { // file count decreases
            numOfFilesOnCloud = numOfFiles;
            String message = "Someone just cleaned up our cloud. There are now " + numOfFiles + " on the cloud. Feel free to upload more files.";
            if (trayIcon != null) {
                trayIcon.displayMessage("Status of Cloud", message, TrayIcon.MessageType.INFO);
            }
        }
    }

    /**
     * Get the number of files on the cloud
     * @return number of files on the cloud
     */
    static int getNumberOfFilesOnCloud() {
        // retrieve the number of files on the cloud
        URL countFilesURL;
        try {
            countFilesURL = new URL("http://cloud-counter.example/count");
            InputStream is = countFilesURL.openStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            // Only the first line is read, and it must be a plain decimal integer such as "12". An
            // empty response (null) falls through to the error message and -1.
            String s;
            try {
                s = br.readLine();
            } finally {
                // Closing the reader also closes the underlying URL stream, also when readLine throws.
                br.close();
            }
            if (s != null) {
                return Integer.parseInt(s);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setErrorMessage("Problem with getting data from the cloud");
        return -1; // return -1 if any error occurs
    }

    /**
     * Send a notification message with sound to user
     * @param message a notification message
     */
    private static void setErrorMessage(String message) {
        try {
            // The balloon comes before the sound is loaded, so an audio exception leaves it shown.
            if (trayIcon != null) {
                trayIcon.displayMessage("Error", message, TrayIcon.MessageType.ERROR);
            }
            URL url = SystemTrayProgram.class.getResource("/sounds/sorrydave.wav");
            // clip.start() returns at once and the sound plays in the background; the clip closes
            // itself when it stops, which frees its audio line.
            Clip clip = AudioSystem.getClip();
            clip.addLineListener(new LineListener() {
                @Override
                public void update(LineEvent event) {
                    if (event.getType() == LineEvent.Type.STOP) {
                        event.getLine().close();
                    }
                }
            });
            AudioInputStream inputStream = AudioSystem.getAudioInputStream(url);
            clip.open(inputStream);
            inputStream.close(); // open has read it all into the clip
            clip.start();

        } catch (LineUnavailableException e) {
            e.printStackTrace();
        } catch (UnsupportedAudioFileException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
