/*
 * Routes named API actions, described by JSON action definitions, to REST calls and returns each
 * reply wrapped in an ErrorResponse. executeAction is the entry point. It resolves template
 * expressions across the whole action, makes sure pathParams, queryParams and postParams exist,
 * then switches on actionName to a dedicated method or falls back to the generic executeRequest.
 * Each method builds an ApiRequest with a path from one of ApiRequest's URI builders and an auth
 * type name, merges the action's headers and params through applyHeaders and applyParams, and runs
 * it synchronously through ApiClient; successful replies then pass through ActionPostProcessor.
 * Shared state lives in the DataStore singleton (UserData, CurrentLocation and other keys) and in
 * the static field maps, and init must run first because it fills those maps and sets the context
 * that several methods read.
 */
package analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.quaridor.ccmd.application.CcmdApplication;
import com.quaridor.coremark.R;
import com.google.android.gms.maps.model.LatLngBounds;

import app.secure.AppLog;

import data.ActionPostProcessor;
import app.core.ApiActionsRegistry;
import app.core.ErrorResponse;
import data.BoundingBox;
import app.core.DataStore;
import data.Distance;
import app.core.JsonData;
import app.core.DataLoadHelper;
import app.core.SelectionState;

import auth.AuthTypeCache;
import cards.CardStore;
import auth2.AuthTokenManager;
import auth2.ConfigManager;
import app.api.ApiClient;
import api.ApiRequest;
import app.data.util.DataUtil;
import app.data.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached only through getInstance. Besides the field maps, the only instance state is the
 * application context set by init, so each request's data is built locally inside the method that
 * sends it.
 */
public class ApiService{
    
    private final static String TAG = ApiService.class.getSimpleName();
    
    private boolean isInitialized = false;
    /**
     * Application context stored by init. applyParams, the location-based methods, getApiSettings
     * and getProject all call methods on it, so any of them throws a NullPointerException if init
     * has not run yet.
     */
    private Context context;
    /**
     * Maps from form component names to API body keys, used with JsonData.remapKeys by the login,
     * signup, password, payment card, card link and card fulfillment methods. They are static and
     * filled by initFieldMappings, so calling init again only puts the same pairs again. Several
     * form names can map to one API key, which lets different screens feed the same request field.
     */
    public static final Map<String, String> loginFieldMap = new HashMap<String, String>();
    public static final Map<String, String> securityCodeFieldMap = new HashMap<String, String>();
    public static final Map<String, String> cardFulfillmentFieldMap = new HashMap<String, String>();
    public static final Map<String, String> cardLinkFieldMap = new HashMap<String, String>();
    public static final Map<String, String> signupFieldMap = new HashMap<String, String>();
    public static final Map<String, String> paymentCardFieldMap = new HashMap<String, String>();
    public static final Map<String, String> passwordFieldMap = new HashMap<String, String>();
    public static final Map<String, String> reservedFieldMap = new HashMap<String, String>();
    
    /**
     * Private constructor
     */
    private ApiService(){
    }
    
    /**
     * Nested inner class to represent the ApiService singleton instance. The instance creation is
     * fully thread safe, being controlled by the JVM itself.
     */
    private static class SingletonHolder{
        public static final ApiService INSTANCE = new ApiService();
    }
    
    /**
     * Returns the singleton instance
     */
    public static ApiService getInstance(){
        return SingletonHolder.INSTANCE;
    }
    
    /**
     * Keeps the application context rather than the one passed in, so the singleton never holds on
     * to a shorter-lived context such as an Activity. It then fills the field maps and starts a
     * card sync through CardStore.
     */
    public void init(Context context){
        this.context = context.getApplicationContext();
        
        initFieldMappings();
        CardStore.Companion.sync();
    }
    
    /**
     * Called by submitLogin after a successful login, so the card store refreshes for the member
     * who just signed in.
     */
    public void syncCards(){
        CardStore.Companion.sync();
    }
    
    /**
     * Keys are the component names that arrive in form data; values are the API keys remapKeys
     * writes. When two form names map to the same key, for example PasswordInputSignup and
     * PasswordInput both to password, a form normally carries only one of them. If both are
     * present, which one wins depends on remapKeys.
     */
    private void initFieldMappings(){
        securityCodeFieldMap.put("EmailAddressInput", "userId");
        
        loginFieldMap.put("EmailAddressInput", "userId");
        loginFieldMap.put("PasswordInput", "password");
        
        signupFieldMap.put("EmailAddressInput", "userId");
        signupFieldMap.put("UserIdInput", "userId");
        signupFieldMap.put("PasswordInputSignup", "password");
        signupFieldMap.put("PasswordInput", "password");
        signupFieldMap.put("FirstNameInput", "firstName");
        signupFieldMap.put("LastNameInput", "lastName");
        signupFieldMap.put("Street1Input", "street1");
        signupFieldMap.put("Street2Input", "street2");
        signupFieldMap.put("CityInput", "city");
        signupFieldMap.put("StateCodeInput", "stateCode");
        signupFieldMap.put("ZipCodeInput", "zipCode");
        signupFieldMap.put("ZipcodeInputSignup", "zipCode");
        signupFieldMap.put("PrimaryPhoneInput", "primaryPhone");
        signupFieldMap.put("MobileNumberInput", "primaryPhone");
        signupFieldMap.put("PrimaryPhoneTypeInput", "primaryPhoneType");
        // The image toggle lands on primaryPhoneType here. submitSignup then overwrites that value
        // with M or O whenever a primary phone was given.
        signupFieldMap.put("PrimaryPhoneMobileTypeImage", "primaryPhoneType");
        signupFieldMap.put("SecondaryPhoneInput", "secondaryPhone");
        signupFieldMap.put("SecondaryPhoneTypeInput", "secondaryPhoneType");
        signupFieldMap.put("MobilePhoneInput", "mobilePhone");
        signupFieldMap.put("HomePhoneInput", "homePhone");
        signupFieldMap.put("BirthDateInputSignup", "birthDate");
        signupFieldMap.put("BirthDateInput", "birthDate");
        signupFieldMap.put("GenderInput", "gender");
        // Both the image toggle and the input feed marcomOptIn, so signup screens of either layout
        // send the same opt-in key.
        signupFieldMap.put("EmailOptInImage", "marcomOptIn");
        signupFieldMap.put("MarcomOptInInput", "marcomOptIn");
        signupFieldMap.put("ModeInput", "mode");
        signupFieldMap.put("SmsOptInInput", "smsOptIn");
        
        passwordFieldMap.put("ValidationCodeInput", "securityCode");
        passwordFieldMap.put("NewPasswordInput", "password");
        
        paymentCardFieldMap.put("CardNumberInput", "cardNumber");
        paymentCardFieldMap.put("ExpirationMonthInput", "expirationMonth");
        paymentCardFieldMap.put("ExpirationYearInput", "expirationYear");
        paymentCardFieldMap.put("BillingZipCodeInput", "billingZipCode");
        // singleSwipe from the toggle is not sent as is. submitPaymentCard rewrites it into an
        // enrollmentStatus object.
        paymentCardFieldMap.put("TCAcceptedImage", "tcAccepted");
        paymentCardFieldMap.put("SingleSwipeToggle", "singleSwipe");
        
        // Address subset for orderFrCard. The names match the signup address inputs, so the same
        // form components can feed both requests.
        cardFulfillmentFieldMap.put("Street1Input", "street1");
        cardFulfillmentFieldMap.put("Street2Input", "street2");
        cardFulfillmentFieldMap.put("CityInput", "city");
        cardFulfillmentFieldMap.put("StateCodeInput", "stateCode");
        cardFulfillmentFieldMap.put("ZipCodeInput", "zipCode");
        
        // Shared by linkRetailerCard and linkRetailerCardForFr; both add accountNumber after
        // remapping.
        cardLinkFieldMap.put("CardNumberInput", "cardNumber");
        cardLinkFieldMap.put("ZipCodeInput", "zipCode");
        cardLinkFieldMap.put("LastNameInput", "lastName");
        cardLinkFieldMap.put("PinInput", "pin");
    }
    
    /* **************************************** api helpers *********************************************** */
    
    public void applyParams(ApiRequest request,JsonData actionRequest){
        // Merges an action's queryParams and postParams into the request and does nothing when
        // either argument is null. Headers and pathParams are not touched here: applyHeaders and
        // the callers' path templates handle those. Callers run it after setting their own body,
        // so postParams extend that body instead of replacing it.
        if (request != null && actionRequest != null){
            if (actionRequest.has("queryParams")){
                JsonData queryParams = actionRequest.getObject("queryParams");
                Iterator<String> iterator = queryParams.keys();
                String key;
                while (iterator.hasNext()){
                    key = iterator.next();
                    // Each query value is resolved with no local data, so only global expressions
                    // such as |~ UserData.accountNumber ~| are filled in. The value then goes out
                    // as the stored account number.
                    request.addQueryParam(key, StringUtils.resolveExpression(queryParams.getString(key), null));
                    // When the selected configuration's name equals the generic config name
                    // resource, ignoring case, the keys categoryIds, offerType and retailerUdk get
                    // a fixed list added after the resolved value. The check runs for every key,
                    // and other keys are unaffected.
                    if(ConfigManager.getInstance().getSelectedConfig().getConfigName().equalsIgnoreCase(context.getString(R.string.ccmd_generic_config_name))){
                    	if (key.equalsIgnoreCase("categoryIds")) {
							request.addQueryParam(key, "GENERIC,FUEL,DINE,NOURIA,SHOPATSHELL");                                
						}                            
						if (key.equalsIgnoreCase("offerType")) {                                  
							request.addQueryParam(key, "NPROD,LATP,NOCPO,EBO,DPC,NBKT,NMVP,NSVB,NDEPT"); 
						}                        
						if (key.equalsIgnoreCase("retailerUdk")) {                               
							request.addQueryParam(key, "1P_Smittyscr");  
						}
                    }
                                        
                }
            }
            
            // Body values are copied by JSON type. Arrays go in as lists and strings and numbers
            // are copied unchanged, with no expression resolution at this point; executeAction has
            // already resolved the whole action. Any other kind is read as text, resolved and
            // parsed again.
            if (actionRequest.has("postParams")){
            	JsonData postParams = actionRequest.getObject("postParams");
            	Iterator<String> iterator = postParams.keys();
            	JsonData requestBody = request.getBody();
                // If no body was set yet, an empty one is installed and read back, so the puts
                // below always have a target.
                if (requestBody == null){
                	request.setBody(new JsonData());
                	requestBody = request.getBody();
                }
                
                String key, data;
                while (iterator.hasNext()){
                    key = iterator.next();
                    if (postParams.isArray(key)){
                        requestBody.putDataList(key, postParams.getList(key));
                    }else if (postParams.isString(key)){
                        requestBody.putString(key, postParams.getString(key));
                    }else if (postParams.isNumber(key)){
                        requestBody.putDouble(key, postParams.getDouble(key));
                    }else{                        
	                    // For the remaining kinds, the resolved value is added only when the body
	                    // lacks the key and the text is non-empty. Body fields set by the caller
	                    // win here, unlike in the array, string and number branches above, which
	                    // put their values regardless.
	                    data = StringUtils.resolveExpression(postParams.getString(key), null);
	                    
	                    if (!requestBody.has(key) && !TextUtils.isEmpty(data)){
	                        // json parsing
	                        JsonData jsonData = new JsonData(data);
	                        if (jsonData.isEmpty()){
	                        	// not json
	                            requestBody.putString(key, data);
	                        }else{
	                        	// json
	                            requestBody.putData(key, jsonData);                            
	                        }
	                    }
                    }
                }
            }
        }
    }
    
    /**
     * Adds the bounding box corners plus the centre point. latitude and longitude are the stored
     * strings from location, not values taken from the box, so the server gets both the search
     * area and the user's own position. location and box must both be non-null.
     */
    public void addLocationParams(JsonData location,BoundingBox box,ApiRequest request){

        request.addQueryParam("minLatitude", String.valueOf(box.getMinLatitude()));
        request.addQueryParam("maxLatitude", String.valueOf(box.getMaxLatitude()));
        request.addQueryParam("minLongitude", String.valueOf(box.getMinLongitude()));
        request.addQueryParam("maxLongitude", String.valueOf(box.getMaxLongitude()));
        request.addQueryParam("latitude", location.getString("latitude"));
    	request.addQueryParam("longitude", location.getString("longitude"));
    }
    
    /**
     * Skips null or empty values. Callers can pass their initial defaults of "" or null and then
     * send no paging params at all.
     */
    private void addPagingParams(String pageNumber,String pageSize,ApiRequest request){
        if (!TextUtils.isEmpty(pageNumber)){
            request.addQueryParam("pageNumber", pageNumber);
        }
        if (!TextUtils.isEmpty(pageSize)){
            request.addQueryParam("pageSize", pageSize);
        }
    }
    
    /**
     * Posts to members/<accountNumber>/convert/ with member auth and returns null without a call
     * when UserData is absent or empty. It receives the raw action rather than the resolved copy:
     * applyParams still resolves query values, but string postParams go out exactly as written in
     * the action.
     */
    private ErrorResponse redeemPoints(JsonData actionRequest){
        ErrorResponse response = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()){
            String accountNumber = userData.getString("accountNumber");
            ConfigManager.getInstance().getSelectedConfig().getParticipantUdk();
            
            ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
            // The account number is concatenated directly from UserData, without template
            // resolution, and the path keeps its trailing slash.
            request.setPath(ApiRequest.buildMemberUri("members" + "/" + accountNumber + "/" + "convert/").toString());
            request.setAuthType("memberAuthType");
            
            applyParams(request,actionRequest);
            String responseData = ApiClient.getInstance().execute(request);
            response = new ErrorResponse(responseData);
        }
        return response;
    }
    
    /**
     * Adds the branch referral params to the request body
     */
    private void addBranchParams(ApiRequest request){
        // Copies only keys that start with $exc_, with the prefix removed; for example $exc_source
        // becomes source in the body. requestBody is used without a null check, so both callers,
        // submitSignup and orderFrCard, set the body before calling this.
        JsonData branchParams = DataStore.getInstance().getData("Internal_BranchReferringParamData");
        JsonData requestBody = request.getBody();
        
        if (branchParams != null && !branchParams.isEmpty()){
            Iterator<String> iterator = branchParams.keys();
            String key;
            String obj;
            while (iterator.hasNext()){
                key = iterator.next();
                if (key.startsWith("$exc_")){
                    obj = branchParams.getString(key);
                    requestBody.putString(key.replace("$exc_", ""), obj);
                }
            }
            
            // partnerAttributes is written only when extraction finds at least one entry, so an
            // empty list never reaches the body.
            ArrayList<JsonData> partnerAttributes = DataUtil.Companion.extractPartnerAttributes(branchParams);
            if (partnerAttributes.size() > 0){
            	requestBody.putDataList("partnerAttributes", partnerAttributes);
            }
        }
    }
    
    /**
     * Applies the headers
     * 
     */
    public ApiRequest applyHeaders(ApiRequest request,JsonData actionRequest){
        // Header values go through StringUtils.resolve, so templates are filled from global data.
        // Null, empty or header-less actions leave the request untouched. The same request is
        // returned so executeRequest can reassign it in a chain.
        if (actionRequest != null && !actionRequest.isEmpty() && actionRequest.has("headers")){
            JsonData headers = actionRequest.getObject("headers");
            Iterator<String> iterator = headers.keys();
            String key;
            while (iterator.hasNext()){
                key = iterator.next();
                request.addHeader(key, StringUtils.resolve(headers.getString(key)));
            }
        }
        return request;
    }
    
    /**
     * Executes the request
     */
    private ErrorResponse executeRequest(JsonData actionRequest,DataLoadHelper util){
    	// Generic path for actions without a dedicated method. The HTTP verb comes from
    	// requestMethod, and only GET, POST and PUT are handled; any other value returns null,
    	// which executeAction returns as is, without post-processing.
    	ApiRequest request = null;
    	String method = actionRequest.getString("requestMethod");
    	
    	switch (method) {
    	case "GET":
    		request = new ApiRequest(ApiRequest.HttpMethod.GET);
    		break;
    		
    	case "POST":
    		request = new ApiRequest(ApiRequest.HttpMethod.POST);
    		break;
    		
    	case "PUT":
    		request = new ApiRequest(ApiRequest.HttpMethod.PUT);
    		break;
    	}
    	
    	if (request == null){
    		return null;
    	}
    	
    	// The resolved url is set first and is replaced by the helper's resolvePath result when a
    	// DataLoadHelper is given. The helper also picks the auth types through AuthTypeCache and
    	// can switch the request to a JSON body. Without a helper none of this happens, and the
    	// request keeps its default auth.
    	String url = StringUtils.resolveExpression(actionRequest.getString("url"),null);
    	request.setPath(url);
    	if(util != null){
            request.setPath(util.resolvePath(url));
            request = AuthTypeCache.AuthTypeCacheCompanion.applyAuthTypes(request,actionRequest,util);
            if(util.usesJsonBody()){
            	request.enableJsonBody();
            }
        }
    	request = applyHeaders(request,actionRequest);
    	if (actionRequest.has("responseFormat")){
    		request.setRawBody(actionRequest.getString("responseFormat"));
    	}
    	applyParams(request,actionRequest);
    	
    	// The helper transforms only a non-null, non-empty reply; an empty reply goes straight
    	// into ErrorResponse.
    	String response = ApiClient.getInstance().execute(request);
    	if(response != null && response.length() > 0 && util != null){
    		response = util.processResponse(actionRequest, response);
    	}
    	return new ErrorResponse(response);
    }
    
    
    /**
     * Executes an api request
     */
    public ErrorResponse executeAction(JsonData actionRequest,DataLoadHelper util) throws JSONException{
    	
    	// An action without actionName, or with an empty one, returns an ErrorResponse built from
    	// an empty string, and no request is made.
    	String actionName = "";
    	if (actionRequest.has("actionName")){
    		actionName = actionRequest.getString("actionName");
    	}
    	if (TextUtils.isEmpty(actionName)){
    		return new ErrorResponse("");
    	}    	
       
    	// PageNumber and PageSize are read together, only when PageNumber is present. Otherwise
    	// both stay empty, and addPagingParams treats them as absent.
    	String pageNumber="";
        String pageSize="";
        if (actionRequest.has("PageNumber")){
            pageNumber = actionRequest.getString("PageNumber");
            pageSize = actionRequest.getString("PageSize");
        }

        
    	// The handling blocks are captured before resolution and put back afterwards, so any
    	// templates inside them survive unresolved in processed while every other field is
    	// resolved.
    	JsonData successHandling = actionRequest.getObject("successHandling");
    	JsonData errorHandling = actionRequest.getObject("errorHandling");
    	
    	// Read from the raw action. Most form-based methods therefore receive form values that
    	// have not passed through template resolution.
    	JsonData formData = actionRequest.getObject("formData");
    	
    	// get a full replace of all params before parsing them
    	JsonData processed = new JsonData(StringUtils.resolveExpression(actionRequest.toString(),actionRequest));
    	if (successHandling != null){
    		processed.putData("successHandling", successHandling);
    	}
    	if (errorHandling != null){
    		processed.putData("errorHandling", errorHandling);
    	}
    	
    	// path params
    	JsonData pathParams = processed.getObject("pathParams");
    	// After these three blocks pathParams, queryParams and postParams are never null, so the
    	// case branches below can add defaults to them without checks.
    	if (pathParams == null){
    		pathParams = new JsonData("{}");
    		processed.putData("pathParams", pathParams);
    	}
    	
    	// query params
    	JsonData queryParams = processed.getObject("queryParams");
    	if (queryParams == null){
    		queryParams = new JsonData("{}");
    		processed.putData("queryParams", queryParams);
    	}
    	
    	// post params
    	JsonData postParams = processed.getObject("postParams");
    	if (postParams == null){
    		postParams = new JsonData("{}");
    		processed.putData("postParams", postParams);
    	}

    	ErrorResponse response = null;
    	
    	// route action
    	switch (actionName) {
    	
    	case "GETRETAILERS":
    		// getRetailers needs the helper because it fetches retailer details by calling
    		// executeAction again for each retailer.
    		response = getRetailers(processed,util);
    		break;
    		
    	case "VALIDATEREWARDCODE":
    		response = validateRewardCode(formData,processed);
    		break;
    		
    	case "SUBMITREWARDCODEACTIVATION":
    		
    		response = submitRewardCodeActivation(formData,processed);    		
    		break;
    		
    	case "VALIDATEEMAIL":
    		
    		response = validateEmail(formData,processed);
    		break;
    		
    	case "VALIDATEPHONE":
    		
    		response = validatePhone(formData,processed);
    		break;
    		
    	case "SUBMITSIGNUP":
    		
    		response = submitSignup(formData,processed);    		
    		break;
    		
    		
    	case "UPDATERETAILERRULES":
    		
    		response = updateRetailerRules(processed);
    		break;
    		
    		
    	case "SUBMITLOGIN":
    		
    		response = submitLogin(formData,processed);
    		break;

    		
    	case "VERIFYELIGIBILITY":
    		
    		response = verifyEligibility(formData,processed);
    		break;
    		
    		
    	case "GETLOYALTYCARDS":
    		
    		response = getLoyaltyCards(processed);
    		break;
    		
    		
    	case "SUBMITMEMBERIDSTATUS":
    		
    		response = submitMemberIdStatus(formData,processed);
    		break;
    		
    	case "SUBMITPROFILEUPDATE":
    		
    		response = submitProfileUpdate(formData,processed);
    		break;
    		
    		
    	case "GENERATESECURITYCODESMS":
    		
    		response = generateSecurityCode(formData,"sms",processed);
    		break;
    		
    		
    	case "GENERATESECURITYCODEEMAIL":
    		
    		response = generateSecurityCode(formData,"email",processed);
    		break;

    		
    	case "GETSECURITYQUESTIONS":
    		
    		// The query userId defaults to the stored email address when the action does not
    		// supply one.
    		if (!queryParams.has("userId")){
    			queryParams.putString("userId", DataStore.getInstance().getValue("UserData.emailAddress"));
    		}
    		response = getSecurityQuestions(processed);
    		break;
    		
    		
    	case "VALIDATESECURITYANSWERS":
    		
    		formData = actionRequest.getObject("formData");
    		// userId in the body defaults to the stored email address, the same rule
    		// GETSECURITYQUESTIONS applies to its query.
    		if (!postParams.has("userId")){
    			postParams.putString("userId", DataStore.getInstance().getValue("UserData.emailAddress"));
    		}
    		// The body gets a single question-and-answer pair: the id of the first stored security
    		// question, parsed as an int, plus the text of SecurityAnswerInput. A null or
    		// non-numeric id makes Integer.parseInt throw NumberFormatException before any request
    		// is sent.
    		JsonData questions = new JsonData();
    		questions.putInt("questionId", Integer.parseInt(DataStore.getInstance().getValue("SecurityQuestionsData.questions[0].id")));
    		questions.putString("answer", formData.getString("SecurityAnswerInput"));
    		List<JsonData> questionList = new ArrayList<JsonData>();
    		questionList.add(questions);
    		postParams.putDataList("questionsAndAnswers", questionList);
    		
    		response = validateSecurityAnswers(processed);
    		break;
    		
    		
    	case "SUBMITPASSWORDCHANGE":
    		
    		formData = actionRequest.getObject("formData");
    		response = submitPasswordChange(formData,processed);
    		break;
    		
    	case "UNLINKPAYMENTCARD":
    		
    		response = unlinkPaymentCard(processed);
    		break;
    		
    	case "LINKPAYMENTCARD":
    		
    		response = linkPaymentCard(processed);
    		break;
    		
    		
    	case "LOCATIONCLICK":
    		
    		response = submitLocationClick(processed);
    		break;
    		
    	case "GETCATALOG":
    		
    		response = getCatalog(actionRequest);
    		break;
    		
    	case "GETCATALOGREWARDS":
    		
    		response = getCatalogRewards(actionRequest);
    		break;
    		
    	case "GETCATEGORIES":
    		
    		response = getCategories(processed);
    		break;
    		
    	case "GETRETAILERRULES":
    		
    		response = getRetailerRules(processed);
    		break;
    		
    	case "GETUSERPREFERENCES":
    		
    		response = getUserPreferences(processed);
    		break;
    		
    	case "SETUSERPREFERENCES":
    		
    		response = setUserPreferences(actionRequest);
    		break;    
    		
    	case "GETJSONFROMURL":
    		
    		response = getJsonFromUrl(processed);
    		break;
    		
    	case "GENERATEACHCARD":
    		
    		response = generateAchCard(processed);
    		break;
    		
    	case "UNLINKRETAILERCARD":
    		
    		response = unlinkRetailerCard(processed);
    		break;
    		
    	case "LINKRETAILERCARD":
    		
    		formData = actionRequest.getObject("formData");    		
    		response = getInstance().linkRetailerCard(formData,processed);
    		break;
    		
    	case "REDEEMPOINTS":
    		
    		response = redeemPoints(actionRequest);
    		break;
    		
    	case "LINKRETAILERCARDFORFR":
    		
    		formData = actionRequest.getObject("formData");    		
    		response = getInstance().linkRetailerCardForFr(formData,processed);
    		break;
    		
    	case "UNLINKRETAILERCARDFORFR":
    		
    		response = unlinkRetailerCardForFr(processed);
    		break;
    		
    	case "SUBMITCHECKIN":
    		
    		response = submitCheckIn(processed);
    		break;
    		
    	case "SUBMITSWEEPSTAKE":
    		 
    		// Arguments come in the reverse order of the other form methods: the resolved action
    		// first, then formData.
    		response = submitSweepstake(processed,formData);
    		break;
    		
    		
    	case "GETTRANSACTIONSHISTORY":
    		
    		response = getTransactionsHistory(processed,  pageNumber,  pageSize);
    		break;
    		
        case "GETRETAILERCARDS":
                
                response = getRetailerCards(processed);
                break;
                
    	case "GETREWARDSINPROGRESS":
    		
    		response = getRewardsInProgress(processed);
    		break;
    		
    	case "GETEARNEDREWARDS":
    		
    		response = getEarnedRewards(processed);
    		break;
    		
    	case "GETPAYMENTTERMS":
    		
    		response = getPaymentTerms(processed);
    		break;
    		
    	case "SUBMITPAYMENTCARD":
    		
    		// Payment card details are read from secureFormData, not formData.
    		formData = actionRequest.getObject("secureFormData");
    		response = submitPaymentCard(formData,processed);
    		break;
    		
    	case "GETMEMBERBALANCE":
    		
    		response = getMemberBalance(processed);
    		break;
    		
    	case "GETMEMBERBALANCEDETAILS":
    		
    		response = getMemberBalanceDetails(processed);
    		break;
    		
    	case "GETLOCATIONOFFERS":
    		
    		// The account number comes from a global UserData template. siteId is the action's own
    		// queryParams value when present, otherwise the id of the selected location.
    		response = getLocationOffers(StringUtils.resolve("|~ UserData.accountNumber ~|"),
    				!queryParams.has("siteId") ? StringUtils.resolve("|~ LocationsData.locations[selected].id ~|") : queryParams.getString("siteId"),
    				processed,pageNumber,pageSize);
    		break;
    		
    	case "GETMEMBERPROFILE":
    		
    		response = getMemberProfile(processed);
    		break;
    		
    	case "GETMEMBERATTRIBUTES":
    		response = getMemberAttributes(processed);
    		break;
    		
    	case "UPDATEMEMBERATTRIBUTES":
    	    
    	    response = updateMemberAttributes(processed);
    	    break;
    		
    	case "GETOFFERDETAILS":
    		
    		// Missing values default as follows: offerId to the selected offer, accountNumber to
    		// the stored one, and siteId to an empty string. getOfferDetails therefore always
    		// sends all three.
    		if (!pathParams.has("offerId")){
    			pathParams.putString("offerId", StringUtils.resolveExpression("|~OffersData.offers[selected].id ~|",null));
    		}
    		if (!queryParams.has("accountNumber")){
    			queryParams.putString("accountNumber", DataStore.getInstance().getValue("UserData.accountNumber"));
    		}
    		if (!queryParams.has("siteId")){
    			queryParams.putString("siteId", "");
    		}
    		response = getOfferDetails(processed);
    		break;
    		
    	case "OPTPAYMENTCARD":
    		
    		formData = actionRequest.getObject("formData");
    		response = optPaymentCard(formData,processed);
    		break;
    		
    	case "OFFEROPTIN":
    		
    		// Opt-in status defaults to OPTIN. Because optInOffer starts from an empty body that
    		// applyParams fills from postParams, this value ends up in the request body.
    		if (!postParams.has("offerOptStatus")){
    			postParams.putString("offerOptStatus", "OPTIN");
    		}
    		response = optInOffer(processed);
    		break;
    		
    	case "GETOFFERSBYRETAILER":
    		
    		response = getOffersByRetailer(processed,pageNumber,pageSize);
    		break;
    		
    	case "GETTRANSACTIONDETAIL":
    		
    		// referenceId defaults to the selected transaction's reference, which
    		// getTransactionDetail puts into its path.
    		if (!pathParams.has("referenceId")){
    			pathParams.putString("referenceId", StringUtils.resolveExpression("|~ TransactionsHistoryData.transactions[selected].referenceId ~|",null));
    		}
    		response = getTransactionDetail(processed);
    		break;
    		
    	case "GETRETAILERDETAILS":
    		
    		response = getRetailerDetails(processed);
    		break;
    		
    	case "GETLOCATIONSFOREARNEDOFFER":
    		
    		// The selected earned reward's offer id becomes the offerId filter for fetchLocations.
    		response = getLocationsForEarnedOffer(StringUtils.resolveExpression("|~ EarnedRewardsData.offerRewardDetails[selected].offerId ~|",null),actionRequest);
    		break;
    		
    	case "GETLOCATIONS":
    		
    		response = getLocations(actionRequest);
    		break;
    		
    	case "ORDERFRCARD":
    		
    		response = orderFrCard(formData,processed);
    		break;
    		
    	case "GETLOCATIONSFORINPROGRESSOFFER":
    		
    		response = getLocationsForInProgressOffer(StringUtils.resolve("|~ RewardsInProgressData.offerRewardDetails[selected].offerId ~|"),actionRequest);
    		break;
    	case "MWSREPLACEZIPLINECARD":
    	    
    	    response = replaceZiplineCard(processed);
    	    break;
    		
    		
    	case "UPDATEOFFERREQUIREMENTSTATUS":
    		JsonData frictionData = DataStore.getInstance().getData("Internal_FrictionData");
    		// Returns null without a request when no friction data is stored.
    		if (frictionData == null || frictionData.isEmpty()){
    			return null;
    		}
    		// The stored offerId text is reused, and the site id is derived by replacing .id with
    		// .location.id; a value ending in offers[selected].id gives
    		// offers[selected].location.id for siteId.
    		JsonData activateOfferAction = frictionData.getObject("activateOfferActionData");
    		JsonData pathParamsLocal = activateOfferAction.getObject("pathParams");
    		String key = pathParamsLocal.getString("offerId");
    		String value = key.replace(".id", ".location.id");
    		pathParams.putString("offerId", key);
    		queryParams.putString("siteId", value);
    		queryParams.putString("accountNumber", DataStore.getInstance().getValue("UserData.accountNumber"));
    		response = getOfferDetails(processed);
    		// updateOfferRequirementStatus receives the offer details reply whatever its outcome,
    		// while the general post-processing below still runs only on success.
    		ActionPostProcessor.updateOfferRequirementStatus(response);
    		break;
    	
    	case "GETPERSONALPRICE":
    	    
    	    response = getPersonalPrice(processed);
    	    break;
    	
    	case "GETPAYMENTCARDCONFIG":
    		response = getPaymentCardConfig(processed);
    		break;
    		
    	case "GETFROFFERS":
    	    
    	    response = getFrOffers(actionRequest);
    	    break;
    		
    	case "GETAPISETTINGS":
    	    response = getApiSettings(processed); 
    	    break;
    		
    	case "GETOFFERSBYCATEGORY":
    	    // Category ids come from the selected category in CategoriesData.
    	    String categoryIds = StringUtils.resolveExpression("|~ CategoriesData.categories[selected].id ~|",null);
    	    response = getOffersByCategory(categoryIds,processed);
    	    break;

    	case "OPTCARDFORSINGLESWIPE":
    		
    		response = optCardForSingleSwipe(processed);
    		break;
    		
    		
    	default:
    		// Any unlisted name that contains GETFROFFERS, such as HOME_GETFROFFERS, goes to
    		// getFrOffers with the resolved action, unlike the exact GETFROFFERS case, which
    		// passes the raw one. Every other name falls through to the generic executeRequest.
    		if (actionName.contains("GETFROFFERS")){
    			
    			response = getFrOffers(processed);
    			break;
    		}
    		response = executeRequest(processed, util);
    	}    	
    	
    	// Only successful replies are post-processed; null and failed replies are returned as they
    	// are. process returns a wider type, which is cast back to ErrorResponse.
    	if (response != null && response.isSuccess()){
        	// post-process successful responses
        	response = (ErrorResponse)ActionPostProcessor.process(actionName, response, util);
    	}
    	return response;
    }
            
  
    /* ****************************************** api methods ********************************************* */
    
    private ErrorResponse fetchLocations(String inProgressOfferId,JsonData actionRequest){
        // Shared by getLocations, getLocationsForEarnedOffer and getLocationsForInProgressOffer;
        // they differ only in the optional offerId filter. Returns null without a request when
        // UserData or CurrentLocation is missing.
        ErrorResponse response = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        String accountNumber;
        String pageNumber = null; 
        String pageSize = null;
        LatLngBounds latlongForVisibleRegion = null;
        if (userData != null && !userData.isEmpty()){
        	if (actionRequest.has("PageNumber")){
                pageNumber = actionRequest.getString("PageNumber");
                pageSize = actionRequest.getString("PageSize");
            }
        	// A visible map region supplied as latlongBoundForVisibleRegion replaces the default
        	// radius box.
        	if (actionRequest.has("latlongBoundForVisibleRegion")){
                latlongForVisibleRegion = DataUtil.Companion.parseLatLngBounds(actionRequest.getString("latlongBoundForVisibleRegion"));
            }
            // selectedMapIndex is reset before the CurrentLocation check, so it is cleared even
            // when no request ends up being sent.
            DataStore.getInstance().storeWithPolicy("selectedMapIndex", null, "no");
        	accountNumber = userData.getString("accountNumber");
            Location deviceLocation = new Location("ccmdCustom");
            JsonData customerLocation = DataStore.getInstance().getData("CurrentLocation");
            if(customerLocation != null){
            	// Coordinates are stored as strings and parsed with Double.parseDouble, which
            	// throws on null or non-numeric text.
            	deviceLocation.setLatitude(Double.parseDouble(customerLocation.getString("latitude")));
            	deviceLocation.setLongitude(Double.parseDouble(customerLocation.getString("longitude")));
                BoundingBox box = null;
                if(latlongForVisibleRegion != null){
                	box = BoundingBox.fromBounds(deviceLocation, latlongForVisibleRegion);
                }else{
                	// The default box radius is read from the map_radius string resource on every
                	// call and parsed as kilometres.
                	box = BoundingBox.fromRadius(deviceLocation, new Distance(Distance.Unit.KM,Double.parseDouble(context.getString(R.string.map_radius))));
                }
                
            	ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
                applyHeaders(request,actionRequest);
                request.setPath(ApiRequest.buildMemberUri("locations").toString());
                request.addQueryParam("accountNumber", accountNumber);
                request.addQueryParam("minLatitude", String.valueOf(box.getMinLatitude()));
                request.addQueryParam("maxLatitude", String.valueOf(box.getMaxLatitude()));
                request.addQueryParam("minLongitude", String.valueOf(box.getMinLongitude()));
                request.addQueryParam("maxLongitude", String.valueOf(box.getMaxLongitude()));
                request.addQueryParam("latitude", customerLocation.getString("latitude"));
                request.addQueryParam("longitude", customerLocation.getString("longitude"));
                // Location results always ask for rewards-in-progress data.
                request.addQueryParam("rewardsInProgress", "Y");
                if (!TextUtils.isEmpty(inProgressOfferId)){
                	request.addQueryParam("offerId", inProgressOfferId);
                }
                addPagingParams(pageNumber,pageSize,request);
                request.setAuthType("apiAuthType");
                
                // Only the action's nested actionsData is merged as params, so params for location
                // fetches must be placed there rather than at the top level of the action.
                JsonData actionData = actionRequest.getObject("actionsData");
                applyParams(request,actionData);
                String responseData = ApiClient.getInstance().execute(request);
                response = new ErrorResponse(responseData);
            }
        }
        return response;
    }
    
    /**
     * Remaps the card form data to API keys and posts it to the tenant path
     * members/<accountNumber>/paymentcard/link with member auth. Returns null without a call when
     * UserData is absent.
     */
    public ErrorResponse submitPaymentCard(JsonData formData,JsonData actionRequest){
        ErrorResponse response = null;
        JsonData ppData = formData.remapKeys(paymentCardFieldMap);
        JsonData userData = DataStore.getInstance().getData("UserData");        
        if (userData != null && !userData.isEmpty()){
            String path = StringUtils.resolveExpression("members/|~ UserData.accountNumber ~|/paymentcard/link",actionRequest);
            
            JsonData singleSwipeData = new JsonData();
            // The singleSwipe toggle is moved into an enrollmentStatus object: "true" gives
            // {singleSwipe: OptIn} and "false" gives OptOut, ignoring case. Any other value leaves
            // enrollmentStatus as an empty object, and the flat singleSwipe key is always removed.
            if (ppData.has("singleSwipe")){
            	if(ppData.getString("singleSwipe").equalsIgnoreCase("true")){
            		singleSwipeData.putString("singleSwipe", "OptIn");
            	}else if(ppData.getString("singleSwipe").equalsIgnoreCase("false")){
            		singleSwipeData.putString("singleSwipe", "OptOut");
            	}
            	ppData.remove("singleSwipe");
            	ppData.putData("enrollmentStatus", singleSwipeData);
            }
            
            ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
            request.setPath(ApiRequest.buildTenantUri(path).toString());
            request.setAuthType("memberAuthType");
            request.setBody(ppData);
            
            applyParams(request,actionRequest);
            String responseData = ApiClient.getInstance().execute(request);
            response = new ErrorResponse(responseData);
        }
        AppLog.debug("frictionDebugging*** ", "submit payment card response " + response);
        return response;
    }
    
    /* *************************************************************************************************** */
    
    private JsonData mapProfileFields(JsonData inputs,JsonData profileData){
        
        // Builds a profile update body from form inputs. It returns profileData unchanged when
        // inputs is null; otherwise it writes into profileData, creating it if null. When two
        // inputs feed one key, the later check wins; for example UserIdInput overrides
        // EmailAddressTextInput for userId.
        if (inputs == null){
            return profileData;
        }
        
        if (profileData == null){
            profileData = new JsonData();
        }
        
        if (inputs.has("EmailAddressTextInput")){
            profileData.putString("userId", inputs.getString("EmailAddressTextInput"));
        }
        if (inputs.has("UserIdInput")){
            profileData.putString("userId", inputs.getString("UserIdInput"));
        }
        // PinInput takes precedence over memberPinInputProfile; only one of them is ever used.
        if (inputs.has("PinInput")){
            profileData.putString("memberPin", inputs.getString("PinInput"));
        }else if (inputs.has("memberPinInputProfile")){
            profileData.putString("memberPin", inputs.getString("memberPinInputProfile"));
        }
        // The toggle is inverted into a status code, "true" to INACT and "false" to ACT. The
        // converted text is also written back into inputs, so the caller's form data changes, and
        // any other value passes through unchanged.
        if (inputs.has("MemberIdStatusToggle")){
            if(inputs.getString("MemberIdStatusToggle").equalsIgnoreCase("true")){
                inputs.putString("MemberIdStatusToggle", "INACT");
            }else if(inputs.getString("MemberIdStatusToggle").equalsIgnoreCase("false")){
                inputs.putString("MemberIdStatusToggle", "ACT");
            }
            profileData.putString("memberIdStatus", inputs.getString("MemberIdStatusToggle"));
        }
        if (inputs.has("ProfileFnameTextInput")){
            profileData.putString("firstName", inputs.getString("ProfileFnameTextInput"));
        }
        if (inputs.has("FirstNameInput")){
            profileData.putString("firstName", inputs.getString("FirstNameInput"));
        }
       
        // MobileNumberInput and PrimaryPhoneInput each write a one-entry phoneNumber list with
        // putDataList, and the primary phone block runs second. PhoneInput instead adds its entry
        // with appendToList.
        if (inputs.has("MobileNumberInput")){
            JsonData phoneNumber = new JsonData();
            phoneNumber.putString("number",  inputs.getString("MobileNumberInput"));
            phoneNumber.putString("type", "M");
            phoneNumber.putString("category", "P");
            List<JsonData> phoneList = new ArrayList<JsonData>();
            phoneList.add(phoneNumber);
            profileData.putDataList("phoneNumber", phoneList);
        }
        
        if (inputs.has("PrimaryPhoneInput")){
            JsonData phone = new JsonData();
            phone.putString("number", inputs.getString("PrimaryPhoneInput"));
            phone.putString("category", "P");
            
            // The phone type is O only when the image toggle exists and is false; a missing toggle
            // gives M.
            if(inputs.has("PrimaryPhoneMobileTypeImage") && !inputs.getBoolean("PrimaryPhoneMobileTypeImage")){
                phone.putString("type", "O");
            }else{
                phone.putString("type", "M");
            }
            List<JsonData> phones = new ArrayList<JsonData>();
            phones.add(phone);
            profileData.putDataList("phoneNumber", phones);
        }
        if (inputs.has("PhoneInput")){
            JsonData phone = new JsonData();
            phone.putString("number", inputs.getString("PhoneInput"));
            phone.putString("type", "M");
            phone.putString("category", "P");
            
            profileData.appendToList("phoneNumber", phone);
        }
        
        // A primary address (type P) is built only when a zip code input exists. For each field
        // the unsuffixed input is checked after the Profile-suffixed one and wins; fields with
        // neither input are left out.
        if(inputs.has("ZipcodeInputProfile") || inputs.has("ZipcodeInput")){
            JsonData address = new JsonData();
        
            if (inputs.has("ZipcodeInputProfile"))
                address.putString("zipCode", inputs.getString("ZipcodeInputProfile"));
            if (inputs.has("ZipcodeInput"))
                address.putString("zipCode", inputs.getString("ZipcodeInput"));
            
            address.putString("type", "P");
            
            if (inputs.has("StateInputProfile"))
                address.putString("stateCode", inputs.getString("StateInputProfile"));
            if (inputs.has("StateInput"))
                address.putString("stateCode", inputs.getString("StateInput"));
            
            if (inputs.has("CityInputProfile"))
                address.putString("city", inputs.getString("CityInputProfile"));
            if (inputs.has("CityInput"))
                address.putString("city", inputs.getString("CityInput"));
            
            if (inputs.has("Street1InputProfile"))
                address.putString("street1", inputs.getString("Street1InputProfile"));
            if (inputs.has("Street1Input"))
                address.putString("street1", inputs.getString("Street1Input"));
            
            if (inputs.has("Street2InputProfile"))
                address.putString("street2", inputs.getString("Street2InputProfile"));
            if (inputs.has("Street2Input"))
                address.putString("street2", inputs.getString("Street2Input"));
            
            List<JsonData> addresses = new ArrayList<JsonData>();
            
            addresses.add(address);
            profileData.putDataList("address", addresses);
        }
        // The shipping address (type S) is written with putDataList under the same address key the
        // primary block uses, not with appendToList.
        if (inputs.has("ShippingZipcodeInput")){
            JsonData address = new JsonData();
            
            if (inputs.has("ShippingZipcodeInput"))
                address.putString("zipCode", inputs.getString("ShippingZipcodeInput"));
            
            address.putString("type", "S");
            
            if (inputs.has("ShippingStateInput"))
                address.putString("stateCode", inputs.getString("ShippingStateInput"));
            if (inputs.has("ShippingCityInput"))
                address.putString("city", inputs.getString("ShippingCityInput"));
            
            if (inputs.has("ShippingStreet1Input"))
                address.putString("street1", inputs.getString("ShippingStreet1Input"));
            if (inputs.has("ShippingStreet2Input"))
                address.putString("street2", inputs.getString("ShippingStreet2Input"));
            List<JsonData> addresses = new ArrayList<JsonData>();
            
            addresses.add(address);
            profileData.putDataList("address", addresses);
        }
        
        // The remaining scalar fields follow the same order: the Profile-suffixed input first, the
        // unsuffixed one last, so the unsuffixed value wins when both exist.
        if (inputs.has("DateOfBirthInputProfile"))
            profileData.putString("dateOfBirth", inputs.getString("DateOfBirthInputProfile"));
        if (inputs.has("DateOfBirthInput"))
            profileData.putString("dateOfBirth", inputs.getString("DateOfBirthInput"));
        if (inputs.has("LastNameInput"))
            profileData.putString("lastName", inputs.getString("LastNameInput"));
        if (inputs.has("GenderInputProfile"))
            profileData.putString("gender", inputs.getString("GenderInputProfile"));
        if (inputs.has("GenderInput"))
            profileData.putString("gender", inputs.getString("GenderInput"));
        if (inputs.has("HouseholdSizeInputProfile"))
            profileData.putString("householdSize", inputs.getString("HouseholdSizeInputProfile"));
        if (inputs.has("HouseholdSizeInput"))
            profileData.putString("householdSize", inputs.getString("HouseholdSizeInput"));
        if (inputs.has("HouseholdIncomeInputProfile"))
            profileData.putString("householdIncome", inputs.getString("HouseholdIncomeInputProfile"));
        if (inputs.has("HouseholdIncomeInput"))
            profileData.putString("householdIncome", inputs.getString("HouseholdIncomeInput"));
        return profileData;
    }
    
    /**
     * Fills profileData with signup-style fields; verifyEligibility passes the action's postParams
     * here. Null inputs return profileData untouched. Unlike mapProfileFields it writes
     * emailAddress rather than userId and appends the address instead of setting a list.
     */
    private JsonData mapSignupFields(JsonData inputs,JsonData profileData){
        if (inputs == null){
            return profileData;
        }else if (profileData == null){
            profileData = new JsonData();
        }
        if (inputs.has("FirstNameInput"))
            profileData.putString("firstName", inputs.getString("FirstNameInput"));
        if (inputs.has("LastNameInput"))
            profileData.putString("lastName", inputs.getString("LastNameInput"));
        if (inputs.has("MiddleNameInput"))
            profileData.putString("middleName", inputs.getString("MiddleNameInput"));
        if (inputs.has("GenderInput"))
            profileData.putString("gender", inputs.getString("GenderInput"));
        if (inputs.has("DateOfBirthInput"))
            profileData.putString("dateOfBirth", inputs.getString("DateOfBirthInput"));
        if (inputs.has("EmailAddressInput"))
            profileData.putString("emailAddress", inputs.getString("EmailAddressInput"));
        // PhoneInput is appended to any existing phoneNumber list, while PrimaryPhoneInput below
        // writes a one-entry list with putDataList.
        if (inputs.has("PhoneInput")){
            JsonData phoneNumber = new JsonData();
            phoneNumber.putString("number",  inputs.getString("PhoneInput"));
            phoneNumber.putString("type", "M");
            phoneNumber.putString("category", "P");
            profileData.appendToList("phoneNumber", phoneNumber);
        }
        if (inputs.has("PrimaryPhoneInput")){
            JsonData phone = new JsonData();
            phone.putString("number", inputs.getString("PrimaryPhoneInput"));
            phone.putString("category", "P");
            
            if(inputs.has("PrimaryPhoneMobileTypeImage") && !inputs.getBoolean("PrimaryPhoneMobileTypeImage")){
                phone.putString("type", "O");
            }else{
                phone.putString("type", "M");
            }
            
            List<JsonData> phones = new ArrayList<JsonData>();
            phones.add(phone);
            profileData.putDataList("phoneNumber", phones);
        }
        
        // An address is added only when zip, state, street1 and city are all present; street2 is
        // optional.
        if((inputs.has("ZipInput") && inputs.has("StateInput") && inputs.has("Street1Input")) && (inputs.has("CityInput"))){
            JsonData addresses = new JsonData();
            addresses.putString("street1", inputs.getString("Street1Input"));
            if(inputs.has("Street2Input"))
            	addresses.putString("street2", inputs.getString("Street2Input"));
            addresses.putString("city", inputs.getString("CityInput"));
            addresses.putString("stateCode", inputs.getString("StateInput"));
            addresses.putString("zipCode", inputs.getString("ZipInput"));
            profileData.appendToList("address", addresses);
        }
       
        return profileData;
    }
    
    /**
     * Requires CurrentLocation; without it nothing is sent and null is returned. The gateway path
     * carries fixed filter segments and the user's coordinates, resolved with actionsData as local
     * data.
     */
    public ErrorResponse getRetailers(JsonData actionRequest,DataLoadHelper util) throws JSONException{
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        request.setAuthType("apiAuthType");
        ErrorResponse response = null;
        if(DataStore.getInstance().getData("CurrentLocation") != null){
        	request.setPath(ApiRequest.buildGatewayUri(StringUtils.resolveExpression("retailers/programid/NA/radius/20/retailertype/ALL/displayinsupportlist/both/supportscardlinking/true/supportscardregistration/both/latitude/|~ CurrentLocation.latitude ~|/longitude/|~ CurrentLocation.longitude ~|",actionRequest.getObject("actionsData"))).toString());
            applyParams(request,actionRequest.getObject("actionsData"));
            String responseData = ApiClient.getInstance().execute(request);
            response = new ErrorResponse(responseData);
            // A reply containing retailers is tagged with responseCode SUCCESS, the marker the
            // gateway methods here add when the expected key is present. Then every retailer's
            // details are fetched and stored.
            if(response.has("retailers")){
            	response.putString("responseCode","SUCCESS");
            	List<JsonData> retailers = response.getList("retailers");                
            	loadRetailerDetails(retailers,util);
            }
        }
        return response;
    }
    
    /**
     * The path takes retailerId from actionsData.pathParams, the shape loadRetailerDetails builds.
     * A reply containing retailerId is tagged SUCCESS.
     */
    public ErrorResponse getRetailerDetails(JsonData actionRequest){
        String path = StringUtils.resolveExpression("retailer/programid/NA/retailerid/|~ Local.actionsData.pathParams.retailerId ~|",actionRequest);
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        request.setPath(ApiRequest.buildGatewayUri(path).toString());
        request.setAuthType("apiAuthType");
        applyParams(request,actionRequest);
        String responseData = ApiClient.getInstance().execute(request);
        ErrorResponse response = new ErrorResponse(responseData);
        if(response.has("retailerId")){
        	response.putString("responseCode","SUCCESS");
        }
        return response;
    }
    
    /**
     * Looks up the GETRETAILERDETAILS definition to get the DataStore key and cache policy, then
     * runs one GETRETAILERDETAILS action per retailer. Successful replies are collected into one
     * object keyed by retailerId. Calls run one after another on the calling thread, so n
     * retailers cost n network requests before getRetailers returns.
     */
    public void loadRetailerDetails(List<JsonData> retailers,DataLoadHelper util) throws JSONException{
        JsonData retailerActionRegistry = new JsonData(String.valueOf(ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().getApiDefinition("GETRETAILERDETAILS")));
        String responseDataManagerKey = retailerActionRegistry.getString("dataManagerKey");
        String cacheType = retailerActionRegistry.getString("cacheType");        
        JsonData retailerRequest = new JsonData();
        JsonData actionsData = new JsonData();
        new Bundle();
        if(retailers != null && retailers.size() > 0){
        	JsonData bundleData = new JsonData();
            // retailerRequest and actionsData are reused across iterations, and each pass puts a
            // new pathParams, so only the current retailerId is sent. Failed lookups are simply
            // left out of bundleData.
            for(int i = 0; i < retailers.size(); i++){
            	String retailerId = retailers.get(i).getString("retailerId");
            	JsonData pathParms = new JsonData();
                pathParms.putString("retailerId", retailerId);
                actionsData.putData("pathParams", pathParms);
                retailerRequest.putData("actionsData", actionsData);
                retailerRequest.putString("actionName", "GETRETAILERDETAILS");
                // Going back through executeAction means each detail reply is also resolved,
                // tagged and post-processed like any other action.
                ErrorResponse data = ApiService.getInstance().executeAction(retailerRequest,util);
                if(data != null && data.isSuccess()){
                	bundleData.putData(retailerId, data);
                }
            }            
            // The bundle is stored only when the list has entries; a null or empty list leaves
            // whatever was stored before.
            DataStore.getInstance().storeWithPolicy(responseDataManagerKey, bundleData, cacheType);
        }
    }
    
    /**
     * Returns null without a call when UserData is absent. formData is put into the action so that
     * Local.formData.RewardCodeInput resolves in the path; this also changes the processed object
     * the caller passed. Only a reply whose ValidCode is true is tagged SUCCESS.
     */
    public ErrorResponse submitRewardCodeActivation(JsonData formData,JsonData actionRequest){
        ErrorResponse response = null;
        
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()){
	        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
	        actionRequest.putData("formData", formData);
	        request.setPath(ApiRequest.buildGatewayUri(StringUtils.resolveExpression("promocodeactivation/programid/NA/accountNumber/|~ UserData.accountNumber ~|/promotionCode/|~ Local.formData.RewardCodeInput ~|/",actionRequest)).toString());
	        request.setAuthType("apiAuthType");
	        
	        applyParams(request,actionRequest);
	        String responseData = ApiClient.getInstance().execute(request);
            response = new ErrorResponse(responseData);
            if(response.has("ValidCode") && response.getBoolean("ValidCode")){
            	response.putString("responseCode","SUCCESS");
            }
        }
        return response;
    }
    
    
    /**
     * Same promo code check as activation, but without an account number or UserData check.
     * formData is again put into the caller's action for the Local.formData path template.
     */
    public ErrorResponse validateRewardCode(JsonData formData,JsonData actionRequest){
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        
        actionRequest.putData("formData", formData);
        request.setPath(ApiRequest.buildGatewayUri(StringUtils.resolveExpression("promocodevalidation/programid/NA/promotionCode/|~ Local.formData.RewardCodeInput ~|",actionRequest)).toString());
        request.setAuthType("apiAuthType");
        
        applyParams(request,actionRequest);
        String responseData = ApiClient.getInstance().execute(request);
        ErrorResponse response = new ErrorResponse(responseData);
        if(response.has("ValidCode") && response.getBoolean("ValidCode")){
        	response.putString("responseCode","SUCCESS");
        }
        return response;
    }
    
    /**
     * userId reaches the server as a query param, which executeAction defaults to the stored email
     * address.
     */
    public ErrorResponse getSecurityQuestions(JsonData actionRequest){
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        request.setAuthType("apiAuthType");
        request.setPath(ApiRequest.buildMemberUri("members/security/questions").toString());
        applyParams(request,actionRequest);
        String responseData = ApiClient.getInstance().execute(request);
        return new ErrorResponse(responseData);
    }
    
    /**
     * The body is the postParams object executeAction built, holding userId and
     * questionsAndAnswers; applyParams then goes over the same postParams again.
     */
    public ErrorResponse validateSecurityAnswers(JsonData actionRequest){
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
        request.setPath(ApiRequest.buildMemberUri("members/security/questions/validate").toString());
        request.setAuthType("apiAuthType");
        
        JsonData postParams = actionRequest.getObject("postParams");
        request.setBody(postParams);
        applyParams(request,actionRequest);
        String responseData = ApiClient.getInstance().execute(request);
        return new ErrorResponse(responseData);
    }
    
    
    /**
     * A fresh local object exposes only formData to Local.* in the path, so the EmailInput value
     * is appended after members/mail/. Any reply with a status key is tagged SUCCESS, whatever
     * that status says.
     */
    public ErrorResponse validateEmail(JsonData formData,JsonData actionRequest){
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        request.setAuthType("apiAuthType");
        
        JsonData localData = new JsonData();
        localData.putData("formData", formData);
        request.setPath(ApiRequest.buildGatewayUri(StringUtils.resolveExpression("members/mail/|~ Local.formData.EmailInput ~|",localData)).toString());
        
        applyParams(request,actionRequest);
        String responseData = ApiClient.getInstance().execute(request);
        ErrorResponse response = new ErrorResponse(responseData);
        if(response.has("status")){
        	response.putString("responseCode","SUCCESS");
        }
        return response;
    }
    
    /**
     * Same pattern as validateEmail, using PhoneInput under members/phone/; any reply with a
     * status key is tagged SUCCESS.
     */
    public ErrorResponse validatePhone(JsonData formData,JsonData actionRequest){
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        request.setAuthType("apiAuthType");
        
        JsonData localData = new JsonData();
        localData.putData("formData", formData);
        request.setPath(ApiRequest.buildGatewayUri(StringUtils.resolveExpression("members/phone/|~ Local.formData.PhoneInput ~|",localData)).toString());
        
        applyParams(request,actionRequest);
        String responseData = ApiClient.getInstance().execute(request);
        ErrorResponse response = new ErrorResponse(responseData);
        if(response.has("status")){
        	response.putString("responseCode","SUCCESS");
        }
        return response;
    }

    /**
     * For later pages (PageNumber above 1) only the category in
     * actionsData.queryParams.categoryIds is fetched. The first page fetches the category list,
     * adds extra categories defined in content, and fills each category's OffersData. A
     * non-numeric PageNumber makes Integer.parseInt throw NumberFormatException.
     */
    public ErrorResponse getFrOffers(JsonData data){
    
    	String pageNumber = "";
    	if (data.has("PageNumber")){
    		pageNumber = data.getString("PageNumber");
    	}
    	
    	ErrorResponse response = null;
        
        if (!TextUtils.isEmpty(pageNumber) && Integer.parseInt(pageNumber) > 1){
        	String frCategoryId = data.getValueAt("actionsData.queryParams.categoryIds");
        	return getOffersByCategory(frCategoryId, data);
        }
        
        JsonData actionData = data.getObject("actionsData");
        // The category request uses actionsData as its action, so the query params nested there
        // are sent with it.
        response = getCategories(actionData);    
        
        List<JsonData> categories = response.getList("categories");        
        // Extra categories come from content as a JSON list of groups, each a list of name/value
        // items that become one category's fields. For example, a group holding {name: id, value:
        // X} and {name: jsonURL, value: U} becomes {id: X, jsonURL: U} and is appended to
        // categories.
        String additionalCategories = StringUtils.resolve("|~ Content.AppAdditionalCategories.Container.AdditionalCategoriesContainer ~|");
        if (!TextUtils.isEmpty(additionalCategories)){
        	JsonData categoryData = new JsonData(additionalCategories);
        	List<JsonData> additionalGroups = categoryData.toList();
        	String name = "";
        	String value = "";
        	for (JsonData group : additionalGroups){
        		List<JsonData> additionalCategory = group.toList();
        		JsonData category = new JsonData();
        		for (JsonData item : additionalCategory){
        			name = item.getString("name");
        			value = item.getString("value");
        			category.putString(name, value);
        		}
        		categories.add(category);
        	}
        }
        
        String categoryId;
        for (JsonData category:categories){        	
        	categoryId = category.getString("id");
        	
        	// A category with a jsonURL is loaded straight from that URL, without any setAuthType
        	// call, and the parsed reply is stored as its OffersData. Other categories go through
        	// getOffersByCategory.
        	if(category.has("jsonURL")){ 
        		String url= category.getString("jsonURL");
        		
        		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        		request.setPath(url);
        		request.addHeader("Content-Type", "application/json");
        		String responseData = ApiClient.getInstance().execute(request);
        		JsonData offerResponse = new JsonData(responseData);
        		category.putData("OffersData",offerResponse);
        		
        	}else{
        		ErrorResponse offerResponse = getOffersByCategory(categoryId, data);
            	category.putData("OffersData",offerResponse);
            	// The category that load-more pages (the request's categoryIds) tells whether more
            	// pages follow, so the page state records it on the first load.
            	if (offerResponse != null && categoryId.equalsIgnoreCase(data.getValueAt("actionsData.queryParams.categoryIds"))){
            		response.putString("moreRecordsAvailable", offerResponse.getString("moreRecordsAvailable"));
            	}
        	}
        }
        
        // Removing and then putting writes back the list with the added content categories and
        // their OffersData attached.
        response.remove("categories");
        response.putDataList("categories", categories);
        
	    return response;
    }

    
    /**
     * The account number is resolved from the global UserData template rather than read from a
     * checked UserData object, so no UserData check guards this request.
     */
    public ErrorResponse getOffersByRetailer(JsonData actionRequest,String pageNumber, String pageSize){
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        request.setPath(ApiRequest.buildMemberUri("retailer/offers").toString());
        request.addQueryParam("accountNumber", StringUtils.resolve("|~ UserData.accountNumber ~|"));
        addPagingParams(pageNumber,pageSize,request);
        request.setAuthType("apiAuthType");
        applyParams(request,actionRequest);
        String responseData = ApiClient.getInstance().execute(request);
        return new ErrorResponse(responseData);
    }
    
    /**
     * Returns null without a request when UserData or CurrentLocation is missing. value is sent as
     * categoryIds only when non-null and non-empty; otherwise the offers request goes out without
     * a category filter.
     */
    public ErrorResponse getOffersByCategory(String value, JsonData data){
        
    	ErrorResponse response = null;
        
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()){
        	String pageNumber = "";
            String pageSize = "";
            if (data.has("PageNumber")){
                pageNumber = data.getString("PageNumber");
                pageSize = data.getString("PageSize");
            }
            
            LatLngBounds latlongForVisibleRegion = null;
            if (data.has("latlongBoundForVisibleRegion")){
                latlongForVisibleRegion = DataUtil.Companion.parseLatLngBounds(data.getString("latlongBoundForVisibleRegion"));
            }
            
        	String accountNumber = userData.getString("accountNumber");
            Location deviceLocation = new Location("ccmdCustom");
            JsonData customerLocation = DataStore.getInstance().getData("CurrentLocation");
            if(customerLocation != null){
            	deviceLocation.setLatitude(Double.parseDouble(customerLocation.getString("latitude")));
            	deviceLocation.setLongitude(Double.parseDouble(customerLocation.getString("longitude")));
            	
            	BoundingBox box = null;
				if(latlongForVisibleRegion != null){
					box = BoundingBox.fromBounds(deviceLocation, latlongForVisibleRegion);
                }else{
                	box = BoundingBox.fromRadius(deviceLocation, new Distance(Distance.Unit.KM,Double.parseDouble(context.getString(R.string.map_radius))));
                }
				
				ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
	            request.setPath(ApiRequest.buildMemberUri("offers").toString());
	            request.addQueryParam("accountNumber", accountNumber);            
				addLocationParams(customerLocation,box,request);
	            request.addQueryParam("rewardsInProgress", "Y");
	            if(value != null && !value.isEmpty()){
	            	request.addQueryParam("categoryIds", value);
	            }
	            addPagingParams(pageNumber,pageSize,request);
	            request.setAuthType("apiAuthType");
	            applyParams(request,data);
	            String responseData = ApiClient.getInstance().execute(request);
	            AppLog.debug("paginationDebuging"," Offers by Cat PageNumbe :"+pageNumber);
	            AppLog.debug("paginationDebuging"," Offers by Cat response :"+responseData);
	            response = new ErrorResponse(responseData);
            }
        }
        
        
        return response;
    }
    
    /**
     * Always uses the map_radius box, with no visible-region option. Returns null when UserData or
     * CurrentLocation is missing.
     */
    public ErrorResponse getPersonalPrice(JsonData data){
    	JsonData userData = DataStore.getInstance().getData("UserData");
    	if (userData != null && !userData.isEmpty()){
		    ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
	        request.setPath(ApiRequest.buildMemberUri(StringUtils.resolveExpression("members/|~ UserData.accountNumber ~|/personalprice",data)).toString());
	        request.setAuthType("memberAuthType");
	        Location deviceLocation = new Location("ccmdCustom");
            JsonData customerLocation = DataStore.getInstance().getData("CurrentLocation");
            if(customerLocation != null){
            	deviceLocation.setLatitude(Double.parseDouble(customerLocation.getString("latitude")));
            	deviceLocation.setLongitude(Double.parseDouble(customerLocation.getString("longitude")));
            	BoundingBox box = BoundingBox.fromRadius(deviceLocation, new Distance(Distance.Unit.KM,Double.parseDouble(context.getString(R.string.map_radius))));
            	request.addQueryParam("minLatitude", String.valueOf(box.getMinLatitude()));
                request.addQueryParam("maxLatitude", String.valueOf(box.getMaxLatitude()));
                request.addQueryParam("minLongitude", String.valueOf(box.getMinLongitude()));
                request.addQueryParam("maxLongitude", String.valueOf(box.getMaxLongitude()));
                request.addQueryParam("latitude", customerLocation.getString("latitude"));
        		request.addQueryParam("longitude", customerLocation.getString("longitude"));
	            applyParams(request,data);
	            String responseData = ApiClient.getInstance().execute(request);
	            return new ErrorResponse(responseData);
            }
	        
    	}
    	return null;         
    }
    
    
    /**
     * The body comes entirely from postParams through applyParams. linkResult "unlinked" (ignoring
     * case) gives responseCode SUCCESS, any other value adds error ERROR, and a reply without
     * linkResult is returned as parsed.
     */
    private ErrorResponse unlinkRetailerCardForFr(JsonData actionRequest){
        ErrorResponse response = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()){
            ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);
            request.setPath(ApiRequest.buildGatewayUri("cardlink").toString());
            request.setAuthType("apiAuthType");
            applyParams(request,actionRequest);
            String responseData = ApiClient.getInstance().execute(request);
            response = new ErrorResponse(responseData);
            if (response.has("linkResult")){
                if ("unlinked".equalsIgnoreCase(response.getString("linkResult"))){
                	response.putString("responseCode","SUCCESS");
                }else{
                	response.putString("error","ERROR");
                }
            }
        }
        return response;
    }
    
    /**
     * referenceId comes from pathParams, which executeAction defaults to the selected transaction.
     * Returns null when UserData is absent.
     */
    public ErrorResponse getTransactionDetail(JsonData actionRequest){
        ErrorResponse response = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()){
        	ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
            request.setPath(ApiRequest.buildMemberUri(StringUtils.resolveExpression("members/|~ UserData.accountNumber ~|/txndetail/|~ Local.pathParams.referenceId ~|",actionRequest)).toString());
            request.setAuthType("memberAuthType");
            applyParams(request,actionRequest);
            String responseData = ApiClient.getInstance().execute(request);
            response = new ErrorResponse(responseData);
        }
        return response;
    }
    
    /**
     * Uses combinedAuthType, unlike the other member endpoints, which use memberAuthType. Paging
     * params are added before applyParams.
     */
    private ErrorResponse getTransactionsHistory(JsonData actionRequest,String pageNumber,String pageSize){
        ErrorResponse response = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()){
        	ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
            request.setPath(ApiRequest.buildMemberUri(StringUtils.resolveExpression("members/|~ UserData.accountNumber ~|/txnhistory",actionRequest)).toString());
            addPagingParams(pageNumber,pageSize,request);
            request.setAuthType("combinedAuthType");
            applyParams(request,actionRequest);
            String responseData = ApiClient.getInstance().execute(request);
            response = new ErrorResponse(responseData);
        }
        return response;
    }
    
    /**
     * GET members/<accountNumber>/balances with member auth; null when UserData is absent.
     */
    public ErrorResponse getMemberBalance(JsonData actionRequest){    
        ErrorResponse response = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()){
        	ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
            request.setPath(ApiRequest.buildMemberUri(StringUtils.resolveExpression("members/|~ UserData.accountNumber ~|/balances",actionRequest)).toString());
            request.setAuthType("memberAuthType");
            
            applyParams(request,actionRequest);
            String responseData = ApiClient.getInstance().execute(request);
            response = new ErrorResponse(responseData);
        }
        return response;
    }
    
    /**
     * Same as getMemberBalance but for the balance/details path.
     */
    public ErrorResponse getMemberBalanceDetails(JsonData actionRequest){    
        ErrorResponse response = null;
    	JsonData userData = DataStore.getInstance().getData("UserData");
        
        if (userData != null && !userData.isEmpty()){
        	ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
            request.setPath(ApiRequest.buildMemberUri(StringUtils.resolveExpression("members/|~ UserData.accountNumber ~|/balance/details",actionRequest)).toString());
            request.setAuthType("memberAuthType");
            
            applyParams(request,actionRequest);
            String responseData = ApiClient.getInstance().execute(request);
            response = new ErrorResponse(responseData);
        }
        return response;
    }
    
    /**
     * The body is built by mapProfileFields from a fresh object. On success, if the form changed
     * the email and saved login data exists, the saved login email and lastLoggedInUser are set to
     * the new address, so the stored login follows the changed user id.
     */
    public ErrorResponse submitProfileUpdate(JsonData formData,JsonData actionRequest){
        ErrorResponse response = null;
    	JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()){	
        	JsonData profileData = mapProfileFields(formData,new JsonData());
            
	        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);
	        request.setPath(ApiRequest.buildMemberUri(StringUtils.resolveExpression("members/|~UserData.accountNumber~|",actionRequest)).toString());
	        request.setAuthType("memberAuthType");
	        request.setBody(profileData);
	        
	        applyParams(request,actionRequest);
	        String responseData = ApiClient.getInstance().execute(request);
	        response = new ErrorResponse(responseData);
        
	        if(response.isSuccess()){
	        	if(formData.has("EmailAddressTextInput") && DataStore.getInstance().getData("Internal_Login_FormData") != null){
	        		JsonData newLoginData = DataStore.getInstance().getData("Internal_Login_FormData");
	        		newLoginData.putString("EmailAddressInput", formData.getString("EmailAddressTextInput"));
	        		DataStore.getInstance().storeWithPolicy("Internal_Login_FormData",newLoginData,"secure");
	        		DataStore.getInstance().setSystemString("lastLoggedInUser", formData.getString("EmailAddressTextInput"));
	        	}
	              
	        }
        }
        
        return response;
    }
    
    /**
     * Sends only memberIdStatus, using the same true-to-INACT, false-to-ACT inversion as
     * mapProfileFields; without the toggle the body is an empty object. The org.json
     * JSONObject.put call can throw JSONException, which is why the method declares it.
     */
    private ErrorResponse submitMemberIdStatus(JsonData formData,JsonData actionRequest) throws JSONException{   
        ErrorResponse response = null;
    	JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()){
        	JSONObject profileData = new JSONObject();
		 
			if(formData.has("MemberIdStatusToggle")){
				if(formData.getString("MemberIdStatusToggle").equalsIgnoreCase("true")){
	                formData.putString("MemberIdStatusToggle", "INACT");
	            }else if(formData.getString("MemberIdStatusToggle").equalsIgnoreCase("false")){
	                formData.putString("MemberIdStatusToggle", "ACT");
	            }
				profileData.put("memberIdStatus",formData.getString("MemberIdStatusToggle"));
			}
            
	        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);
	        request.setPath(ApiRequest.buildMemberUri(StringUtils.resolveExpression("members/|~ UserData.accountNumber ~|",actionRequest)).toString());
	        request.setAuthType("memberAuthType");
	        request.setBody(new JsonData(profileData));
	        
	        applyParams(request,actionRequest);
	        String responseData = ApiClient.getInstance().execute(request);
	        response = new ErrorResponse(responseData);
        }
        return response;
    }
    
    /**
     * The token field is removed from the profile reply before it is returned and post-processed.
     */
    public ErrorResponse getMemberProfile(JsonData actionRequest){    
        ErrorResponse response = null;
    	JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()){    
            String accountNumber = userData.getString("accountNumber");
            
			ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
            request.setPath(ApiRequest.buildMemberUri("members" + "/" + accountNumber).toString());
	        request.setAuthType("memberAuthType");
	        
            applyParams(request,actionRequest);
            String responseData = ApiClient.getInstance().execute(request);
            response = new ErrorResponse(responseData);
            
	        if(response.has("token")){
	        	response.remove("token");
	        }
        }
        return response;
    }
    
    /**
     * The path is members/<accountNumber> followed by the action's resolved url; an account 123
     * and a url /card/replace give members/123/card/replace. Returns null when UserData is absent.
     */
    private ErrorResponse replaceZiplineCard(JsonData actionRequest){
        ErrorResponse response = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        
        if (userData != null && !userData.isEmpty()){
        	ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);
        	String accountNumber = "|~ UserData.accountNumber ~|";
            request.setPath(ApiRequest.buildMemberUri(StringUtils.resolveExpression("members/" + accountNumber,actionRequest) + StringUtils.resolveExpression(actionRequest.getString("url"),null)).toString());
	        request.setAuthType("memberAuthType");
	            
	        applyParams(request,actionRequest);
	        String responseData = ApiClient.getInstance().execute(request);
	        response = new ErrorResponse(responseData);
        }
        return response;
    }
    
    /**
     * The channel is sms only when the argument equals sms ignoring case; anything else means
     * email. On success the remapped data with userId and channel is persisted as
     * ChangePasswordUserIdData, which submitPasswordChange reads back.
     */
    public ErrorResponse generateSecurityCode(JsonData formData,String channel,JsonData actionRequest){
        JsonData securityData = formData.remapKeys(securityCodeFieldMap);
        if (channel.equalsIgnoreCase("sms")){
        	securityData.putString("channel", "sms");
        }else{
        	securityData.putString("channel", "email");
        }
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
        request.setPath(ApiRequest.buildMemberUri("members/password/securitycode").toString());
        request.setAuthType("apiAuthType");
        
        request.setBody(securityData);
        applyParams(request,actionRequest);
        String responseData = ApiClient.getInstance().execute(request);
        ErrorResponse response = new ErrorResponse(responseData);
        if (response.isSuccess()){
            DataStore.getInstance().storeWithPolicy("ChangePasswordUserIdData", securityData, "persist");
        }
        return response;
    }
    
    /**
     * userId is taken from ChangePasswordUserIdData when present, and the device tags header is
     * added after applyParams. On success, saved login form data gets the new password, so a
     * stored login stays valid.
     */
    public ErrorResponse submitPasswordChange(JsonData formData,JsonData actionRequest){
        JsonData passwordData = formData.remapKeys(passwordFieldMap);
        JsonData userIdData = DataStore.getInstance().getData("ChangePasswordUserIdData");
        
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);
        request.setPath(ApiRequest.buildMemberUri("members/" + "password").toString());
        request.setAuthType("apiAuthType");        
        if (userIdData != null && !userIdData.isEmpty()){
        	passwordData.putString("userId", userIdData.getString("userId"));
        }
        request.setBody(passwordData);
        applyParams(request,actionRequest);
        
        request.addHeader("tags", DataUtil.Companion.getDeviceTag());
        String responseData = ApiClient.getInstance().execute(request);
        ErrorResponse response = new ErrorResponse(responseData);
        if(response.isSuccess() && DataStore.getInstance().getData("Internal_Login_FormData") != null){
            DataStore.getInstance().getData("Internal_Login_FormData").putString("PasswordInput", formData.getString("NewPasswordInput"));
        }
        response.isSuccess();
        return response;
    }
    
    
    /**
     * The action's url is resolved globally and placed under the member base URI; the body comes
     * from postParams.
     */
    private ErrorResponse updateRetailerRules(JsonData actionRequest){
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
        request.setPath(ApiRequest.buildMemberUri(StringUtils.resolveExpression(actionRequest.getString("url"),null)).toString());
        request.setAuthType("memberAuthType");
        
        applyParams(request,actionRequest);
        String responseData = ApiClient.getInstance().execute(request);
        return new ErrorResponse(responseData);
    }
    
    /**
     * GET on the action's resolved url under the member base URI, with API auth.
     */
    private ErrorResponse generateAchCard(JsonData actionRequest){
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        request.setPath(ApiRequest.buildMemberUri(StringUtils.resolveExpression(actionRequest.getString("url"),null)).toString());
        request.setAuthType("apiAuthType");
        
        applyParams(request,actionRequest);
        String responseData = ApiClient.getInstance().execute(request);
        ErrorResponse response = new ErrorResponse(responseData);
        
        return response;
    }
    
    /**
     * PUT to the tenant path members/<accountNumber>/paymentcard/opt. The body comes only from
     * postParams, and null is returned when UserData is absent.
     */
    private ErrorResponse optPaymentCard(JsonData formData,JsonData actionRequest){
        ErrorResponse response = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()){    
            String path = "members" + "/" + "|~ UserData.accountNumber ~|" + "/" + "paymentcard" + "/" + "opt";
            path = StringUtils.resolveExpression(path,actionRequest); 	
            
	        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);
	        request.setPath(ApiRequest.buildTenantUri(path).toString());
	        request.setAuthType("memberAuthType");
	        
	        applyParams(request,actionRequest);
	        String responseData = ApiClient.getInstance().execute(request);
	        response = new ErrorResponse(responseData);
        }
        return response;
    }
    
    /**
     * Starts from an empty JSON body that applyParams fills from postParams, including the default
     * offerOptStatus. The offer id is resolved before the call, so on success ActionPostProcessor
     * can be told which offer was opted in.
     */
    private ErrorResponse optInOffer(JsonData actionRequest){
    	ErrorResponse response = null;
        String offerId, path;
        
     	JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()){ 
            ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
            if(actionRequest == null){
            	actionRequest = new JsonData();
            }
            offerId = StringUtils.resolveExpression("|~ Local.pathParams.offerId ~|",actionRequest);
            path = "members" + "/" + "|~ UserData.accountNumber ~|" + "/" + "offerids" + "/" + "|~ Local.pathParams.offerId ~|";
            path = StringUtils.resolveExpression(path,actionRequest);
            
            request.setPath(ApiRequest.buildMemberUri(path).toString());
            request.setAuthType("memberAuthType");
                    
            JsonData newPostData = new JsonData();
            request.setBody(newPostData);
                    
            applyParams(request,actionRequest);
            String responseData = ApiClient.getInstance().execute(request);
            response = new ErrorResponse(responseData);
            if (response.isSuccess()){
            	ActionPostProcessor.onOfferOptedIn(offerId);
            }
        }
        return response;
    }
    
    /**
     * GET categories with API auth; callers pass actionsData or the resolved action as params.
     */
    public ErrorResponse getCategories(JsonData actionRequest){
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        request.setPath(ApiRequest.buildMemberUri("categories").toString());
        request.setAuthType("apiAuthType");
        
        applyParams(request,actionRequest);
        String responseData = ApiClient.getInstance().execute(request);
        return new ErrorResponse(responseData);
    }
    
    /**
     * OfferDetailsData is cleared before the request, so a failed fetch does not leave the
     * previous offer's details in place.
     */
    public ErrorResponse getOfferDetails(JsonData actionRequest){
        DataStore.getInstance().storeWithPolicy("OfferDetailsData", null, "no");
        ErrorResponse response = null;
        String path;
        
        path = "offers/|~ Local.pathParams.offerId ~|";
        path = StringUtils.resolveExpression(path,actionRequest);
           
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        request.setPath(ApiRequest.buildMemberUri(path).toString());
        request.setAuthType("apiAuthType");
        
        applyParams(request,actionRequest);
        String responseData = ApiClient.getInstance().execute(request);
        response = new ErrorResponse(responseData);
        AppLog.debug("frictionDebugging*** ", "offerdetails request "+request.getPath());
        AppLog.debug("frictionDebugging*** ", "offerdetails response "+response.toString());
        return response;
    }
    
    /**
     * GET members/<accountNumber>/attributes with member auth; null when UserData is absent.
     */
    public ErrorResponse getMemberAttributes(JsonData actionRequest){
        ErrorResponse response = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()){
            ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
            request.setPath(ApiRequest.buildMemberUri(StringUtils.resolveExpression("members/|~ UserData.accountNumber ~|/attributes",actionRequest)).toString());
            request.setAuthType("memberAuthType");
            
            applyParams(request,actionRequest);
            String responseData = ApiClient.getInstance().execute(request);
            AppLog.error("PageFragment","MemberAttributes = "+responseData);
            response = new ErrorResponse(responseData);
        }
        return response;
    }
    
    
    /**
     * Location search with no offer filter.
     */
    public ErrorResponse getLocations(JsonData actionRequest){
        return fetchLocations(null, actionRequest);
    }
    
    /**
     * Location search filtered by the given offer id; an empty id sends no filter.
     */
    public ErrorResponse getLocationsForEarnedOffer(String value,JsonData actionRequest){
        return fetchLocations(value,actionRequest);
    }
    
    /**
     * Requires a non-empty accountNumber and otherwise returns null. siteId is sent as given, even
     * when empty.
     */
    public ErrorResponse getLocationOffers(String accountNumber,String siteId,JsonData actionRequest,String pageNumber, String pageSize){
        ErrorResponse response = null;
        
        if (!TextUtils.isEmpty(accountNumber)){
        	ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
	        request.setPath(ApiRequest.buildMemberUri("offers").toString());
	        request.addQueryParam("accountNumber", accountNumber);
	        request.addQueryParam("siteId", siteId);
	        request.addQueryParam("rewardsInProgress", "Y");
	        request.setAuthType("apiAuthType");
            addPagingParams(pageNumber,pageSize,request);
	        applyParams(request,actionRequest);
	        String responseData = ApiClient.getInstance().execute(request);
	        response = new ErrorResponse(responseData);
        }
        return response;
    }
    
    /**
     * Same path as getEarnedRewards, but with earnFlag N and without location params.
     */
    private ErrorResponse getRewardsInProgress(JsonData actionRequest){
        ErrorResponse response = null;
    	JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()){
            ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
            request.setPath(ApiRequest.buildMemberUri(StringUtils.resolveExpression("members/|~ UserData.accountNumber ~|/rewardsInProgress",actionRequest)).toString());
            request.addQueryParam("rewardsInProgress", "Y");
            request.addQueryParam("earnFlag", "N");
            request.setAuthType("combinedAuthType");
            
            applyParams(request,actionRequest);
            String responseData = ApiClient.getInstance().execute(request);
            response = new ErrorResponse(responseData);
        }
        return response;
    }

    
    /**
     * Location params are optional: without CurrentLocation the request still goes out with just
     * the flags, using earnFlag Y.
     */
    private ErrorResponse getEarnedRewards(JsonData actionRequest){
    	ErrorResponse response = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()){
        	ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
            request.setPath(ApiRequest.buildMemberUri(StringUtils.resolveExpression("members/|~ UserData.accountNumber ~|/rewardsInProgress",actionRequest)).toString());
            Location deviceLocation = new Location("ccmdCustom");
            JsonData customerLocation = DataStore.getInstance().getData("CurrentLocation");
            if(customerLocation != null){
            	deviceLocation.setLatitude(Double.parseDouble(customerLocation.getString("latitude")));
            	deviceLocation.setLongitude(Double.parseDouble(customerLocation.getString("longitude")));
                BoundingBox box = BoundingBox.fromRadius(deviceLocation, new Distance(Distance.Unit.KM,Double.parseDouble(context.getString(R.string.map_radius))));
                request.addQueryParam("minLatitude", String.valueOf(box.getMinLatitude()));
                request.addQueryParam("maxLatitude", String.valueOf(box.getMaxLatitude()));
                request.addQueryParam("minLongitude", String.valueOf(box.getMinLongitude()));
                request.addQueryParam("maxLongitude", String.valueOf(box.getMaxLongitude()));
                request.addQueryParam("latitude", customerLocation.getString("latitude"));
        		request.addQueryParam("longitude", customerLocation.getString("longitude"));
            }    
            request.addQueryParam("rewardsInProgress", "Y");
            request.addQueryParam("earnFlag", "Y");
            request.setAuthType("combinedAuthType");
            
            applyParams(request,actionRequest);
            String responseData = ApiClient.getInstance().execute(request);
            response = new ErrorResponse(responseData);
        }
        return response;
    }
    
    /**
     * No UserData check. Each reply passes through mapPaymentTerms, which flattens the terms list.
     */
    public ErrorResponse getPaymentTerms(JsonData actionRequest){
        ErrorResponse response = null;
       
	    ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
	    request.setPath(ApiRequest.buildTenantUri("paymentcard/terms").toString());
	    request.setAuthType("apiAuthType");
	        
		applyParams(request,actionRequest);
		String responseData = ApiClient.getInstance().execute(request);
		response = new ErrorResponse(responseData);
		response = mapPaymentTerms(response);
        return response;
    }
    
   /**
    * Requests the tenant path members/<accountNumber>/txntoken with GET and member auth; null when
    * UserData is absent.
    */
   public ErrorResponse linkPaymentCard(JsonData actionRequest){
    	ErrorResponse response = null;
    	JsonData userData = DataStore.getInstance().getData("UserData");
    	if (userData != null && !userData.isEmpty()){
    		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
    		request.setPath(ApiRequest.buildTenantUri(StringUtils.resolveExpression("members/|~ UserData.accountNumber ~|/txntoken",actionRequest)).toString());
    		request.setAuthType("memberAuthType");
    		applyParams(request,actionRequest);
    		String responseData = ApiClient.getInstance().execute(request);
    		response = new ErrorResponse(responseData);
    	}
    	return response;
    }
    
    /**
     * Flattens the terms list into top-level keys. Each term goes under the name
     * SettingsData.paymentRetailers maps its retailerId to, or under the retailerId itself; a term
     * for retailer 7 with a mapping from 7 to fuel ends up under fuel. terms is removed only when
     * it had entries. SettingsData must be stored, since getObject is called on it directly.
     */
    public ErrorResponse mapPaymentTerms(ErrorResponse response){
        JsonData paymentRetailersData = DataStore.getInstance().getData("SettingsData");
        JsonData retailersData = paymentRetailersData.getObject("paymentRetailers");
        List<JsonData> terms = null;
        if(response.has("terms")){
        	terms = response.getList("terms");
        }
        
        if(terms != null && terms.size() > 0){
            for(int i=0; i<terms.size(); i++){
                String retailerId = terms.get(i).getString("retailerId");
                if(retailersData != null && retailersData.has(retailerId)){
                    response.putData(retailersData.getString(retailerId), terms.get(i));
                }else{
                    response.putData(retailerId, terms.get(i));
                }
            }
            response.remove("terms");
        }
        return response;
    }
    
    /**
     * POST to the tenant path members/<accountNumber>/paymentcard/unlink; the body comes from
     * postParams.
     */
    private ErrorResponse unlinkPaymentCard(JsonData actionRequest){
        ErrorResponse response = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()){
            String path = "members" + "/" + "|~ UserData.accountNumber ~|" + "/" + "paymentcard" + "/" + "unlink";
            path = StringUtils.resolveExpression(path,actionRequest);
            
            ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
            request.setPath(ApiRequest.buildTenantUri(path).toString());
            request.setAuthType("memberAuthType");
            
            applyParams(request,actionRequest);
            String responseData = ApiClient.getInstance().execute(request);
            response = new ErrorResponse(responseData);
        }
        return response;
    }
    
    /**
     * POSTs a JSON body built from postParams to the action's resolved url, with the action's
     * headers.
     */
    private ErrorResponse submitLocationClick(JsonData actionRequest){
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
        request.setPath(ApiRequest.buildMemberUri(StringUtils.resolveExpression(actionRequest.getString("url"),null)).toString());
        request.setAuthType("apiAuthType");
        request.enableJsonBody();
        applyHeaders(request,actionRequest);
        
        applyParams(request,actionRequest);
        String responseData = ApiClient.getInstance().execute(request);
        return new ErrorResponse(responseData);
    }
    
    /**
     * Called with an explicit null auth type name and a JSON content type header. A null action is
     * replaced with an empty one before applyParams.
     */
    public ErrorResponse getPaymentCardConfig(JsonData data){
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        request.addHeader("Content-Type", "application/json");
        request.setAuthType(null);
        request.setPath(ApiRequest.buildTenantUri("card/config").toString());
        JsonData actionRequest =  data;
        if(data == null){
        	actionRequest = new JsonData();
        }
        applyParams(request,actionRequest);
        String responseData = ApiClient.getInstance().execute(request);
        return new ErrorResponse(responseData);
    }
    
    /**
     * Fetches the URL in target. A non-empty reply is tagged SUCCESS whatever it contains; a null
     * or empty reply becomes {} tagged ERROR. Without a target, {} is returned and no request is
     * made.
     */
    public ErrorResponse getJsonFromUrl(JsonData actionRequest){
    	if(actionRequest.has("target")){
    		String url = actionRequest.getString("target");
    		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
    		request.addHeader("Content-Type", "application/json");
    		request.setAuthType(null);
    		request.setPath(url);
    		applyParams(request,actionRequest);
    		String responseData = ApiClient.getInstance().execute(request);
    		ErrorResponse response = null;
    		if(responseData != null && !TextUtils.isEmpty(responseData)){
    			response = new ErrorResponse(responseData);
    			response.putString("responseCode", "SUCCESS");
    		}else{
    			response = new ErrorResponse("{}");
    			response.putString("responseCode", "ERROR");
    		}
    		return response;
    	}
    	return new ErrorResponse("{}");
    }

	/**
	 * With no stored referral params there is nothing to send, so a SUCCESS reply is built
	 * locally. Otherwise the extracted partner attributes are posted with fixed audit fields, and
	 * the stored params are cleared on success so they are sent only once. Returns null when
	 * UserData is absent.
	 */
	public ErrorResponse updateMemberAttributes(JsonData data){
	    JsonData branchParams = DataStore.getInstance().getData("Internal_BranchReferringParamData");
	    if (branchParams == null){
		return new ErrorResponse("{\"responseCode\":\"SUCCESS\"}");
	    }
	    
	    ErrorResponse userUpdateRes = null;
	    JsonData userData = DataStore.getInstance().getData("UserData");
	    if (userData != null && !userData.isEmpty()){
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
		request.setPath(ApiRequest.buildMemberUri(StringUtils.resolveExpression("members/attributes",data)).toString());
		request.setAuthType("apiAuthType");
		applyParams(request,data);
		
		// request.getBody() is non-null only because applyParams creates a body for actions with
		// postParams, and executeAction always adds postParams.
		request.getBody().putString("accountNumber",DataStore.getInstance().getData("UserData").getString("accountNumber"));
		request.getBody().putString("attributeId", "14");
		request.getBody().putString("auditUserId", "");
		request.getBody().putString("auditUser", "");
		request.getBody().putString("reasonCode", "Mobile");
		request.getBody().putDataList("memberAttributes", DataUtil.Companion.extractPartnerAttributes(branchParams));
		String responseData = ApiClient.getInstance().execute(request);
		userUpdateRes = new ErrorResponse(responseData);
		if(userUpdateRes.isSuccess()){
		    DataStore.getInstance().storeWithPolicy("Internal_BranchReferringParamData", null, "persist");
		}
	    }
	    return userUpdateRes;
	}
    
    /**
     * On success the member token is saved, the login count is bumped and cards are synced. For
     * password logins, saved data is reset when the user differs from lastLoggedInUser, and then
     * the form is saved. A failed fingerprint login clears saved login data, while a failed
     * password login keeps it.
     */
    public ErrorResponse submitLogin(JsonData formData,JsonData actionRequest){    
    	JsonData loginFormData = formData.remapKeys(loginFieldMap);
    	ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
        request.setPath(ApiRequest.buildMemberUri("login").toString());
        request.setAuthType("apiAuthType");
        request.setBody(loginFormData);
        
        applyParams(request,actionRequest);
        request.addHeader("tags", DataUtil.Companion.getDeviceTag());
        String responseData = ApiClient.getInstance().execute(request);
        ErrorResponse response = new ErrorResponse(responseData);
        if (response.isSuccess()){
        	AuthTokenManager.getInstance().saveMemberToken(responseData);
            DataStore.getInstance().incrementLoggedInCount();
            if (!actionRequest.getBoolean("isFingerprintLogin")){
            	String userName = formData.getString("EmailAddressInput");
            	if (!StringUtils.resolve("|~ SystemData.lastLoggedInUser ~|").equals(userName)){
	                LoginStorage.resetSavedData();
	            }
	            LoginStorage.saveLoginForm(formData);
            }
            syncCards();
        }else if (!response.isSuccess() && actionRequest.getBoolean("isFingerprintLogin")){
        	// delete exsisting login data
            LoginStorage.resetSavedData();
        }
        return response;
    }
    
    /**
     * Reads preferenceId and optInstatus from the raw action's actionsData and posts {optin:
     * <bool>} to members/<accountNumber>/preferences/<id>. Only actionsData is merged as params.
     */
    private ErrorResponse setUserPreferences(JsonData actionRequest){    	
    	JsonData actionsData = actionRequest.getObject("actionsData");
		String id = actionsData.getString("preferenceId");
		boolean optIn = actionsData.getBoolean("optInstatus");
		ErrorResponse response = null;
		JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()){
    		String accountNumber = userData.getString("accountNumber");
    		
    		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
    		request.setPath(ApiRequest.buildMemberUri("members/" + accountNumber + "/preferences/" + id).toString());
            JsonData requestBody = new JsonData();
            requestBody.putBoolean("optin", optIn);
            request.setBody(requestBody);
            request.setAuthType("memberAuthType");
            
            applyParams(request,actionRequest.getObject("actionsData"));
            String responseData = ApiClient.getInstance().execute(request);
            response = new ErrorResponse(responseData);
    	}
        return response;
    }
    
    /**
     * GET members/<accountNumber>/preferences with member auth; null when UserData is absent.
     */
    private ErrorResponse getUserPreferences(JsonData actionRequest){
        ErrorResponse response = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()){
            String accountNumber = userData.getString("accountNumber");
            
            ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
            request.setPath(ApiRequest.buildMemberUri("members" + "/" + accountNumber + "/" + "preferences").toString());
            request.setAuthType("memberAuthType");
            
            applyParams(request,actionRequest);
            String responseData = ApiClient.getInstance().execute(request);
            response = new ErrorResponse(responseData);
        }
        return response;
    }
    
    /**
     * The retailer segment of the path is the selected configuration's participant id.
     */
    private ErrorResponse getCatalogRewards(JsonData actionRequest){
        ErrorResponse response = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()){
        	String accountNumber = userData.getString("accountNumber");
            
            String retailerId = ConfigManager.getInstance().getSelectedConfig().getParticipantUdk();
            
            ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
            request.setPath(ApiRequest.buildMemberUri("members" + "/" + accountNumber + "/" + "retailers" + "/" + retailerId + "/" + "catalog" + "/" + "rewards").toString());
            request.setAuthType("memberAuthType");
            
            applyParams(request,actionRequest);
            String responseData = ApiClient.getInstance().execute(request);
            response = new ErrorResponse(responseData);
        }
        return response;
    }
    
    /**
     * Same path as getCatalogRewards, without the final rewards segment.
     */
    private ErrorResponse getCatalog(JsonData actionRequest){
        ErrorResponse response = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()){
        	String accountNumber = userData.getString("accountNumber");
            
            String retailerId = ConfigManager.getInstance().getSelectedConfig().getParticipantUdk();
            
            ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
            request.setPath(ApiRequest.buildMemberUri("members" + "/" + accountNumber + "/" + "retailers" + "/" + retailerId + "/" + "catalog").toString());
            request.setAuthType("memberAuthType");
            
            applyParams(request,actionRequest);
            String responseData = ApiClient.getInstance().execute(request);
            response = new ErrorResponse(responseData);
        }
        return response;
    }
    
    /**
     * A null action is replaced with an empty one. The app version and OS are added as query
     * params before applyParams, so the action's own params are added after them.
     */
    public ErrorResponse getApiSettings(JsonData data){
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        request.setAuthType("apiAuthType");
        
        request.setPath(ApiRequest.buildMemberUri("settings").toString());
        if (data == null){
        	data = new JsonData();
        }
        
        // versionNumber and deviceOS are sent as query params (applyParams sends only those and
        // postParams).
        request.addQueryParam("versionNumber", CcmdApplication.getVersionName(context));
        request.addQueryParam("deviceOS", "Android");
        applyParams(request,data);
        String responseData = ApiClient.getInstance().execute(request);
        return new ErrorResponse(responseData);
    }
    
    /**
     * Remaps the form, forces tcAction to true, and, when a phone was given, sets primaryPhoneType
     * to M if the mobile toggle is true and O otherwise. The body is set before addBranchParams
     * writes into it. On success it saves the token, clears referral params, disables biometrics,
     * records lastLoggedInUser and saves the form for later login.
     */
    private ErrorResponse submitSignup(JsonData formData,JsonData actionRequest){    
    	JsonData signupData = formData.remapKeys(signupFieldMap);
    	signupData.putString("tcAction", "true");
    	
    	if(signupData.has("primaryPhone")){
          if(formData.getBoolean("PrimaryPhoneMobileTypeImage", false)){
              signupData.putString("primaryPhoneType", "M");
          }else{
              signupData.putString("primaryPhoneType", "O");
          }
        }
    	    	
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
        request.setPath(ApiRequest.buildMemberUri("members").toString());
        request.setAuthType("apiAuthType");
            
        request.setBody(signupData);       
        
        addBranchParams(request);
        
        applyParams(request,actionRequest);
        request.addHeader("tags", DataUtil.Companion.getDeviceTag());
        String responseData = ApiClient.getInstance().execute(request);
        ErrorResponse response = new ErrorResponse(responseData);
        
        if (response.isSuccess()){
        	AuthTokenManager.getInstance().saveMemberToken(responseData);
        	DataStore.getInstance().storeWithPolicy("Internal_BranchReferringParamData", null, "persist");
            DataStore.getInstance().incrementLoggedInCount();
            String emailId = formData.getString("EmailAddressInput");
            DataStore.getInstance().setSystemBoolean("biometricAuthenticationEnabled", false);
            DataStore.getInstance().setSystemString("lastLoggedInUser", emailId);
            AnalyticsTracker.getInstance().logEvent("UserSignedUp", null);
            LoginStorage.saveLoginForm(formData);
        }
        
        return response;
    }
    
    /**
     * PUT to gateway cardlink, with a body only when formData is given. linkResult "linked" gives
     * SUCCESS and other values add error ERROR. On success the card range data and its selection
     * are cleared.
     */
    private ErrorResponse linkRetailerCardForFr(JsonData formData,JsonData actionRequest){
        JsonData userData = DataStore.getInstance().getData("UserData");
        ErrorResponse response = null;
        
        if (userData != null && !userData.isEmpty()){
        	ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);
        	request.setPath(ApiRequest.buildGatewayUri("cardlink").toString());
        	request.setAuthType("apiAuthType");
        	if (formData != null){
        		JsonData cardLinkData = formData.remapKeys(cardLinkFieldMap);
        		cardLinkData.putString("accountNumber", userData.getString("accountNumber"));
        		request.setBody(cardLinkData);
        	}
        	
        	applyParams(request,actionRequest);
        	String responseData = ApiClient.getInstance().execute(request);
        	response = new ErrorResponse(responseData);
        	
        	if (response.has("linkResult")){
        		if ("linked".equalsIgnoreCase(response.getString("linkResult"))){
        			response.putString("responseCode","SUCCESS");
        		}else{
        			response.putString("error","ERROR");
        		}
        	}
        	
			if (response.isSuccess()){
				DataStore.getInstance().storeWithPolicy("MatchingLoyaltyCardRangeData", null, "no");
				SelectionState.getInstance().removeSelection("MatchingLoyaltyCardRangeData.retailers[selected]");
			}
        }
        return response;
    }
    
    /**
     * Splits retailerCards by rule order: cardType payment, then ACH, then retailerId 10001, then
     * everything else. A card lands only in the first list it matches, so an ACH card with that
     * retailer id goes to achCards. The full unsplit list is saved to CardStore.
     */
    private ErrorResponse getRetailerCards(JsonData actionRequest){
        
    	ErrorResponse response = null;
        List<JsonData> paymentCards =new ArrayList<JsonData>();
        List<JsonData> frCards =new ArrayList<JsonData>();
        List<JsonData> loyaltyCards =new ArrayList<JsonData>();
        List<JsonData> achCards =new ArrayList<JsonData>();
               
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()){
            
            ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
            request.setPath(ApiRequest.buildMemberUri(StringUtils.resolveExpression("members/|~ UserData.accountNumber ~|/cards",actionRequest)).toString());
            request.setAuthType("memberAuthType");
            
            applyParams(request,actionRequest);
            String responseData = ApiClient.getInstance().execute(request);
            response = new ErrorResponse(responseData);
            if (response.isSuccess()){
            	List<JsonData> retailerCards = response.getList("retailerCards");
            	String type = "";
            	String retailerId = "";
            	for (JsonData card : retailerCards){
            		type = card.getString("cardType");
            		retailerId = card.getString("retailerId");
                    if (!TextUtils.isEmpty(type) && "payment".equalsIgnoreCase(type)){
                    	paymentCards.add(card);
                    }else if (!TextUtils.isEmpty(type) && "ACH".equalsIgnoreCase(type)){
                    	achCards.add(card);
                    }else if (!TextUtils.isEmpty(retailerId) && "10001".equalsIgnoreCase(retailerId)){
                        frCards.add(card);
                    }else{
                    	loyaltyCards.add(card);
                    }
            	}
                
                response.remove("retailerCards");
                response.putDataList("loyaltyCards", loyaltyCards);
                response.putDataList("paymentCards", paymentCards);
                response.putDataList("frCards", frCards);
                response.putDataList("achCards", achCards);
                
                JsonData allCards = new JsonData();
                allCards.putDataList("cards", retailerCards);
                CardStore.saveCards(allCards);
            }
            
        }
        return response;
    }
    
    /**
     * POST for the configured retailer's cards. On success the first card's number is copied into
     * UserData, which is stored again under the secure policy; an empty list leaves UserData as it
     * was.
     */
    private ErrorResponse getLoyaltyCards(JsonData actionRequest){
    	ErrorResponse response = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()){
        	String accountNumber = userData.getString("accountNumber");
            String retailerId = ConfigManager.getInstance().getSelectedConfig().getParticipantUdk();
            
            ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
            request.setPath(ApiRequest.buildMemberUri("members" + "/" + accountNumber + "/" + "retailers" + "/" + retailerId + "/" + "cards").toString());
            request.setAuthType("memberAuthType");
            
            applyParams(request,actionRequest);
            String responseData = ApiClient.getInstance().execute(request);
            response = new ErrorResponse(responseData);
            
            if (response.isSuccess()){
                List<JsonData> loyaltyCards = response.getList("retailerCards");
                if (loyaltyCards.size() > 0){
                    userData.putString("cardNumber", loyaltyCards.get(0).getString("cardNumber"));
                    DataStore.getInstance().storeWithPolicy("UserData", userData, "secure");
                }
            }
        }
        return response;
    }
     
    /**
     * Location search filtered by the selected in-progress reward's offer id.
     */
    private ErrorResponse getLocationsForInProgressOffer(String value,JsonData actionRequest){
        return fetchLocations(value,actionRequest);
    }
    
    /**
     * GET on the action's resolved url under the member base URI, with member auth.
     */
    private ErrorResponse getRetailerRules(JsonData actionRequest){
        ErrorResponse response = null;
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);        
        request.setPath(ApiRequest.buildMemberUri(StringUtils.resolveExpression(actionRequest.getString("url"),null)).toString());
        request.setAuthType("memberAuthType");
        
        applyParams(request,actionRequest);
        String responseData = ApiClient.getInstance().execute(request);
        response = new ErrorResponse(responseData);
        
        return response;
    }

	/**
	 * With formData, termsAcceptance is always sent, false unless TermsOptInImage is true, and
	 * address is nested only when at least one of its parts exists. With null formData the body is
	 * empty; the path comes from the action's url.
	 */
	private ErrorResponse submitSweepstake(JsonData data,JsonData formData){
		JsonData postData = new JsonData();
        if (formData != null){
        	if (formData.has("FirstNameInput")){
        		postData.putString("firstName",formData.getString("FirstNameInput"));
        	}
        	if (formData.has("LastNameInput")){
        		postData.putString("lastName",formData.getString("LastNameInput"));
        	}
        	if (formData.has("EmailAddressInput")){
        		postData.putString("userId",formData.getString("EmailAddressInput"));
        	}
        	if (formData.has("MobileNumberInput")){
        		postData.putString("phone",formData.getString("MobileNumberInput"));
        	}
        	if (formData.has("PrimaryPhoneMobileTypeImage")){
        		postData.putString("phoneType",formData.getString("PrimaryPhoneMobileTypeImage"));
        	}
        	if (formData.has("CategoryInput")){
        		postData.putString("category",formData.getString("CategoryInput"));
        	}
        	if (formData.has("TermsOptInImage") && formData.getBoolean("TermsOptInImage")){
        		postData.putString("termsAcceptance",String.valueOf(true));
        	}else{
        		postData.putString("termsAcceptance",String.valueOf(false));
        	}
        	
        	JsonData address = new JsonData();
        	if (formData.has("StreetInput")){
        		address.putString("street",formData.getString("StreetInput"));
        	}
        	if (formData.has("CityInput")){
        		address.putString("city",formData.getString("CityInput"));
        	}
        	if (formData.has("StateInput")){
        		address.putString("state",formData.getString("StateInput"));
        	}
        	if (formData.has("ZipcodeInputSignup")){
        		address.putString("zip",formData.getString("ZipcodeInputSignup"));
        	}
        	
        	if (!address.isEmpty()){
        		postData.putData("address",address);
        	}
        	
        	if (formData.has("GenderInput")){
        		postData.putString("gender",formData.getString("GenderInput"));
        	}
        	if (formData.has("DateOfBirthInput")){
        		postData.putString("dateOfBirth",formData.getString("DateOfBirthInput"));
        	}
        	
        }
		
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
		request.setPath(ApiRequest.buildMemberUri(StringUtils.resolveExpression(data.getString("url"), null)).toString());
		request.setBody(postData);
		request.setAuthType("memberAuthType");
		request.enableJsonBody();
        
        applyParams(request,data);
        String responseData = ApiClient.getInstance().execute(request);
        ErrorResponse apiResponse = new ErrorResponse(responseData);
        return apiResponse;    
	}
	
	/**
	 * POSTs a JSON body built only from postParams to the action's resolved url, with member auth.
	 */
	public ErrorResponse submitCheckIn(JsonData data){
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
		request.setPath(ApiRequest.buildMemberUri(StringUtils.resolveExpression(data.getString("url"), null)).toString());
		request.setAuthType("memberAuthType");
		request.enableJsonBody();
        
        applyParams(request,data);
        String responseData = ApiClient.getInstance().execute(request);
        ErrorResponse apiResponse = new ErrorResponse(responseData);
        return apiResponse;    
	}
	
	/**
	 * Fetches project content, sending the stored modification date so the server can report
	 * dataChanged. When data changed, project content, components (an empty object if absent) and
	 * the new modified_on are committed to default SharedPreferences. The request uses a 5000 ms
	 * timeout, and init must have run so context is set.
	 */
	public ErrorResponse getProject(){
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
	    String modifiedDate = preferences.getString("projectModificationDate", "");
	    String dateAndTime[] = modifiedDate.split(" ");
	    String resourceId = context.getString(R.string.repository_id);
	    String projectName = ConfigManager.getInstance().getSelectedConfig().getProjectId();
	    
	    ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
	    request.setPath(ApiRequest.buildServiceUri("repos/" + resourceId + "/public/" + projectName).toString());
	    request.setAuthType("contentAuthType");
	    request.addHeader("Content-Type", "application/json");
	    // Date and time are sent only when the stored value splits on spaces into exactly two
	    // parts; any other shape sends neither.
	    if(dateAndTime.length == 2){
	        request.addQueryParam("date", String.valueOf(dateAndTime[0]));
	        request.addQueryParam("time", String.valueOf(dateAndTime[1]));
	    }
	    request.addQueryParam("version", DataUtil.Companion.getVersion());
	    request.setTimeout(5000);
	    String response = ApiClient.getInstance().execute(request);
	    ErrorResponse apiResponse = new ErrorResponse(response);
	    
	    if(apiResponse.isSuccess()){
	        boolean dataChanged = apiResponse.getBoolean("dataChanged");
	        
	        JsonData projectData = null;
	        if(dataChanged){
	            JsonData projectDetails = apiResponse.getObject("projectDetails");
	            projectData = projectDetails.getObject("projectContent");
	            JsonData componentData = projectDetails.getObject("components");
	            if(componentData == null){
	                componentData = new JsonData();
	            }
	            String modifiedOn = projectDetails.getString("modified_on");
	            
	            SharedPreferences.Editor editor = preferences.edit();
	            editor.putString("projectData", projectData.toString());
	            editor.putString("componentData", componentData.toString());
	            editor.putString("projectModificationDate", modifiedOn);
	            editor.commit();
	        }
	        return apiResponse;
	    }
	    return apiResponse;
	}
	
	/**
	 * PUT to the tenant path members/<accountNumber>/cards/singleswipe; the body comes from
	 * postParams, and null is returned when UserData is absent.
	 */
	public ErrorResponse optCardForSingleSwipe(JsonData actionRequest){
	    
	    ErrorResponse response = null;
	    JsonData userData = DataStore.getInstance().getData("UserData");
	    
	    if (userData != null && !userData.isEmpty()){
	    	ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);
	    	String accountNumber = "|~ UserData.accountNumber ~|";
	        request.setPath(ApiRequest.buildTenantUri(StringUtils.resolveExpression("members/" + accountNumber + "/cards/singleswipe",actionRequest)).toString());
	        request.setAuthType("memberAuthType");
	            
	        applyParams(request,actionRequest);
	        String responseData = ApiClient.getInstance().execute(request);
	        response = new ErrorResponse(responseData);
	    }
	    return response;   
	}

	/**
	 * The body starts with only accountNumber, and applyParams then adds postParams. Null is
	 * returned when UserData is absent.
	 */
	private ErrorResponse unlinkRetailerCard(JsonData actionRequest){
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
        
		JsonData requestBody = new JsonData();
		ErrorResponse response = null;
		JsonData userData = DataStore.getInstance().getData("UserData");
		if (userData != null && !userData.isEmpty()){
			requestBody.putString("accountNumber", userData.getString("accountNumber"));
			request.setPath(ApiRequest.buildMemberUri("members/cardunlink").toString());
			request.setAuthType("apiAuthType");
			request.setBody(requestBody);
			
			applyParams(request,actionRequest);
			String responseData = ApiClient.getInstance().execute(request);
			response = new ErrorResponse(responseData);
		}
		return response;   
	}
	
	/**
	 * formData is remapped before the UserData check, so it must be non-null. On success the card
	 * range data and its selection are cleared, as in the FR variant.
	 */
	private ErrorResponse linkRetailerCard(JsonData formData,JsonData actionRequest){
		JsonData cardLinkData = formData.remapKeys(cardLinkFieldMap);
		JsonData userData = DataStore.getInstance().getData("UserData");
		ErrorResponse response = null;
		
		if (userData != null && !userData.isEmpty()){
			cardLinkData.putString("accountNumber", userData.getString("accountNumber"));
			ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
			request.setPath(ApiRequest.buildMemberUri("members/cardlink").toString());
			request.setAuthType("apiAuthType");
			request.setBody(cardLinkData);
			
			applyParams(request,actionRequest);
			String responseData = ApiClient.getInstance().execute(request);
			response = new ErrorResponse(responseData);
			if (response.isSuccess()){
				DataStore.getInstance().storeWithPolicy("MatchingLoyaltyCardRangeData", null, "no");
				SelectionState.getInstance().removeSelection("MatchingLoyaltyCardRangeData.retailers[selected]");
			}
		}
		return response;   
	}
	
	/**
	 * Adds fixed programId NA, one card and the Shipping address type. The fulfillment data is
	 * also installed as the action's postParams, replacing them, so applyParams merges the same
	 * keys into the body. Success is read from the Card Order Status text and then stamped with
	 * DataStore's current time.
	 */
	public ErrorResponse orderFrCard(JsonData formData, JsonData actionRequest){
		JsonData cardFulfillment = formData.remapKeys(cardFulfillmentFieldMap);
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);
        request.setPath(ApiRequest.buildGatewayUri("cardfulfillment").toString());
        request.setAuthType("apiAuthType");
        
        JsonData localActionRequest = actionRequest;
        if (localActionRequest == null){
        	localActionRequest = new JsonData();
        }
        ErrorResponse response = null;
        JsonData userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()){
        	String accountNumber = userData.getString("accountNumber");
        	cardFulfillment.putString("programId", "NA");
            cardFulfillment.putString("accountNumber", accountNumber);
            cardFulfillment.putString("cardQuantity", "1");
            cardFulfillment.putString("addressType", "Shipping");
            
            localActionRequest.putData("postParams", cardFulfillment);
            
            request.setBody(cardFulfillment);
            addBranchParams(request);
            
            applyParams(request,localActionRequest);
            String responseData = ApiClient.getInstance().execute(request);
            response = new ErrorResponse(responseData);
            if (response.has("Card Order Status") && response.getString("Card Order Status").equalsIgnoreCase("Successful order")){
            	response.putString("responseCode","SUCCESS");
            	JsonData settings = DataStore.getInstance().getNowData();
            	String timeStamp = settings.getString("now");
            	response.putString("FRCardOrderedTimeStamp", timeStamp);
            }
        }
        return response;
	}
	
	/**
	 * Signup fields are written into the action's postParams before the UserData check, and
	 * applyParams turns them into the PUT body. Returns null without a call when UserData is
	 * absent.
	 */
	public ErrorResponse verifyEligibility(JsonData formData,JsonData actionRequest){
		JsonData postParams = actionRequest.getObject("postParams");
		JsonData userData = DataStore.getInstance().getData("UserData");
		mapSignupFields(formData,postParams);
		ErrorResponse response = null;
		if (userData != null && !userData.isEmpty()){
			String accountNumber = userData.getString("accountNumber");
			ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);
			request.setPath(ApiRequest.buildMemberUri("members/" + accountNumber + "/verify").toString());
			request.setAuthType("memberAuthType");
			
			applyParams(request,actionRequest);
			String responseData = ApiClient.getInstance().execute(request);
			response = new ErrorResponse(responseData);
		}
		return response;
	}
}
