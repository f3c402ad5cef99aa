/*
 * Loads a text file chosen in a dialog and reports problems found in it into a text area. Each
 * line is first cut down to code: // comments, leading spaces and one $"..." span are removed.
 * While reading, btOpenActionPerformed checks that each '=' is closed by a ';' before the next
 * '='. analiza then sorts every name before '=' into macros (first letter A-Z) or procedures, and
 * runs analizaProcedura from each '=' to its ';' to flag undefined or later-defined #names and
 * unbalanced $c counts. These steps share the strings, macrodefs, macrodefs_line_no, procedures
 * and first_errors fields, which the button handler clears before each file, so analiza must run
 * after loading.
 */
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

public class MainFrame extends JFrame
{
    /**
     * Text before '=' of the sequence being checked, used in every message analizaProcedura
     * writes.
     */
    String analyze_name;

    /**
     * Returns the line with code only; for example "  A = 1 // x" finds // at 8, backs over the
     * space to 7, cuts to "  A = 1" and drops the leading spaces to give "A = 1". An empty result
     * makes the loader skip the line.
     */
    String leaveCodeOnly (String line)
    {
        int comment_index = line.indexOf ("//");

        if (comment_index!=-1)
        {
            // Steps back over spaces and tabs just before the //, so no trailing blanks remain.
            if (comment_index>0)
                while ((comment_index>0) && (line.charAt (comment_index-1)=='\t' || line.charAt (comment_index-1)==' ')/*tab*/)
                    comment_index--;
            line = line.substring (0,comment_index);
        }

        int j, len = line.length();

        if (len>0)
        {
            // Only spaces are stripped here; leading tabs stay.
            for (j=0; j<len && line.charAt (j)==' '; j++);
            if (j!=0)
                line = line.substring (j, line.length ());
        }

        // Removes the first $"..." span together with both quotes, so x $"abc" y becomes "x  y";
        // later spans on the same line are kept.
        comment_index = line.indexOf ("$\"");
        if (comment_index!=-1)
        {
            String line2 = line;
            line = line.substring (0, comment_index);
            comment_index = line2.indexOf ('"', comment_index+2);
            // With no closing quote, the text is dropped to the end of the line.
            if (comment_index!=-1)
                line = line + line2.substring (comment_index+1);
        }

        return line;
    }

    /**
     * Returns the name after the '#' at index, ending at a space, tab, comma, parenthesis, ';' or
     * the line end; for "#AB,x" with index 0 it yields "AB". The character right after '#' is
     * always taken, even a delimiter, because k moves past it before the first test.
     */
    String getMacroName (String line, int index)
    {
        index++;
        // A '#' at the end of the line gives an empty name.
        int k = Math.min (index, line.length ()-1);
        char c;

        do
        {
            k++;
            if (k==line.length())
                c = ' ';
            else
                c = line.charAt (k);
        }
        while (c!=' ' && c!=',' && c!='\t' && c!='(' && c!=')' && c!=';');
        return line.substring (index, k);
    }

    /**
     * Checks one sequence from the text after its '=' at index up to the first ';', reading
     * further stored lines when needed. It returns the index of the last line read so the caller
     * resumes after it. Characters after the ';' on the closing line are scanned too.
     */
    int analizaProcedura (String line, int i, int index)
    {
        // Net count of $c openers: $c followed by x subtracts one, $cl leaves it, any other $c
        // adds one, so "$c1 $cx" ends at 0 and "$c1 $c2 $cx" at 1, which is reported.
        int cl_cx_count = 0;
        boolean is_problem = false;

        line = line.substring (index+1);
        String line_copy = line;
        int end_index = -1;

        do
        {
            int len = line.length(), j;
            if (len>0)
            {
                for (j=0; j<len && line.charAt (j)==' ';j++);
                if (j!=0)
                    line = line.substring (j, line.length ());
            }

            end_index = line.indexOf (';');
            // A ';' as the first character after leading spaces ends the sequence before that line
            // is scanned.
            if (end_index==0)
                break;

            char c;

            for (j=0; j<line.length(); j++)
            {
                c = line.charAt (j);
                if (c=='#')
                {
                    String s = getMacroName (line, j);
                    // Skips past the name so its characters are not scanned again.
                    j += s.length();

                    if (!macrodefs.contains (s))
                    {
                        taOut.append ("+ undefined macro " + line_copy + " in " + analyze_name + "\n");
                        is_problem = true;
                    }

                    // Once one undefined macro is reported in this sequence, the before-definition
                    // check is skipped for every later macro in it.
                    if (!is_problem)
                    {
                        // indexOf gives the first definition when a name is defined twice; its
                        // stored index is compared with i, a position in strings rather than a
                        // file line number.
                        int macro_num = macrodefs.indexOf (s);
                        if (macrodefs_line_no[macro_num]>i)
                            taOut.append ("+ macro " + line_copy + " in " + analyze_name + " used before defining\n");
                    }
               }
               else
               if (c=='$' && j+2<line.length ())
               {
                   c = line.charAt (j + 1);
                   if (c=='c')
                   {
                       c = line.charAt (j + 2);
                       if (c=='x')
                          cl_cx_count--;
                       else
                       if (c!='l')
                          cl_cx_count++;
                   }
               }
            }

            // With no ';' yet, the scan continues on the next stored line, and i advances so the
            // caller skips the lines consumed here. After the last stored line it is reported.
            if (end_index==-1)
            {
                if (i+1==strings.size ())
                {
                    taOut.append ("+ no ; after = (sequence not closed) in " + analyze_name + "\n");
                    break;
                }
                line = (String)strings.elementAt (++i);
                line_copy = line;
            }
        }
        while (end_index==-1);

        if (cl_cx_count!=0)
        {
            taOut.append ("+ $cN/$cl/$cx doesn't match in " + analyze_name + "\n");
            is_problem = true;
        }

        return i;
    }

    /**
     * Runs two passes over strings. The first takes every name before '=' with trailing spaces
     * trimmed: one starting with A-Z is printed and stored in macrodefs with its line index, any
     * other, including an empty name, goes to procedures. The second prints first_errors, then
     * checks every sequence, macro definitions included, through analizaProcedura.
     */
    void analiza ()
    {
        String line;
        int index, i, ls, type;

        taOut.append ("\nMACRODEFINITIONS:\n\n");
        for (i=0; i<strings.size(); i++)
        {
            line = (String)strings.elementAt (i);
            index = line.indexOf ('=');

            if (index!=-1)
            {
                ls = index;
                while (ls>0 && line.charAt (ls-1)==' ')
                    ls--;

                String s = line.substring (0, ls);

                type = s.length ()>0 ? s.charAt (0) : 0;
                if (type<'A' || type>'Z') //procedura ?
                    procedures.add (s);
                else
                {
                    taOut.append (s + "\n");
                    index = macrodefs.size();
                    // Doubles the index array when full so more than 500 definitions fit, keeping
                    // positions aligned with macrodefs.
                    if (index==macrodefs_line_no.length)
                        macrodefs_line_no = Arrays.copyOf (macrodefs_line_no, index*2);
                    macrodefs_line_no [index] = i;
                    macrodefs.add (s);
                }
            }
        }

        taOut.append ("\nERRORS IN SYNTAX:\n\n");
        for (i=0; i<first_errors.size(); i++) taOut.append ("+ " + first_errors.elementAt (i) + "\n");

        for (i=0; i<strings.size(); i++)
        {
            line = (String)strings.elementAt (i);
            index = line.indexOf ('=');

            if (index!=-1)
            {
                // This name keeps any spaces before '=', unlike the trimmed names of the first
                // pass.
                analyze_name = line.substring (0, index);
                // Taking the returned index means lines that continue a sequence are not treated
                // as new sequences, even if they contain '='.
                i = analizaProcedura (line, i, index);
            }
        }

        taOut.append ("\nANALYZE FINISHED!");
    }

    /**
     * Called after initComponents, so the 800 by 600 size replaces the size chosen by pack.
     */
    void init ()
    {
        fileChooser.setCurrentDirectory (new File ("C:/"));
        fileChooser.setFileFilter (new FilterDAT());
        setSize (800, 600);
    }

    public MainFrame()
    {
        initComponents();
        init();
    }

    /**
     * Passed to the chooser before each dialog to reset its selected file to an empty path.
     */
    File emptyFile = new File ("");
    /**
     * Cleaned, non-empty lines of the loaded file; positions in this list serve as the line
     * numbers for all checks.
     */
    Vector strings = new Vector();
    Vector macrodefs = new Vector();
    /**
     * Stored line index of each macrodefs entry, at the same position.
     */
    int [] macrodefs_line_no = new int [500];
    Vector procedures = new Vector();

    private void initComponents()
    {
        fileChooser = new JFileChooser();
        jScrollPane1 = new JScrollPane();
        taOut = new JTextArea();
        btOpen = new JButton();

        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setTitle("Camera driver syntax checker v1.0 by Orvex");
        taOut.setColumns(20);
        taOut.setRows(5);
        jScrollPane1.setViewportView(taOut);

        btOpen.setText("Open");
        btOpen.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btOpenActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPane1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 567, Short.MAX_VALUE)
                    .addComponent(btOpen, GroupLayout.Alignment.LEADING))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(btOpen)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 301, Short.MAX_VALUE)
                .addContainerGap())
        );

        pack();
    }

    /**
     * Clears results of any earlier file, loads the chosen one through leaveCodeOnly while
     * checking the pairing of '=' and ';', then runs analiza unless reading failed.
     */
    private void btOpenActionPerformed(ActionEvent evt)
    {
         fileChooser.setSelectedFile (emptyFile);
         fileChooser.setDialogTitle  ("Select file");
         fileChooser.setApproveButtonText ("Open");
         int result = fileChooser.showOpenDialog (this);
         if (result==JFileChooser.CANCEL_OPTION)
             return;

         taOut.setText ("");
         strings.removeAllElements();
         first_errors.removeAllElements();
         macrodefs.removeAllElements();
         procedures.removeAllElements();

         String filename = fileChooser.getSelectedFile().getAbsolutePath ();

         try
         {
             BufferedReader in = new BufferedReader (new FileReader (filename));
             String line;
             // prc_start is true between an '=' and its ';', prc_end the opposite; they start as
             // if a sequence had just closed. A line with both '=' and ';' opens and closes in one
             // step, so "A = 1;" leaves them as before.
             boolean prc_start = false, prc_end = true;
             // Text before the last '=' seen, used to place messages; null until the first '='.
             String macro_name = null;
             int ms;

             while ((line = in.readLine())!=null)
             {
                 line = leaveCodeOnly (line);
                 if (line.length()==0)
                     continue;

                 strings.add (line);

                 ms = line.indexOf ('=');
                 if (ms!=-1)
                 {
                     macro_name = line.substring (0, ms);
                     // A second '=' before any ';' is reported and leaves the flags unchanged, so
                     // the next ';' still closes the open sequence.
                     if (!prc_start)
                     {
                         prc_start = true;
                         if (prc_end)
                            prc_end = false;
                         else
                            first_errors.add ("problem with = and ; near " + macro_name);
                     }
                     else
                        first_errors.add ("no ; after = (sequence not closed) above " + macro_name);
                 }

                 if (line.indexOf (';')!=-1)
                 {
                     // A ';' with no open sequence is reported the same way without changing
                     // state.
                     if (!prc_end)
                     {
                         prc_end = true;
                         if (prc_start)
                            prc_start = false;
                         else
                            first_errors.add ("problem with = and ; near " + macro_name);
                     }
                     else
                        first_errors.add ("no = before ; (sequence not opened) below " + macro_name);
                 }
             }

             in.close();
         }
         catch (Exception ex)
         {
             // On a read error analiza is not run, and lines read so far stay in strings until the
             // next file is opened.
             ex.printStackTrace();
             taOut.append ("can't read the file: " + ex + "\n");
             return;
         }

         taOut.append ("loaded " + strings.size() + " lines\n");
         analiza();
    }

    Vector first_errors = new Vector();
    private JButton btOpen;
    private JFileChooser fileChooser;
    private JScrollPane jScrollPane1;
    private JTextArea taOut;

    public static void main (String args[])
    {
        // Builds and shows the window on the event dispatch thread.
        EventQueue.invokeLater (new Runnable()
            {
            public void run()
            {
                new MainFrame().setVisible (true);
            }});
    }
}
