package com.mathworks.jmi;

import com.mathworks.common.icons.FileTypeIcon;
import com.mathworks.common.icons.FolderIcon;
import com.mathworks.mwswing.IconUtils;
import com.mathworks.services.Prefs;
import com.mathworks.util.FileUtils;
import com.mathworks.util.NativeJava;
import com.mathworks.util.PlatformInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

import sun.awt.shell.ShellFolder;

/**
 * MATLAB specific methods for getting File Icons.
 */
public final class MLFileIconUtils
{
  /**
   * Native icon lookup is skipped for this account (see getNativeFileIcon).
   */
  private static final boolean IS_BATSERVE = "batserve".equals(System.getProperties().getProperty("user.name"));
  /**
   * Created only on the Mac, where getNativeFileIcon asks the chooser for icons instead of
   * FileSystemView.
   */
  private static final JFileChooser sChooser = PlatformInfo.isMacintosh() ? new JFileChooser() : null;
    
    /**
     * Indexed by the *_PIC constants below, 0 to 12, so the size must stay at MATLAB_PROJECT + 1.
     */
    private static final ImageIcon[] sFilePic = new ImageIcon[13];
    static {
        sFilePic[MLFileIconUtils.FOLDER_PIC] = FolderIcon.CLOSED.getIcon();
        sFilePic[MLFileIconUtils.M_PIC] = FileTypeIcon.M.getIcon();
        sFilePic[MLFileIconUtils.MAT_PIC] = FileTypeIcon.MAT.getIcon();
        sFilePic[MLFileIconUtils.P_PIC] = FileTypeIcon.P.getIcon();
        sFilePic[MLFileIconUtils.MDL_PIC] = FileTypeIcon.MDL.getIcon();
        // RTW files share the model icon.
        sFilePic[MLFileIconUtils.RTW_PIC] = FileTypeIcon.MDL.getIcon();
        sFilePic[MLFileIconUtils.HTML_PIC] = FileTypeIcon.HTML.getIcon();
        sFilePic[MLFileIconUtils.MEX_PIC] = FileTypeIcon.GENERIC.getIcon();
        sFilePic[MLFileIconUtils.PDF_PIC] = FileTypeIcon.PDF.getIcon();
        sFilePic[MLFileIconUtils.DATA_PIC] = FileTypeIcon.DATA.getIcon();
        sFilePic[MLFileIconUtils.DOC_PIC] = FileTypeIcon.DOCUMENT.getIcon();
        sFilePic[MLFileIconUtils.MATLAB_PIC] = FileTypeIcon.FIG.getIcon();
        sFilePic[MLFileIconUtils.MATLAB_PROJECT] = FileTypeIcon.MATLAB_PROJECT.getIcon();
    }

 	private static Map<String, Icon> sFileIconTable = new Hashtable<String, Icon>();

		/**
		 * Compared case-insensitively with the uppercase extension. Since getNativeFileIcon reads
		 * the cache only for non-empty extensions, only "BAK" icons are ever read back.
		 */
		private static final String[] sCachedFileExtensions =
			{
			"bak",  // Placeholder entry so that not all icons are cached
			""  	// Names without an extension
			};

    private final static int FOLDER_PIC = 0;
    private final static int M_PIC = 1;
    private final static int MAT_PIC = 2;
    private final static int P_PIC = 3;
    private final static int MDL_PIC = 4;
    private final static int RTW_PIC = 5;
    private final static int HTML_PIC = 6;
    private final static int MEX_PIC = 7;
    private final static int PDF_PIC = 8;
    private final static int DATA_PIC = 9;
    private final static int DOC_PIC = 10;
    private final static int MATLAB_PIC = 11;
    private final static int MATLAB_PROJECT = 12;
    
  // Native icons keyed by their index in the system image list
  private static final Map<Long, Icon> sSystemImageList = Collections.synchronizedMap(new HashMap<Long, Icon>());

  private MLFileIconUtils() {}

    /**
     * Return the icon to use for the specified file.
     *
     * @param file The File to obtain an icon for.
     * @param inIsDir - true if the file is a directory
     * @return Returns the icon for the specified file.
     */
    public static Icon getFileIcon(File file, boolean inIsDir)
    {
        // On X every directory gets the generic folder icon, with no native lookup.
        if (inIsDir && PlatformInfo.isXWindows()) {
          return getGenericFolderIcon();
        }

        // Give priority on MATLAB-specific file icons.
        Icon icon = null;
        String theFileName = file.getName();
        if (!inIsDir) {
          icon = getMatlabFileIcon(theFileName);
        }

        // 2nd priority goes to OS native icon access.
        if (icon == null)
        	icon = getNativeFileIcon(file, inIsDir);

        // 3rd priority goes to non-MATLAB miscellaneous file icons.
        if (icon == null) {
          icon = getNonMatlabFileIcon(theFileName, inIsDir);
        }

        return icon;
    }

    private static Icon getGenericFolderIcon() {
      return sFilePic[FOLDER_PIC];
    }
    
    /**
     * The first matching test wins, so reordering changes icons for names that match more than
     * one. Returns null when nothing matches, so the native lookup runs next.
     */
    private static Icon getMatlabFileIcon( String inFileName ) {
      ImageIcon icon = null;

      // Use icons from the MATLAB icon set.
      if (MLFileUtils.isMFile(inFileName) || MLFileUtils.isReportGenFile(inFileName)) {
        icon = sFilePic[M_PIC];
      } else if (MLFileUtils.isMatFile(inFileName)) {
        icon = sFilePic[MAT_PIC];
      } else if (MLFileUtils.isPFile(inFileName)) {
        icon = sFilePic[P_PIC];
      } else if (MLFileUtils.isMdlFile(inFileName)) {
        icon = sFilePic[MDL_PIC];
      } else if (MLFileUtils.isRealtimeMatlabFile(inFileName)) {
        icon = sFilePic[RTW_PIC];
      } else if (MLFileUtils.isFigFile(inFileName)) {
        icon = sFilePic[MATLAB_PIC];
      } else if (MLFileUtils.isMexFile(inFileName)) {
        icon = sFilePic[MEX_PIC];
      } else if (FileUtils.isHtmlFile(inFileName)) {
        icon = sFilePic[HTML_PIC];
      } else if (PlatformInfo.isXWindows() && FileUtils.isPdfFile(inFileName)) {
      // The custom PDF icon is only used on X.
        icon = sFilePic[PDF_PIC];
      }

      return icon;
    }
    
    /**
     * Get a Windows open folder icon.
     * @param inFile A File to obtain an icon for.
     */
    public static Icon getWindowsOpenIcon( File inFile )
        {
        return getFastNativeIcon( inFile, true, true );
        }

    /**
     * Looks for a cached icon, but if not found, then
     * queries native system for its icon.
     *
     * @return image icon corresponding to the passed file.
     */
    private static Icon getFastNativeIcon( File file, boolean isDir, boolean isPlus )
        {
        // the icon index is a unique key for each icon from the system image lists
         
        String theFullName;
        
        theFullName = NativeJava.getNormalizedWindowsPath( file );   
   
        // Files that share a shell icon share this index, so one cached icon serves them all.
        long iconIndex = NativeJava.getFileIconIndex( theFullName, isDir, isPlus );
        
        // get and put are separate calls, so two threads may both build and store the same icon.
        // The result is the same either way.
        if ( sSystemImageList.get( iconIndex ) != null ) {
          return sSystemImageList.get( iconIndex );
        }

        // Try to get the icon.
        
        Icon theImageIcon = null;
        // 256 ints hold one 16 x 16 ARGB image, read row by row with a scan width of 16.
        int[] theImageData = new int[256];
        boolean isFileIcon = NativeJava.getFileIcon( theFullName, isDir, isPlus,theImageData );
        
        if ( isFileIcon == true ) {
          BufferedImage image = new BufferedImage( 16, 16, BufferedImage.TYPE_INT_ARGB );
          image.setRGB( 0, 0, 16, 16, theImageData, 0, 16 );
          theImageIcon = new ImageIcon( image );
          if ( isPlus ) {
            theImageIcon = IconUtils.move( theImageIcon, 0, 1 );
          }

          // Caps the cache at 1024 icons. Past that, new indexes are rebuilt from native data on
          // every call.
          if ( sSystemImageList.size() < 1024 ) {
            sSystemImageList.put( iconIndex, theImageIcon );
          }  
          
        }  

        return theImageIcon;
    }

    /**
     * Looks up the native shell icon for the passed file, using the
     * extension cache where it applies.
     *
     * @return native icon for the passed file, or null.
     */
    private static synchronized Icon getNativeFileIcon( File file, boolean isDir )
        {
        String currentExtension;
        Icon theFileIcon = null;

        // Native icons are not used on the X platform or on batserve.
        if ( !PlatformInfo.isXWindows() && !IS_BATSERVE ) {

            // Compute the file extension.
            currentExtension = getFileExtension(file.getName());

            // Try to find the icon in the cache hashtable.
            if ( !isDir && ( inCachedList( currentExtension ) ) && ( currentExtension != null ) && ( currentExtension.length() > 0 ) ) {
              theFileIcon = sFileIconTable.get( currentExtension );
            }

            if ( theFileIcon == null ) {
            
              // Get the native shell icon.
              if (PlatformInfo.isWindows() && !Prefs.getBooleanPref("DocumentsNoNativeIcons")) {
                theFileIcon = getFastNativeIcon( file, isDir, false );

                if ( ( theFileIcon != null) ) {
                  if ((!isDir) && (inCachedList(currentExtension))) {
                    sFileIconTable.put( currentExtension, theFileIcon );
                  }
                }
              }    

              // getFastNativeIcon does not check for exists
              if ( ( theFileIcon == null ) && ( file.exists() ) ) {
                try {        
                   // Only called to test the file. The returned folder is discarded, and a
                   // FileNotFoundException skips the icon lookup.
                   ShellFolder.getShellFolder( file );

                  try {
                    if ( sChooser != null ) {
                      theFileIcon = sChooser.getIcon( file );
                    } 
                    else {
                      theFileIcon = FileSystemView.getFileSystemView().getSystemIcon( file );
                    }    
                    
                    // Only directory status and extension decide caching, so a later file with the
                    // same extension reuses this icon.
                    if ( ( !isDir ) && ( inCachedList( currentExtension ) ) ) {
                        sFileIconTable.put( currentExtension, theFileIcon );
                    }
                  } 
                  catch ( Exception e ) 
                  {
                   // Leave the icon as it is.
                  }
                }
                catch ( FileNotFoundException g) 
                {
                    // The shell does not recognise this file.
                }
              }
            }
        }
        return theFileIcon;
    }

    /**
     * Check to see the extension is one of the cached list
     * <p>
     * @return boolean telling if this extension belongs in the iconCache
     */

    private static boolean inCachedList( String inExtension ) {
      boolean theFound = false;
      String theExtension = "";

      for ( int i = 0; i < sCachedFileExtensions.length; ++i ) {
        theExtension = sCachedFileExtensions[i];
        if ( theExtension.compareToIgnoreCase( inExtension ) == 0 ){
          theFound = true;
          break;  // out of loop
        }
      }

      return theFound;
    }

    /**
     * Extracts the file extension from a file name and returns it in
     * uppercase.
     * <p>
     * @return the file extension from inFileName
     */
    private static String getFileExtension( String inFileName ) {
      // Names without a dot give "". Only the last dot counts: "a.b.m" gives "M" and "readme."
      // gives "".
      String theExtension = "";

      int index = inFileName.lastIndexOf( '.' );
      // Example: if inFileName = "c:\" or if inFileName = "c:"
      if ((index != -1) && (index < inFileName.length()) )
      	theExtension = inFileName.substring( index + 1 ).toUpperCase(Locale.ENGLISH);

      return theExtension;
    }

    /**
     * Return an appropriate, generic, non MATLAB icon based on the file name and directory
     * flag.
     * <p>
     * @param inFileName the file name.
     * @param inIsDir true if inFile is a directory.
     * @return an appropriate, generic, non MATLAB icon based on the file name and directory
     * flag.
     */
    private static Icon getNonMatlabFileIcon( String inFileName, boolean inIsDir ) {
      
    	// If it's a directory, then use the generic Folder icon since
    	// there's no information available there.
    	if (inIsDir) {
        return getGenericFolderIcon();
      }

      // Compare in lower case on Windows.
      if ( PlatformInfo.isWindows() ) {
        inFileName = inFileName.toLowerCase(Locale.ENGLISH);
      }

      // Try data icons.
      Icon theFileIcon = null;
      if ( ( inFileName.endsWith( ".gif" ) ) ||
          ( inFileName.endsWith( ".cur" ) ) ||
          ( inFileName.endsWith( ".hdf" ) ) ||
          ( inFileName.endsWith( ".ico" ) ) ||
          ( inFileName.endsWith( ".jpg" ) ) ||
          ( inFileName.endsWith( ".jpeg" ) ) ||
          ( inFileName.endsWith( ".mat" ) ) ||
          ( inFileName.endsWith( ".avi" ) ) ||
          ( inFileName.endsWith( ".png" ) ) ||
          ( inFileName.endsWith( ".au" ) ) ||
          ( inFileName.endsWith( ".snd" ) ) ||
          ( inFileName.endsWith( ".wav" ) ) ||
          ( inFileName.endsWith( ".csv" ) ) ||
          ( inFileName.endsWith( ".xls" ) ) ||
          ( inFileName.endsWith( ".xlsx" ) ) ||
          ( inFileName.endsWith( ".wk1" ) ) ||
          ( inFileName.endsWith( ".tif" ) ) ||
          ( inFileName.endsWith( ".tiff" ) ) ||
          ( inFileName.endsWith( ".dat" ) ) ||
          ( inFileName.endsWith( ".dlm" ) ) ||
          ( inFileName.endsWith( ".tab" ) ) ||
          ( inFileName.endsWith( ".bmp" ) ) ||
          ( inFileName.endsWith( ".pcx" ) ) ) {
        // Data Icon.
        theFileIcon = sFilePic[DATA_PIC];
      } 
      else {
        // Generic document icon.
        theFileIcon = sFilePic[DOC_PIC];
      }

      return theFileIcon;
    }
 
}
