/*
 * Writes a video file and a caption file beside it in a temporary folder, lets CaptionManager find
 * the caption from the video's path, parses it, and asks which text shows at given times. The
 * calls must come in that order: isCaptionFileExist picks the file and reports its type, parse(0)
 * reads it and returns the entry count, and only then do getCaptionIndex and getCaption answer.
 * The tests cover SMI with two languages and colours, SRT, ASS, SBV, a video without a matching
 * caption, and EUC-KR text.
 */
package com.zaldeno.htmlparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each caption format through CaptionManager, the way the player's SmiParseThread and updateCaption use it. */
@RunWith(RobolectricTestRunner.class)
public class CaptionManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit makes a new test object for each test, so this manager starts fresh in every test;
     * only sbv reuses it for a second file.
     */
    private final CaptionManager mSmi = new CaptionManager();

    /** Writes the video and its caption file beside it; returns the video's path. */
    private String video(String captionName, String caption, String charset) throws Exception {
        File dir = tmp.newFolder();
        File movie = new File(dir, "Movie.mp4");
        Files.write(movie.toPath(), new byte[16]);
        // With a null captionName the video stays alone in its folder and the caption text is
        // ignored.
        if (captionName != null)
            Files.write(new File(dir, captionName).toPath(), caption.getBytes(Charset.forName(charset)));
        return movie.getAbsolutePath();
    }

    /** The caption shown at ms, or null when none is shown (the player then keeps the display as it is). */
    private String at(long ms) {
        // Clears where the last lookup ended, so each time is found on its own rather than
        // searched forward from the previous position.
        mSmi.resetCaption();
        int i = mSmi.getCaptionIndex(ms);
        // A negative index means no entry applies at that time.
        return i < 0 ? null : mSmi.getCaption(i);
    }

    private static final String SMI = "<SAMI>\n<HEAD>\n<STYLE TYPE=\"text/css\">\n<!--\n"
            + "P { margin-left:8pt; font-size:20pt; }\n.KRCC { Name:Korean; lang:ko-KR; }\n"
            + ".ENCC { Name:English; lang:en-US; }\n-->\n</STYLE>\n</HEAD>\n<BODY>\n"
            + "<SYNC Start=1000><P Class=KRCC>안녕<br>하세요\n"
            + "<SYNC Start=1000><P Class=ENCC><font color=\"lightgreen\">Hello</font>\n"
            + "<SYNC Start=3000><P Class=KRCC>&nbsp;\n"
            + "<SYNC Start=3000><P Class=ENCC>&nbsp;\n"
            + "</BODY>\n</SAMI>\n";

    @Test
    public void smiWithTwoLanguagesAndFontColour() throws Exception {
        // The caption movie.smi differs in case from Movie.mp4 and is still found, as MOVIE.SRT is
        // in the srt test.
        assertEquals(CaptionManager.CAPTION_TYPE_SMI, mSmi.isCaptionFileExist(video("movie.smi", SMI, "UTF-8")));
        // One entry per SYNC, four in all; setClass("KRCC") below lands on index 1 of the three
        // classes.
        assertEquals(4, mSmi.parse(0));
        assertEquals(3, mSmi.getClassCount());
        // Before the first SYNC at 1000 ms there is no entry at all, so the result is null rather
        // than an empty string.
        assertNull(at(500));
        // all languages: the higher class first, the lower one after a <BR>
        assertEquals("<FONT COLOR=\"#90ee90\">Hello</FONT><BR>안녕<BR>하세요\n", at(1500));
        // The &nbsp; turns into a plain space, so the 3000 ms blocks blank the display instead of
        // leaving the earlier lines up.
        assertEquals(" \n", at(3500));
        mSmi.setClass("KRCC");
        assertEquals(1, mSmi.getClassIndex());
        // With one class chosen, only that class's text is returned.
        assertEquals("안녕<BR>하세요\n", at(1500));
    }

    @Test
    public void smiFontsNeverClosedAndBadSync() throws Exception {
        // Covers a hidden attribute, single quotes, a colour without # and an extra face
        // attribute, while Start=x1 is not a number.
        String smi = "<SAMI><BODY>\n<SYNC Start=1000><P Class=KRCC hidden><font color='red'>A<font color=00ff00>B\n"
                + "<SYNC Start=x1><P Class=KRCC>dropped\n"
                + "<SYNC Start=2000><P Class=KRCC><FONT face=Arial color=\"#0000ff\" >C\n</BODY></SAMI>\n";
        mSmi.isCaptionFileExist(video("movie.smi", smi, "UTF-8"));
        // The block with the unreadable start is dropped, so only two of the three SYNCs count.
        assertEquals(2, mSmi.parse(0));
        // the file closes no FONT, so each FONT closes the one before; a SYNC starts afresh
        assertEquals("<FONT COLOR=\"#ff0000\">A</FONT><FONT COLOR=\"#00ff00\">B\n", at(1500));
        // The face attribute is dropped and only COLOR is kept, written with double quotes.
        assertEquals("<FONT COLOR=\"#0000ff\">C\n", at(2500));
    }

    @Test
    public void srt() throws Exception {
        String srt = "1\n00:00:01,000 --> 00:00:02,500\nHello\nworld\n\n2\n00:00:04,000 --> 00:00:05,000\nSecond\n";
        assertEquals(CaptionManager.CAPTION_TYPE_SRT, mSmi.isCaptionFileExist(video("MOVIE.SRT", srt, "UTF-8")));
        // Two cues give four entries: each cue plus a blank one that starts at the cue's end time.
        assertEquals(4, mSmi.parse(0));
        // Line breaks inside a cue become <BR>, and the trailing newline is removed.
        assertEquals("Hello<BR>world", at(1500));
        // Between cues the result is an empty string, not null, because each cue's end time adds
        // an explicit blank entry.
        assertEquals("", at(3000));
        assertEquals("Second", at(4500));
        assertEquals("", at(6000));
        // with all classes shown, a lookup earlier than the caption last drawn scans again from the start
        mSmi.getCaption(mSmi.getCaptionIndex(4500));
        // Unlike at(), no resetCaption comes before this lookup.
        assertEquals("Hello<BR>world", mSmi.getCaption(mSmi.getCaptionIndex(1500)));
    }

    @Test
    public void assTimingAndColour() throws Exception {
        String ass = "[Script Info]\nScriptType: v4.00+\n\n[V4+ Styles]\n"
                + "Format: Name, Fontname, Fontsize, PrimaryColour\nStyle: Default,Arial,20,&H00FFFFFF\n\n[Events]\n"
                + "Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
                + "Dialogue: 0,0:00:01.50,0:00:03.00,Default,,0,0,0,,{\\c&H0000FF&}Red, text\n"
                + "Dialogue: 0,0:00:05.00,0:00:06.25,Default,,0,0,0,,{\\i1}Next\\Nline\n";
        assertEquals(CaptionManager.CAPTION_TYPE_ASS, mSmi.isCaptionFileExist(video("movie.ass", ass, "UTF-8")));
        // Two Dialogue lines plus a blank after each make four entries; the comma in "Red, text"
        // survives because Text is the last field.
        assertEquals(4, mSmi.parse(0));
        // ".50" is half a second, &H0000FF& is red
        assertNull(at(1400));
        // ASS stores colours as blue, green, red, so the order is reversed to write #FF0000 in the
        // HTML font tag.
        assertEquals("<font color=#FF0000>Red, text", at(1500));
        // the gap starts where the first line ends
        assertEquals("", at(3000));
        // The override \i1 becomes <i>, and \N becomes <BR>.
        assertEquals("<i>Next<BR>line", at(5000));
    }

    @Test
    public void assLastLineEnds() throws Exception {
        String ass = "[Events]\nDialogue: 0,0:00:01.00,0:00:02.00,Default,,0,0,0,,First\n"
                + "Dialogue: 0,0:00:05.00,0:00:08.00,Default,,0,0,0,,Last\n";
        mSmi.isCaptionFileExist(video("movie.ass", ass, "UTF-8"));
        mSmi.parse(0);
        assertEquals("Last", at(7000));
        // Although no line follows, the last cue still ends at its 8 s end time, so 9000 ms shows
        // nothing.
        assertEquals("", at(9000));
    }

    @Test
    public void assBoldValueThatIsNoNumberIsSkipped() throws Exception {
        String ass = "[Events]\nDialogue: 0,0:00:01.00,0:00:02.00,Default,,0,0,0,,{\\b1 \\i1}Bold\n";
        mSmi.isCaptionFileExist(video("movie.ass", ass, "UTF-8"));
        // Parsing still yields the cue and its blank end, even though one override could not be
        // read.
        assertEquals(2, mSmi.parse(0));
        // Only the bold is lost; \i1 after it still becomes <i>.
        assertEquals("<i>Bold", at(1500));
    }

    @Test
    public void sbv() throws Exception {
        // SBV has no cue numbers: each block opens with its start and end times separated by a
        // comma.
        String sbv = "0:00:01.000,0:00:02.000\nHello\nthere\n\n0:00:03.500,0:00:04.000\nBye\n";
        assertEquals(CaptionManager.CAPTION_TYPE_SBV, mSmi.isCaptionFileExist(video("movie.sbv", sbv, "UTF-8")));
        assertEquals(4, mSmi.parse(0));
        assertEquals("Hello<BR>there", at(1500));
        assertEquals("", at(2500));
        assertEquals("Bye", at(3600));
        // a UTF-8 byte order mark before the first cue's times
        mSmi.isCaptionFileExist(video("movie.sbv", "\uFEFF" + sbv, "UTF-8"));
        // The byte order mark must not spoil the first cue's times, so the same four entries
        // result.
        assertEquals(4, mSmi.parse(0));
        assertEquals("Hello<BR>there", at(1500));
    }

    @Test
    public void noCaptionFileBesideTheVideo() throws Exception {
        String path = video("other.srt", "1\n00:00:01,000 --> 00:00:02,000\nx\n", "UTF-8");
        // A caption exists, but its name does not match the video's, so none is picked and
        // getCaptionFile stays null.
        assertEquals(CaptionManager.CAPTION_TYPE_NONE, mSmi.isCaptionFileExist(path));
        assertNull(mSmi.getCaptionFile());
    }

    @Test
    public void eucKrSmi() throws Exception {
        String smi = "<SAMI>\n<BODY>\n<SYNC Start=1000><P Class=KRCC>"
                + "오늘은 날씨가 아주 좋습니다. 우리는 공원에 가서 산책을 하고 점심을 먹었습니다.\n"
                + "<SYNC Start=4000><P Class=KRCC>&nbsp;\n</BODY>\n</SAMI>\n";
        // The Korean line comes back intact only if these bytes are read as EUC-KR rather than
        // UTF-8.
        mSmi.isCaptionFileExist(video("movie.smi", smi, "EUC-KR"));
        assertEquals(2, mSmi.parse(0));
        assertEquals("오늘은 날씨가 아주 좋습니다. 우리는 공원에 가서 산책을 하고 점심을 먹었습니다.\n", at(2000));
    }
}
