/*
 * Robolectric test of UsersList, which shows the users passed as an ArrayList extra under
 * "usersList" with a title under "usersListTitle". Tapping a row starts UserDetail with that
 * user's id under "userDetail". The test then builds that UserDetail from the recorded intent and
 * waits for the user's username to show.
 */
package kd.lanoosphere.wallofselfies.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import kd.lanoosphere.wallofselfies.R;
import kd.lanoosphere.wallofselfies.StandInServer;
import kd.lanoosphere.wallofselfies.beans.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsersListTest {

    @BeforeClass
    public static void server() {
        StandInServer.url();
    }

    @Test
    public void listsUsersAndOpensTheTappedOne() throws Exception {
        StandInServer.signIn("viewer");
        // An ArrayList is used because putExtra takes it as a Serializable.
        ArrayList<User> users = new ArrayList<User>();
        users.add(new User(StandInServer.register("ann", "pw").getJSONObject("user")));
        users.add(new User(StandInServer.register("bob", "pw").getJSONObject("user")));
        UsersList a = Robolectric.buildActivity(UsersList.class, new Intent()
                .putExtra("usersList", users).putExtra("usersListTitle", "followers")).setup().get();
        ListView lv = (ListView) a.findViewById(R.id.lv_selfie_likes);
        // Idling the main looper lets the ListView lay out its rows, so getChildCount and
        // getChildAt see them.
        shadowOf(a.getMainLooper()).idle();
        assertEquals(2, lv.getChildCount());
        // Row 1 is bob, second in the list, and its user view reads "bob Name".
        assertEquals("bob Name", ((TextView) lv.getChildAt(1).findViewById(R.id.tv_selfie_likes_views_user)).getText().toString());

        lv.performItemClick(lv.getChildAt(1), 1, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(UserDetail.class.getName(), next.getComponent().getClassName());
        // The "userDetail" extra carries the tapped user's id, which UserDetail then loads.
        assertEquals(users.get(1).getId(), next.getStringExtra("userDetail"));
        UserDetail detail = Robolectric.buildActivity(UserDetail.class, next).setup().get();
        StandInServer.waitUntil(() -> ((TextView) detail.findViewById(R.id.tv_user_detail_username))
                .getText().toString().equals(users.get(1).getUsername()));
    }
}
