/*
 * Checks the common library's rules against fixed inputs: Validator's input checks,
 * CommonJSONParser with TypeUtil's loose conversions, CalendarUtil's relative-time labels and day
 * counts, and where FileUtil puts its cache folders. Each check stands on its own, and most of
 * them pin a boundary: the longest and shortest accepted value next to the first rejected one.
 */
package cn.bratatro.common.util;

import android.content.Context;

import org.junit.Test;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.nostra13.universalimageloader.core.ImageLoader;

import cn.bratatro.common.conn.CommonJSONParser;
import cn.bratatro.drabevia.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The common library's rules the jobs rest on, as the screens use them. */
public class CommonRulesTest extends AppTestBase {

    @Test
    public void validatorTakesWhatTheScreensMessagesPromise() throws Exception {
        // Eleven digits starting with 1; the failures are a wrong first digit, 10 digits, 12
        // digits, a letter and null, where null gives false rather than throwing.
        assertTrue(Validator.isMobilePhoneNumber("13800000001"));
        for (String bad : new String[] {"23800000001", "1380000000", "138000000012", "1380000000a", null}) {
            assertFalse(bad, Validator.isMobilePhoneNumber(bad));
        }
        // nickname: 2 to 14 letters, digits, underscores or Chinese characters
        for (String good : new String[] {"明亮眼睛", "QQ听课人", "ab", "a_123456789012"}) {
            assertTrue(good, Validator.isUserName(good));
        }
        // Rejected: one character, fifteen characters, a space, an "@" and the empty string.
        for (String bad : new String[] {"明", "明亮眼睛明亮眼睛明亮眼睛明亮眼", "明 亮", "a@b", ""}) {
            assertFalse(bad, Validator.isUserName(bad));
        }
        // At least two characters; a middle dot or a space between name parts is allowed, and a
        // digit anywhere is not.
        assertTrue(Validator.isRealName("张明") && Validator.isRealName("阿依·古丽") && Validator.isRealName("Tom Lee"));
        assertFalse(Validator.isRealName("张") || Validator.isRealName("张3") || Validator.isRealName("Tom1"));
        // password: 6 to 16, no blanks
        assertTrue(Validator.isPassword("kangshi2024") && Validator.isPassword("123456") && Validator.isPassword("1234567890123456"));
        // Five characters, seventeen characters or a space inside fail, against the accepted 6 and
        // 16 above.
        assertFalse(Validator.isPassword("12345") || Validator.isPassword("12345678901234567") || Validator.isPassword("kang shi"));
        // 140 copies of one character, the longest text a comment or feedback may have.
        char[] text = new char[140];
        Arrays.fill(text, '评');
        // 141 characters, blanks only and null are refused; one character is enough.
        assertTrue(Validator.isCommentValid(new String(text)) && Validator.isCommentValid("好"));
        assertFalse(Validator.isCommentValid(new String(text) + "评") || Validator.isCommentValid("   ") || Validator.isCommentValid(null));
        // Feedback may be empty but has the same 140-character ceiling.
        assertTrue(Validator.isFeedbackContentValid(new String(text)) && Validator.isFeedbackContentValid(""));
        assertFalse(Validator.isFeedbackContentValid(new String(text) + "评"));
        // An address needs an "@", a dot in the domain and no spaces.
        assertTrue(Validator.isEmail("listener@example.com") && Validator.isEmail("a.b-c@mail.example.cn"));
        assertFalse(Validator.isEmail("listener@example") || Validator.isEmail("listener.example.com") || Validator.isEmail("a b@example.com"));
        // ids come as numbers or as text; 0 and -1 mean "no id"
        for (Object id : new Object[] {1, 25L, 2.0, "25", " 7 ", "uuid-7"}) {
            // Text is trimmed, as " 7 " shows, and text that is not a number counts as an id; 2.0
            // passes while 0.0 does not.
            assertTrue(String.valueOf(id), Validator.isIdValid(id));
        }
        for (Object id : new Object[] {0, -1, 0.0, "0", "-1", "", "  ", null}) {
            assertFalse(String.valueOf(id), Validator.isIdValid(id));
        }
        // An existing file passes; a folder and a path that does not exist fail.
        File file = File.createTempFile("attach", ".png");
        assertTrue(Validator.isLocalFileValid(file));
        assertFalse(Validator.isLocalFileValid(file.getParentFile()) || Validator.isLocalFileValid(new File(file.getPath() + ".gone")));
    }

    @Test
    public void responsesParseToValuesTheScreensReadAlike() {
        Map<String, Object> reply = new CommonJSONParser().parse("{\"status\":0,\"result\":{\"videos\":[{\"id\":\"25\","
                + "\"likes_count\":5,\"size\":12345678901,\"rate\":4.5,\"best\":true,\"intro\":null,\"pictures\":[]}],"
                + "\"to_be_continued\":\"1\"}}");
        Map<String, Object> result = TypeUtil.getMap(reply.get("result"));
        Map<String, Object> video = TypeUtil.getList(result.get("videos")).get(0);
        // ids stay text and whole numbers stay whole, so that ids and counts compare as text
        assertEquals("25", video.get("id"));
        // likes_count stays an Integer, while size, 12345678901, is beyond the int range of
        // 2147483647 and comes back as a Long.
        assertEquals(Integer.valueOf(5), video.get("likes_count"));
        assertEquals("5", TypeUtil.getString(video.get("likes_count")));
        assertEquals(12345678901L, video.get("size"));
        // A JSON null keeps its key, with a null value.
        assertTrue(video.containsKey("intro") && video.get("intro") == null);
        assertTrue(((List<?>) video.get("pictures")).isEmpty());
        // A top-level array, an HTML error page and an empty body all parse to null rather than
        // throwing.
        assertNull(new CommonJSONParser().parse("[1]"));
        assertNull(new CommonJSONParser().parse("<html>502</html>"));
        assertNull(new CommonJSONParser().parse(""));

        // numbers read alike whether they came as numbers or as text
        assertEquals(Integer.valueOf(1), TypeUtil.getInteger(result.get("to_be_continued"), 0));
        // The text id "25" is read as the number 25.
        assertEquals(Integer.valueOf(25), TypeUtil.getInteger(video.get("id"), -1));
        // 4.5 reads as 4: the fraction is cut off, not rounded.
        assertEquals(Integer.valueOf(4), TypeUtil.getInteger(video.get("rate"), -1));
        // Surrounding blanks are trimmed; text that is not a number, null and a map all give the
        // default.
        assertEquals(Integer.valueOf(12), TypeUtil.getInteger(" 12 ", -1));
        assertEquals(Integer.valueOf(-1), TypeUtil.getInteger("十二", -1));
        assertEquals(Integer.valueOf(-1), TypeUtil.getInteger(video.get("intro"), -1));
        assertEquals(Integer.valueOf(-1), TypeUtil.getInteger(video, -1));
        // true, "1" and "TRUE" count as true, so the text check ignores case.
        assertTrue(TypeUtil.getBoolean(video.get("best")) && TypeUtil.getBoolean("1") && TypeUtil.getBoolean("TRUE"));
        // 0 and "false" are false, and text it cannot read falls back to the default given.
        assertFalse(TypeUtil.getBoolean(0) || TypeUtil.getBoolean("false") || TypeUtil.getBoolean("是", false));
        // A null value gives the default text passed in.
        assertEquals("无", TypeUtil.getString(video.get("intro"), "无"));
        // A list is not a map and a map is not a list; each gets null.
        assertNull(TypeUtil.getMap(video.get("pictures")));
        assertNull(TypeUtil.getList(video));
    }

    @Test
    public void relativeTimesAndDaysCountAsTheListsShowThem() throws Exception {
        // The format reads the compact timestamp form, and all times below are measured back from
        // one fixed moment.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        Date now = format.parse("20240310120000");
        long minute = 60 * 1000L;
        long day = 24 * 60 * minute;
        // Under a minute shows the "just now" label, as does a time in the future; 59 minutes is
        // still minutes, day minus 1 ms floors to 23 hours, months count 30-day units (364 / 30 =
        // 12.13 gives 12), and years start at 365 days (800 / 365 = 2.19 gives 2).
        Object[][] cases = {{59 * 1000L, "刚刚"}, {minute, "1分钟前"}, {59 * minute, "59分钟前"}, {60 * minute, "1小时前"},
                {day - 1, "23小时前"}, {day, "1天前"}, {29 * day, "29天前"}, {30 * day, "1个月前"}, {364 * day, "12个月前"},
                {365 * day, "1年前"}, {800 * day, "2年前"}, {-5 * minute, "刚刚"}};
        for (Object[] c : cases) {
            assertEquals(c[1], CalendarUtil.getPastTimeDistance(now, new Date(now.getTime() - (Long) c[0])));
        }
        // the view history groups by calendar day: today, yesterday, earlier
        assertEquals(0, CalendarUtil.getDistanceInDays(format.parse("20240310235900"), format.parse("20240310000100")));
        // Two minutes apart across midnight count as 1 day.
        assertEquals(1, CalendarUtil.getDistanceInDays(format.parse("20240310000100"), format.parse("20240309235900")));
        // Nine calendar days apart, even though the earlier time is one second before midnight.
        assertEquals(9, CalendarUtil.getDistanceInDays(format.parse("20240310000000"), format.parse("20240301235959")));
        // When the second date is later, the count is negative.
        assertEquals(-1, CalendarUtil.getDistanceInDays(format.parse("20240310120000"), format.parse("20240311000000")));
    }

    @Test
    public void cacheFoldersAreWhereTheImageLoaderAndTheDownloadsKeepTheirFiles() {
        Context context = app();
        // External cache storage is used when there is any, else the internal cache folder.
        File base = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        File images = FileUtil.getCacheDir(context, "imageloader");
        // Each named folder lies under "core" in that base folder.
        assertEquals(new File(base, "core/imageloader"), images);
        assertEquals(new File(base, "core/Download"), FileUtil.getCacheDir(context, "Download"));
        // Asking for the folder creates it.
        assertTrue(images.isDirectory());
        // The image loader's disc cache keeps a downloaded image's file in that same folder.
        assertEquals(images, ImageLoader.getInstance().getDiscCache().get("http://localhost/files/img/v25.png").getParentFile());
    }
}
