package com.syrerio.dsm.ConfigWizard;

import com.syrerio.dsm.ServerConfig.ServerConfigConstants;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/*
 * On this panel the user specifies the list of directories for the database.
 * They can do this in one of two ways:  they can specify a file name containing a list
 * of directories, or they can enter in a list of directories themselves, one directory
 * per line.
 * 
 * The user can click a button to pick the file that contains the list of directories,
 * or enter its name by hand.
 * 
 * This displays in two modes at once.  One mode, where the user enters the name of a FILE containing
 * the directories, is selected by default.  They can switch to the other mode, where they can enter the 
 * directories by hand.  The text area is uneditable when the "file" mode is selected, and vice-versa.
 */

public class DbDirPanel extends CommonPanel 
    implements ServerConfigConstants, ActionListener, ItemListener {
    
    private static final long serialVersionUID = 1L;
	
    private JTextArea jDbDirArea = null;  /* This is the text area where they can enter names one by one */
    private JTextField jDbFile = null;    /* This is the dependent field where they can enter a file name. 
										     It is not editable if the dir mode is selected instead */

    private TSMRadioButton jRadioFile = null, jRadioDirs = null;	/* The radio buttons controlling file vs dir mode */

    private JButton jFileChooser = null;  /* Button to bring up the file picker */
    private JScrollPane jScrollPane = null;  /* Scroll pane containing the directory text area */
    
    private String dbDirs[] = null;    	/* The list of directories where they placed the database */
    private String dbFile = null;           /* The name of the file containing the directory list */

    private static final String buttonAction = "dbFile";
    
    // Define the strings that get set with language-dependent text
    private static String PanelDesc = null;
    private static String RadioFileText = null;
    private static String RadioDirsText = null;
    private static String ButtonText = null;
    
    
	@Override
	protected void initialize() {

		String method = "initialize";
		sdb.Trace(this, method, "enter");

		commonInit(PanelDesc);
		
        int TEXT_FIELD_HEIGHT = 23;
		
		jRadioFile = new TSMRadioButton(RadioFileText);
		jRadioFile.setFont(getFont());
		jRadioFile.setSelected(true);
		jRadioFile.setBackground(background);
		jRadioFile.setOpaque(true);
		jRadioFile.addItemListener(this);
		add(jRadioFile);
		
		// This field starts editable, to match the file mode, which is selected by default on line
		// 79.
		jDbFile = new JTextField(null);
		jDbFile.setFocusable(true);
		jDbFile.setFont(getFont());
        jDbFile.setSize(new Dimension(75, TEXT_FIELD_HEIGHT));
        jDbFile.setHorizontalAlignment(JTextField.LEFT);
        jDbFile.setOpaque(true);
		
		jFileChooser = new JButton(ButtonText);
	    jFileChooser.setVerticalTextPosition(AbstractButton.CENTER);
	    jFileChooser.setHorizontalTextPosition(AbstractButton.CENTER);
		jFileChooser.setActionCommand(buttonAction);
		jFileChooser.addActionListener(this);
		
		JPanel gridRow = new JPanel();
		gridRow.setLayout(new BoxLayout(gridRow, BoxLayout.X_AXIS));
		gridRow.setBackground(background);
		gridRow.setPreferredSize(new Dimension(200, TEXT_FIELD_HEIGHT));
		gridRow.add(jDbFile);
		gridRow.add(jFileChooser);
		add(gridRow);
		
		// Put a gap between the two input methods
		add(Box.createRigidArea(new Dimension(0, 8)));
		
		jRadioDirs = new TSMRadioButton(RadioDirsText);
		jRadioDirs.setFont(getFont());
		jRadioDirs.setBackground(background);
		jRadioDirs.setOpaque(true);
		jRadioDirs.addItemListener(this);
		add(jRadioDirs);
		
		// The group keeps the two modes mutually exclusive, so exactly one of the branches in
		// okToContinue applies.
		ButtonGroup bGroup = new ButtonGroup();
		bGroup.add(jRadioFile);
		bGroup.add(jRadioDirs);
		
		// This area starts read-only because file mode is the default. itemStateChanged flips
		// editability between this area and the file field when the mode changes.
		jDbDirArea = new JTextArea((String)null);
		jDbDirArea.setLineWrap(false);
		jDbDirArea.setFocusable(true);
		jDbDirArea.setWrapStyleWord(false);
		jDbDirArea.setFont(getFont());
		jDbDirArea.setEditable(false);
		jDbDirArea.setPreferredSize(new Dimension(1600, 2000));
        jDbDirArea.setOpaque(true);
        
        jScrollPane = new JScrollPane(jDbDirArea,
					                  JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
					                  JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        jScrollPane.setPreferredSize(new Dimension(600, 160));
        add(jScrollPane);
		
		sdb.Trace(this, method, "exit");
	}
	

    @Override
    public boolean okToContinue(){
    	
        String method = "okToContinue";
        int rc = 0;
    	sdb.Trace(this, "okToContinue", "enter");
    	
        /* Start out assuming everything will work */
        proxy.setVariable("$ValidateDbDirs$", "OK");
        
	    // Validation failures are only reported through $ValidateDbDirs$ and $ValidateDbDirs_dir$,
	    // because this method always returns true. Whatever reads those variables decides whether
	    // the wizard may move on, so they must be written before returning on every path.
	    if (jRadioFile.isSelected()){  /* File selected */
	    	sdb.Trace(this, "okToContinue", "File selected.");
	    	
	    	// The file name is read from the text field every time, so a name typed by hand
	    	// replaces one picked with the chooser.
	    	dbFile = jDbFile.getText();
	    	
	    	if (dbFile == null || dbFile.length() == 0){
	    		proxy.setVariable("$ValidateDbDirs$", "FileMissing");
	    		rc = -1;
	    	}
	    	else {
	    		// A readable file with no non-empty lines gives a zero-length array, not null.
	    		// That case passes this check, and setDbDirs is left to reject the empty list.
	    		dbDirs = readLocalFile(dbFile);
	    		
	    		if (dbDirs == null){
	    			sdb.Trace(" Dbdirs is null ");
	    			proxy.setVariable("$ValidateDbDirs$", "CantReadFile");
	    			rc = -1;
	    		}
	    	}
	    }
	    else {                       /* Directories entered */
	    	sdb.Trace(this, "okToContinue", "Dirs typed");
	    	
	    	String tmpDirs = jDbDirArea.getText();
	    	
	    	if (tmpDirs != null){
		    	/* Split up the list */
		    	dbDirs = tmpDirs.split("\n");
	    	}
	    	else {
	    		rc = -1;
	    	}
	    }
	    
	    sdb.Trace("Rc: " + rc);
	    
	    // dbDirs is a field, so it can still hold the list from a previous call when this call
	    // sets nothing new.
	    if (dbDirs != null){
	    	sdb.Trace(this, "okToContinue", "dbDirs has " + dbDirs.length + " entries");
	    }
	    else {
	    	sdb.Trace(this, "okToContinue", "dbDirs is null");
	    }

	    /* If everything looked OK so far, go validate the directory list,
	     * and catch any errors from doing that. */
	    if (rc == 0){
	        rc = sdb.setDbDirs(dbDirs);

	        sdb.Trace(this, "okToContinue", "rc from setDbDirs was " + rc);

	        if (rc != 0) {
	            String failedDir = sdb.getFailedDbDir();
	            if (failedDir == null){
	        	    // It is unclear how this could happen.  But, just in case... 
	        	    failedDir = "<Unknown>";
	            }
	            
	            // This is set for every nonzero rc, including the codes that have no case of their
	            // own.
	            proxy.setVariable("$ValidateDbDirs_dir$", failedDir);
	            sdb.Trace(this, "okToContinue", "failed dir: " + failedDir);

	            // Each known return code from setDbDirs maps to a symbolic name held in
	            // $ValidateDbDirs$. Any other code is stored as its decimal text.
	            switch (rc) {
	            case RC_DIRECTORY_NOT_EMPTY:
	                proxy.setVariable("$ValidateDbDirs$", "NotEmpty");
	            	sdb.Trace(this, "okToContinue", "Directory not empty");
	                break;

	            // Codes 101 and 202 are both reported as NotFound.
	            case RC_INSUFFICIENT_AUTH:
	            case RC_DIRECTORY_NOT_FOUND:
	                proxy.setVariable("$ValidateDbDirs$", "NotFound");
	            	sdb.Trace(this, "okToContinue", "Directory not found");
	                break;

	            case RC_DIRECTORY_NOT_SPECIFIED:
	                proxy.setVariable("$ValidateDbDirs$", "DirMissing");
	            	sdb.Trace(this, "okToContinue", "Directory not specified");
	                break;

	            case RC_DUPLICATE_DIRECTORY:
	                proxy.setVariable("$ValidateDbDirs$", "DuplicateDir");
	            	sdb.Trace(this, "okToContinue", "Duplicate directory in list");
	                break;

	            case RC_DIR_IN_TSM_ROOT:
	            	proxy.setVariable("$ValidateDbDirs$", "DirInTsmRoot");
	                break;
	                
	            case RC_FAT_VOLUME_DETECTED:
	            	proxy.setVariable("$ValidateDbDirs$", "FATVolumeDetected");
	                break;
	                
	            case RC_DIRECTORY_NOT_SHARED:
	                proxy.setVariable("$ValidateDbDirs$", "DirectoryNotShared");
	            	sdb.Trace(this, "okToContinue", "Directory not on clustered disk");
	            	break;
	                
	            // The raw number is stored so the code can be shown even without a named message.
	            default:
	                proxy.setVariable("$ValidateDbDirs$", Integer.toString(rc));
	            	sdb.Trace(this, "okToContinue", "Unknown error " + rc + " from sdb.setDbDirs");
	                break;
	            }
	        }
	    }
	    
	    sdb.Trace(this, "okToContinue", "exit" + Integer.toString(rc));
	    return true;
    }
    
    
   /* 
    * Name: readLocalFile
    * Desc: Reads the non-empty lines of the named file as an array of Strings.
    * 
    * Input: The name of the local file to read
    * Output: An array of Strings, one String per line, or null if the file could not be read
    */
    private String[] readLocalFile(String filename) {

    	// Create an ArrayList to hold the lines in the file.
    	ArrayList<String> lines = new ArrayList<String>();
    	String result[] = null;
    	
    	sdb.Trace(this, "readLocalFile", "enter for file " + filename);
    	
    	try {
    		// Only lines of length zero are skipped. A line holding just spaces is kept as a
    		// directory entry.
    		BufferedReader reader = new BufferedReader(new FileReader(filename));
    		for (String line = reader.readLine();
    			 line != null;
    			 line = reader.readLine()){
    			
           		// Skip empty lines
           		if (line.length() > 0){
           			lines.add(line);
           		}
    		}
    		reader.close();

    		// Determine how big the array should be
    		int arrSize = lines.size();
    		// The array is sized exactly to the list, so toArray fills it and returns this same
    		// array.
    		result = new String[arrSize];
    		
    		// Ask the array list to copy itself to this array.  The Java docs say
    		//   Returns an array containing all of the elements in this list in proper 
    		//   sequence (from first to last element); the runtime type of the returned 
    		//   array is that of the specified array.  If the list fits in the specified array, 
    		//   it is returned therein.  Otherwise, a new array is allocated with the runtime
    		//   type of the specified array and the size of this list.
    		result = lines.toArray(result);
    		
    	} catch (FileNotFoundException fnfe) {
    		sdb.Trace(this, "readLocalFile", "File not found");
    	} catch (IOException ioe){
    		sdb.Trace(this, "readLocalFile", "IOException reading file");
        	sdb.Trace(this, "readLocalFile", ioe);
    	}
    	
    	sdb.Trace(this, "readLocalFile", "exit");
		return result;
	}
    

    @Override
    protected void SetLabels() {

		sdb.Trace(this, "SetLabels", "enter");
    	
        // Each label falls back to built-in English text when the message file has no entry or an
        // empty one.
        PanelTitle = proxy.getValue("DbDirPanel.PanelTitle");
        if (PanelTitle == null || PanelTitle.length() == 0) {
            sdb.Trace(this, "SetLabels", "DbDirPanel.PanelTitle not found in msg file.");
            PanelTitle = "Database Directories";
        }

        PanelDesc = proxy.getValue("DbDirPanel.PanelDesc");
        if (PanelDesc == null || PanelDesc.length() == 0) {
            sdb.Trace(this, "SetLabels", "DbDirPanel.PanelDesc not found in msg file.");
            PanelDesc = "Please specify a list of directories to use for the TSM database.  You can either enter one directory per line in the box, or specify a file containing the list of database directories to use.";
        }
        
        RadioFileText = proxy.getValue("DbDirPanel.RadioFile");
        if (RadioFileText == null || RadioFileText.length() == 0) {
            sdb.Trace(this, "SetLabels", "DbDirPanel.RadioFile not found in msg file.");
            RadioFileText = "The database directories are listed in this file:";
        }
        
        RadioDirsText = proxy.getValue("DbDirPanel.RadioDirs");
        if (RadioDirsText == null || RadioDirsText.length() == 0) {
            sdb.Trace(this, "SetLabels", "DbDirPanel.RadioDirs not found in msg file.");
            RadioDirsText = "The database directories are:";
        }
        
        // The button text has no fallback, so it can be null when the key is missing.
        ButtonText = proxy.getValue("FindFileOrFolderPanel.chooseTitle");

	    sdb.Trace(this, "SetLabels", "exit");
	}
    
    
    @Override
    public void actionPerformed(ActionEvent event) {
        
        TSMFileChooser dirChooser = null;
        
        // Only the chooser button is registered with this listener, under the buttonAction
        // command.
        if (event.getActionCommand().equals(buttonAction)) {
            if (sdb.isWindows()) {
                dirChooser = new TSMFileChooser(null, "");
            }
            else {
                // On non-Windows systems, the chooser is given the value of $inst_userid$. On
                // Windows it is given null.
                dirChooser = new TSMFileChooser(proxy.substitute("$inst_userid$"), "");
            }
            
            dirChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            int rc = dirChooser.showOpenDialog(gui.getFrame());
            
            if (rc == JFileChooser.APPROVE_OPTION) {
                try {
                    // If getCanonicalPath throws, dbFile keeps its earlier value, and that value
                    // is what gets put into the text field.
                    dbFile = dirChooser.getSelectedFile().getCanonicalPath();
                } catch (IOException e) {
                }
                
                jDbFile.setText(dbFile);
                
                sdb.Trace(this, "actionPerformed", "You chose file " + dbFile);

            }  
        }
    }
    
    
    @Override
    public void itemStateChanged(ItemEvent e) {
    	
    	// Both radio buttons report here, and selecting one fires events on both. Checking the
    	// selected state, rather than the event, keeps the result the same whichever event arrives
    	// last.
    	if (jRadioDirs.isSelected()){
    		jDbFile.setEditable(false);
    		jFileChooser.setEnabled(false);
    		jDbDirArea.setEditable(true);
    	}
    	else if (jRadioFile.isSelected()){
    		jDbFile.setEditable(true);
    		jFileChooser.setEnabled(true);
    		jDbDirArea.setEditable(false);
    	}
    	
    }
}
