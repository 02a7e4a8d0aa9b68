/*
 * Builds a four-tab Swing panel that shows the stored program settings, lets the user edit them,
 * and writes them back when saveSettings is called. Each create method reads current values from
 * the Settings singleton into fields and lays them out with a JGoodies FormLayout. In most tabs
 * the rows are appended one at a time, so each row index comes from pb.getRowCount(). Tool path
 * fields are read-only and change only through a file or directory chooser. A rejected choice
 * briefly replaces the field text with an error message on a background thread, while the real
 * value waits in a client property that getValueOf and saveSettings read instead of the text.
 */
package renralix;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.JTextComponent;

import utils.Helper;
import utils.Localizer;

public class SettingsPanel extends JPanel
{
    /**
     * The first seven fields hold tool paths and the default directory and are changed only by
     * choosers. The six Xvid and x264 fields are free text the user types. All are filled from
     * Settings when their tab is built.
     */
    private JTextField m_virtualDubPath,
                       m_xvidRawEncoder,
                       m_x264Encoder,
                       m_oggEnc,
                       m_lameMp3Enc,
                       m_mkvMerge,
                       m_defaultDirectory,
                       
                       m_xvidSinglePass,
                       m_xvid2PassFirst,
                       m_xvid2PassSecond,
                       
                       m_x264SinglePass,
                       m_x2642PassFirst,
                       m_x2642PassSecond,
                       m_deinterlacingFilter;
    
    private JTextArea m_aviSynthFilter;
    
    /**
     * Holds the display names of the installed look and feels. m_lookAndFeelMap turns the chosen
     * name back into the class name that saveSettings stores.
     */
    private JComboBox m_lookAndFeel;
    private JCheckBox m_showToolTips, m_showBorderForScrollPanes;
    
    /**
     * One listener is shared by all six help buttons. It is created on first use in
     * createHelpButtonForReplaceValues.
     */
    private ActionListener m_replaceHelpListener;
    
    private HashMap<String,String> m_lookAndFeelMap;
    /**
     * Client property that holds a field's value while an error message stands in its place.
     */
    private static final String INFORM_VALUE = "informValue";
    
    /**
     * Its selected index is stored as lastSettingsTab and restored by the constructor.
     */
    private JTabbedPane m_tabbedPane;
    
    private JSpinner m_numberOfThreads;
    
    public SettingsPanel()
    {
        // The tabs must all be added before the saved index is applied, or a valid index could
        // still be out of range.
        setLayout( new BorderLayout() );
        
        m_tabbedPane = new JTabbedPane();
        m_tabbedPane.addTab( Localizer.getLocalizer().msg( "settings.files" ), createFilePathPanel() );
        m_tabbedPane.addTab( "Xvid/x264", createVideoCompressionSettingsPanel() );
        m_tabbedPane.addTab( "AviSynth", createAvisynthSettingsPanel() );
        m_tabbedPane.addTab(  Localizer.getLocalizer().msg( "settings.misc" ), createMiscPanel() );
        
        // A missing or non-numeric stored value makes parseInt throw, and an index outside 0 to 3
        // makes setSelectedIndex throw. Both are swallowed, so the first tab stays selected.
        try
        {
            String value = Settings.getInstance().getProperty( "lastSettingsTab" );
            
            int index = Integer.parseInt( value );
            
            m_tabbedPane.setSelectedIndex( index );
        }
        catch( Exception e ){}
        
        add( m_tabbedPane, BorderLayout.CENTER );
    }
    
    /**
     * Rows: 1 and 2 hold the check boxes, 3 is a 10dlu gap, 4 holds the look-and-feel choice, 5 is
     * a gap and 6 holds the thread spinner. Column 1 indents and column 4 takes the extra width.
     */
    private JPanel createMiscPanel()
    {
        String currentLook = Settings.getInstance().getProperty( "lookAndFeel" );
        
        final PanelBuilder pb = new PanelBuilder( new FormLayout( "5dlu,default,5dlu,default:grow", "default,default,10dlu,default,5dlu,default" ) );
        pb.setDefaultDialogBorder();
        
        // If any step fails, such as a missing stored property, the error is printed and the panel
        // is returned holding only the components added before the failure.
        try
        {
            m_lookAndFeel = new JComboBox();
            m_lookAndFeelMap = new HashMap<String,String>();
            
            UIManager.LookAndFeelInfo[] lookAndFeels = UIManager.getInstalledLookAndFeels();
            
            for( int i = 0; i < lookAndFeels.length; i++ )
            {
                // These two are left out and can't be chosen. If the stored class is one of them,
                // no item matches, and the combo box keeps the first item it was given.
                if( lookAndFeels[i].getName().equals( "Metal" ) || lookAndFeels[i].getName().equals( "CDE/Motif" ) )
                    continue;
            
                m_lookAndFeel.addItem( lookAndFeels[i].getName() );
                m_lookAndFeelMap.put( lookAndFeels[i].getName(), lookAndFeels[i].getClassName() );
                
                // Settings stores class names, not display names, so the stored value is matched
                // against getClassName.
                if( currentLook.equals( lookAndFeels[i].getClassName() ) )
                    m_lookAndFeel.setSelectedItem( lookAndFeels[i].getName() );
            }
            
            // A box starts checked only when the stored text is exactly "true". Any other text
            // leaves it clear.
            m_showBorderForScrollPanes = new JCheckBox( Localizer.getLocalizer().msg( "settings.showBorderForScrollPanes" ), Settings.getInstance().getProperty( "showBorderForScrollPanes" ).equals( "true" ) );
            
            m_showToolTips = new JCheckBox( Localizer.getLocalizer().msg( "settings.showToolTips" ), Settings.getInstance().getProperty( "showToolTips" ).equals( "true" ) );
            
            // The spinner is limited to 1 to the number of available processors. A stored value
            // above that, as from a machine with more processors, is shown as the highest one.
            m_numberOfThreads = new JSpinner( new SpinnerNumberModel( Math.min( Integer.parseInt( Settings.getInstance().getProperty( "numberOfThreads" ) ), Runtime.getRuntime().availableProcessors() ), 1, Runtime.getRuntime().availableProcessors(), 1 ) );
            
            // Components are placed by explicit row numbers, so the order of these add calls
            // doesn't matter.
            pb.addLabel( "LookAndFeel:", Helper.cc.xy( 2, 4 ) );
            pb.add( m_lookAndFeel, Helper.cc.xy( 4, 4 ) );
            
            pb.add( m_showBorderForScrollPanes, Helper.cc.xyw( 2, 1, 3 ) );
            pb.add( m_showToolTips, Helper.cc.xyw( 2, 2, 3 ) );
            
            pb.addLabel( Localizer.getLocalizer().msg( "settings.numberOfThreads" ), Helper.cc.xy( 2, 6 ) );
            pb.add( m_numberOfThreads, Helper.cc.xy( 4, 6 ) );
        }
        catch( Throwable t )
        {
            t.printStackTrace();
        }
        
        return pb.getPanel();
    }
    
    private JPanel createAvisynthSettingsPanel()
    {
        // Row 1 holds the filter area, at least 50dlu tall, filled and growing with the dialog.
        // Row 2 is a gap and row 3 holds the deinterlace field.
        final FormLayout layout = new FormLayout( "5dlu,default,5dlu,default:grow,5dlu", "fill:50dlu:grow,5dlu,default" );
        final PanelBuilder pb = new PanelBuilder( layout );
        pb.setDefaultDialogBorder();
        
        m_aviSynthFilter = new JTextArea( Settings.getInstance().getProperty( "aviSynthFilter" ) );
        final JScrollPane scrollPane = new JScrollPane( m_aviSynthFilter );
        m_deinterlacingFilter = new JTextField( Settings.getInstance().getProperty( "deinterlaceFilter" ) );
        
        final JLabel label = pb.addLabel( Localizer.getLocalizer().msg( "settings.avisynth.filter" ), Helper.cc.xy( 2, 1 ) );
        // Keeps the label at the top of the tall first row instead of centred beside the text
        // area.
        label.setVerticalAlignment( JLabel.TOP );
        
        pb.add( scrollPane, Helper.cc.xy( 4, 1 ) );
        pb.addLabel( Localizer.getLocalizer().msg( "settings.avisynth.deinterlace" ), Helper.cc.xy( 2, 3 ) );
        pb.add( m_deinterlacingFilter, Helper.cc.xy( 4, 3 ) );
        
        return pb.getPanel();
    }
    
    private JPanel createVideoCompressionSettingsPanel()
    {
        // Starts with row 1 for the Xvid separator and a 5dlu gap. Each setting row is appended by
        // addVideoCompressionSettingToPanelBuilder.
        final FormLayout layout = new FormLayout( "5dlu,default,5dlu,default:grow,5dlu,default,5dlu", "default,5dlu" );
        
        final PanelBuilder pb = new PanelBuilder( layout );
        pb.setDefaultDialogBorder();
        
        m_xvidSinglePass = new JTextField( Settings.getInstance().getProperty( "xVidSingle" ) );
        m_xvid2PassFirst = new JTextField( Settings.getInstance().getProperty( "xVid2First" ) );
        m_xvid2PassSecond = new JTextField( Settings.getInstance().getProperty( "xVid2Second" ) );
        
        m_x264SinglePass = new JTextField( Settings.getInstance().getProperty( "x264Single" ) );
        m_x2642PassFirst = new JTextField( Settings.getInstance().getProperty( "x2642First" ) );
        m_x2642PassSecond = new JTextField( Settings.getInstance().getProperty( "x2642Second" ) );
        
        pb.addSeparator( Localizer.getLocalizer().msg( "settings.xvid" ), Helper.cc.xyw( 1, 1, 7 ) );
        
        addVideoCompressionSettingToPanelBuilder( layout, pb, "1-pass:", m_xvidSinglePass );
        addVideoCompressionSettingToPanelBuilder( layout, pb, "2-pass First:", m_xvid2PassFirst );
        addVideoCompressionSettingToPanelBuilder( layout, pb, "2-pass Second:", m_xvid2PassSecond );
        
        // The Xvid settings took rows 3 to 5. These appends add row 6 as a gap, row 7 for the x264
        // separator and row 8 as a gap. That makes getRowCount() 8, so getRowCount() - 1 places
        // the separator in row 7, and the x264 settings follow in rows 9 to 11.
        layout.appendRow( RowSpec.decode( "10dlu" ) );
        
        layout.appendRow( RowSpec.decode( "default" ) );
        layout.appendRow( RowSpec.decode( "5dlu" ) );
        
        pb.addSeparator( Localizer.getLocalizer().msg( "settings.x264" ), Helper.cc.xyw( 1, pb.getRowCount() - 1, 7 ) );
        
        addVideoCompressionSettingToPanelBuilder( layout, pb, "1-pass:", m_x264SinglePass );
        addVideoCompressionSettingToPanelBuilder( layout, pb, "2-pass First:", m_x2642PassFirst );
        addVideoCompressionSettingToPanelBuilder( layout, pb, "2-pass Second:", m_x2642PassSecond );
        
        return pb.getPanel();
    }
    
    /**
     * Appends one row, then puts the label, field and help button in columns 2, 4 and 6 of that
     * new last row. The layout passed in must be the builder's own, or getRowCount won't count the
     * appended row.
     */
    private void addVideoCompressionSettingToPanelBuilder( FormLayout layout, PanelBuilder pb, String labelText, JTextField field )
    {
        layout.appendRow( RowSpec.decode( "default" ) );
        
        pb.addLabel( labelText, Helper.cc.xy( 2, pb.getRowCount() ) );
        pb.add( field, Helper.cc.xy( 4, pb.getRowCount() ) );
        pb.add( createHelpButtonForReplaceValues(), Helper.cc.xy( 6, pb.getRowCount() ) );
    }
    
    private JButton createHelpButtonForReplaceValues()
    {
        // Created lazily and kept, so every help button reuses the same listener.
        if( m_replaceHelpListener == null )
        {
            m_replaceHelpListener = new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    showReplaceHelp();
                }
            };
        }
        
        final JButton button = new JButton( Localizer.getLocalizer().msg( "menu.help" ) );
        button.addActionListener( m_replaceHelpListener );
        
        return button;
    }
    
    private void showReplaceHelp()
    {
        // The localized help text is wrapped in a div that uses the label font's name and size, so
        // the dialog text matches the rest of the interface.
        String html = Localizer.getLocalizer().msg( "settings.videoHelp" );
        
        final Font font = UIManager.getFont( "Label.font" );
        
        html = "<html><div style=\"color:#000000;font-family:" + font.getName() + "; font-size:" + font.getSize() + ";\">" + html + "</div></html>";
        
        JEditorPane editorPane = new JEditorPane( "text/html", html );
        // Not opaque, so the dialog background shows behind the text, and read-only, so the help
        // can't be edited.
        editorPane.setOpaque( false );
        editorPane.setEditable( false );
        editorPane.setFont( font );
        
        JOptionPane.showMessageDialog( SettingsPanel.this, editorPane );
    }
    
    /**
     * The layout starts without rows, and each row is appended. Rows 1 to 6 hold the tools, 7 is a
     * 10dlu gap and 8 holds the default directory.
     */
    private JPanel createFilePathPanel()
    {
        final FormLayout layout = new FormLayout( "5dlu,default,5dlu,default:grow,5dlu,default" );
        final PanelBuilder pb = new PanelBuilder( layout );
        pb.setDefaultDialogBorder();
        
        m_virtualDubPath = new JTextField( Settings.getInstance().getFilePathAsString( "virtualDub" ) );
        m_xvidRawEncoder = new JTextField( Settings.getInstance().getFilePathAsString( "xvidRawEnc" ) );
        m_x264Encoder = new JTextField( Settings.getInstance().getFilePathAsString( "x264Enc" ) );
        m_oggEnc = new JTextField( Settings.getInstance().getFilePathAsString( "oggEnc" ) );
        m_lameMp3Enc = new JTextField( Settings.getInstance().getFilePathAsString( "lameMp3" ) );
        m_mkvMerge = new JTextField( Settings.getInstance().getFilePathAsString( "mkvMerge" ) );
        m_defaultDirectory = new JTextField( Settings.getInstance().getFilePathAsString( "defaultDirectory" ) );
        // The directory changes only through the selection button. The background is reset to the
        // normal text field colour so the read-only field doesn't take the look of a disabled one.
        m_defaultDirectory.setEditable( false );
        m_defaultDirectory.setBackground( UIManager.getColor( "TextField.background" ) );
        
        final JButton pathSelection = new JButton( Localizer.getLocalizer().msg( "selection" ) );
        pathSelection.addActionListener( new ActionListener()
        {
            // Each button keeps its own message thread so it can cut short its own message.
            private Thread mInformThread;
        
            public void actionPerformed( ActionEvent e )
            {
                // An interrupt ends the thread's sleep early, so the old message restores the real
                // value before a new one can start.
                if( ( mInformThread != null ) && mInformThread.isAlive() )
                {
                    mInformThread.interrupt();
                }
            
                File directory = Helper.chooseDirectory();
                
                // Cancelling the chooser gives null and shows the error message too. The previous
                // directory is kept in both cases.
                if( ( directory != null ) && directory.isDirectory() )
                {
                    m_defaultDirectory.setText( directory.getAbsolutePath() );
                }
                else
                {
                    // getValueOf is used so that, if a message is still showing, the saved real
                    // value is kept rather than the message text.
                    mInformThread = createAndStartInformThread( m_defaultDirectory, Localizer.getLocalizer().msg( "error.noDirectory" ), getValueOf( m_defaultDirectory ) );
                }
            }
        });
        
        addFileSelectionToPanelBuilder( layout, pb, "VirtualDub:", m_virtualDubPath, "virtualdub" );
        addFileSelectionToPanelBuilder( layout, pb, "Xvid_encraw:", m_xvidRawEncoder, "xvid_encraw" );
        addFileSelectionToPanelBuilder( layout, pb, "x264:", m_x264Encoder, "x264" );
        addFileSelectionToPanelBuilder( layout, pb, "OggEnc:", m_oggEnc, "oggenc" );
        addFileSelectionToPanelBuilder( layout, pb, "Lame:", m_lameMp3Enc, "lame" );
        addFileSelectionToPanelBuilder( layout, pb, "MkvMerge:", m_mkvMerge, "mkvmerge" );
        
        layout.appendRow( RowSpec.decode( "10dlu" ) );
        
        layout.appendRow( RowSpec.decode( "default" ) );
        pb.addLabel( Localizer.getLocalizer().msg( "settings.defaultDirectory" ), Helper.cc.xy( 2, pb.getRowCount() ) );
        pb.add( m_defaultDirectory, Helper.cc.xy( 4, pb.getRowCount() ) );
        pb.add( pathSelection, Helper.cc.xy( 6, pb.getRowCount() ) );
        
        return pb.getPanel();
    }
    
    /**
     * While an error message stands in a field, the field's value is the one the message replaced.
     */
    private static String getValueOf( JTextComponent textComponent )
    {
        Object value = textComponent.getClientProperty( INFORM_VALUE );
        // A null property means no message is showing, so the visible text is the value.
        return value != null ? (String) value : textComponent.getText();
    }
    
    /**
     * Shows message in the field on the NOT_VALID_COLOR background for 5000 ms, then restores the
     * normal background and currentValue and clears the client property. An interrupt only
     * shortens the wait, and the restore still runs. The started thread is returned so the caller
     * can interrupt it on the next click.
     */
    private Thread createAndStartInformThread( final JTextComponent textComponent, final String message, final String currentValue )
    {
        // Stored before the thread starts, because the thread replaces the text at once, and
        // getValueOf and saveSettings must still see the real value.
        textComponent.putClientProperty( INFORM_VALUE, currentValue );
        Thread inform = new Thread( "user inform" )
        {
            public void run()
            {
                textComponent.setBackground( RenraLix.NOT_VALID_COLOR );
                textComponent.setText( message );

                try { sleep( 5000 ); } catch( InterruptedException e ) {}
                
                textComponent.setBackground( UIManager.getColor( "TextField.background" ) );
                textComponent.setText( currentValue );
                textComponent.putClientProperty( INFORM_VALUE, null );
            }
        };
        
        inform.start();
        
        return inform;
    }
    
    /**
     * Appends a row with label, read-only field and selection button. match is the lower-case name
     * prefix the chosen executable must have.
     */
    private void addFileSelectionToPanelBuilder( FormLayout layout, PanelBuilder pb, String labelText, JTextField field, String match )
    {
        layout.appendRow( RowSpec.decode( "default" ) );
        
        field.setEditable( false );
        field.setBackground( UIManager.getColor( "TextField.background" ) );
        
        pb.addLabel( labelText, Helper.cc.xy( 2, pb.getRowCount() ) );
        pb.add( field, Helper.cc.xy( 4, pb.getRowCount() ) );
        pb.add( createSelectButtonFor( field, labelText, match ), Helper.cc.xy( 6, pb.getRowCount() ) );
    }
    
    private JButton createSelectButtonFor( final JTextField field, final String title, final String match )
    {
        final JButton select = new JButton( Localizer.getLocalizer().msg( "selection" ) );
        select.addActionListener( new ActionListener()
        {
            private Thread mInformThread;
            public void actionPerformed( ActionEvent e )
            {
                // This cuts short the previous message so it restores the field before the chooser
                // opens.
                if( ( mInformThread != null ) && mInformThread.isAlive() )
                {
                    mInformThread.interrupt();
                }

                // selectFile returns the current value on cancel, the new path on a valid choice,
                // and null when the file is rejected.
                String test = selectFile( title, match, getValueOf( field ) );
                // Example: with match "mkvmerge", choosing MKVMerge.exe passes because the name is
                // lower-cased before the check. Choosing notepad.exe returns null and shows the
                // wrong-file message.
                if( test != null )
                {
                    field.setText( test );
                }
                else
                {
                    mInformThread = createAndStartInformThread
                    (
                        field,
                        Localizer.getLocalizer().msg( "error.wrongFile" ),
                        getValueOf( field )
                    );
                }
            }
        });
        
        return select;
    }
    
    private String selectFile( String title, String match, String currentValue )
    {
        final JFileChooser chooser = new JFileChooser();
        // An existing file is preselected. An empty value or one that is not an existing file
        // opens the chooser in the directory named by the ProgramFiles environment variable.
        if( ( currentValue != null ) && ( currentValue.length() > 0 ) )
        {
            File test = new File( currentValue );
            
            if( test.isFile() )
                chooser.setSelectedFile( test );
            else
                chooser.setCurrentDirectory( new File( System.getenv( "ProgramFiles" ) ) );
        }
        else
        {
            chooser.setCurrentDirectory( new File( System.getenv( "ProgramFiles" ) ) );
        }
        
        chooser.setDialogType( JFileChooser.OPEN_DIALOG );
        chooser.setMultiSelectionEnabled( false );
        chooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
        // Directories are accepted so the user can browse into them. Files are listed only when
        // their name ends in .exe, in any case.
        chooser.setFileFilter( new FileFilter()
        {
            public String getDescription() { return "*.exe"; }
            
            public boolean accept( File f )
            {
                if( f.isDirectory() ||
                    f.getName().toLowerCase().endsWith( ".exe" ) )
                    return true;
                    
                return false;
            }
        });
        
        // The label text ends in a colon, which is dropped. For example, "x264:" becomes "x264"
        // followed by a space and the lower-cased selection text. Cancelling keeps the current
        // value.
        if( chooser.showDialog( this, title.substring( 0, title.length() - 1 ) + " " + Localizer.getLocalizer().msg( "selection" ).toLowerCase() ) != JFileChooser.APPROVE_OPTION )
            return currentValue;
        
        // The filter only limits the listing, so the result is checked again. The lower-cased name
        // must start with match and end with .exe.
        if( chooser.getSelectedFile() != null && chooser.getSelectedFile().getName().toLowerCase().startsWith( match ) && chooser.getSelectedFile().getName().toLowerCase().endsWith( ".exe" ) )
        {
            return chooser.getSelectedFile().getAbsolutePath();
        }
        
        return null;
    }
    
    /**
     * Writes every field back to Settings and then applies the border and tooltip choices at once.
     * Path fields go through getValueOf so a message still on screen is never stored. The encoder
     * and filter fields are stored as typed.
     */
    public void saveSettings()
    {
        Settings.getInstance().setProperty( "virtualDub", getValueOf( m_virtualDubPath ) );
        Settings.getInstance().setProperty( "xvidRawEnc", getValueOf( m_xvidRawEncoder ) );
        Settings.getInstance().setProperty( "x264Enc", getValueOf( m_x264Encoder ) );
        Settings.getInstance().setProperty( "oggEnc", getValueOf( m_oggEnc ) );
        Settings.getInstance().setProperty( "lameMp3", getValueOf( m_lameMp3Enc ) );
        Settings.getInstance().setProperty( "mkvMerge", getValueOf( m_mkvMerge ) );
        Settings.getInstance().setProperty( "defaultDirectory", getValueOf( m_defaultDirectory ) );
        
        Settings.getInstance().setProperty( "xVidSingle", m_xvidSinglePass.getText() );
        Settings.getInstance().setProperty( "xVid2First", m_xvid2PassFirst.getText() );
        Settings.getInstance().setProperty( "xVid2Second", m_xvid2PassSecond.getText() );
        
        Settings.getInstance().setProperty( "x264Single", m_x264SinglePass.getText() );
        Settings.getInstance().setProperty( "x2642First", m_x2642PassFirst.getText() );
        Settings.getInstance().setProperty( "x2642Second", m_x2642PassSecond.getText() );
        
        Settings.getInstance().setProperty( "aviSynthFilter", m_aviSynthFilter.getText() );
        Settings.getInstance().setProperty( "deinterlaceFilter", m_deinterlacingFilter.getText() );
        // Stores the class name mapped from the selected display name. The look and feel is only
        // recorded here, not switched.
        Settings.getInstance().setProperty( "lookAndFeel", m_lookAndFeelMap.get( m_lookAndFeel.getSelectedItem() ) );
        // Read back by the constructor to reopen the same tab next time.
        Settings.getInstance().setProperty( "lastSettingsTab", String.valueOf( m_tabbedPane.getSelectedIndex() ) );
        Settings.getInstance().setProperty( "showBorderForScrollPanes", String.valueOf( m_showBorderForScrollPanes.isSelected() ) );
        Settings.getInstance().setProperty( "showToolTips", String.valueOf( m_showToolTips.isSelected() ) );
        // The spinner holds an Integer, so this stores decimal text that createMiscPanel parses
        // back with Integer.parseInt.
        Settings.getInstance().setProperty( "numberOfThreads", String.valueOf( m_numberOfThreads.getValue() ) );
        
        Helper.updateVisibilityOfScrollPaneBoders( m_showBorderForScrollPanes.isSelected() );
        
        // Reads back the value stored just above, so tooltips are turned on or off for the whole
        // application at once.
        ToolTipManager.sharedInstance().setEnabled( Settings.getInstance().getProperty( "showToolTips" ).equals( "true" ) );
    }
}
