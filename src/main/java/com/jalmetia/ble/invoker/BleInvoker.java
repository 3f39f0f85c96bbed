/*
 * Carries REST-style API calls over a BLE link and returns the replies. invokeAPI wraps each call
 * in an ARMRequest and places it in either the bypass or the regular RequestQueueManager. The
 * Runnable built by sendRequest runs when its queue starts the request: it compresses the request,
 * splits it into packets and writes them. Notifications from init's subscription reach
 * onCharacteristicChanged, which rebuilds the incoming message, publishes transfer progress, and
 * then hands a finished response to the queue holding its token or sends it out as an event. init
 * must run before any request is sent, and a disconnect fails both queues.
 */
package com.jalmetia.ble.invoker;

import com.android.volley.Response;
import com.interfaces.ControlEventListener;
import com.interfaces.Invoker;
import com.interfaces.enums.InvokerState;
import com.interfaces.generic.Optional;
import com.interfaces.helpers.ControlResponseOrEvent;
import com.interfaces.helpers.Pair;
import com.syroza.LogKt;
import com.jalmetia.ble.BleManager;
import com.jalmetia.ble.interfaces.CharacteristicWriteCallback;
import com.jalmetia.ble.invoker.ApiRx.ApiRequestsRx;
import com.jalmetia.ble.invoker.ApiRx.RequestQueueType;
import com.jalmetia.ble.multiProcess.CharacteristicChangedEvent;
import com.jalmetia.ble.parser.BlePacketsParser;
import com.jalmetia.ble.parser.JalmetiaPacket;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

public class BleInvoker implements Invoker, Closeable, RequestQueueManager.DataSource, RequestQueueManager.TimeoutListener {
    /**
     * Created eagerly and reached only through getInstance, since the constructor is private; the
     * constructor does not touch BleManager, so nothing BLE-related is set until init runs.
     */
    private static BleInvoker instance = new BleInvoker();

    private List<ControlEventListener> eventListeners = new ArrayList<>();
    private QueueHistory queueHistory = new QueueHistory();
    private QueueLiveData queueLiveData = new QueueLiveData();

    /**
     * BehaviorSubject seeded with IDLE, so a new subscriber immediately receives the latest stage
     * of the send/receive cycle.
     */
    private Subject<InvokerState> invokerStateRx = BehaviorSubject.createDefault(InvokerState.IDLE);
    private Subject<ControlResponseOrEvent> eventsRx = BehaviorSubject.create();

    /**
     * Progress of the message currently being reassembled; an empty Optional means no transfer is
     * in progress.
     */
    private BehaviorSubject<Optional<BlePacketsStatus>> _blePacketsStatusRx = BehaviorSubject.create();
    private PublishSubject<ControlResponseOrEvent> _incomingEventsRx = PublishSubject.create();

    /**
     * Tokens of requests whose final packet was written successfully; the top entry is taken as
     * the owner of an invalid response, and each valid response pops one entry.
     */
    private Stack<String> requestsStack = new Stack<>();

    private BleManager ble;
    private UUID controlEventCharacteristic;
    private UUID controlResponseCharacteristic;

    private CompositeDisposable bag = new CompositeDisposable();

    /**
     * Both queues share the same history and live data and use this object as data source and
     * timeout listener; they differ only in queue type.
     */
    private RequestQueueManager requestQueue = new RequestQueueManager(queueHistory, queueLiveData, RequestQueueType.REGULAR_Q, this, this);
    private RequestQueueManager bypassRequestQueue = new RequestQueueManager(queueHistory, queueLiveData, RequestQueueType.BYPASS_Q, this, this);

    private ApiRequestsRx rx;

    public ApiRequestsRx getBleRequestEventsRx() {
        return rx;
    }

    public static BleInvoker getInstance() {
        return instance;
    }

    /**
     * Registers both queues with queueLiveData before anything can post an update, because
     * QueueLiveData tells the queues apart by reference and throws for any other queue.
     */
    private BleInvoker() {
        queueLiveData.regularQueue = requestQueue;
        queueLiveData.bypassQueue = bypassRequestQueue;
        rx = new ApiRequestsRx(
                _incomingEventsRx,
                _blePacketsStatusRx,
                requestQueue.getApiRequestLifecycleEventsRx(),
                bypassRequestQueue.getApiRequestLifecycleEventsRx()
        );
        // Seeds the status subject with an empty value, so subscribers see "no transfer" before
        // any packet arrives.
        notifyPacketsStatus(null);
    }

    /**
     * Must be called before any request is sent or notification handled: it reads the event and
     * response characteristic UUIDs from the BLE config and subscribes to notifications and
     * connection changes. Both subscriptions go into bag so close can dispose them; calling init
     * again adds a second pair.
     */
    public void init() {
        ble = BleManager.getInstance();
        controlEventCharacteristic = ble.getBleConfig().controlEventChannel.getCharacteristicUUID();
        // Requests are written to this same response characteristic, so one characteristic carries
        // requests out and responses back, while events arrive on a separate one.
        controlResponseCharacteristic = ble.getBleConfig().controlChannel.getCharacteristicUUID();
        UUID controlResponseService = ble.getBleConfig().controlChannel.getServiceUUID();

        bag.add(
                ble.characteristicChangedRx.subscribe(new Consumer<CharacteristicChangedEvent>() {
                    @Override
                    public void accept(CharacteristicChangedEvent characteristicChangedEvent) {
                        onCharacteristicChanged(characteristicChangedEvent);
                    }
                })
        );
        bag.add(
                ble.isConnectedRx.subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) {
                        // A connection resumes sending from both queues; a disconnection fails
                        // everything pending.
                        if (aBoolean) {
                            handleBleStateChangedToConnected();
                        } else {
                            handleBleStateChangedToNotConnected();
                        }
                    }
                })
        );
    }


    @Override
    public void addEventListener(ControlEventListener eventListener) {
        eventListeners.add(eventListener);
    }


    @Override
    public void close() {
        // clear disposes the subscriptions but leaves the CompositeDisposable usable, so init can
        // subscribe again afterwards.
        bag.clear();
    }


    public Observable<InvokerState> getInvokerStateRx() {
        return invokerStateRx;
    }

    /**
     * if the ble is connected to the arm
     */
    @Override
    public boolean getIsReady() {
        // Asks BleManager directly instead of the ble field, so it does not depend on init having
        // run.
        return BleManager.getInstance().isConnected();
    }

    @Override
    public Observable<Boolean> getIsReadyRx() {
        return BleManager.getInstance().isConnectedRx;
    }

    /**
     * Builds an ARMRequest from the path, method, parameters, headers and body, with a fixed API
     * version prefix and JSON serialization; the listeners are called later, once the queue
     * finishes the request.
     */
    @Override
    public void invokeAPI(String baseUrl,
                          String path,
                          String method,
                          List<Pair> queryParams,
                          Object body,
                          Map<String, String> headerParams,
                          Map<String, String> formParams,
                          String acceptHeader,
                          String[] contentTypes,
                          Response.Listener<String> successListener,
                          Response.ErrorListener errorListener) {

        String controlApiVersion = "/api/v1";
        String serialization = "JSON";

        ARMRequest request = new ARMRequest(controlApiVersion, path, method, queryParams, body, headerParams, formParams, serialization, contentTypes);
        invokeAPI(request, successListener, errorListener);
    }

    /**
     * Priority and removal key come from the path and method. A bypass request is queued even
     * while disconnected, with timeout value 30. A regular request fails at once with
     * ARMNotConnectedError when there is no connection, and otherwise is queued with value 1200
     * for server sync or 120 for anything else.
     */
    private void invokeAPI(ARMRequest request, Response.Listener<String> strSuccessListener, Response.ErrorListener errorListener) {
        RequestQueueManager.PRIORITY priority = getPriority(request.getPath(), request.getMethod());
        String removeId = getIdToRemove(request.getPath(), request.getMethod(), request.getQueryParams());

        if (isBypassQueue(request.getPath())) { // network/sendresponse
            LogKt.getLogger().verbose(request.getPath() + " added request to bypass queue, size " + bypassRequestQueue.size());

            // sendRequest only builds the Runnable here; nothing is written until the queue runs
            // it.
            bypassRequestQueue.add(request, new Listeners(strSuccessListener, errorListener), sendRequest(request, errorListener), priority, removeId, 30);
        } else {
            if (!BleManager.getInstance().isConnected()) {
                LogKt.getLogger().verbose("api request denied - arm is not connected: " + request.getPath());
                errorListener.onErrorResponse(new ARMNotConnectedError());
                return;
            }
            LogKt.getLogger().verbose(request.getPath() + " added request to regular queue, size: " + requestQueue.size());
            // Path matching ignores case, so "/SyncManager/ServerSync" also gets the long timeout.
            requestQueue.add(request, new Listeners(strSuccessListener, errorListener), sendRequest(request, errorListener), priority, removeId, isLongTimeOut(request.getPath()) ? 1200 : 120);
        }
    }

    private boolean isLongTimeOut(String path) {
        return path.toLowerCase().equals("/syncmanager/serversync");
    }

    /**
     * Returns the key that removeById can later use to cancel the request. For GET /image it is
     * the value of the first "id" query parameter, so id=42 gives "42", which is what
     * cancelImageRequest passes. For /config/getConfig it is the fixed path string that
     * cancelDynamicMenuRequest uses. It returns null for anything else, including an image GET
     * with no id parameter.
     */
    private String getIdToRemove(String path, String method, List<Pair> queryParams) {
        if (path.toLowerCase().equals("/image") && method.toLowerCase().equals("get")) {
            for (Pair queryParam : queryParams) {
                if (queryParam.getName().equals("id")) {
                    return queryParam.getValue();
                }
            }
        }
        if (path.equalsIgnoreCase("/config/getConfig")) {
            return "/config/getConfig";
        }
        return null;
    }

    /**
     * HIGH for PUT /system/factoryReset, LOW for GET or POST on /image, and null for every other
     * request.
     */
    private RequestQueueManager.PRIORITY getPriority(String path, String method) {
        if (path.equalsIgnoreCase("/system/factoryReset") && method.equalsIgnoreCase("put")) {
            return RequestQueueManager.PRIORITY.HIGH;
        }
        if (path.toLowerCase().equals("/image") && method.toLowerCase().equals("get")) {
            return RequestQueueManager.PRIORITY.LOW;
        }
        if (path.toLowerCase().equals("/image") && method.toLowerCase().equals("post")) {
            return RequestQueueManager.PRIORITY.LOW;
        }
        return null;
    }

    /**
     * Only "/network/sendresponse", matched without regard to case, goes to the bypass queue.
     */
    private boolean isBypassQueue(String path) {
        return path.toLowerCase().equals("/network/sendresponse");
    }

    /**
     * The Runnable serializes the request with toString, compresses it, and splits it into packets
     * with BlePacketsParser. It then issues one write per packet in list order without waiting for
     * earlier callbacks. A failed write reports IDLE and the error listener; success on the last
     * packet moves the state to WAITING_RESPONSE.
     */
    private Runnable sendRequest(ARMRequest request, Response.ErrorListener errorListener) {
        return new Runnable() {
            @Override
            public void run() {
                informStateChange(InvokerState.SENDING);


                String jsonRequest = request.toString();
                List<byte[]> packetsToSend;

                try {
                    // An IOException from compressing or building packets skips every write and
                    // lands in the catch, which fails the request.
                    packetsToSend = BlePacketsParser.buildControlRequestPacket(BlePacketsParser.compress(jsonRequest));

                    LogKt.getLogger().verbose("will send request " + request.getPath());
                    LogKt.getLogger().special("number of packets: " + packetsToSend.size());

                    for (byte[] packet : packetsToSend) {
                        LogKt.getLogger().special("packet size: " + packet.length);
                        ble.writeCharacteristic(
                                controlResponseCharacteristic,
                                packet,
                                new CharacteristicWriteCallback() {
                                    @Override
                                    public void onCharacteristicWriteResult(
                                            String characteristic,
                                            UUID deviceSerialNumber,
                                            boolean success,
                                            String message) {
                                        // The identity check against the list's last element
                                        // singles out the final packet; successful writes of
                                        // earlier packets change no state.
                                        if (success) {
                                            // the request is in flight once its last packet is written
                                            if (packet == packetsToSend.get(packetsToSend.size() - 1)) {
                                                informStateChange(InvokerState.WAITING_RESPONSE);
                                                // The token is pushed only once the whole request
                                                // has left, so an invalid response can later be
                                                // traced to the request that was in flight.
                                                requestsStack.push(request.getToken());
                                            }
                                        } else {
                                            informStateChange(InvokerState.IDLE);
                                            errorListener.onErrorResponse(new ARMNotConnectedError());
                                        }
                                    }
                                }
                        );
                    }
                } catch (IOException e) {
                    informStateChange(InvokerState.IDLE);

                    LogKt.getLogger().warning("couldn't send request", e);

                    errorListener.onErrorResponse(new ARMNotConnectedError());
                }
            }
        };
    }

    /**
     * Ignores notifications from other characteristics, and ignores response-channel data while
     * neither queue has a pending request. Otherwise it appends the bytes to the partial message
     * kept for that characteristic and publishes progress. When the message is complete, it parses
     * the JSON: an invalid result fails the request whose token is on top of the stack, a valid
     * response is routed by its own token, and a valid event is broadcast.
     */
    public void onCharacteristicChanged(CharacteristicChangedEvent event) {
        byte[] value = event.getValue();
        if (value == null) return;
        UUID characteristicUUID = event.getUuid();

        boolean isResponse = characteristicUUID.equals(controlResponseCharacteristic);
        boolean isEvent = characteristicUUID.equals(controlEventCharacteristic);
        if (!(isResponse || isEvent)) {
            return;
        }
        if (isResponse) {
            if (!requestQueue.hasPendingRequest() && !bypassRequestQueue.hasPendingRequest()) {
                LogKt.getLogger().warning("got garbage response from bluetooth. ignoring (characteristic value:" +
                        Arrays.toString(event.getValue()) + ")");
                return;
            }
        }

        informStateChange(InvokerState.RECEIVING);

        // This check must come before findOrCreatePacket, because that call creates the entry it
        // looks for.
        boolean isNewPacket = !BlePacketsParser.hasPacket(characteristicUUID);
        JalmetiaPacket relevantPacket = BlePacketsParser.findOrCreatePacket(characteristicUUID);

        Integer currentPacketIndex = BlePacketsParser.parseControlRequest(value, relevantPacket);
        // A null index means the bytes were rejected; the partial message is deleted and progress
        // cleared, so the next notification starts a fresh message.
        if (currentPacketIndex == null) { // response is not as expected - ignore
            LogKt.getLogger().warning("^^^^ got garbage in bluetooth. ignoring (characteristic value: " +
                    Arrays.toString(event.getValue()) + ")");
            BlePacketsParser.delete(relevantPacket.getPacketType());
            notifyPacketsStatus(null);
            informStateChange(InvokerState.IDLE);
            return;
        }

        if (isNewPacket) {
            // A new message first publishes progress 0, then the parsed index: a first chunk with
            // index 1 of total 5 emits (0,5) and then (1,5).
            notifyPacketsStatus(new BlePacketsStatus(0,relevantPacket.getTotalSize()));
        }

        notifyPacketsStatus(new BlePacketsStatus(currentPacketIndex, relevantPacket.getTotalSize()));

        // Progress is cleared before parsing, so observers see the transfer end even if validation
        // then fails.
        if (relevantPacket.isComplete()) {
            notifyPacketsStatus(null);
            String responseJson = BlePacketsParser.parseRequest(relevantPacket);
            ControlResponseOrEvent packetContent = BlePacketsParser.parseResponseOrEventFromString(responseJson);

            if (!validateResponse(packetContent, relevantPacket)) {
                LogKt.getLogger().warning("Packet validation failed - resending");
                if (requestsStack.size() < 1) {
                    LogKt.getLogger().warning("The request stack is empty for packet " + relevantPacket.toString());
                    informStateChange(InvokerState.IDLE);
                    return;
                }
                // peek, not pop: the token stays on the stack after an invalid response, while its
                // queue is told through informError.
                String requestToken = requestsStack.peek();
                if (bypassRequestQueue.contains(requestToken))
                    bypassRequestQueue.informError(requestToken);
                else if (requestQueue.contains(requestToken))
                    requestQueue.informError(requestToken);
                else {
                    LogKt.getLogger().error("can't proceed, got an orphan garbage response - no request with such token not in regular queue nor in bypass queue!");
                    LogKt.getLogger().warning("orphan packet " + requestToken + " | " + relevantPacket.toString());
                }
                informStateChange(InvokerState.IDLE);
                return;
            }

            // Only responses pop the stack; events leave it untouched. The pop removes the top
            // entry whatever token the response carries, and routing uses the response's own
            // token.
            if (isResponse) {
                if (requestsStack.size() > 0) {
                    requestsStack.pop();
                }
                informResponse(packetContent);
            } else {
                informEvent(packetContent);
            }
            informStateChange(InvokerState.IDLE);
        }
    }

    /**
     * Rejects a null result and one equal to a newly constructed ControlResponseOrEvent, meaning a
     * message that parsed to no content; the raw packet bytes are logged for diagnosis.
     */
    private boolean validateResponse(ControlResponseOrEvent response, JalmetiaPacket packet) {
        if (response == null || response.equals(new ControlResponseOrEvent())) {
            LogKt.getLogger().special("got empty response from myme. packet size: " + packet.getTotalSize());
            LogKt.getLogger().special(Arrays.toString(packet.getData()));
            LogKt.getLogger().warning("empty response from myme", new RuntimeException("empty response from myme"));
            return false;
        }
        return true;
    }


    /**
     * synchronized so connect and disconnect handling never interleave; the bypass queue gets the
     * first chance to send.
     */
    private synchronized void handleBleStateChangedToConnected() {
        bypassRequestQueue.sendNextIfPossible();
        requestQueue.sendNextIfPossible();
    }

    /**
     * Fails every queued request with ARMNotConnectedError and drops all partial incoming
     * messages, so fragments from before the drop are not joined to data received after
     * reconnecting.
     */
    private synchronized void handleBleStateChangedToNotConnected() {
        if (requestQueue != null)
            requestQueue.clearAll(new ARMNotConnectedError());
        if (bypassRequestQueue != null)
            bypassRequestQueue.clearAll(new ARMNotConnectedError());
        BlePacketsParser.cleanAll();
    }

    /**
     * Wraps the value even when it is null, since RxJava subjects reject null items;
     * Optional(null) stands for "no transfer".
     */
    private void notifyPacketsStatus(BlePacketsStatus status) {
        _blePacketsStatusRx.onNext(new Optional<BlePacketsStatus>(status));
    }


    /**
     * The token decides the queue, and the bypass queue is checked first; a token in neither queue
     * is only logged.
     */
    private void informResponse(ControlResponseOrEvent response) {
        LogKt.getLogger().verbose("got response " + response.toString());

        if (bypassRequestQueue.contains(response.getToken()))
            bypassRequestQueue.informResponse(response);
        else if (requestQueue.contains(response.getToken()))
            requestQueue.informResponse(response);
        else
            LogKt.getLogger().error("can't proceed, got an orphan response - no request with such token not in regular queue nor in bypass queue! " + response.toString());
    }

    /**
     * A null event is logged and kept out of the history and the incoming-events subject, yet
     * registered listeners are still called with it.
     */
    private void informEvent(ControlResponseOrEvent response) {
        if (response == null) {
            LogKt.getLogger().warning("got null event");
        } else {
            LogKt.getLogger().verbose("got event " + response.toString().replace("\n", ","));
            // Newlines become commas so each event stays a single entry in the history log.
            queueHistory.newLog("event: " + response.toString().replace("\n", ","));
            _incomingEventsRx.onNext(response);
        }
        for (ControlEventListener listener : eventListeners) {
            listener.onPushEvent(response);
        }
        eventsRx.onNext(response);
    }

    private void informStateChange(InvokerState state) {
        invokerStateRx.onNext(state);
    }


    @Override
    public void cancelImageRequest(String imageTaskId) {
        // Uses the id that getIdToRemove assigned to GET /image requests; only the regular queue
        // is searched, which is where those requests go.
        requestQueue.removeById(imageTaskId);
    }

    @Override
    public void cancelDynamicMenuRequest() {
        // Matches the fixed key that getIdToRemove gives /config/getConfig requests.
        requestQueue.removeById("/config/getConfig");
    }

    @Override
    public boolean canSendBleRequest() {
        return BleManager.getInstance().isConnected();
    }

    @Override
    public void onTimeout() {
        // Drops any partly received response, so data arriving after the timeout starts a new
        // message instead of extending the old one.
        BlePacketsParser.delete(controlResponseCharacteristic);
    }

    /**
     * Pairs the success and error callbacks of one request, as stored by the queue alongside it.
     */
    class Listeners {
        Response.Listener<String> strSuccessListener;
        Response.ErrorListener errorListener;

        Listeners(Response.Listener<String> strSuccessListener, Response.ErrorListener errorListener) {
            this.strSuccessListener = strSuccessListener;
            this.errorListener = errorListener;
        }
    }

    public QueueHistory getQueueHistory() {
        return queueHistory;
    }

    public QueueLiveData getQueueLiveData() {
        return queueLiveData;
    }
}
