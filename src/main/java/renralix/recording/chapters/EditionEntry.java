/*
 * Shows an editable, scrollable list of chapter panels for a recording and turns them into a
 * chapter XML file, a keyframe list file and a zone option string. Chapters are appended by the
 * add button or by loadSettings, removed through removeChapter, and kept in mChapterList in
 * display order, which is also the order they are written in. createChapterFile maps each chapter
 * start (a cut number ending in a dot, a source frame number, or the link marker) to a frame in
 * the cut output and converts frames to timestamps at a fixed 25 frames per second. The focus and
 * clipboard methods forward each request to the chapter that holds or owns the component, and
 * validateEntries adds a cut-range test to the chapters' own checks.
 */
package renralix.recording.chapters;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import renralix.RenraLix;
import renralix.recording.Recording;
import renralix.recording.cut.Cut;
import renralix.recording.cut.CutGroup;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import utils.FocusSelectable;
import utils.Helper;
import utils.IconLoader;
import utils.Localizer;
import utils.TextFieldFactory;

public class EditionEntry extends JPanel implements FocusSelectable {

    /**
     * Layout of the inner chapter panel; addChapter appends one row to it for each chapter, below
     * the separator row and the gap row.
     */
    private FormLayout mLayout;
    /**
     * Chapters in display order; these 0-based positions are what createChapterFile and
     * getStartFrameForChapterIndex use to find the following chapter.
     */
    private ArrayList<Chapter> mChapterList;
    private PanelBuilder mPb;
    /**
     * Number of cuts handed to each new chapter; starts at 1 and is replaced by loadSettings and
     * updateCutSelection.
     */
    private int mCutCount;
    /**
     * Zone option text built by the most recent createChapterFile run, empty before that.
     */
    private String mZoneOptions;
    /**
     * Supplies the clipboard-tracking focus listener attached to each chapter's components.
     */
    private Recording mParent;
    private JButton mAddChapter;

    public EditionEntry(Recording parent) {
        mParent = parent;
        setOpaque(false);
        mZoneOptions = "";
        mCutCount = 1;
        // Outer form: the scroll pane fills the growing row 1 across all three columns, row 2 is a
        // 5dlu gap, and the add button sits in row 3, column 1.
        PanelBuilder main = new PanelBuilder(new FormLayout("default,default:grow,5dlu", "fill:default:grow,5dlu,default"), this);

        // Inner form: row 1 holds the separator across all four columns and row 2 is a gap, so
        // chapters start at row 3, between the 5dlu side margins.
        mLayout = new FormLayout("5dlu,default:grow,default,5dlu", "default,5dlu");
        mPb = new PanelBuilder(mLayout);

        mChapterList = new ArrayList<Chapter>();

        mPb.addSeparator(Localizer.getLocalizer().msg("chapters"), Helper.cc.xyw(1, 1, 4));

        mAddChapter = new JButton(Localizer.getLocalizer().msg("chapters.add"));
        mAddChapter.setIcon(IconLoader.loadIcon("chapter-add"));
        TextFieldFactory.addComponentToAutoScrollFocusListener(mAddChapter);
        mAddChapter.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                addChapter();
            }
        });

        // Only the inner panel scrolls; the pane and its viewport are both transparent so the
        // background shows through, as with setOpaque(false) above.
        JScrollPane scrollPane = new JScrollPane(mPb.getPanel());
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        Helper.addBorderListenerToScrollPane(scrollPane);

        main.add(scrollPane, Helper.cc.xyw(1, 1, 3));
        main.add(mAddChapter, Helper.cc.xy(1, 3));

    }

    /**
     * The cut count is stored before the loop because each addChapter passes mCutCount to the new
     * Chapter. Chapters from settings are appended after any already present, and their settings
     * are read by 0-based index.
     */
    public void loadSettings(int cutCount, Recording parentRecording) {
        mCutCount = cutCount;
        for (int i = 0; i < parentRecording.getChapterCountFromSettings(); i++) {
            addChapter().setChapterSettings(parentRecording.getChapterSettingsForChapterFromSettings(i));
        }
    }

    /**
     * Appends a layout row and places the chapter in columns 2-3 of it, since getRowCount then
     * names the row just appended. It also registers the chapter's components with the parent's
     * clipboard tracking and returns the chapter so loadSettings can fill it.
     */
    private Chapter addChapter() {
        Chapter chapter = new Chapter(mCutCount, this);
        mChapterList.add(chapter);
        chapter.addComponentsToFocusListener(mParent.getClipboardTracking());
        mLayout.appendRow(RowSpec.decode("default"));
        mPb.add(chapter, CC.xyw(2, mPb.getRowCount(), 2));
        updateUI();
        return chapter;
    }

    /**
     * Drops the chapter from the list, searching from the end and stopping at the first match,
     * then removes the equal component from the inner panel.
     */
    void removeChapter(Chapter chapter) {
        JPanel panel = mPb.getPanel();
        Component[] components = panel.getComponents();
        Chapter testChap;
        for (int i = mChapterList.size() - 1; i >= 0; i--) {
            testChap = mChapterList.get(i);
            if (!testChap.equals(chapter)) {
                continue;
            }
            // The clipboard-tracking listener is detached only when this chapter currently reports
            // a focused component.
            if (testChap.getCurrentFocusedComponent() != null) {
                testChap.removeComponentsFromFocusListener(mParent.getClipboardTracking());
            }
            mChapterList.remove(i);
            break;
        }

        for (int i = 0; i < components.length; i++) {
            if (components[i].equals(chapter)) {
                panel.remove(i);
                break;
            }
        }
        updateUI();
    }

    /**
     * Stores the count so chapters added later get it too, then passes it to each existing
     * chapter.
     */
    public void updateCutSelection(int count) {
        mCutCount = count;
        for (Chapter chap : mChapterList) {
            chap.updateCutSelection(count);
        }
    }

    int getCutCount() {
        return mCutCount;
    }

    public int getChapterCount() {
        return mChapterList.size();
    }

    //chapter index starts with 1!!!
    public String getChapterSettingsForChapter(int index) {
        // The scan amounts to reading position index - 1: index 1 gives the first chapter, and 0,
        // negative values or values past the end return null.
        for (int i = 0; i < mChapterList.size(); i++) {
            if (i == index - 1) {
                return mChapterList.get(i).getChapterSettings();
            }
        }
        return null;
    }

    public void updateLookAndFeel() {
        SwingUtilities.updateComponentTreeUI(this);
        for (Chapter chapter : mChapterList) {
            chapter.updateLookAndFeel();
        }
    }

    public boolean hasChapters() {
        return !mChapterList.isEmpty();
    }

    /**
     * Writes video + "-chapters.xml" and video + ".qpfile". Each chapter becomes one ChapterAtom.
     * A frame-based chapter runs from its own output start to the next chapter's start, and the
     * last one runs to the end of the final cut. With no chapters, no file is written and the zone
     * options stay empty.
     */
    public void createChapterFile(CutGroup group, String video) {
        mZoneOptions = "";
        if (mChapterList.isEmpty()) {
            return;
        }
        File qpFile = new File(video + ".qpfile");
        File chapterFile = new File(video + "-chapters.xml");
        // Old files are deleted first because opening a RandomAccessFile in rw mode does not
        // truncate, so a shorter new file would keep the old trailing bytes.
        if (qpFile.isFile()) {
            qpFile.delete();
        }
        if (chapterFile.isFile()) {
            chapterFile.delete();
        }
        try (RandomAccessFile qpfile = new RandomAccessFile(qpFile, "rw");
            RandomAccessFile write = new RandomAccessFile(chapterFile, "rw")) {
            write.writeBytes("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
            write.writeBytes("<!-- <!DOCTYPE Tags SYSTEM \"matroskatags.dtd\"> -->\r\n");
            write.writeBytes("<Chapters>\r\n");
            write.writeBytes("  <EditionEntry>\r\n");
            write.writeBytes("  <EditionFlagHidden>0</EditionFlagHidden>\r\n");
            write.writeBytes("  <EditionFlagDefault>0</EditionFlagDefault>\r\n");
            write.writeBytes("  <EditionFlagOrdered>1</EditionFlagOrdered>\r\n");
            // Random edition UID from 0 up to below 10^10, cast to long.
            write.writeBytes("  <EditionUID>" + (long) (Math.random() * 10000000000.0) + "</EditionUID>\r\n");
            for (int i = 0; i < mChapterList.size(); i++) {
                Chapter chap = mChapterList.get(i);
                String start = chap.getStart();
                write.writeBytes("    <ChapterAtom>\r\n");
                // A start containing a dot is a 1-based cut number: "2." selects cut index 1,
                // whose output start is the summed length of cut 0.
                if (start.indexOf(".") != -1) {
                    int index = Integer.parseInt(start.substring(0, start.indexOf(".")).trim()) - 1;
                    int startFrame = getResultStartFrame(group, index);
                    //last chapter
                    int endFrame = getStartFrameForChapterIndex(group, i + 1);
                    // -1 comes back when no later chapter yields a frame; the end then becomes the
                    // total output length, e.g. 200 for cuts 100-199 and 300-399.
                    if (endFrame == -1) {
                        endFrame = getResultEndFrame(group, group.getCutCount() - 1);
                    }
                    write.writeBytes("      <ChapterTimeStart>" + getTimeForFrame(startFrame, 25) + "</ChapterTimeStart>\r\n");
                    write.writeBytes("      <ChapterTimeEnd>" + getTimeForFrame(endFrame, 25) + "</ChapterTimeEnd>\r\n");
                    // Each frame start adds "frame,w,1.0,K" after a leading " -zones ", with
                    // slashes between entries: starts 0 and 100 give " -zones
                    // 0,w,1.0,K/100,w,1.0,K".
                    if(mZoneOptions.length() == 0){
                        mZoneOptions = " -zones ";
                    }
                    else{
                        mZoneOptions += "/";
                    }
                    mZoneOptions += (startFrame + ",w,1.0,K");
                    // The same start frame is listed in the qpfile as type I, one line for each
                    // frame-based chapter.
                    qpfile.writeBytes(startFrame + " I -1\r\n");
                } else if (start.equals(Chapter.LINK)) {
                    // A linked chapter starts at zero, ends at its own duration and points to
                    // another segment by its hex UID. It adds nothing to the zone options or the
                    // qpfile.
                    write.writeBytes("      <ChapterTimeStart>00:00:00.000000000</ChapterTimeStart>\r\n");
                    write.writeBytes("      <ChapterTimeEnd>" + chap.getDuration() + "</ChapterTimeEnd>\r\n");
                    write.writeBytes("      <ChapterSegmentUID format=\"hex\">\r\n");
                    write.writeBytes("        " + chap.getSegmentUID() + "\r\n");
                    write.writeBytes("      </ChapterSegmentUID>\r\n");
                } else {
                    try {
                        // Otherwise the start is read as a source frame number and mapped into the
                        // output. If it does not parse, the catch below leaves the atom without
                        // times, a zone entry or a qpfile line.
                        int startFrame = getResultStartFrameFromFrame(group, Integer.parseInt(start.trim()));
                        int endFrame = getStartFrameForChapterIndex(group, i + 1);
                        //last chapter
                        if (endFrame == -1) {
                            endFrame = getResultEndFrame(group, group.getCutCount() - 1);
                        }
                        write.writeBytes("      <ChapterTimeStart>" + getTimeForFrame(startFrame, 25) + "</ChapterTimeStart>\r\n");
                        write.writeBytes("      <ChapterTimeEnd>" + getTimeForFrame(endFrame, 25) + "</ChapterTimeEnd>\r\n");
                        if(mZoneOptions.length() == 0){
                            mZoneOptions = " -zones ";
                        }
                        else{
                            mZoneOptions += "/";
                        }
                        mZoneOptions += (startFrame + ",w,1.0,K");
                        qpfile.writeBytes(startFrame + " I -1\r\n");
                    } catch (Exception e) {
                    }
                }
                write.writeBytes("      <ChapterFlagEnabled>1</ChapterFlagEnabled>\r\n");
                write.writeBytes("      <ChapterFlagHidden>0</ChapterFlagHidden>\r\n");
                // Chapter UID is a random value from 0 to 10^8, rounded.
                write.writeBytes("      <ChapterUID>" + Math.round((Math.random() * 100000000)) + "</ChapterUID>\r\n");
                write.writeBytes("      <ChapterDisplay>\r\n");
                // writeBytes keeps only the low byte of each char, so the title alone is encoded
                // as UTF-8 bytes to keep non-ASCII titles intact.
                write.write(("        <ChapterString>" + escapeXml(chap.getTitle()) + "</ChapterString>\r\n").getBytes("UTF-8"));
                write.writeBytes("        <ChapterLanguage>und</ChapterLanguage>\r\n");
                write.writeBytes("      </ChapterDisplay>\r\n");
                write.writeBytes("    </ChapterAtom>\r\n");
            }
            write.writeBytes("  </EditionEntry>\r\n");
            write.writeBytes("</Chapters>\r\n");

        } catch (Exception e) {
            // Any failure is printed and rethrown unchecked; try-with-resources has already closed
            // both files by then.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    // escapes markup characters so a chapter title cannot break the XML structure
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        // Ampersands are replaced first so the entities made by the later replacements are not
        // escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Returns the output start frame of the chapter at this 0-based position, which serves as the
     * end of the chapter before it. -1 means no frame: the position is past the list, the start
     * does not parse, or a linked chapter is last. A linked chapter in the middle takes the start
     * of the chapter after it, recursing through consecutive links.
     */
    private int getStartFrameForChapterIndex(CutGroup group, int chapterIndex) {
        if (chapterIndex < mChapterList.size()) {
            Chapter chap = mChapterList.get(chapterIndex);
            String start = chap.getStart();
            if (start.indexOf(".") != -1) {
                int cutIndex = Integer.parseInt(start.substring(0, start.indexOf(".")).trim()) - 1;
                return getResultStartFrame(group, cutIndex);
            } else if (start.equals(Chapter.LINK)) {
                int startFrame = -1;
                if (chapterIndex != mChapterList.size() - 1) {
                    startFrame = getStartFrameForChapterIndex(group, chapterIndex + 1);
                }
                return startFrame;
            } else {
                // A start that is no number has no frame, like a linked chapter at the end.
                try {
                    return getResultStartFrameFromFrame(group, Integer.parseInt(start.trim()));
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        } else {
            return -1;
        }
    }

    /**
     * Converts at the given rate and rounds to whole milliseconds: frame 3725 at 25 fps is 149000
     * ms, formatted as 00:02:29.000000000.
     */
    private String getTimeForFrame(int frame, double fps) {
        long msec = Math.round((frame / fps) * 1000.0);
        return getTimeStringForValue(msec);
    }

    /**
     * Splits milliseconds into zero-padded hours, minutes, seconds and milliseconds, then appends
     * six zeros so the fraction has nine digits. Hours are not capped.
     */
    private String getTimeStringForValue(long mSec) {
        DecimalFormat form = new DecimalFormat("00");
        DecimalFormat form2 = new DecimalFormat("000");

        return form.format(mSec / (3600 * 1000)) + ":" + form.format((mSec % (3600 * 1000)) / (60 * 1000)) + ":" + form.format(((mSec % (3600 * 1000)) % (60 * 1000)) / 1000) + "." + form2.format(((mSec % (3600 * 1000)) % (60 * 1000)) % 1000) + "000000";
    }

    /**
     * Sums the inclusive lengths of cuts 0 through index, giving the output frame just past that
     * cut's end: cuts 100-199 and 300-399 with index 1 give 100 + 100 = 200.
     */
    private int getResultEndFrame(CutGroup group, int index) {
        int endFrame = 0;
        for (int i = 0; i <= index; i++) {
            Cut cut = group.getCut(i);
            endFrame += (cut.getEndAsInt() - cut.getStartAsInt()) + 1;
        }
        return endFrame;
    }

    /**
     * Sums the inclusive lengths of the cuts before index, which is where that cut begins in the
     * output: index 0 gives 0, and index 1 after a cut 100-199 gives 100.
     */
    private int getResultStartFrame(CutGroup group, int index) {
        int startFrame = 0;
        for (int i = 0; i < index; i++) {
            Cut cut = group.getCut(i);
            startFrame += (cut.getEndAsInt() - cut.getStartAsInt()) + 1;
        }
        return startFrame;
    }

    /**
     * Maps a source frame number to its position in the cut output. Lengths of earlier cuts are
     * summed, then the offset into the first cut ending at or after the frame is added. Example:
     * cuts 100-199 and 300-399 with frame 310 give 100 + 10 = 110. A frame beyond every cut yields
     * the total output length.
     */
    private int getResultStartFrameFromFrame(CutGroup group, int frame) {
        int startFrame = 0;
        for (int i = 0; i < group.getCutCount(); i++) {
            Cut cut = group.getCut(i);
            if (cut.getEndAsInt() >= frame) {
                startFrame += frame - cut.getStartAsInt();
                break;
            }
            startFrame += (cut.getEndAsInt() - cut.getStartAsInt()) + 1;
        }
        return startFrame;
    }

    /**
     * Meaningful only after createChapterFile; empty when there were no chapters or none had a
     * frame start.
     */
    public String getZoneOptions() {
        return mZoneOptions;
    }

    @Override
    public void addComponentsToFocusListener(FocusListener focusListener) {
        for (Chapter chap : mChapterList) {
            chap.addComponentsToFocusListener(focusListener);
        }
    }

    @Override
    public JComponent getCurrentFocusedComponent() {
        for (Chapter chap : mChapterList) {
            if (chap.getCurrentFocusedComponent() != null) {
                return chap.getCurrentFocusedComponent();
            }
        }
        return null;
    }

    @Override
    public boolean isMyComponent(Component c) {
        for (Chapter chap : mChapterList) {
            if (chap.isMyComponent(c)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void removeComponentsFromFocusListener(FocusListener focusListener) {
        for (Chapter chap : mChapterList) {
            chap.removeComponentsFromFocusListener(focusListener);
        }
    }

    @Override
    public boolean requestFocusForNextComponent() {
        for (int i = 0; i < mChapterList.size(); i++) {
            if (mChapterList.get(i).getCurrentFocusedComponent() != null) {
                for(int j = i + 1; j < mChapterList.size(); j++){
                    if (mChapterList.get(j).isIntegerStart()) {
                        if (mChapterList.get(j).requestFocusForNextComponent()) {
                            return true;
                        }
                    }
                }
                //we continue here only if we werent able to get the next focused component of a chapter
                if (i < mChapterList.size() - 1) {
                    if (mChapterList.get(i + 1).requestFocusForNextComponent()) {
                        return true;
                    }
                }
                if (i == mChapterList.size() - 1) {
                    return false;
                }
            }
        }
        //no chapter took over the focus -> we start from beginning
        for (int i = 0; i < mChapterList.size(); i++) {
            if (mChapterList.get(i).isIntegerStart()) {
                if (mChapterList.get(i).requestFocusForNextComponent()) {
                    return true;
                }
            }
        }
        if(!mChapterList.isEmpty()){
            mChapterList.get(0).requestFocusForNextComponent();
        }
        return false;
    }

    @Override
    public void resetCurrentFocusedBackground() {
        for (Chapter chap : mChapterList) {
            if (chap.getCurrentFocusedComponent() != null) {
                chap.resetCurrentFocusedBackground();
                break;
            }
        }
    }

    @Override
    public void setCurrentFocusedBackground(Color color) {
        for (Chapter chap : mChapterList) {
            if (chap.getCurrentFocusedComponent() != null) {
                chap.setCurrentFocusedBackground(color);
                break;
            }
        }
    }

    @Override
    public void setCurrentFocusedComponent(Component c) {
        // This does not stop at the first match: every chapter that claims the component is told.
        for (Chapter chap : mChapterList) {
            if (chap.isMyComponent(c)) {
                chap.setCurrentFocusedComponent(c);
            }
        }
    }

    @Override
    public void setValueToCliboardContent(String value) {
        for (Chapter chap : mChapterList) {
            if (chap.getCurrentFocusedComponent() != null) {
                chap.setValueToCliboardContent(value);
                break;
            }
        }
    }

    @Override
    public void setEnabled(boolean value) {
        // The add button is switched together with every chapter's inputs.
        mAddChapter.setEnabled(value);
        for (Chapter chap : mChapterList) {
            chap.setEnabled(value);
        }
    }

    /**
     * Each chapter's background is reset and its own check is combined with Math.max, so the
     * larger state value wins. A start that parses as an integer frame must also lie inside a cut
     * of the group; otherwise the chapter is marked with NOT_VALID_COLOR and the result is set to
     * IS_NOT_VALID. With a null group, nothing is checked and IS_VALID is returned.
     */
    public int validateEntries(CutGroup cutGroup) {
        int validState = RenraLix.IS_VALID;
        if (cutGroup != null) {
            for(Chapter chap : mChapterList){
                chap.resetBackground();
                validState = Math.max(validState, chap.validateEntries());
                try{
                    // Cut-number and link starts throw here and skip the range test.
                    int test = Integer.parseInt(chap.getStart());
                    if(!cutGroup.isInCut(test)){
                        chap.setCurrentFocusedBackground(RenraLix.NOT_VALID_COLOR);
                        validState = RenraLix.IS_NOT_VALID;
                    }
                }
                catch(NumberFormatException e){}
            }
        }
        return validState;
    }
}
