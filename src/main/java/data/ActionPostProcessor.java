package data;

import java.util.Iterator;
import java.util.Locale;

import app.core.DataLoadHelper;
import app.core.DataStore;
import app.core.JsonData;
import app.core.OfferDisplayConfig;
import app.data.util.StringUtils;
import app.rewards.TransactionDetailSplitter;

/**
 * Post-processing of API data by action name: derives the display data the pages bind to
 * (OfferDisplayConfig transforms), and keeps the offer-activation ("friction") flow up to date.
 */
public class ActionPostProcessor {

    /**
     * Applies the transform for the action to the data in place and returns it. Data of other
     * actions comes back unchanged. The helper is the one the request was made with (null when
     * stored data is processed again).
     */
    public static JsonData process(String actionName, JsonData data, DataLoadHelper helper) {
        switch (actionName.toUpperCase(Locale.ROOT)) {
            case "GETMEMBERBALANCE":
            case "GETMEMBERBALANCEDETAILS":
                return OfferDisplayConfig.OfferDataTransforms.formatBalance(data);
            case "GETMEMBERATTRIBUTES":
                return OfferDisplayConfig.OfferDataTransforms.normalizeMemberAttributes(data);
            case "GETPAYMENTCARDCONFIG":
                return OfferDisplayConfig.OfferDataTransforms.buildCardConfig(data);
            case "GETRETAILERCARDS":
                return OfferDisplayConfig.OfferDataTransforms.ensurePaymentCards(data);
            case "GETREWARDSINPROGRESS":
                return OfferDisplayConfig.OfferDataTransforms.processRewardsInProgress(data);
            case "GETTRANSACTIONDETAIL":
                return TransactionDetailSplitter.Companion.splitTransactionTypes(data);
            case "GETOFFERSBYCATEGORY":
            case "GETOFFERSBYRETAILER":
            case "GETLOCATIONOFFERS":
                for (JsonData offer : data.getList("offers")) {
                    deriveOffer(offer);
                }
                return data;
            case "GETOFFERDETAILS":
            case "UPDATEOFFERREQUIREMENTSTATUS":
                deriveOffer(data);
                return data;
            default:
                return data;
        }
    }

    /**
     * The offer being activated (Internal_FrictionData) takes the requirement states of the fresh
     * offer details, and its derivedData.allRequirementsMet becomes "No" while any requirement is
     * still "NO", else "Yes". ACTIVATEOFFER reads both when it runs again.
     */
    public static void updateOfferRequirementStatus(JsonData response) {
        JsonData frictionData = DataStore.getInstance().getData("Internal_FrictionData");
        if (response == null || frictionData == null || !response.has("requirements")) {
            return;
        }
        String offerId = StringUtils.resolve(
                frictionData.getObject("activateOfferActionData").getObject("pathParams").getString("offerId"));
        // the key is cut from the binding "|~ Key.list[selected].id ~|" with the space it had
        JsonData offerSource = DataStore.getInstance().getData(frictionData.getString("currentDataManagerKey").trim());
        JsonData offer = offerSource == null || offerId.isEmpty() ? null : findById(offerSource, offerId);
        if (offer == null) {
            return;
        }
        offer.putData("requirements", response.getObject("requirements"));
        deriveRequirements(offer);
    }

    /**
     * An offer's display data (with its attribute rewards) when it has a reward type, and its
     * requirement state when it has requirements.
     */
    private static void deriveOffer(JsonData offer) {
        if (offer.has("rewardType")) {
            OfferDisplayConfig.OfferDataTransforms.buildOfferDerivedData(offer);
            OfferDisplayConfig.OfferDataTransforms.aggregateAttributeRewards(offer);
        }
        if (offer.has("requirements")) {
            deriveRequirements(offer);
        }
    }

    /** derivedData.allRequirementsMet: "No" while any requirement is "NO", else "Yes". */
    private static void deriveRequirements(JsonData offer) {
        JsonData requirements = offer.getObject("requirements");
        String allMet = "Yes";
        for (Iterator<String> keys = requirements.keys(); keys.hasNext(); ) {
            if ("NO".equalsIgnoreCase(requirements.getString(keys.next()))) {
                allMet = "No";
            }
        }
        JsonData derivedData = offer.getObject("derivedData");
        if (derivedData == null) {
            derivedData = new JsonData();
            offer.putData("derivedData", derivedData);
        }
        derivedData.putString("allRequirementsMet", allMet);
    }

    /**
     * An opted-in offer ends its activation flow.
     */
    public static void onOfferOptedIn(String offerId) {
        JsonData frictionData = DataStore.getInstance().getData("Internal_FrictionData");
        if (frictionData != null && offerId != null && !offerId.equals(StringUtils.resolve(
                frictionData.getObject("activateOfferActionData").getObject("pathParams").getString("offerId")))) {
            return;
        }
        DataStore.getInstance().storeWithPolicy("Internal_FrictionData", null, "no");
    }

    /**
     * The first object under node (node included) whose "id" is the given id.
     */
    private static JsonData findById(JsonData node, String id) {
        if (id.equals(node.getString("id"))) {
            return node;
        }
        for (Iterator<String> keys = node.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JsonData child = node.getObject(key);
            if (child != null) {
                JsonData found = findById(child, id);
                if (found != null) {
                    return found;
                }
            } else if (node.isArray(key)) {
                for (JsonData item : node.getList(key)) {
                    if (item.toString() == null) {
                        continue;
                    }
                    JsonData found = findById(item, id);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }
}
