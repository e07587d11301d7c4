/*
 * Exercises the Facebook manager under Robolectric. Login answers are fed back through the
 * activity's result path, dialogs are captured with ShadowDialog, and native callbacks are read
 * back from Engine.received. Screens that the game starts for a result are answered with answer,
 * which delivers the result and idles the main looper so queued callbacks run. Profile pictures
 * come from a URL stream handler installed for https, so no network is reached.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.elritia.phoenix.engine.Engine;
import com.facebook.widget.WebDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class FacebookTest extends GameTest
{
	static FacebookManager facebook()
	{
		return FacebookManager.getInstance();
	}
	
	static void idle()
	{
		// Runs everything already queued on the main looper without moving the clock, unlike
		// framesUntil, which also lets time pass for the main loop.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	// The login screen's answer: Ann, her friends Bob and Cy, and the permissions granted.
	static Intent ann(String... permissions)
	{
		// Friend ids and names are parallel arrays: index 0 pairs 1002 with Bob, and index 1 pairs
		// 1003 with Cy.
		return new Intent().putExtra("id", "1001").putExtra("name", "Ann").putStringArrayListExtra("permissions", new ArrayList<String>(List.of(permissions)))
				.putExtra("friend_ids", new String[] { "1002", "1003" }).putExtra("friend_names", new String[] { "Bob", "Cy" });
	}
	
	// Answers the screen the game started for a result, and returns what it was started with.
	static Intent answer(Activity activity, int resultCode, Intent data)
	{
		// Takes the oldest start-for-result not yet taken; if the game started nothing this is
		// null, and the next line throws.
		final ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		
		// Delivers the result as the platform would for that started intent.
		shadowOf(activity).receiveResult(started.intent, resultCode, data);
		idle();
		
		return started.intent;
	}
	
	@Test
	public void signInHandsThePlayerAndFriendsToTheEngine() throws Exception
	{
		final PhoenixActivity activity = launch(launcherIntent()).get();
		
		facebook().signIn();
		idle();
		// This first answer already grants user_friends, so no second permission screen is
		// started.
		assertEquals("com.facebook.LOGIN", answer(activity, Activity.RESULT_OK, ann("user_friends")).getAction());
		assertTrue(facebook().isSignedIn());
		assertArrayEquals(new Object[] { "Ann", "1001" }, Engine.received("nativeProcessMe").get(0));
		assertEquals("1001", facebook().getCurrentUserID());
		assertEquals("Ann", facebook().getCurrentUserDisplayName());
		// The player reaches the engine at once, but the friends list only on a later main-loop
		// frame.
		framesUntil(() -> Engine.received("nativeProcessFriendsList").size() == 1);
		assertArrayEquals(new String[] { "Bob", "Cy" }, (String[])Engine.received("nativeProcessFriendsList").get(0)[0]);
		assertArrayEquals(new String[] { "1002", "1003" }, (String[])Engine.received("nativeProcessFriendsList").get(0)[1]);
		
		// A new start signs in again by itself, until the player signs out.
		clear(FacebookManager.class, "instance");
		// Only the FacebookManager singleton was cleared while the Session fields stay set, so
		// this launch runs like a restart that kept the login.
		launch(launcherIntent());
		idle();
		assertTrue(facebook().isSignedIn());
		// The count is two: one from the sign-in above and one from the automatic sign-in at
		// relaunch.
		assertEquals(2, Engine.received("nativeProcessMe").size());
		facebook().signOut();
		idle();
		assertFalse(facebook().isSignedIn());
	}
	
	@Test
	public void signInAsksForFriendsFirstAndCancelLeavesThePlayerSignedOut()
	{
		final PhoenixActivity activity = launch(launcherIntent()).get();
		
		facebook().signIn();
		idle();
		// A login that grants no permissions is not enough: the player stays signed out, and a
		// second screen asking for user_friends is started.
		answer(activity, Activity.RESULT_OK, ann());
		assertFalse(facebook().isSignedIn());
		// The second screen's intent carries the permissions it asks for, which must be exactly
		// user_friends.
		assertEquals(List.of("user_friends"), answer(activity, Activity.RESULT_OK, new Intent().putStringArrayListExtra("permissions", new ArrayList<String>(List.of("user_friends")))).getStringArrayListExtra("permissions"));
		assertTrue(facebook().isSignedIn());
		assertArrayEquals(new Object[] { "Ann", "1001" }, Engine.received("nativeProcessMe").get(0));
		
		facebook().signOut();
		idle();
		facebook().signIn();
		idle();
		// A cancelled login with no data clears both the signed-in and the signing-in states.
		answer(activity, Activity.RESULT_CANCELED, null);
		assertFalse(facebook().isSignedIn());
		assertFalse(facebook().isSigningIn());
	}
	
	@Test
	public void inviteHandsTheSentIdsToTheEngine() throws Exception
	{
		launch(launcherIntent());
		
		facebook().invite("Play with me", "Phoenix");
		idle();
		final WebDialog dialog = (WebDialog)ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Play with me", dialog.getParameters().getString("message"));
		assertEquals("Phoenix", dialog.getParameters().getString("title"));
		// The sent bundle lists recipients as to[0], to[1] and so on; the empty to[1] is dropped,
		// so two ids reach the engine.
		final Bundle sent = new Bundle();
		sent.putString("request", "1");
		sent.putString("to[0]", "1002");
		sent.putString("to[1]", "");
		sent.putString("to[2]", "1003");
		dialog.send(sent);
		framesUntil(() -> Engine.received("nativeProcessInviteList").size() == 1);
		assertArrayEquals(new String[] { "1002", "1003" }, (String[])Engine.received("nativeProcessInviteList").get(0)[0]);
		
		facebook().invite("Play with me", "Phoenix");
		idle();
		// A cancelled dialog delivers no list, so the count stays at one.
		ShadowDialog.getLatestDialog().cancel();
		// A condition that is always true makes framesUntil run exactly one 20 ms step, which is
		// enough for one pending frame.
		framesUntil(() -> true);
		assertEquals(1, Engine.received("nativeProcessInviteList").size());
	}
	
	@Test
	public void sharePostGoesToTheAppOrElseToTheFeedDialog()
	{
		final PhoenixActivity activity = launch(launcherIntent()).get();
		
		// Without the com.facebook.katana package installed, sharing falls back to the feed web
		// dialog.
		assertFalse(facebook().isFacebookAppAvailable());
		facebook().sharePost("Name", "https://link", null, "https://picture", null);
		idle();
		final Bundle feed = ((WebDialog)ShadowDialog.getLatestDialog()).getParameters();
		assertEquals("Name", feed.getString("name"));
		assertEquals("https://picture", feed.getString("picture"));
		// A null caption is left out of the parameters rather than sent empty.
		assertFalse(feed.containsKey("caption"));
		
		install("com.facebook.katana");
		assertTrue(facebook().isFacebookAppAvailable());
		facebook().sharePost("Name", "https://link", null, "https://picture", null);
		idle();
		// System.out is captured around the cancelled answer because the dialog's exception is
		// only printed; the finally block restores it even if answer throws.
		final PrintStream out = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		final Intent shared;
		try
		{
			shared = answer(activity, Activity.RESULT_CANCELED, null);
		}
		finally
		{
			System.setOut(out);
		}
		// With the app installed, the share is an intent to that package, with the link as an
		// extra.
		assertEquals("com.facebook.katana", shared.getPackage());
		assertEquals("https://link", shared.getStringExtra("link"));
		assertFalse(shared.hasExtra("caption"));
		assertTrue(printed.toString().contains("FacebookDialog exception"));
	}
	
	@Test
	public void shareScreenshotSharesTheTakenFile()
	{
		install("com.facebook.katana");
		final PhoenixActivity activity = launch(launcherIntent()).get();
		
		facebook().shareScreenshot("Look");
		idle();
		// Without a screenshot taken first, nothing is started.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		
		((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0).layout(0, 0, 100, 100);
		activity.takeScreenshot();
		facebook().shareScreenshot("Look");
		idle();
		// The photos extra holds exactly one entry, the screenshot's path.
		assertEquals(List.of(activity.getScreenshot().getPath()), shadowOf(activity).getNextStartedActivityForResult().intent.getStringArrayListExtra("photos"));
	}
	
	@Test
	public void profilePicturesAreAnsweredOncePerRequest() throws Exception
	{
		// The picture server: a 2 x 2 red PNG for user 1002; no other user is reachable.
		final Bitmap red = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.PNG, 100, png);
		try
		{
			// The factory can be set only once per JVM, so a later run in the same JVM gets an
			// Error, which is ignored. Returning null for every protocol but https leaves those to
			// the default handlers.
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler()
			{
				@Override
				protected URLConnection openConnection(URL url) throws UnknownHostException
				{
					// Every path except the one for 1002 throws UnknownHostException, so 1003
					// takes the failure path.
					if (!url.getPath().equals("/1002/picture"))
						throw new UnknownHostException(url.getHost());
					
					return new URLConnection(url)
					{
						@Override
						public void connect()
						{
						}
						
						@Override
						public InputStream getInputStream()
						{
							return new ByteArrayInputStream(png.toByteArray());
						}
					};
				}
			});
		}
		catch (Error factoryAlreadySet)
		{
		}
		launch(launcherIntent());
		
		// Each request returns its own index, 0 and then 1, and the engine callback repeats it as
		// its second argument.
		assertEquals(0, facebook().requestProfileImage("1002", 4, 4));
		assertEquals(1, facebook().requestProfileImage("1003", 4, 4));
		framesUntil(() -> Engine.received("nativeProcessImageRequest").size() == 2);
		
		final List<Object[]> answers = Engine.received("nativeProcessImageRequest");
		// The two answers can arrive in either order, so each one is picked by its request index.
		final Object[] found = (Integer)answers.get(0)[1] == 0 ? answers.get(0) : answers.get(1);
		final Object[] missing = (Integer)answers.get(0)[1] == 1 ? answers.get(0) : answers.get(1);
		assertEquals("1002", found[0]);
		// 4 x 4 pixels at 4 bytes each gives a 64-byte buffer, scaled up from the 2 x 2 picture,
		// and a red first pixel reads as a nonzero int.
		assertEquals(4 * 4 * 4, ((ByteBuffer)found[2]).capacity());
		assertNotEquals(0, ((ByteBuffer)found[2]).getInt(0));
		assertArrayEquals(new Object[] { 4, 4 }, new Object[] { found[3], found[4] });
		// A failed download still answers exactly once, with a null buffer and a size of 0 x 0.
		assertArrayEquals(new Object[] { "1003", 1, null, 0, 0 }, missing);
	}
}
