/*
 * Binds this device to a JPush alias built from the logged-in vehicle or user id. setAlias and
 * getAlias compute the same alias from a type code, the first three characters of the device ID
 * and the push app key. setAlias posts the alias as message 1001 to the shared static handler,
 * which passes it to JPushInterface.setAliasAndTags with no tags and reports through
 * mAliasCallback. getCancelAlias reuses setAlias with an unmatched type, so the alias it sends is
 * empty, and it does so only while the isPushState preference is true.
 */
package com.aldetia.personal.setting;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.galravio.application.Resource;
import com.galravio.application.TrackingApiConfig;
import com.galravio.application.TrackingApplication;
import com.galravio.util.CommonUtil;

import java.util.Set;

import org.xutils.common.util.LogUtil;

/**
 * 
 * pushManager
 * 
 */
public class CloudJpushUtil {
	/**
	 * Only message 1001 is acted on; any other what value is just logged.
	 */
	public static final Handler mHandler = new Handler() {     
        @Override    
        public void handleMessage(Message msg) {     
            super.handleMessage(msg);     
            switch (msg.what) {    
                case 1001:                  
                    LogUtil.i("Set alias in handler.");                        
                    // Tags are passed as null, and the outcome arrives in mAliasCallback.
                    JPushInterface.setAliasAndTags( TrackingApplication.getApplication(),(String) msg.obj, null, mAliasCallback);  
                    break;    
                default:    
                    LogUtil.i("Unhandled msg - " + msg.what);    
            }    
        }     
    };  
      

    /**
     * Results are only logged. Code 6002 logs a retry hint, but nothing here schedules a retry.
     */
    public static final TagAliasCallback mAliasCallback = new TagAliasCallback() {  
    	
        @Override  
        public void gotResult(int code, String alias, Set<String> tags) {  
            String logs ;  
            switch (code) {  
                case 0:  
                    logs = "Set tag and alias success";  
                    break;                 
                case 6002:  
                    logs = "Failed to set alias and tags due to timeout. Try again after 60s.";  
                    break;  
                default:  
                    logs = "Failed with errorCode = " + code;  
            }   
            LogUtil.i(logs);  
        }     
    };  
    
    /**
     * 设置标签
     * @param context
     */
    public static void setAlias(Context context,String type) {
    	// Any type other than "1" or "2" leaves the alias empty.
    	String alias = "";
    	// The device ID must have at least three characters or substring throws.
    	String code = CommonUtil.getDeviceID(context).substring(0, 3);
    	if(type.equals("1")) {
    		// For example, vehicle id 42 and a device ID starting "abc" give "42abc" followed by
    		// the app key.
    		alias = Resource.cloudVehID+code + TrackingApiConfig.PUSH_AppKey;
    	}else if(type.equals("2")) {
    		alias = Resource.cloudEVUid +code+ TrackingApiConfig.PUSH_AppKey;
    	}
    	mHandler.sendMessage(mHandler.obtainMessage(1001, alias));
    }
    

    /**
     * 取消标签
     * @param context
     */
    public static void getCancelAlias(Context context) {
    	// The preference is read here, so callers must clear isPushState only after this call or
    	// the alias is never sent.
    	boolean isRegistered = (Boolean)CommonUtil.getPreference("isPushState", Boolean.class);
		if (isRegistered) {
			setAlias(context, "");
		}
    }
    /**
     * 获取标签
     * @param context
     * @param type
     * @return
     */
    public static String getAlias(Context context,String type) {
    	// This uses the same formula as setAlias but sends nothing. Registration requests use it
    	// so the id sent to the server matches the JPush alias.
    	String alias = "";
    	String code = CommonUtil.getDeviceID(context).substring(0, 3);
    	if(type.equals("1")) {
    		alias = Resource.cloudVehID+code + TrackingApiConfig.PUSH_AppKey;
    	}else if(type.equals("2")) {
    		alias = Resource.cloudEVUid +code+ TrackingApiConfig.PUSH_AppKey;
    	}
    	
    	return alias;
    }
}
