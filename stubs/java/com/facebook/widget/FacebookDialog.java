package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's share dialogs, which are screens of the Facebook app (com.facebook.katana):
 * present() starts the app's share screen (action com.facebook.platform.SHARE) for a result, with the fields
 * as extras, or the photo files' paths in "photos".
 */
public class FacebookDialog
{
	public enum ShareDialogFeature
	{
		SHARE_DIALOG, PHOTOS
	}
	
	public interface Callback
	{
		void onComplete(PendingCall pendingCall, Bundle data);
		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}
	
	public static class PendingCall
	{
		private final int requestCode;
		
		PendingCall(int requestCode)
		{
			this.requestCode = requestCode;
		}
		
		public int getRequestCode()
		{
			return requestCode;
		}
	}
	
	private static final int SHARE_REQUEST = 0xfb5;
	
	private final Activity activity;
	private final Intent intent;
	
	private FacebookDialog(Activity activity, Bundle extras)
	{
		this.activity = activity;
		this.intent = new Intent("com.facebook.platform.SHARE").setPackage("com.facebook.katana").putExtras(extras);
	}
	
	// True when the Facebook app is installed.
	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features)
	{
		// The features are ignored here, so any installed Facebook app counts; the SDK also checks
		// that the app's version supports each feature asked for.
		try
		{
			context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}
	
	public PendingCall present()
	{
		final PendingCall call = new PendingCall(SHARE_REQUEST);
		
		activity.startActivityForResult(intent, call.getRequestCode());
		
		return call;
	}
	
	public static class ShareDialogBuilder
	{
		private final Activity activity;
		private final Bundle fields = new Bundle();
		
		public ShareDialogBuilder(Activity activity)
		{
			this.activity = activity;
		}
		
		public FacebookDialog build()
		{
			return new FacebookDialog(activity, fields);
		}
		
		public ShareDialogBuilder setCaption(String caption)
		{
			fields.putString("caption", caption);
			return this;
		}
		
		public ShareDialogBuilder setDescription(String description)
		{
			fields.putString("description", description);
			return this;
		}
		
		public ShareDialogBuilder setLink(String link)
		{
			fields.putString("link", link);
			return this;
		}
		
		public ShareDialogBuilder setName(String name)
		{
			fields.putString("name", name);
			return this;
		}
		
		public ShareDialogBuilder setPicture(String picture)
		{
			fields.putString("picture", picture);
			return this;
		}
	}
	
	public static class PhotoShareDialogBuilder
	{
		private final Activity activity;
		private final ArrayList<File> files = new ArrayList<File>();
		
		public PhotoShareDialogBuilder(Activity activity)
		{
			this.activity = activity;
		}
		
		public PhotoShareDialogBuilder addPhotoFiles(Collection<File> files)
		{
			this.files.addAll(files);
			return this;
		}
		
		public FacebookDialog build()
		{
			final ArrayList<String> paths = new ArrayList<String>();
			
			for (File file : files)
				paths.add(file.getPath());
			
			final Bundle extras = new Bundle();
			
			// Photos go as plain file paths here, where the SDK hands them over through its
			// content provider.
			extras.putStringArrayList("photos", paths);
			
			return new FacebookDialog(activity, extras);
		}
		
		// False without the app or when a photo file is missing.
		public boolean canPresent()
		{
			for (File file : files)
				if (file == null || !file.isFile())
					return false;
			
			return canPresentShareDialog(activity, ShareDialogFeature.PHOTOS);
		}
	}
}
