/*
 * Drives the checker's window through its own Swing components, the way a user would. start
 * launches main, waits for the frame to show, and finds its Open button and output area by walking
 * the component tree. pressOpen clicks Open and polls for the dialog, and check sets a file in
 * that dialog's chooser, approves it, and reads the output once the event queue has run. Driver
 * files are written into a per-test temporary folder, and stop closes the dialogs and the frame
 * after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The checker's jobs as a user runs them: start the window, pick a driver file, check it. */
public class MainFrameTest
{
    /**
     * JUnit gives each test a fresh folder and removes it afterwards, so names such as good.dat
     * never clash between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder ();

    MainFrame frame;
    JButton open;
    JTextArea out;

    @Before
    public void start () throws Exception
    {
        MainFrame.main (new String [0]);
        // Polls every 50 ms for up to ten seconds, because the window may show after main returns;
        // the loop stops at the first showing MainFrame.
        long end = System.currentTimeMillis () + 10000;
        while (frame==null && System.currentTimeMillis ()<end)
        {
            for (Frame f : Frame.getFrames ())
                if (f instanceof MainFrame && f.isShowing ())
                    frame = (MainFrame)f;
            Thread.sleep (50);
        }
        assertTrue ("the window did not open", frame!=null);
        // find returns null when nothing matches, so open may be null here; the first test checks
        // for that.
        open = (JButton)find (frame, c -> c instanceof JButton && "Open".equals (((JButton)c).getText ()));
        out = (JTextArea)find (frame, c -> c instanceof JTextArea);
    }

    @After
    public void stop () throws Exception
    {
        // Closes any dialog a test left open, such as a chooser never answered, on the event
        // thread before the frame.
        for (Window w : Window.getWindows ())
            if (w instanceof JDialog)
                EventQueue.invokeAndWait (w::dispose);
        EventQueue.invokeAndWait (frame::dispose);
    }

    /**
     * Depth-first: each child is tested before its own children, so the first match in component
     * order wins, and null means no match anywhere below c.
     */
    static Component find (Container c, Predicate<Component> wanted)
    {
        for (Component child : c.getComponents ())
        {
            if (wanted.test (child))
                return child;
            if (child instanceof Container)
            {
                Component found = find ((Container)child, wanted);
                if (found!=null)
                    return found;
            }
        }
        return null;
    }

    /** Presses Open and returns the chooser of the dialog it shows. */
    JFileChooser pressOpen () throws Exception
    {
        // Clicked with invokeLater, not invokeAndWait, because a modal dialog shown from the click
        // would block the event thread until it closed, and waiting on it would hang the test.
        EventQueue.invokeLater (open::doClick);
        long end = System.currentTimeMillis () + 10000;
        while (System.currentTimeMillis ()<end)
        {
            for (Window w : Window.getWindows ())
                if (w instanceof JDialog && w.isShowing ())
                {
                    // The first showing dialog is taken to be the chooser's, so its title must
                    // match.
                    assertEquals ("Select file", ((JDialog)w).getTitle ());
                    return (JFileChooser)find ((JDialog)w, c -> c instanceof JFileChooser);
                }
            Thread.sleep (50);
        }
        throw new AssertionError ("Open showed no dialog");
    }

    /** Picks the file in the dialog that Open shows and returns the output. */
    String check (File file) throws Exception
    {
        JFileChooser chooser = pressOpen ();
        EventQueue.invokeAndWait (() ->
        {
            chooser.setSelectedFile (file);
            chooser.approveSelection ();
        });
        // An empty task queued after the approval runs only once the events that approval queued
        // have run, so the output is in place when read.
        EventQueue.invokeAndWait (() -> {});
        return out.getText ();
    }

    File write (String name, String text) throws Exception
    {
        File f = folder.newFile (name);
        Files.writeString (f.toPath (), text);
        return f;
    }

    @Test
    public void startShowsTheWindowWithItsOpenButton ()
    {
        assertEquals ("Camera driver syntax checker v1.0 by Orvex", frame.getTitle ());
        assertTrue ("no Open button", open!=null && open.isShowing ());
    }

    @Test
    public void openShowsDatFilesAndFoldersAndCancelKeepsTheOutput () throws Exception
    {
        // Seeded text lets a cancel that leaves the output alone be told apart from one that
        // clears it.
        out.setText ("earlier output");
        JFileChooser chooser = pressOpen ();
        File dir = folder.getRoot ();
        // Only names are tested, so these files need not exist: B.DAT passes despite upper case,
        // sub passes as a real folder, c.txt fails.
        assertTrue (chooser.accept (new File (dir, "a.dat")));
        assertTrue (chooser.accept (new File (dir, "B.DAT")));
        assertTrue (chooser.accept (folder.newFolder ("sub")));
        assertFalse (chooser.accept (new File (dir, "c.txt")));

        EventQueue.invokeAndWait (chooser::cancelSelection);
        EventQueue.invokeAndWait (() -> {});
        assertEquals ("earlier output", out.getText ());
    }

    @Test
    public void checkPrintsTheDefinitionsAndEachErrorAndASecondFileReplacesTheFirst () throws Exception
    {
        // Five lines but "loaded 3 lines": the comment-only and blank lines are not counted.
        String good = check (write ("good.dat",
            "// a camera driver\n"
            + "\n"
            + "RESET = $\"#OFF\" $cl ;\n"
            + "INIT = $c1 #RESET $cx ;   // start\n"
            + "\tproc = #INIT ;\n"));
        assertEquals ("loaded 3 lines\n\nMACRODEFINITIONS:\n\nRESET\nINIT\n\nERRORS IN SYNTAX:\n\n\nANALYZE FINISHED!", good);

        // START uses LATER before it is defined and NOPE never defined; ONE lacks its ;, the lone
        // ; has no =, and THREE ends with a bare # and no ;.
        String bad = check (write ("bad.dat",
            "START = #LATER #NOPE ;\n"
            + "LATER = $c1 ;\n"
            + "ONE = #START\n"
            + "TWO = #ONE ;\n"
            + ";\n"
            + "THREE = #TWO #\n"));
        assertTrue (bad, bad.startsWith ("loaded 6 lines\n\nMACRODEFINITIONS:\n\nSTART\nLATER\nONE\nTWO\nTHREE\n"));
        assertTrue (bad, bad.contains ("+ no ; after = (sequence not closed) above TWO \n"));
        assertTrue (bad, bad.contains ("+ no = before ; (sequence not opened) below TWO \n"));
        assertTrue (bad, bad.contains ("+ macro  #LATER #NOPE ; in START  used before defining\n"));
        assertTrue (bad, bad.contains ("+ undefined macro  #LATER #NOPE ; in START \n"));
        assertTrue (bad, bad.contains ("+ $cN/$cl/$cx doesn't match in LATER \n"));
        assertTrue (bad, bad.contains ("+ undefined macro  #TWO # in THREE \n"));
        assertTrue (bad, bad.contains ("+ no ; after = (sequence not closed) in THREE \n"));
        assertTrue (bad, bad.endsWith ("ANALYZE FINISHED!"));
        // The second check replaces the first file's output rather than appending to it.
        assertFalse (bad, bad.contains ("RESET"));
    }

    @Test
    public void leaveCodeOnlyCutsCommentsAndLeadingSpacesOnly ()
    {
        // The // comment and the space and tab before it are cut; in the second case only the
        // leading spaces go and the tab stays.
        assertEquals ("x = 1", frame.leaveCodeOnly ("x = 1 \t // note"));
        assertEquals ("\t x", frame.leaveCodeOnly ("  \t x"));
    }

    @Test
    public void getMacroNameStopsAtASemicolon ()
    {
        // The name starts after the # at index 0 and ends before the ;.
        assertEquals ("AB", frame.getMacroName ("#AB;", 0));
    }
}
