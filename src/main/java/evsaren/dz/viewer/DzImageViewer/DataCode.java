/*
 * Tracks the most recent error code, with optional detail or custom text, and looks up localized
 * message strings from the app's string resources by name. Callers record a failure through
 * setLastError or setCustomMessage and later read it back through getLastMessage. getLastMessage
 * builds its text from the stored code. Each message getter resolves a resource id by name within
 * the context's own package and returns "" when no context was given.
 */
package evsaren.dz.viewer.DzImageViewer;

import android.content.Context;

import java.util.Locale;

public class DataCode{
    public static final int NO_ERROR	= 0;
    /**
     * Codes 1 and 3 have no branch in getLastMessage, so they produce an empty message.
     */
    public static final int SERVER_NOT_CONNECTED		= 1;
    public static final int NOT_FOUND_IMAGE				= 2;
    public static final int SERVER_INTERNAL_ERROR		= 3;
    public static final int NOT_LOAD_IMAGE_LIST			= 4;
    public static final int CUSTOM_MESSAGE				= 999;

    private int lastError;
    /**
     * Appended after the resource text for NOT_FOUND_IMAGE and NOT_LOAD_IMAGE_LIST. The
     * one-argument setLastError resets it to "".
     */
    private String subMessage = "";
    /**
     * Stays null until setCustomMessage supplies text, so getLastMessage can return null when
     * CUSTOM_MESSAGE was set through setLastError.
     */
    private String customMessage = null;
    public Context theparentApp; 
    
    public DataCode(Context thisApp){
		theparentApp = thisApp;
		lastError = NO_ERROR;
    }

    public void setLastError( int errCode, String subMsg ){
		subMessage = subMsg;
		lastError = errCode;
    }
    
    public void setLastError( int errCode ){
		subMessage = "";
		lastError = errCode;
    }
    	
    public int getLastError(){
    	return lastError;
    }
    	
    /**
     * Leaves subMessage untouched. The text is shown only when code equals CUSTOM_MESSAGE; any
     * other code falls back to that code's branch in getLastMessage.
     */
    public void setCustomMessage( int code, String message ){
    	lastError = code;
    	customMessage = message;
    }
    	
    /**
     * For example, setLastError(NOT_FOUND_IMAGE, " a.png") gives the dzerr_image_downloading text
     * followed by " a.png". NO_ERROR gives "".
     */
    public String getLastMessage(){
		String retString = "";
		
		if(lastError == NOT_FOUND_IMAGE) {
			retString = getDzerrImageDownloadingMessage() + subMessage;
		}else if(lastError == NOT_LOAD_IMAGE_LIST) {
			retString = getDzerrImageDownloadingListMessage() + subMessage;
		}else if(lastError == CUSTOM_MESSAGE) {
			retString = customMessage;
		}
		return retString;
    }
    	
    public String getCurrentLocale() {
    	// Only the language part is returned, for example "en" for an en_US configuration. Unlike
    	// the getters below, this dereferences theparentApp without a null check.
    	Locale locale = this.theparentApp.getResources().getConfiguration().locale;
    	return locale.getLanguage();
    }
    	
    public String getDzErrorMessage() {
    	String ret = "";
    	// A null context yields "" and skips the resource lookup entirely.
    	if( this.theparentApp != null ) {
    	    		ret = this.theparentApp.getResources().getString(
    	    				getResourceIdFromString(this.theparentApp, "dzerr_error_message", "string")
    	    				);
    	}
    	return ret;
    }

    public String getDzerrImageDownloadingListMessage() {
	    	String ret = "";
	    	if( this.theparentApp != null ) {
    		ret = this.theparentApp.getResources().getString(
    				getResourceIdFromString(this.theparentApp, "dzerr_image_downloading_list", "string")
    				);
	    	}
	    	return ret;
    }
    
    public String getDzerrImageDownloadingMessage() {
	    	String ret = "";
	    	if( this.theparentApp != null ) {
    		ret = this.theparentApp.getResources().getString(
    				getResourceIdFromString(this.theparentApp, "dzerr_image_downloading", "string")
    				);
	    	}
	    	return ret;
    } 
    
    public String getDzerrNoPagesMessage() {
	    	String ret = "";
	    	if( this.theparentApp != null ) {
    		ret = this.theparentApp.getResources().getString(
    				getResourceIdFromString(this.theparentApp, "dzerr_no_pages", "string")
    				);
	    	}
	    	return ret;
    }
    
    public String getDzmsgImageDownloadingMessage() {
	    	String ret = "";
	    	if( this.theparentApp != null ) {
    		ret = this.theparentApp.getResources().getString(
    				getResourceIdFromString(this.theparentApp, "dzmsg_image_downloading", "string")
    				);
	    	}
	    	return ret;
    }
    
    public String getDzmsgAttachListMessage() {
    	String ret = "";
    	if( this.theparentApp != null ) {
        		ret = this.theparentApp.getResources().getString(
        				getResourceIdFromString(this.theparentApp, "dzmsg_attach_list", "string")
        				);
    	}
    	return ret;
    }
    
    public String getLastPageMessage() {
	    	String ret = "";
	    	if( this.theparentApp != null ) {
    		ret = this.theparentApp.getResources().getString(
    				getResourceIdFromString(this.theparentApp, "dzmsg_last_page", "string")
    				);
	    	}
	    	return ret;
    }
    
    public String getFirstPageMessage() {
	    	String ret = "";
	    	if( this.theparentApp != null ) {
    		ret = this.theparentApp.getResources().getString(
    				getResourceIdFromString(this.theparentApp, "dzmsg_first_page", "string")
    				);
	    	}
	    	return ret;
    }
    
    public String getSelectPageMessage() {
	    	String ret = "";
	    	if( this.theparentApp != null ) {
    		ret = this.theparentApp.getResources().getString(
    				getResourceIdFromString(this.theparentApp, "dzmsg_select_page", "string")
    				);
	    	}
	    	return ret;
    }    
    
    public String getCheckLayerMessage() {
	    	String ret = "";
	    	if( this.theparentApp != null ) {
    		ret = this.theparentApp.getResources().getString(
    				getResourceIdFromString(this.theparentApp, "dzmsg_check_layer", "string")
    				);
	    	}
	    	return ret;
}

    /**
     * getIdentifier returns 0 when no resource has that name and type, and getString(0) then
     * throws Resources.NotFoundException.
     */
    private int getResourceIdFromString(Context thisApp, String name, String defType) {
        String packName = thisApp.getPackageName();
        return(thisApp.getResources().getIdentifier(name, defType, packName));
    }

}
