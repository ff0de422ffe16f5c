/*
 * Drives the app-detail screen against the test server: opening a detail from a home row or by app
 * id, posting comments, paging comments, sharing, and walking back through the visited apps.
 * startNext takes the activity the app last asked to start and builds it the way Android would.
 * open and showing wait until the requested app's name is on screen. clickRow clicks a row at an
 * adapter position. setUp prepares the app as it is after its first run, for every test.
 */
package com.sonyericsson.playnowchina.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.AppHost;
import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.util.AppDetailStack;
import com.sonyericsson.playnowchina.android.phone.components.MyGallery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppDetailActivityTest {
    /**
     * Set fresh by setUp before each test, and used by startNext to read the started activities.
     */
    private Application app;

    @Before
    public void setUp() {
        app = MainScreen.afterFirstRun();
    }


    /** Starts the activity the app asked Android for last, as Android would. */
    private <T extends Activity> T startNext(Class<T> type) {
        // Takes the intent off the queue, so each call sees the next start; a missing start fails
        // here with a null intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its layout and loads are
        // already under way.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AppDetailActivity showing(AppDetailActivity detail, String name) {
        // The data arrives asynchronously, so the test idles until the name view matches.
        AppHost.idleUntil(() -> name.equals(text(detail, R.id.app_name)));
        return detail;
    }

    /** Opens the detail as a list row does, and waits for its data. */
    private AppDetailActivity open(String appId, String name) {
        return showing(Robolectric.buildActivity(AppDetailActivity.class,
                new Intent(app, AppDetailActivity.class).putExtra("app_id", appId)).setup().get(), name);
    }

    static void clickRow(ListView list, int position) {
        // getChildAt counts from the first visible row, so the position is shifted; for example,
        // position 3 with first visible 2 uses child 1.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
    }

    @Test
    public void aHomeRowOpensTheDetailOfItsApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView home = main.findViewById(R.id.recommendation_list);
        // Waits for at least two rows past the headers, so the first app row exists.
        AppHost.idleUntil(() -> home.getCount() > home.getHeaderViewsCount() + 1);
        // The first position after the headers is the first app.
        clickRow(home, home.getHeaderViewsCount());

        AppDetailActivity detail = showing(startNext(AppDetailActivity.class), "Quick Notes");
        assertEquals("2.4M", text(detail, R.id.app_size));
        assertEquals(4.5f, ((RatingBar) detail.findViewById(R.id.app_ratingbar)).getRating(), 0);
        assertEquals("Install", text(detail, R.id.app_download_btn));
        assertEquals("Write notes and lists fast, with reminders.", text(detail, R.id.app_introduction));
        assertEquals("2024-04-20", text(detail, R.id.app_update_time));
        assertTrue(((MyGallery) detail.findViewById(R.id.app_detail_gallery)).getChildCount() > 0);
        ListView comments = detail.findViewById(R.id.listview_comment);
        AppHost.idleUntil(() -> comments.getCount() == 2);
        // Each comment row is a map, and its text is under the key "Comment".
        assertEquals("Please add a dark theme.", ((Map<?, ?>) comments.getItemAtPosition(0)).get("Comment"));
    }

    @Test
    public void aCommentIsPostedWithItsRatingAndListed_anEmptyOneCannotBeSent() {
        AppDetailActivity detail = open("1002", "Pocket Calculator");
        detail.findViewById(R.id.add_comment_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText comment = dialog.findViewById(R.id.edittext_comment_info);
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The OK button stays disabled for an empty comment and also for one that is only spaces.
        assertFalse(ok.isEnabled());
        comment.setText("   ");
        assertFalse(ok.isEnabled());

        comment.setText("Handy for quick sums");
        ((RatingBar) dialog.findViewById(R.id.comment_ratingbar)).setRating(4);
        ok.performClick();
        ListView comments = detail.findViewById(R.id.listview_comment);
        // Posting and reloading are asynchronous, so the test waits until the first row exists.
        AppHost.idleUntil(() -> comments.getCount() > 0 && comments.getItemAtPosition(0) != null);
        Map<?, ?> row = (Map<?, ?>) comments.getItemAtPosition(0);
        assertEquals("Handy for quick sums", row.get("Comment"));
        // The posted comment carries the device model as its user name and the rating as the
        // string "4".
        assertEquals(Build.MODEL, row.get("UserName"));
        assertEquals("4", row.get("Grade"));
    }

    /** Comments come ten at a time; a page that fails to load is asked for again on the next scroll. */
    @Test
    public void scrollingToTheLastCommentAppendsTheNextPage_evenAfterAFailedTry() {
        // Twelve comments are put on the server before the page opens, which is two more than the
        // first page holds.
        for (int i = 1; i <= 12; i++) {
            HttpRequestManager.submitAppCommentData("1006", "Model", "Comment " + i, 5, null);
        }
        ListView comments = open("1006", "Photo Frame").findViewById(R.id.listview_comment);
        AppHost.idleUntil(() -> comments.getCount() == 10);
        AbsListView.OnScrollListener scroll = shadowOf(comments).getOnScrollListener();

        AppHost.setServerReachable(false);
        // First visible 0, ten visible, ten in total: the last row is on screen, which asks for
        // the next page.
        scroll.onScroll(comments, 0, 10, 10);
        AppHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // After the failure no loading footer remains, so the next scroll can try again.
        assertEquals(0, comments.getFooterViewsCount());
        AppHost.setServerReachable(true);
        // The identical scroll, with the server back, loads the remaining two.
        scroll.onScroll(comments, 0, 10, 10);
        AppHost.idleUntil(() -> comments.getCount() == 12);
        // Comments are listed newest first: Comment 12 is at the top and Comment 1 is the twelfth
        // row.
        assertEquals("Comment 12", ((Map<?, ?>) comments.getItemAtPosition(0)).get("Comment"));
        assertEquals("Comment 1", ((Map<?, ?>) comments.getItemAtPosition(11)).get("Comment"));
    }

    @Test
    public void shareSendsTheLinkThatOpensTheSameApp() {
        AppDetailActivity detail = open("1005", "Camera Plus");
        detail.findViewById(R.id.menu_share).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent, which carries the text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String link = "http://m.store.example/app/1005";
        assertEquals("Have a look at Camera Plus in the app store: " + link,
                send.getStringExtra(Intent.EXTRA_TEXT));

        // The shared link resolves to the detail screen through its view intent filter.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        assertEquals(AppDetailActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // Opening the link shows the same app it was shared from.
        showing(Robolectric.buildActivity(AppDetailActivity.class, view).setup().get(), "Camera Plus");
    }

    @Test
    public void backWalksTheVisitedAppsThenGoesToTheMainScreen() {
        // The detail stack is a singleton that outlives a test within the JVM, so it is cleared
        // first.
        AppDetailStack.clearStack(AppDetailStack.getInstance()); // as in a new process
        AppDetailActivity camera = open("1005", "Camera Plus");
        ListView related = camera.findViewById(R.id.relative_list);
        // Waits for at least three related apps before clicking position 1.
        AppHost.idleUntil(() -> related.getCount() >= 3);
        clickRow(related, 1);
        AppDetailActivity frame = showing(startNext(AppDetailActivity.class), "Photo Frame");

        // Back from the second detail finishes it and restarts the previous app's detail.
        frame.onBackPressed();
        assertTrue(frame.isFinishing());
        AppDetailActivity back = showing(startNext(AppDetailActivity.class), "Camera Plus");

        // The task began at this page: Android reports it as the task's base activity.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.id = back.getTaskId();
        task.baseActivity = back.getComponentName();
        // The shadow ActivityManager reports this activity as the task's base, the case in which
        // back leaves for the main screen.
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class))
                .setTasks(Collections.singletonList(task));
        back.onBackPressed();
        assertTrue(back.isFinishing());
        startNext(MainActivity.class);
        // Leaving for the main screen empties the detail stack.
        assertEquals(0, AppDetailStack.lengthOfStack(AppDetailStack.getInstance()));
    }
}
