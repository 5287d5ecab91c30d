/*
 * Keeps at most one order in progress and sends purchase requests for it. startOrder creates the
 * order, and addProduct and setCurrency change it; if no order was started, those two only log an
 * error. trackOrder merges the order's map with the base request map, push ids, attribution and
 * device keys, then sends it as a purchase operation. cancelOrder builds a separate update request
 * from an order ID alone. Every public method returns early when isEnabledeMMa reports false.
 */
package io.emma.android.controllers;

import android.os.Build;

import io.emma.android.Constants;
import io.emma.android.model.EMMAOrder;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EMMAOrderController extends EMMABaseController {


    public EMMAOrderController(EMMAController controller) {
        super(controller);
    }

    /**
     * Null until startOrder finds a customer ID. Each startOrder replaces it, and trackOrder reads
     * it without clearing it.
     */
    private EMMAOrder currentOrder;


    /**
     * Sends the information about the order, that for has been created before
     * using the method startOrder() of the class, and is being filled with
     * information related with the items and the order information.
     */
    public void trackOrder(){
        // Nothing is built or sent when isEnabledeMMa reports false for the application context.
        if (EMMAUtils.isEnabledeMMa(getEMMAController().getApplicationContext(), false)==false)
            return;

        Map<String,Object> dicGenerico = getEMMAController().getWebServiceController().getBaseRequestMap();
        Map<String,Object> orderDic = parseOrderToMap();
        // With no order started, the request still goes out, carrying only the base, push,
        // attribution and device keys.
        if(orderDic!=null){
            dicGenerico.putAll(orderDic);
        }

        ArrayList<String> pushData =  getEMMAController().getDataController().getUserPushId();
        // Push ids go out as a JSON array, and the key is left out when the list is null or empty.
        if(pushData!=null && pushData.size()>0){
            dicGenerico.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.PUSHID), new JSONArray(pushData));
        }

        //Added for the campaign, that can generate the impression
        EMMAAttributionController attributionManager = getEMMAController().getAttributionController();
        // The attribution and device controllers write into this same map, so both must run before
        // the map is turned into JSON below.
        attributionManager.addAttributionCampaignIfNeeded(dicGenerico);

        //Add needed device info
        getEMMAController().getDeviceController().addDeviceInfoKeys(dicGenerico);

        if (dicGenerico!=null){
            try{
                JSONObject jsonDicGenerico = new JSONObject(dicGenerico);
                // The request carries the credentials, the operation name and the whole map as a
                // JSON string. Any exception is logged and swallowed, so the caller never sees a
                // failure.
                Map<String,String> params = new HashMap<String,String>();
                params.put("apiUser", getEMMAController().getDataController().getApiUser());
                params.put("apiKey",getEMMAController().getDataController().getApiKey());
                params.put("operation", EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.ADDPURCHASE));
                params.put("json", jsonDicGenerico.toString());
                getEMMAController().getWebServiceController().callURL(getEMMAController().getApplicationContext(), params, Constants.EMMAStatusResponse, null, Constants.kAddPurchase);
            } catch (Exception e) {
                EMMALog.e(e);
            }
        }
    }


    /**
     * Returns null when no order was started, otherwise the order's own map form.
     */
    private Map<String,Object> parseOrderToMap(){
        if (this.currentOrder==null)
            return null;
        else
            return this.currentOrder.toMap();

    }


    /**
     * Does not read currentOrder; the order is named only by orderID, and a stored customer ID is
     * required.
     */
    public void cancelOrder(String orderID){
        if (EMMAUtils.isEnabledeMMa(getEMMAController().getApplicationContext(), false)==false)
            return;

        //Get user info
        String[] userInfo = getEMMAController().getDataController().getUserMailAndID();
        String customerID = null;
        // Element 1 of the user info is the customer ID. For example, {mail, "Undefined"} returns
        // without sending anything.
        if(userInfo[1].equals("Undefined")==false){
            customerID = userInfo[1];
        }else{
            return;
        }


        String udid = getEMMAController().getDeviceController().getUUID();
        String deviceid = getEMMAController().getDeviceController().getDeviceID();

        String model=null;
        // A null model is sent as "Undefined" rather than leaving the value out.
        if(Build.MODEL==null){
            model = "Undefined";
        }else{
            model=Build.MODEL;
        }


        //To generate the request
        Map<String, Object> dic = getEMMAController().getWebServiceController().getBaseRequestMap();
        dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UDID), udid);
        dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.DEVICE_ID), deviceid);
        dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.DEVICE), model);
        dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.ORDER_ID), orderID);
        dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CUSTOMER_ID), customerID);
        dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.ESTADO), "1");
        dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.TIMESTAMP), EMMAUtils.getTimeStamp());

        if (dic!=null){
            try {
                JSONObject jsonDic = new JSONObject(dic);
                Map<String,String> params = new HashMap<String,String>();
                params.put("apiUser", getEMMAController().getDataController().getApiUser());
                params.put("apiKey",getEMMAController().getDataController().getApiKey());
                params.put("operation", EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UPDATEPURCHASE));
                params.put("json", jsonDic.toString());
                // The debug log prints the whole request map, including device IDs and the
                // customer ID.
                EMMALog.d("Canceling order (ID=7) withParam:" + dic.toString());
                getEMMAController().getWebServiceController().callURL(getEMMAController().getApplicationContext(),params, Constants.EMMAStatusResponse, null, Constants.kUpdatePurchase);
            } catch (Exception e) {
                EMMALog.e(e);
            }
        }

    }

    /**
     * Any previous order is dropped first, so an order that was never tracked is lost. An explicit
     * customerID wins; otherwise the stored ID is used unless it is "Undefined". For example, a
     * null customerID with a stored "Undefined" leaves currentOrder null, and later addProduct
     * calls only log an error.
     */
    public void startOrder(String orderID,String customerID, float totalAmount,String currencyCode, String promoCode, Map<String,String> orderAttributes){

        if (EMMAUtils.isEnabledeMMa(getEMMAController().getApplicationContext(), false)==false)
            return;

        EMMALog.d("Starting order");
        if(currentOrder!=null){
            EMMALog.d("Emptying previous order");
            currentOrder = null;
        }
        String customerEmmAID = null;

        if(customerID!=null){
            customerEmmAID = customerID;
        }else{
            String[] userInfo = getEMMAController().getDataController().getUserMailAndID();
            if(userInfo[1].equals("Undefined")==false){
                customerEmmAID = userInfo[1];
            }
        }
        if(customerEmmAID!=null){
            EMMALog.d("Creating order for customerID:" + customerEmmAID);
            currentOrder = new EMMAOrder(orderID , customerEmmAID, totalAmount ,currencyCode, promoCode, orderAttributes);
        }
    }

    public void addProduct(String productID,String productName, float amount, float itemPrice, Map<String,String> productAttributes){
        if (EMMAUtils.isEnabledeMMa(getEMMAController().getApplicationContext(), false)==false)
            return;

        if(this.currentOrder!=null){
            // After each product is added, the whole order map is logged.
            this.currentOrder.addProduct(productID, productName, amount,itemPrice, productAttributes);
            EMMALog.d("Product added. CurrentOrder:" + this.currentOrder.toMap().toString());
        }else{
            EMMALog.d("Error: Order not started");
        }
    }


    public void setCurrency(String currencyCode){
        if (EMMAUtils.isEnabledeMMa(getEMMAController().getApplicationContext(), false)==false)
            return;
        if(this.currentOrder!=null){
            // Changes the currency only on the order already started; the value is sent with the
            // next trackOrder.
            this.currentOrder.setCurrency(currencyCode);
        }else{
            EMMALog.d("Error: Order not started");
        }
    }
}
