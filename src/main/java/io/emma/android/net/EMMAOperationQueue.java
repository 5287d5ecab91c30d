/*
 * Batches transmit objects and sends them on one background thread at a fixed period, and also at
 * once when an immediate object is added. Objects added before the device has a UUID wait in a
 * list until flushOperationsCache re-adds them; after that they stay in a map keyed by id until a
 * response marks them transmitted. A send snapshots the map into one operation, sets the state to
 * SENDING so overlapping sends are refused, and hands it to the operation controller. Its callback
 * removes acknowledged ids, routes each reply body to the rule handler, campaign controller or
 * event controller, and sets the state back to WAITING or ERROR; reaching WAITING sends again if
 * immediate objects remain.
 */
package io.emma.android.net;

import android.support.annotation.NonNull;

import io.emma.android.controllers.EMMAController;
import io.emma.android.controllers.EMMAOperationController;
import io.emma.android.interfaces.EMMAOperationStatusInterface;
import io.emma.android.interfaces.EMMARuleHandler;
import io.emma.android.model.EMMADevice;
import io.emma.android.model.EMMAOperation;
import io.emma.android.model.EMMAOperationStatusResponse;
import io.emma.android.model.EMMAOperationsResponse;
import io.emma.android.model.EMMAResponse;
import io.emma.android.model.EMMARule;
import io.emma.android.model.EMMARuleResponse;
import io.emma.android.model.EMMATransmitObject;
import io.emma.android.utils.EMMALog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class EMMAOperationQueue {

    /**
     * The executor has a single thread, so periodic ticks never overlap each other; sendOperations
     * can also run on caller threads, which is why it holds the queue lock.
     */
    private final ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Starts as null, which canExecuteQueue treats as "not SENDING", so the first tick may send;
     * ERROR also lets the next tick retry.
     */
    private QueueState currentState;

    /**
     * Objects awaiting acknowledgement, keyed by id; adding a second object with the same id
     * replaces the first.
     */
    private Map<String, EMMATransmitObject> operationsTable;

    /**
     * Holds objects added while the device has no UUID; no send reads from it.
     */
    private ArrayList<EMMATransmitObject> operationsCache;

    private EMMADevice device;

    private EMMAController emmaController;

    public enum QueueState {
        WAITING,
        SENDING,
        ERROR
    }

    private final EMMAOperationController operationController;

    private EMMARuleHandler ruleHandler;

    public EMMAOperationQueue(EMMAController theController) {
        this.device = theController.getDevice();
        this.emmaController = theController;
        this.operationsCache = new ArrayList<>();
        this.operationsTable = new HashMap<>();
        this.operationController = new EMMAOperationController(theController);

        // Initial delay 0 means a first tick runs right after construction; the period is the
        // configured queue time in seconds, truncated by intValue.
        scheduledExecutor.scheduleAtFixedRate(processOperationQueue(), 0, theController.getConfiguration().getQueueTime().intValue(), TimeUnit.SECONDS);
    }

    private synchronized Runnable processOperationQueue() {
        return new Runnable() {
            @Override
            public void run() {
                sendOperations();
            }
        };
    }

    /**
     * The snapshot is built before the check, so an empty table, a missing UUID or a send already
     * in flight all end here with nothing sent.
     */
    private synchronized void sendOperations() {
        EMMAOperation theOperation = getOperation();
        if(canExecuteQueue(theOperation)) {
            changeQueueState(QueueState.SENDING);
            // Immediate objects flagged removeOnError leave the table before execution, so a
            // failed send never resends them; the snapshot already built still carries them in
            // this send.
            removeImmediateOperations(theOperation);
            operationController.execute(theOperation, new EMMAOperationStatusInterface() {
                @Override
                public void onObjectsSent(EMMAOperationsResponse operations) {
                    // Acknowledged objects are removed first, so the WAITING check in
                    // changeQueueState only sees immediate objects that are still unsent.
                    processSuccessResponse(operations);
                    changeQueueState(QueueState.WAITING);
                }

                @Override
                public void onObjectsFailed() {
                    EMMALog.d("Failed to send operation");
                    // ERROR is not SENDING, so the next tick or the next immediate add sends the
                    // whole table again.
                    changeQueueState(QueueState.ERROR);
                }
            });
        }
    }

    /**
     * Entering WAITING with any immediate object still in the table starts another send at once;
     * for example, an immediate object added while a send was in flight was refused by
     * canExecuteQueue and is picked up here instead of on the next tick.
     */
    private void changeQueueState(QueueState state) {
        currentState = state;
        if(state == QueueState.WAITING && isImmediateObjects()) {
            sendOperations();
        }
    }

    public synchronized void addObjectToQueue(EMMATransmitObject operation) {
        // The custom request id is mapped to the object id before queuing, whether or not the
        // device has a UUID yet.
        emmaController.getCampaignController().getRequestedInAppMessages().put(operation.getCustomRequestId(), operation.getId());
        if(device.haveUUID()){
            operationsTable.put(operation.getId(), operation);
        } else {
            operationsCache.add(operation);
        }
        // Without a UUID, canExecuteQueue refuses this send and the object waits in the cache.
        if(operation.isImmediateOperation()) {
            sendOperations();
        }
    }

    /**
     * A null response or list removes nothing, so every object stays for the next send.
     */
    private synchronized void processSuccessResponse(EMMAOperationsResponse operationsResponse) {
        if(operationsResponse == null || operationsResponse.operations == null) {
            return;
        }
        for(EMMAOperationStatusResponse operationResponse: operationsResponse.operations) {
            // Objects reported OK are removed and any reply body is dispatched. Objects with a
            // server error are also removed, so they are not retried, but their body is ignored.
            // Any other status keeps the object for the next send.
            if(operationResponse.isTransmittedOk()) {
                setObjectTransmitted(operationResponse.id);
                if(operationResponse.response != null) {
                    notifyResponse(operationResponse.id, operationResponse.response);
                }
            } else if(operationResponse.isServerError()) {
                setObjectTransmitted(operationResponse.id);
            }
        }
    }

    private EMMAOperation getOperation() {
        EMMAOperation op = new EMMAOperation();
        op.setOperations(getAllObjects());
        return op;
    }

    private EMMATransmitObject[] getObjectsToSend() {
        // Copies the values into a new array in HashMap iteration order.
        return operationsTable.values().toArray(new EMMATransmitObject[operationsTable.values().size()]);
    }

    private List<EMMATransmitObject> getAllObjects() {
        // The fixed-size list wraps the fresh array, so later changes to the table do not alter an
        // operation already built.
        return Arrays.asList(getObjectsToSend());
    }

    private boolean isImmediateObjects() {
        for(EMMATransmitObject operation: getAllObjects()) {
            if(operation.isImmediateOperation()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unknown ids, such as ones already dropped by removeImmediateOperations, are ignored without
     * a log.
     */
    private void setObjectTransmitted(String id) {
        if(operationsTable.containsKey(id)) {
            operationsTable.remove(id);
            EMMALog.d("Transmitted object with id: " + id);
        }
    }

    /**
     * Sending needs all three conditions: not SENDING, a device UUID, and at least one object.
     */
    private boolean canExecuteQueue(EMMAOperation operation) {
        if(currentState != QueueState.SENDING && device.haveUUID()) {
            if(operation.operations.size() < 1) {
                EMMALog.d("Empty operations");
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Checked in order: rule, then in-app, then config, so a body carrying more than one gets only
     * the first matching handler; for example, a typed rule plus a config reaches only the rule
     * handler.
     */
    private void notifyResponse(String requestId, @NonNull EMMAResponse emmaResponse) {
        if(isRuleResponse(emmaResponse)){
            notifyRuleResponse(emmaResponse.rule);
        } else if(isInAppResponse(emmaResponse)) {
            notifyInAppResponse(requestId, emmaResponse);
        } else if(emmaResponse.config != null) {
            parseConfig(emmaResponse);
        }
    }

    private boolean isInAppResponse(@NonNull EMMAResponse emmaResponse) {
        // An in-app reply needs a non-null type; either native ad field alone is enough.
        return (emmaResponse.inAppResponse != null && emmaResponse.inAppResponse.type != null ||
                emmaResponse.nativeAdResponse != null ||
                emmaResponse.nativeAdsResponse != null);
    }

    private boolean isRuleResponse(@NonNull EMMAResponse emmaResponse) {
        return (emmaResponse.rule != null && emmaResponse.rule.type != null);
    }

    /**
     * With no handler set, or when createFromResponse yields null, the rule is dropped.
     */
    private void notifyRuleResponse(EMMARuleResponse rule) {
        if(this.ruleHandler != null) {
            EMMARule theRule = EMMARule.createFromResponse(rule);
            if(theRule != null) {
                this.ruleHandler.onRuleReceived(theRule);
            }
        }
    }

    private void notifyInAppResponse(String requestId, EMMAResponse emmaResponse) {
        emmaController.getCampaignController().treatInAppResponse(emmaResponse, requestId);
    }

    private void parseConfig(EMMAResponse config) {
        emmaController.getEventController().parseScreenEvents(config.config.events);
    }

    public void setRuleHandler(EMMARuleHandler ruleHandler) {
        this.ruleHandler = ruleHandler;
    }

    /**
     * Each cached object gets the current device and goes through addObjectToQueue, which puts it
     * in the table once the device has a UUID; the cache is cleared afterwards, so each object is
     * moved only once.
     */
    public void flushOperationsCache() {
        for(EMMATransmitObject operation : operationsCache) {
            operation.setDevice(device);
            addObjectToQueue(operation);
        }
        operationsCache.clear();
    }

    /**
     * Works only on the objects in the operation about to be sent, not on objects added later.
     */
    private synchronized void removeImmediateOperations(EMMAOperation operation) {
        for(EMMATransmitObject transmitObject : operation.operations) {
            if(transmitObject.isImmediateOperation() && transmitObject.removeOnError()) {
                setObjectTransmitted(transmitObject.getId());
            }
        }
    }

    /**
     * Runs one send straight away, outside the schedule, under the same conditions as a periodic
     * tick.
     */
    public void sendOperationsWhenAppCouldBeKilled() {
        sendOperations();
    }
}
