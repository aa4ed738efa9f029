/*
 * Drives the bind-email screens with an account made by a real quick login against the test
 * server. account builds each screen's launch intent from the "username:cookie:userid" string that
 * quickLogin returns. It also clears the recorded Lua calls, so a later lua("LOGIN") lookup only
 * sees events from the screen under test. Each test opens a screen with that intent and clicks
 * views by resource name. It then checks the toast, the next started activity, what the server
 * stored, or that the screen finished after handing a login token to Lua.
 */
package com.welriria.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.welriria.androidsdk.ui.BindEmailActivity;
import com.welriria.androidsdk.ui.BindFinishActivity;
import com.welriria.androidsdk.ui.LoginWelcomeActivity;
import com.welriria.androidsdk.ui.SubmitBindEmailActivity;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The bind-email screens, with the account a quick login made. */
public class BindScreensTest extends SdkTest {

	/**
	 * Indexes 0, 1 and 2 follow the "username:cookie:userid" order. Clearing CALLS after the login
	 * keeps the quick login's own LOGIN event from satisfying entersTheGame's wait.
	 */
	Intent account(Class<? extends Activity> screen) throws Exception {
		String[] user = quickLogin().split(":");
		Cocos2dxLuaJavaBridge.CALLS.clear();
		return new Intent(game, screen).putExtra("username", user[0]).putExtra("cookie", user[1])
				.putExtra("userid", user[2]).putExtra("email", "kim@example.com");
	}

	/**
	 * Robolectric removes the intent it returns from its queue, so each started screen can be read
	 * once; with none started, getComponent throws a NullPointerException.
	 */
	static String next(Activity screen) {
		return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
	}

	/** Clicks a button that logs in by cookie and waits for the token to reach Lua. */
	void entersTheGame(Activity screen, String id) throws InterruptedException {
		click(screen, id);
		// The wait relies on account having cleared CALLS; otherwise lua("LOGIN") would already be
		// non-null before the click.
		waitFor(() -> lua("LOGIN") != null);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void bindEmailRefusesEmptyBindsAndIgnores() throws Exception {
		Intent intent = account(BindEmailActivity.class);
		BindEmailActivity bind = open(BindEmailActivity.class, intent);
		assertEquals(intent.getStringExtra("username"), ((TextView) view(bind, "account_textview_bind_email")).getText().toString());
		// The email field is still empty here, so the screen answers with a toast instead of a
		// request.
		click(bind, "bind_email_button");
		assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());

		((EditText) view(bind, "email_edittext_bind_email")).setText("kim@example.com");
		click(bind, "bind_email_button");
		// The bind request runs off the main thread, and waitFor idles the looper until the screen
		// has finished.
		waitFor(bind::isFinishing);
		assertEquals(SubmitBindEmailActivity.class.getName(), next(bind));
		// The server stored the email under user id 10001, the id the quick login gave this
		// account.
		assertEquals("kim@example.com", server.email("10001"));

		// A second screen from the same intent, whose ignore button logs in by cookie instead of
		// binding.
		entersTheGame(open(BindEmailActivity.class, intent), "ignore_button_bind_email");
	}

	@Test
	public void submitScreenResendsRebindsChangesAccountAndEnters() throws Exception {
		Intent intent = account(SubmitBindEmailActivity.class);
		SubmitBindEmailActivity submit = open(SubmitBindEmailActivity.class, intent);
		assertEquals("kim@example.com: a confirmation email has been sent.", ((TextView) view(submit, "email_has_send2")).getText().toString());
		click(submit, "not_receive_email_textview");
		waitFor(() -> "The email has been sent again.".equals(ShadowToast.getTextOfLatestToast()));
		// Marking the path unavailable makes the resend fail, which the screen reports with the
		// network toast.
		server.unavailable.add("sdk.quickbind.php");
		click(submit, "not_receive_email_textview");
		waitFor(() -> "The network is not good, please try again.".equals(ShadowToast.getTextOfLatestToast()));
		// Cleared so the cookie login later in this test reaches the server.
		server.unavailable.clear();
		click(submit, "rebind_submit_bind_email_button");
		assertEquals(BindEmailActivity.class.getName(), next(submit));
		submit = open(SubmitBindEmailActivity.class, intent);
		click(submit, "change_account_submit_bind_email");
		assertEquals(LoginWelcomeActivity.class.getName(), next(submit));
		entersTheGame(open(SubmitBindEmailActivity.class, intent), "go_in_game_submit_bind_email_button");
	}

	/** Waits until the screen's request hands its answer (message what) to the screen, then runs it. */
	static void answered(Activity screen, int what) throws InterruptedException {
		// Reads the screen's private handler field, because the test needs to see the queued
		// message rather than the screen's outcome.
		Handler handler = ReflectionHelpers.getField(screen, "handler");
		// Polls up to 500 × 10 ms = 5 s without idling the looper, unlike waitFor, so the message
		// stays queued where hasMessages can see it.
		for (int i = 0; i < 500 && !handler.hasMessages(what); i++) {
			Thread.sleep(10);
		}
		assertTrue(handler.hasMessages(what));
		// Idling now delivers the message to the screen's handler.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void answersWithoutAResultOrACodeLeaveTheScreensOpen() throws Exception {
		Intent intent = account(BindEmailActivity.class);
		// A "fail" body and an empty body carry neither a result nor a code.
		server.answers.put("sdk.quickbind.php", "fail");
		server.answers.put("sdk.login.php", "");
		BindEmailActivity bind = open(BindEmailActivity.class, intent);
		((EditText) view(bind, "email_edittext_bind_email")).setText("kim@example.com");
		click(bind, "bind_email_button");
		// Message numbers are per screen: 1 answers the bind here, while on the submit screen 1
		// answers the go-in-game login.
		answered(bind, 1);
		click(bind, "ignore_button_bind_email");
		answered(bind, 2);
		SubmitBindEmailActivity submit = open(SubmitBindEmailActivity.class, intent);
		click(submit, "not_receive_email_textview");
		answered(submit, 3);
		click(submit, "go_in_game_submit_bind_email_button");
		answered(submit, 1);
		// None of the four answers made either screen finish.
		assertFalse(bind.isFinishing() || submit.isFinishing());
	}

	@Test
	public void bindFinishRebindsAndEnters() throws Exception {
		Intent intent = account(BindFinishActivity.class);
		BindFinishActivity finish = open(BindFinishActivity.class, intent);
		// This screen shows the bare email extra, without the sentence the submit screen adds.
		assertEquals("kim@example.com", ((TextView) view(finish, "email_has_send2_bind_finish")).getText().toString());
		click(finish, "rebind_bind_finish_button");
		assertEquals(BindEmailActivity.class.getName(), next(finish));
		entersTheGame(open(BindFinishActivity.class, intent), "bind_finish_button");
	}

}
