package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

// Facebook API script wrapper. Note, this is a singleton.
public class FacebookManager
{
	// The singleton instance.
	private static FacebookManager instance = null;
	
	// HELPERS
	
	// A queued image request.
	private final class ImageRequest
	{
		public String userId = null;
		public Bitmap bitmap = null;
		public int requestId = -1;
		public int width = 0;
		public int height = 0;
	}
	
	// Called when our session status changes.
	private Session.StatusCallback sessionStatusCallback = new Session.StatusCallback()
	{
		@Override
		public void call(final Session session, SessionState state, Exception exception)
		{
			if (exception != null)
			{
				exception.printStackTrace();
			}
			
			if (session.isOpened())
			{
				// Let's see if we need to reauthorize anything?
				final List<String> permissions = Arrays.asList("user_friends");
				
				// The session is stored, and the me request sent, only when user_friends is
				// granted. Until then isSignedIn() stays false.
				if (session.getPermissions().containsAll(permissions))
				{
					// We're cool.
					FacebookManager.this.session = session;
					
					DCCore.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Signing in runs as a chain: status callback, then the me request,
							// then the friends request in meCallback.
							Request.newMeRequest(session, meCallback).executeAsync();
						}
					});
				}
				else
				{
					// Request the missing read permissions
					Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(DCCore.getInstance().getActivity(), permissions);
					
					newPermissionsRequest.setDefaultAudience(SessionDefaultAudience.EVERYONE);
					
					session.requestNewReadPermissions(newPermissionsRequest);
				}
			}
			else if (session.isClosed())
			{
				FacebookManager.this.session = null;
				currentUser = null;
			}
			
			// This is cleared on every status change, including intermediate ones. So
			// isSigningIn() is true only from signIn() until the first callback.
			signingIn = false;
		}
	};
	
	// Fired when we get back to sign in and find out who we are.
	Request.GraphUserCallback meCallback = new Request.GraphUserCallback()
	{
		@Override
		public void onCompleted(GraphUser user, Response response)
		{
			if (user != null)
			{
				// currentUser is set before native is told, so native can call getCurrentUserID()
				// from inside nativeProcessMe.
				currentUser = user;
				
				// Tell native that we signed in.
				nativeProcessMe(currentUser.getName(), currentUser.getId());
				
				DCCore.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Request.newMyFriendsRequest(session, friendsCallback).executeAsync();
					}
				});
			}
		}
	};
	
	// Fired when we get our friends list back.
	private Request.GraphUserListCallback friendsCallback = new Request.GraphUserListCallback()
	{
		@Override
		public void onCompleted(List<GraphUser> users, Response response)
		{
			// This uses the same handover as the invitees. The list is written here and cleared in
			// update(), so a newer list that arrives before then is discarded.
			if (friends == null && users != null)
			{
				friends = users;
			}
		}
	};
	
	// A no-op for sessions.
	private Session.StatusCallback noOpSessionCallback = new Session.StatusCallback()
	{
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
		}
	};
	
	// Fired when FB Dialogs are finished responding to us.
	private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback()
	{
		@Override
		public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data)
		{
		}
		
		@Override
		public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data)
		{
			System.out.println("FacebookDialog exception: " + error);
			System.out.println("FacebookDialog bundle: " + data);
		}
	};
	
	// Callback used to remove the screenshot once it's been used.
	private Request.Callback clearScreenshotCallback = new Request.Callback()
	{
		@Override
		public void onCompleted(Response response)
		{
			// This assumes the current activity is a PhoenixActivity. It deletes the cached
			// screenshot file.
			final PhoenixActivity activity = (PhoenixActivity)DCCore.getInstance().getActivity();
			
			activity.clearScreenshot();
		}
	};
	
	// Listens for return from invite.
	private WebDialog.OnCompleteListener inviteCompleteListener = new WebDialog.OnCompleteListener()
	{
		@Override
		public void onComplete(Bundle values, FacebookException error)
		{
			if (error == null)
			{
				final String requestId = values.getString("request");

				if (requestId != null)
				{
					// Success! Grab the invited ids until there are no more entries.
					final List<String> invited = new ArrayList<String>();
					
				    // Reads "to[0]", "to[1]", and so on until the first missing key, where
				    // getString returns null. Empty entries are skipped but do not end the loop.
				    // For example, to[0]="a", to[1]="" and no to[2] gives ["a"].
				    for (int i = 0; ; ++i)
				    {
				        final String to = values.getString("to[" + i + "]");
				        
				        if (!TextUtils.isEmpty(to))
				        	invited.add(to);
				        
				        if (to == null)
				        	break;
				    }
					
				    // Set them so we get notified later.
					if (invitees == null)
				    	invitees = invited;
				}
			}
		}
	};
	
	// Processes the queued image requests on a worker thread.
	private Runnable imageQueueProcessor = new Runnable()
	{
		@Override
		public void run()
		{
			ImageRequest request = imageQueue.poll();
			
			// The worker drains the queue and then clears imageThread, so update() starts a fresh
			// worker for any later requests.
			while (request != null)
			{
				try
				{
					final URL url = new URL("https://graph.facebook.com/" + request.userId + "/picture?width=" + request.width + "&height=" + request.height);
					final BitmapFactory.Options options = new BitmapFactory.Options();
					
					// ARGB_8888 gives 4 bytes per pixel. update() copies these raw pixels straight
					// to native.
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					
					final InputStream stream = url.openConnection().getInputStream();
					Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
					
					stream.close();
					
					// The server may return a different size. Scaling keeps the pixel data at
					// exactly the requested width and height, e.g. 100x100 becomes 64x64.
					if (bitmap.getWidth() != request.width || bitmap.getHeight() != request.height)
						bitmap = Bitmap.createScaledBitmap(bitmap, request.width, request.height, true);
					
					request.bitmap = bitmap;
				}
				catch (Exception e)
				{
					// Any failure ends here, including a null decode result, which throws at
					// getWidth. The request is still answered, with no bitmap.
					request.bitmap = null;
				}
				finally
				{
					// Every polled request reaches the pending queue, so native gets exactly one
					// answer per request id.
					pendingImageQueue.offer(request);
				}
				
				request = imageQueue.poll();
			}
			
			imageThread = null;
		}
	};
	
	// MEMBERS
	
	// UI helpers.
	private UiLifecycleHelper uiHelper;
	
	// Connected session.
	private Session session;
	
	// The current user, or null if not signed in.
	private GraphUser currentUser;
	
	// Our list of friends.
	private List<GraphUser> friends;
	
	// Anyone invited to install this game?
	private List<String> invitees;
	
	// The profile image queue, waiting to be processed by the network thread.
	private Queue<ImageRequest> imageQueue;
	
	// The queue of completed image requests.
	private Queue<ImageRequest> pendingImageQueue;
	
	// The image handler thread.
	private Thread imageThread;
	
	// Next request id.
	private int nextRequestId = 0;
	
	// Are we in the main sign in loop?
	private boolean signingIn = false;
	
	// PUBLIC FUNCTIONS
	
	// Get the singleton instance (Creates one if there isn't one.)
	public static FacebookManager getInstance()
	{
		if (instance == null)
			instance = new FacebookManager();
		
		return instance;
	}
	
	// Forward activity results so things like SSO execute correctly.
	public void activityResult(int requestCode, int resultCode, Intent data)
	{
		if (uiHelper != null)
		{
			// The active session sees the result first. The helper then routes pending
			// share-dialog results to dialogCallback.
			Session.getActiveSession().onActivityResult(DCCore.getInstance().getActivity(), requestCode, resultCode, data);
			uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
		}
	}
	
	// Call on startup to try to auto-sign-in.
	public void autoSignIn()
	{
		// This runs when the helper is missing, or when we are neither signed in nor signing in.
		// Passing false opens a cached session only, with no login UI.
		if (!isSupported() || !(isSignedIn() || isSigningIn()))
		{
			DCCore.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Session.openActiveSession(DCCore.getInstance().getActivity(), false, sessionStatusCallback);
				}
			});
		}
	}
	
	// Create the UI helper, must be called EARLY in the new activity's life cycle (onCreate)
	public void create(Activity activity, Bundle savedInstanceState)
	{
		// Make sure this exists before anyone wants to query it.
		try
		{
			// If the helper throws, uiHelper stays null and isSupported() is false, which disables
			// invites, sharing and lifecycle forwarding.
			uiHelper = new UiLifecycleHelper(activity, noOpSessionCallback);
			uiHelper.onCreate(savedInstanceState);
		}
		catch (Exception e)
		{
			System.out.println("FacebookManager.create(...) " + e);
			
			uiHelper = null;
		}
		
		autoSignIn();
	}
	
	// Unhook so we're not leaking activity.
	public void destroy()
	{
		if (uiHelper != null)
			uiHelper.onDestroy();
	}
	
	// The display name of the current user.
	public String getCurrentUserDisplayName()
	{
		if (currentUser != null)
			return currentUser.getName();
		
		return null;
	}
	
	// The id of the current user.
	public String getCurrentUserID()
	{
		if (currentUser != null)
			return currentUser.getId();
		
		return null;
	}
	
	// Launch the UI to send a Facebook invite.
	public void invite(String message, String title)
	{
		if (isSupported())
		{
			final Bundle params = new Bundle();
			
			params.putString("message", message);
			params.putString("title", title);
			
			final WebDialog.RequestsDialogBuilder builder = new WebDialog.RequestsDialogBuilder(DCCore.getInstance().getActivity(), session, params);
			
			builder.setOnCompleteListener(inviteCompleteListener);
			
			DCCore.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					WebDialog dialog = builder.build();
					
					dialog.show();
				}
			});
		}
	}
	
	// Are any of the FB Apps installed?
	public boolean isFacebookAppAvailable()
	{
		return FacebookDialog.canPresentShareDialog(
				DCCore.getInstance().getActivity(), 
				FacebookDialog.ShareDialogFeature.PHOTOS);
	}
	
	// Are we signed in and ready to go?
	public boolean isSignedIn()
	{
		return (session != null);
	}
	
	// Are we currently in the middle of signing in?
	public boolean isSigningIn()
	{
		return signingIn;
	}
	
	// Are we running on a supported platform?
	public boolean isSupported()
	{
		return uiHelper != null;
	}
	
	// Forward the activity pause to the UI helper.
	public void pause()
	{
		if (uiHelper != null)
			uiHelper.onPause();
	}
	
	// Requests a profile image for Facebook user with id userId.
	public int requestProfileImage(String userId, int width, int height)
	{
		final ImageRequest request = new ImageRequest();
		
		// Ids count up from 0 for the life of the singleton. The caller matches them against
		// nativeProcessImageRequest.
		request.requestId = nextRequestId;
		request.userId = userId;
		request.width = width;
		request.height = height;
		
		imageQueue.offer(request);
		
		nextRequestId += 1;
		
		return request.requestId;
	}
	
	// Forward the activity resume to the UI helper.
	public void resume()
	{
		if (uiHelper != null)
		{
			uiHelper.onResume();
			
			// Log an "activate app" event to Facebook for the current activity.
			AppEventsLogger.activateApp(DCCore.getInstance().getActivity());
		}
	}
	
	// Save the state from an activity being paused.
	public void saveInstanceState(Bundle outState)
	{
		if (uiHelper != null)
			uiHelper.onSaveInstanceState(outState);
	}
	
	// Post a link.
	public void sharePost(final String name, final String link, final String caption, final String picture, final String description)
	{
		if (isSupported())
		{
			final Activity activity = DCCore.getInstance().getActivity();
			
			// The native share dialog needs the Facebook app. Otherwise a web feed dialog gets the
			// same fields, and null fields are omitted in both paths.
			if (FacebookDialog.canPresentShareDialog(
					activity,
					FacebookDialog.ShareDialogFeature.SHARE_DIALOG))
			{
				// Compose the params into a FacebookDialog
				final FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(DCCore.getInstance().getActivity());
				
				if (name != null)
					builder.setName(name);
				
				if (link != null)
					builder.setLink(link);
				
				if (caption != null)
					builder.setCaption(caption);
				
				if (picture != null)
					builder.setPicture(picture);

				if (description != null)
					builder.setDescription(description);
				
				DCCore.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						final FacebookDialog shareDialog = builder.build();

						// The call is tracked so that its result, arriving through activityResult,
						// reaches dialogCallback.
						uiHelper.trackPendingDialogCall(shareDialog.present());
					}
				});
			}
			else
			{
				// The Facebook app isn't installed, but the user can still authenticate within the WebView
				final Bundle params = new Bundle();
				
				if (name != null)
					params.putString("name", name);
				
				if (link != null)
					params.putString("link", link);
				
				if (caption != null)
					params.putString("caption", caption);
				
				if (picture != null)
					params.putString("picture", picture);
				
				if (description != null)
					params.putString("description", description);
				
				DCCore.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// This uses the active session, not the stored session field.
						final WebDialog.FeedDialogBuilder builder = new WebDialog.FeedDialogBuilder(activity, Session.getActiveSession(), params);
						final WebDialog feedDialog = builder.build();
						
						feedDialog.show();
					}
				});
			}
		}
	}
	
	// Post the last screenshot taken.
	public void shareScreenshot(String message)
	{
		if (isSupported())
		{
			final PhoenixActivity activity = (PhoenixActivity)DCCore.getInstance().getActivity();
			
			DCCore.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					final FacebookDialog.PhotoShareDialogBuilder builder = new FacebookDialog.PhotoShareDialogBuilder(activity);
					
					final Collection<File> files = new ArrayList<File>(1);
					
					// This is the file from the last takeScreenshot(). It may be null if none was
					// taken.
					files.add(activity.getScreenshot());
					
					builder.addPhotoFiles(files);
					
					// If the photo dialog cannot be presented, nothing happens.
					if (builder.canPresent())
					{
						final FacebookDialog shareDialog = builder.build();
						
						uiHelper.trackPendingDialogCall(shareDialog.present());
					}
				}
			});
		}
	}
	
	// Start a real sign in attempt.
	public void signIn()
	{
		if (!isSupported() || !(isSignedIn() || isSigningIn()))
		{
			// The flag is set before posting, so repeated calls made before the runnable executes
			// are ignored.
			signingIn = true;
			
			DCCore.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Passing true allows the login UI to be shown.
					Session.openActiveSession(DCCore.getInstance().getActivity(), true, sessionStatusCallback);
				}
			});
		}
	}
	
	// Sign out of the currently active user.
	public void signOut()
	{
		if (!isSupported() || isSignedIn())
		{
			DCCore.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (session != null)
						session.close();
					
					// The session is only nulled on the UI thread, so isSignedIn() stays true
					// until this runnable has run.
					session = null;
				}
			});
		}
	}
	
	// Called during the main Phoenix loop, sends notifications as they are completed.
	public void update()
	{
		// Did we process the friendsCallback?
		if (friends != null)
		{
			// Create the arrays that we return back to native.
			final String[] names = new String[friends.size()];
			final String[] ids = new String[friends.size()];
			
			// names[i] and ids[i] always describe the same friend.
			for (int i = 0; i < friends.size(); i++)
			{
				GraphUser friend = friends.get(i);
				
				names[i] = friend.getName();
				ids[i] = friend.getId();
			}
			
			// Send the friends list back into Native.
			nativeProcessFriendsList(names, ids);
			
			// Reset so we get it again.
			friends = null;
		}
		
		// Did anyone complete the dialog with some invitees?
		if (invitees != null)
		{
			// Create the array, and copy it over.
			final String[] inviteeIds = new String[invitees.size()];
			
			// The array is sized exactly, so toArray fills it in place.
			invitees.toArray(inviteeIds);
			
			nativeProcessInviteList(inviteeIds);
			
			// Reset so we get it again.
			invitees = null;
		}
		
		// Is the image queue worker thread processing queued image requests yet?
		if (imageThread == null && !imageQueue.isEmpty())
		{
			imageThread = new Thread(imageQueueProcessor);
			imageThread.start();
		}
		
		// Is anyone in the queue of completed image requests?
		if (!pendingImageQueue.isEmpty())
		{
			// Empty it!
			ImageRequest request = pendingImageQueue.poll();
			
			while (request != null)
			{
				final Bitmap bitmap = request.bitmap;
				
				if (bitmap != null)
				{
					// The buffer size is rowBytes * height: a 64x64 ARGB_8888 bitmap needs 256 *
					// 64 = 16384 bytes. A direct buffer lets native code read the memory.
					final ByteBuffer buffer = ByteBuffer.allocateDirect(bitmap.getRowBytes() * bitmap.getHeight());
					
					bitmap.copyPixelsToBuffer(buffer);
					
					nativeProcessImageRequest(request.userId, request.requestId, buffer, request.width, request.height);
				}
				else
				{
					// A failure is reported with a null buffer and a size of 0x0, so native must
					// check the buffer before reading it.
					nativeProcessImageRequest(request.userId, request.requestId, null, 0, 0);
				}
				
				request = pendingImageQueue.poll();
			}
		}
	}
	
	// PRIVATE MEMBERS
	
	// Constructor.
	private FacebookManager()
	{
		this.uiHelper = null;
		this.session = null;
		this.currentUser = null;
		this.friends = null;
		this.invitees = null;
		// These are concurrent queues because the worker thread and the update() caller touch them
		// from different threads.
		this.imageQueue = new ConcurrentLinkedQueue<ImageRequest>();
		this.pendingImageQueue = new ConcurrentLinkedQueue<ImageRequest>();
		this.imageThread = null;
		
		// The first getInstance() call registers this object with native code.
		nativeInit();
	}
	
	// Native callbacks.
	private native void nativeInit();
	private native void nativeProcessFriendsList(String[] friendNames, String[] friendIds);
	private native void nativeProcessImageRequest(String userId, int requestId, ByteBuffer buffer, int width, int height);
	private native void nativeProcessInviteList(String[] friendIds);
	private native void nativeProcessMe(String myName, String myId);
	private native void nativeSignedIn();
}
