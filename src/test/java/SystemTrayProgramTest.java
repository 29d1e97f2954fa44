/*
 * Runs the tray program's main against a local HTTP counter process that reports how many files
 * sit in a temporary folder, then checks the tray icon, its menus, the upload monitor and the
 * error path through the program's static fields. All tests share one program instance, one folder
 * and one counter process started in startProgram. Each test that changes the folder, the proxy
 * port, the counter or trayIcon restores it, since the others assume a baseline count of 2. Work
 * is pushed through the Swing event thread and the program's cloudReader and then awaited, so
 * assertions only see finished updates.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs inside stubs/desktop: SystemTrayProgram.main against the cloud counter stand-in
 * (stubs/CloudCounter.java), with links opened by the stand-in browser, which logs them to
 * STAND_IN_BROWSER_LOG (set by the pom).
 */
public class SystemTrayProgramTest {

    /**
     * Temporary folder whose plain files the counter process counts on every request.
     */
    static File cloud;
    static int port;
    static Process counter;
    /**
     * Built at class load, so a missing STAND_IN_BROWSER_LOG variable makes new File(null) throw
     * and no test runs.
     */
    static File browserLog = new File(System.getenv("STAND_IN_BROWSER_LOG"));

    @BeforeClass
    public static void startProgram() throws Exception {
        // Clears earlier runs' entries so assertBrowsed only matches links opened by this run.
        browserLog.delete();
        cloud = Files.createTempDirectory("cloud").toFile();
        // These two files give the baseline count of 2 that several tests assert.
        new File(cloud, "a.txt").createNewFile();
        new File(cloud, "b.txt").createNewFile();
        // Asks the OS for a free port, then closes it so the counter process can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        startCounter();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        SystemTrayProgram.main(new String[0]);
        onEventThread(nothing); // waits for main's queued start-up to finish
        onCloudReader(nothing); // and for its baseline count
    }

    @AfterClass
    public static void stopCounter() throws Exception {
        // waitFor makes sure the process has exited before a later startCounter binds the same
        // port again.
        counter.destroy();
        counter.waitFor();
    }

    static void startCounter() throws Exception {
        // Starts a second JVM from the same Java home, running the counter's source file directly
        // with the folder and port as arguments; stderr is merged into the stream read below.
        counter = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/CloudCounter.java", cloud.getPath(), String.valueOf(port))
                .redirectErrorStream(true).start();
        // the stand-in prints one line once it listens
        new BufferedReader(new InputStreamReader(counter.getInputStream())).readLine();
    }

    /** Queued to wait for all that was queued before it. */
    static final Runnable nothing = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Blocks the calling thread until r has run on the event thread; must not be called from that
     * thread itself.
     */
    static void onEventThread(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    static void onCloudReader(Runnable r) throws Exception {
        // get blocks until r has finished and rethrows any failure wrapped in an
        // ExecutionException.
        SystemTrayProgram.cloudReader.submit(r).get();
    }

    static void check() throws Exception {
        onCloudReader(new Runnable() {
            @Override
            public void run() {
                // Running the check on cloudReader and waiting means numOfFilesOnCloud is already
                // updated when check returns.
                SystemTrayProgram.checkForNewFilesOnCloud();
            }
        });
    }

    /**
     * Searches only the menu's direct items and returns the first label match, or null; a submenu
     * is itself a MenuItem, so it can be found and then searched.
     */
    static MenuItem item(Menu menu, String label) {
        for (int i = 0; i < menu.getItemCount(); i++) {
            if (label.equals(menu.getItem(i).getLabel())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    static void fire(ActionListener[] listeners, Object source) {
        for (ActionListener l : listeners) {
            // Calls each listener directly on the caller's thread, not through the event queue.
            l.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, ""));
        }
    }

    /** Waits a bounded time for the stand-in browser to log uri. */
    static void assertBrowsed(String uri) throws Exception {
        // Up to 100 tries 100 ms apart, about 10 seconds; the whole log is reread and uri must
        // equal a full line.
        for (int i = 0; i < 100; i++) {
            if (browserLog.exists() && Files.readAllLines(browserLog.toPath()).contains(uri)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(uri + " was not opened");
    }

    @Test
    public void mainBuildsTrayIconAndStartsMonitor() {
        assertTrue(Arrays.asList(SystemTray.getSystemTray().getTrayIcons())
                .contains(SystemTrayProgram.trayIcon));
        PopupMenu popup = SystemTrayProgram.trayIcon.getPopupMenu();
        assertTrue(item(popup, "Disable Upload Monitor") instanceof CheckboxMenuItem);
        assertTrue(item(popup, "websites") instanceof Menu);
        for (String label : new String[] {"My Picutes", "My Documents", "My Downloads", "Exit"}) {
            assertNotNull(label, item(popup, label));
        }
        assertEquals("Home Grown System Tray Program", SystemTrayProgram.trayIcon.getToolTip());
        // Counted once at start-up from a.txt and b.txt.
        assertEquals(2, SystemTrayProgram.numOfFilesOnCloud);
        assertTrue(SystemTrayProgram.timer.isRunning());
    }

    @Test
    public void monitorFollowsFilesAddedAndRemoved() throws Exception {
        File added = new File(cloud, "added.txt");
        added.createNewFile();
        // The counter recounts on every request, so the count goes 2, then 3, then back to 2.
        check();
        assertEquals(3, SystemTrayProgram.numOfFilesOnCloud);
        added.delete();
        check();
        assertEquals(2, SystemTrayProgram.numOfFilesOnCloud);
    }

    @Test
    public void slowCloudLeavesEventThreadFree() throws Exception {
        // The OS accepts connections into the backlog but nothing reads them, so a count request
        // through this port hangs.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()); // never answers
        System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
        try {
            final CountDownLatch free = new CountDownLatch(1);
            SwingUtilities.invokeLater(new Runnable() { // a timer tick, then any other event
                @Override
                public void run() {
                    // Calls the timer's first listener directly as a tick, with a null event.
                    SystemTrayProgram.timer.getActionListeners()[0].actionPerformed(null);
                }
            });
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    free.countDown();
                }
            });
            // If the tick's read blocked the event thread, the second runnable could not run and
            // the wait would time out after 5 seconds.
            assertTrue(free.await(5, TimeUnit.SECONDS));
        } finally {
            silent.close(); // resets the pending read
            // Points later requests back at the counter.
            System.setProperty("http.proxyPort", String.valueOf(port));
        }
    }

    @Test
    public void failedReadIsNeitherReportedNorStored() throws Exception {
        TrayIcon shown = SystemTrayProgram.trayIcon;
        final StringBuilder balloons = new StringBuilder();
        // A replacement icon that records each balloon's text; it is never added to the system
        // tray.
        SystemTrayProgram.trayIcon = new TrayIcon(shown.getImage()) {
            @Override
            public void displayMessage(String caption, String text, MessageType messageType) {
                balloons.append(text).append('\n');
            }
        };
        try {
            // With the counter gone, connections are refused and reads fail.
            stopCounter();
            try {
                check();
                // A failed check leaves the stored count at 2.
                assertEquals(2, SystemTrayProgram.numOfFilesOnCloud);
                onCloudReader(new Runnable() { // a failed baseline read, as at start
                    @Override
                    public void run() {
                        SystemTrayProgram.numOfFilesOnCloud = SystemTrayProgram.getNumberOfFilesOnCloud();
                    }
                });
            } finally {
                startCounter();
            }
            // Goes from the failed baseline to the real count of 2, which must show no message
            // containing Someone.
            check();
        } finally {
            // Restored even on failure, so other tests see the registered icon.
            SystemTrayProgram.trayIcon = shown;
        }
        assertEquals(2, SystemTrayProgram.numOfFilesOnCloud);
        assertFalse(balloons.toString(), balloons.toString().contains("Someone"));
    }

    /** Sets the Disable Upload Monitor item's state through its listener, then lets the timer tick. */
    static void disableMonitorAndTick(final int state) throws Exception {
        final CheckboxMenuItem box = (CheckboxMenuItem) item(SystemTrayProgram.trayIcon.getPopupMenu(),
                "Disable Upload Monitor");
        onEventThread(new Runnable() {
            @Override
            public void run() {
                for (ItemListener l : box.getItemListeners()) {
                    // Fires the listeners with the given state but leaves the box's own checked
                    // state unchanged.
                    l.itemStateChanged(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box, state));
                }
                // Ticks in the same runnable, after the listeners, so the tick sees the new
                // enableCheck.
                SystemTrayProgram.timer.getActionListeners()[0].actionPerformed(null);
            }
        });
        onCloudReader(nothing); // waits for the tick's check
    }

    @Test
    public void disableUploadMonitorStopsAndResumesChecks() throws Exception {
        // Makes the real count 3: the disabled tick must leave 2, and the re-enabled tick must
        // read 3.
        File added = new File(cloud, "while-disabled.txt");
        added.createNewFile();
        try {
            disableMonitorAndTick(ItemEvent.SELECTED);
            assertFalse(SystemTrayProgram.enableCheck);
            assertEquals(2, SystemTrayProgram.numOfFilesOnCloud);
            disableMonitorAndTick(ItemEvent.DESELECTED);
            assertTrue(SystemTrayProgram.enableCheck);
            assertEquals(3, SystemTrayProgram.numOfFilesOnCloud);
        } finally {
            added.delete();
            // Restores the count of 2 that other tests expect, since JUnit does not fix the order
            // of tests.
            check();
        }
    }

    @Test
    public void websitesItemOpensItsPage() throws Exception {
        Menu websites = (Menu) item(SystemTrayProgram.trayIcon.getPopupMenu(), "websites");
        MenuItem xkcd = item(websites, "XKCD");
        fire(xkcd.getActionListeners(), xkcd);
        assertBrowsed("http://xkcd.com/");
    }

    @Test
    public void folderItemOpensUsersFolder() throws Exception {
        MenuItem docs = item(SystemTrayProgram.trayIcon.getPopupMenu(), "My Documents");
        fire(docs.getActionListeners(), docs);
        assertBrowsed("C:/Users/" + System.getProperty("user.name") + "/Documents");
    }

    @Test
    public void defaultActionOpensCloudExplorer() throws Exception {
        // Fires the icon's own action listeners, which AWT calls for the tray icon's default
        // action.
        fire(SystemTrayProgram.trayIcon.getActionListeners(), SystemTrayProgram.trayIcon);
        assertBrowsed("https://appengine.google.com/blobstore/explorer?&app_id=YOUR_APP_ID");
    }

    @Test
    public void unreadableCloudGivesMinusOne() throws Exception {
        stopCounter();
        try {
            // With the counter stopped, the read fails and reports -1.
            assertEquals(-1, SystemTrayProgram.getNumberOfFilesOnCloud());
        } finally {
            startCounter();
        }
        for (int i = 0; i < 50 && openSoundLines() > 0; i++) { // the error sound ends and frees its line
            Thread.sleep(100);
        }
        // Fails if any sound line is still open after about 5 seconds.
        assertEquals(0, openSoundLines());
    }

    static int openSoundLines() {
        int n = 0;
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            // getSourceLines lists the source lines currently open on the mixer, so the sum covers
            // every mixer.
            n += AudioSystem.getMixer(info).getSourceLines().length;
        }
        return n;
    }
}
