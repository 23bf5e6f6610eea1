/*
 * Shows one shared loading dialog with an animated image and a message, and dismisses it. show
 * reuses the static instance while its owner activity is the passed context, and otherwise builds
 * a new one. dismissDialog clears the reference, so the next show builds a new dialog.
 */
package com.galravio.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravio.cloud_tsxcl.R;

public class ProgressDialogUtil extends Dialog{
	  /**
	   * The one instance shared by show and dismissDialog; it is null after dismissDialog.
	   */
	  private static ProgressDialogUtil dialog;
	  
	  
	  public ProgressDialogUtil(Context context) 
	  {
	    super(context);
	  }
	  
	  public ProgressDialogUtil(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) 
	  {
	    super(context, cancelable, cancelListener);
	  }
	  
	  public ProgressDialogUtil(Context context, int theme) 
	  {
	    super(context, theme);
	  }
	  
	   public static ProgressDialogUtil show(Context context, String message, boolean cancelable,DialogInterface.OnDismissListener onDismissListener)
	  {
	    
	    if (dialog == null || dialog.getOwnerActivity() != context) {
			dialog = new ProgressDialogUtil(context, R.style.ProgressDialogStyle);
		}
	    dialog.setTitle("");
	    dialog.setCancelable(cancelable);
	    dialog.setOnDismissListener(onDismissListener);
	    // The layout, texts and listener are set again on every call, so a reused dialog picks up
	    // the new message and options.
	    dialog.setContentView(R.layout.progress_dialog);
	    ImageView mIvLoading = (ImageView)dialog.findViewById(R.id.progress_dialog_iv);
	    TextView mTvContent = (TextView)dialog.findViewById(R.id.progress_dialog_message_tv);
	    mTvContent.setText(message);
	    // The image's background in progress_dialog must be an AnimationDrawable, or this cast
	    // throws.
	    AnimationDrawable animationDrawable = (AnimationDrawable)mIvLoading.getBackground();  
	    animationDrawable.start();
	    dialog.show();
	    return dialog;
	  }
	   
	   /**
	    * 关闭dialog
	    */
	   public static void dismissDialog()
	   {
		   if (dialog != null) {
		    dialog.dismiss();
		    dialog = null;
		   }
		}
	}
