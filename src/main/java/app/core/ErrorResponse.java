/*
 * Wraps a server JSON response so it can be classified as success or failure and its error turned
 * into a title and message alert. Error codes come from the first entry of an errors list or from
 * a nested error object, and default to 0.
 */
package app.core;

import android.text.TextUtils;

import java.util.List;

public class ErrorResponse extends JsonData {

	public ErrorResponse(String json) {
		super(json);
		
	}
	
	public String getErrorCode() {
		
		if (has("errors")) {
			List<JsonData> errors = getList("errors");
			if (errors.size() > 0) {
				return errors.get(0).getString("errorCode", "0");
			} else {
				return "0";
			}
				
		} else if (has("error")) {
			
			
			// The error value is read as a string and parsed again as JSON to take its code field.
			return (new JsonData(getString("error"))).getString("code");
			
		} else {
			return "0";
		}
	}
	/**
	 * Builds an error alert; appSettings may map the error code to the message text.
	 * Returns null when the mapped text is empty.
	 */
	public JsonData buildErrorAlert(JsonData appSettings) {
		JsonData errorAlert = new JsonData();
		
		errorAlert.putString("title", "Error");
		errorAlert.putString("message", "System Error");
		if (data != null) {
			if (appSettings != null && appSettings.has(getErrorCode())) {
				if (TextUtils.isEmpty(appSettings.getString(getErrorCode()))) {
					return null;
				} else {
					errorAlert.putString("message", appSettings.getString(getErrorCode()));
				}
			} else if (! getErrorCode().equalsIgnoreCase("105")){
				if (!TextUtils.isEmpty(getString("displayErrorMessage"))) {
					errorAlert.putString("message", getString("displayErrorMessage"));
				} else {
					JsonData serverError = getObject("error");
					if (serverError != null && ! TextUtils.isEmpty(serverError.getString("message"))) {
						errorAlert.putString("message",serverError.getString("message"));
					} else {
						List<JsonData> errors = getList("errors");
						if (errors.size() > 0) {
								errorAlert.putString("message", errors.get(0).getString("errorMessage"));
						}
					}
				}
 			} 
			
		}

		return errorAlert;
	}
	
	public boolean isFailure () {
		return (data == null || has("errors") || has("error") || getString("responseCode").equalsIgnoreCase("FAILURE"));
	}
	
	public boolean isSuccess () {
		// Success requires data, no errors or error field, and a responseCode of SUCCESS in any
		// case.
		return (data != null && ! has("errors") && ! has("error") && getString("responseCode").equalsIgnoreCase("SUCCESS"));
	}

	


}
