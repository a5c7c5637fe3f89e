/*
 * Checks the static helpers of WoShHelper under Robolectric, which supplies android.text.Html:
 * hashtag links in comments, server error text, email checks, SHA-256 hex digests, and the date
 * formats used with the server and on screen.
 */
package kd.lanoosphere.wallofselfies.helper;

import static org.junit.Assert.*;

import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WoShHelperTest {

    @Test
    public void formatting() throws Exception {
        // formatComment must keep '&' and tags as visible text and link each hashtag, accented
        // ones included; the URL is the tag without '#', the span covers the '#', and the trailing
        // '!' is not part of the tag.
        Spanned s = Html.fromHtml(WoShHelper.formatComment("Tom & <b>Jo</b>\n#beach #été!"));
        assertEquals("Tom & <b>Jo</b>\n#beach #été!", s.toString());
        URLSpan[] links = s.getSpans(0, s.length(), URLSpan.class);
        assertEquals(2, links.length);
        assertEquals("beach", links[0].getURL());
        assertEquals("#beach", s.subSequence(s.getSpanStart(links[0]), s.getSpanEnd(links[0])).toString());
        assertEquals("été", links[1].getURL());

        // Error JSON becomes one "field: message" line per message, whether the value is an array
        // or a single string; other text is passed through, and a blank string gives a fixed
        // fallback.
        assertEquals("username: is too short\nusername: is taken\nemail: is invalid", WoShHelper.formatCreateUserError(
                "{\"errors\":{\"username\":[\"is too short\",\"is taken\"],\"email\":\"is invalid\"}}"));
        assertEquals("Server down", WoShHelper.formatCreateUserError("Server down"));
        assertEquals("An unknown error occurred.", WoShHelper.formatCreateUserError(" "));

        assertTrue(WoShHelper.checkEmail("jo.doe+1@mail.example.org"));
        assertFalse(WoShHelper.checkEmail("jo@mail"));
        assertFalse(WoShHelper.checkEmail("jo mail.org"));
        assertFalse(WoShHelper.checkEmail(null));
        // toSHA256 yields 64 lowercase hex characters, including for non-ASCII input.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", WoShHelper.toSHA256("abc"));
        assertEquals("4a99557e4033c3539de2eb65472017cad5f9557f7a0625a09f1c3f6e2ba69c4c", WoShHelper.toSHA256("é"));

        Date d = WoShHelper.getWoSSdf().parse("2026-12-17T20:15:00Z");
        assertEquals(1797538500000L, d.getTime());
        assertEquals("2026-12-17T20:15:00Z", WoShHelper.getWoSSdf().format(d));
        // formatDate follows the default time zone, so Paris is set for the check and the old zone
        // is restored in finally for later tests; 20:15 UTC shows as 21:15.
        TimeZone tz = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
            assertEquals("17/12/2026 21:15", WoShHelper.formatDate(d));
        } finally {
            TimeZone.setDefault(tz);
        }
        assertEquals("", WoShHelper.formatDate(null));
    }
}
