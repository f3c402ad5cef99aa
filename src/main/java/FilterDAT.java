import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * The file chooser's filter: shows folders, so the user can move between them, and camera driver
 * files, whose names end in .dat in any case.
 */
public class FilterDAT extends FileFilter
{
    public boolean accept (File f)
    {
        return f.isDirectory () || f.getName ().toLowerCase ().endsWith (".dat");
    }

    public String getDescription ()
    {
        return "DAT files (*.dat)";
    }
}
