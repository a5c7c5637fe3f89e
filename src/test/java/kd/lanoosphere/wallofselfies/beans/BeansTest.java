/*
 * Checks the User and Selfie beans built from JSON shaped like server answers. Users compare equal
 * by id alone, and a null or missing country reads as the text "null". Selfies sort newest first
 * by created_at. A list of selfies must survive Java serialization with its image, date, author,
 * comment feed and likers intact.
 */
package kd.lanoosphere.wallofselfies.beans;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeansTest {

    private static JSONObject user(String id, String name) throws Exception {
        return new JSONObject().put("id", id).put("username", name).put("country", JSONObject.NULL);
    }

    private static Selfie selfie(String id, String date) throws Exception {
        JSONObject comment = new JSONObject().put("id", "c" + id).put("text", "nice")
                .put("user", user("9", "bea")).put("created_at", date);
        return new Selfie(new JSONObject().put("id", id)
                .put("image", new JSONObject().put("original", "/files/" + id + ".png").put("thumb", "/files/t.png"))
                .put("user", user("1", "al")).put("created_at", date)
                .put("feed", new JSONArray().put(new JSONObject().put("comment", comment)))
                .put("likers", new JSONArray().put(new JSONObject().put("user", user("9", "bea")))));
    }

    @Test
    public void parsingRules() throws Exception {
        User u = new User(user("7", "old"));
        // Same id with a different username compares equal, and a different id with the same name
        // does not, so equals looks only at the id.
        assertEquals(u, new User(user("7", "new")));
        assertNotEquals(u, new User(user("8", "old")));
        // List.contains relies on equals, so the user with id 7 is found even though its username
        // differs.
        assertTrue(Arrays.asList(new User(user("8", "x")), new User(user("7", "y"))).contains(u));
        // Both JSONObject.NULL and an absent key give the four-letter string "null", not a Java
        // null.
        assertEquals("null", u.getCountry());
        assertEquals("null", new User(new JSONObject().put("id", "3")).getCountry());

        ArrayList<Selfie> list = new ArrayList<>(Arrays.asList(selfie("a", "2026-01-02T10:00:00Z"),
                selfie("b", "2026-03-01T10:00:00Z"), selfie("c", "2025-12-31T23:59:59Z")));
        // b has the latest created_at and c the earliest, so the descending sort must put b first
        // and c last.
        Collections.sort(list);
        assertEquals("b", list.get(0).getId());
        assertEquals("c", list.get(2).getId());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writing through ObjectOutputStream needs Selfie and everything it holds to be
        // Serializable.
        new ObjectOutputStream(bytes).writeObject(list);
        @SuppressWarnings("unchecked")
        ArrayList<Selfie> back = (ArrayList<Selfie>) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(3, back.size());
        Selfie s = back.get(0);
        // getImage gives the "original" URL, not the "thumb".
        assertEquals("/files/b.png", s.getImage());
        assertEquals(list.get(0).getCreatedAt(), s.getCreatedAt());
        assertEquals("al", s.getUser().getUsername());
        assertEquals("nice", s.getFeed().get(0).getText());
        assertEquals("bea", s.getFeed().get(0).getUser().getUsername());
        // The liker is found with a different username, again because users match by id.
        assertTrue(s.getLikers().contains(new User(user("9", "z"))));
    }
}
