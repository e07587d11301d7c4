package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

/**
 * Stand-in for the Facebook SDK's web dialogs (requests, feed), whose pages are on Facebook's servers: a plain
 * dialog titled with its action that holds its parameters. The person answers with send(values) or cancel().
 */
public class WebDialog extends Dialog
{
	public interface OnCompleteListener
	{
		void onComplete(Bundle values, FacebookException error);
	}
	
	private final Bundle parameters;
	private final OnCompleteListener listener;
	
	private WebDialog(Context context, String action, Bundle parameters, final OnCompleteListener listener)
	{
		super(context);
		
		this.parameters = parameters;
		this.listener = listener;
		
		setTitle(action);
		setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// A cancel gives a plain FacebookException here, where the SDK gives its subclass
				// FacebookOperationCanceledException.
				if (listener != null)
					listener.onComplete(null, new FacebookException("User canceled the dialog"));
			}
		});
	}
	
	public Bundle getParameters()
	{
		return parameters;
	}
	
	// The person sends the dialog with these values.
	public void send(Bundle values)
	{
		dismiss();
		
		if (listener != null)
			listener.onComplete(values, null);
	}
	
	public static class Builder
	{
		private final Context context;
		private final String action;
		private final Bundle parameters;
		private OnCompleteListener listener = null;
		
		Builder(Context context, String action, Bundle parameters)
		{
			this.context = context;
			this.action = action;
			this.parameters = parameters;
		}
		
		public WebDialog build()
		{
			return new WebDialog(context, action, parameters, listener);
		}
		
		public Builder setOnCompleteListener(OnCompleteListener listener)
		{
			this.listener = listener;
			return this;
		}
	}
	
	public static class RequestsDialogBuilder extends Builder
	{
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters)
		{
			// The session is ignored here, where the SDK's builders throw FacebookException when
			// it is not open.
			super(context, "apprequests", parameters);
		}
	}
	
	public static class FeedDialogBuilder extends Builder
	{
		public FeedDialogBuilder(Context context, Session session, Bundle parameters)
		{
			super(context, "feed", parameters);
		}
	}
}
