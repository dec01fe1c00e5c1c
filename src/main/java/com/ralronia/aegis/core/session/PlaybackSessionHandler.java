/*
 * Buffers playback analytics for one server-side session and uploads them as JSON Patch
 * operations. The constructor calls init, which starts a HandlerThread and sends the initial
 * payload to the base analytics URL. When the session id arrives, onSessionId builds the update
 * URL and posts retryTask, which flushes again 5000 ms after each run until the handler is closed.
 * Recording methods update pending fields and lists under the object's lock. flush turns
 * everything pending into one patch body, clears it, and sends it to the session URL, while close
 * stops the schedule, does a final flush, closes the sender and ends the thread.
 */
package com.ralronia.aegis.core.session;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PlaybackSessionHandler extends AnalyticsSink {

    private static final String TAG = "DefaultSH";
    /**
     * Delay in milliseconds between scheduled flushes.
     */
    private static final int DEFAULT_INTERVAL = 5000;
    /**
     * Length sent with the coverage array on the first coverage flush.
     */
    private static final int MAX_CHAPTERS = 20;

    public volatile HandlerThread handlerThread;
    /**
     * Bound to handlerThread's looper; retryTask and, in the download subclass, the session
     * startup run here.
     */
    public Handler handler;
    /**
     * close sets this to null, which makes later flushes and session requests skip sending.
     */
    public RequestSender sessionSender;
    public String sessionUrl;
    /**
     * Once true, the full coverage array is not sent again for this handler; clearFields never
     * resets it.
     */
    public boolean coverageSent = false;

    public JSONObject widevineInfo;
    public JSONArray decoderInfo;
    public long metaLoadDuration;
    public long licenseLoadDuration;
    public String tech;
    public String userId;
    public String[] tags;
    public String captionSearch;
    /**
     * Decides whether captionSearch goes out as add (the first time) or replace (later);
     * clearFields never resets it.
     */
    public boolean captionSearchSent = false;

    /**
     * Holds the Integer ids from addEvent, one per event, each sent as a mutedError patch.
     */
    public final ArrayList mutedErrors = new ArrayList();
    public final ArrayList beats = new ArrayList();
    public final ArrayList events = new ArrayList();
    public final ArrayList traces = new ArrayList();
    /**
     * Maps a page key to its latest count from coverageTracker for the current flush interval.
     */
    public final Map coverageMap = new HashMap();
    public final ArrayList trackSupportResults = new ArrayList();

    public JSONObject media;
    public JSONObject resumed;
    public JSONObject perf;

    /**
     * Volatile so setters can check it without the lock as a fast exit; close sets it under the
     * lock.
     */
    public volatile boolean closed = false;

    /**
     * Null until setTrackInfo runs, so recordCoverage does nothing before track info is set.
     */
    public PageCounter coverageTracker;
    /**
     * Latest trace from addTrace; a second trace before the next flush replaces the first.
     */
    public JSONObject error;

    public final Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            try {
                // flush locks only to build the body and clear the fields, so recording goes on
                // while the batch is sent.
                flush();
            } catch (Exception e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            } finally {
                // Rescheduling in finally keeps the loop alive when flush throws; the loop stops
                // once closed is set.
                if (!closed) {
                    handler.postDelayed(this, DEFAULT_INTERVAL);
                }
            }
        }
    };

    public PlaybackSessionHandler(Context context, JSONObject payload, String mediaId, Logger logger,
                           String appIdentity, String appVersion, String viewerId, boolean playInBackground) throws SessionException {
        super(context, payload, mediaId, logger, appIdentity, appVersion, viewerId, playInBackground);
        // This dispatches to a subclass override, which then runs before any subclass constructor
        // body has assigned its fields.
        this.init();
    }

    public void init() throws SessionException {
        // Does nothing when the inherited started flag is already set.
        if (!started) {
            startHandlerThread();
            try {
                sessionSender = new HttpRequestHandler();

                Logger.info(TAG, "sending " + payload.toString());
                requestSession(payload.toString(), this::onSessionId);
            } catch (IOException e) {
                // The IOException is wrapped so the constructor fails with SessionException when
                // the request cannot be issued.
                throw new SessionException("Error creating default csh", e);
            }
        }
    }

    public void startHandlerThread(){
        // Each call starts a new thread and replaces both handlerThread and handler.
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public void requestSession(String payload, SessionUtils.SessionCallback callback) throws MalformedURLException {
        // Skipped silently when the sender is gone, as after close.
        if (sessionSender != null) {
            // The initial payload goes to the base URL by put, and the callback is later handed
            // the session id, which onSessionId also accepts as null.
            sessionSender.put(AnalyticsUrls.getBaseUrl(), payload, callback);
        }
    }

    public final void onSessionId(String sessId) {

        // Without an id, the flush loop never starts and recorded data keeps buffering.
        if (sessId == null) {
            Log.e(TAG, "sessid not obtained");
            return;
        }
        Logger.info(TAG, "sessid obtained = "+sessId);
        synchronized (this) {
            // sessid obtained
            setSessionId(sessId);
            // The flush loop starts only after sessionUrl exists, since flush patches that URL.
            handler.post(retryTask);
        }
    }

    /**
     * Synchronized, so it waits for any record call or flush build that holds the lock.
     */
    @Override
    public synchronized void close() {
        Logger.info(TAG, "close");
        // Repeated calls return here, so the final flush and the sender close happen once.
        if (this.closed) return;
        this.closed = true;

        try {
            // Drops the queued scheduled run; retryTask's finally will not requeue it because
            // closed is already true.
            this.handler.removeCallbacks(this.retryTask);
            this.flush();
            this.sessionSender.close();
            // quitSafely lets messages that are already due run before the looper stops.
            handlerThread.quitSafely();
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
        finally {
            // Cleared even if a step above threw, so nothing is sent through this sender
            // afterwards.
            this.sessionSender = null;
        }
    }

    @Override
    public void recordCoverage(int time) {
        if (!this.closed && this.coverageTracker != null) {
            synchronized (this) {
                try {
                    // The pair's first becomes the key and its second the value, so a later pair
                    // for the same key overwrites the earlier count until the next flush.
                    Pair updatedPage = this.coverageTracker.assignPage(time);
                    this.coverageMap.put(updatedPage.first, updatedPage.second);
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }
        }
    }

    @Override
    public void setLicenseLoadDuration(long licenseLoadDuration) {
        if (this.closed) {
            return;
        }
        synchronized (this) {
            this.licenseLoadDuration = licenseLoadDuration;
        }
    }

    @Override
    public void addEvent(Integer eventId, String eventName, String payload) {
        if (this.closed) {
            return;
        }

        // The payload string is stored as is, so it is sent as a JSON string value, not a nested
        // object.
        JSONObject updatedEvent = new JSONObject();
        try {
            updatedEvent.put("name", eventName);
            updatedEvent.put("time", this.timestamp());
            if (payload != null) {
                updatedEvent.put("payload", payload);
            }
        } catch (JSONException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
            return;
        }

        // The event and its id are added together, so each addEvent yields one event patch and one
        // mutedError patch.
        synchronized (this) {
            this.events.add(updatedEvent);
            this.mutedErrors.add(eventId);
        }
    }

    /**
     * Unlike most setters, this checks closed under the lock.
     */
    @Override
    public void addBeat(String beatJson) {
        synchronized (this) {
            if (this.closed) {
                return;
            }
            JSONObject beat;
            try {
                // Malformed JSON is logged and the beat is dropped.
                beat = new JSONObject(beatJson);
                Logger.info(TAG, "save beat: " + beat.toString());
            }
            catch (JSONException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
                return;
            }
            synchronized (this) {
                this.beats.add(beat);
            }
        }
    }

    @Override
    public void addEventWithPayload(String name, String payloadJson) {

        synchronized (this)
        {
            if (this.closed) {
                return;
            }

            JSONObject eventObj = new JSONObject();
            try {
                eventObj.put("name", name);
                eventObj.put("time", this.timestamp());
                // As in addEvent, a null payload leaves the key out.
                if (payloadJson != null) eventObj.put("payload", payloadJson);
            } catch (JSONException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
                return;
            }

            Logger.debug(TAG, "save event " + name);
            synchronized (this) {
                this.events.add(eventObj);
            }
        }
    }

    @Override
    public void setTrackInfo(String mediaId, String mediaTitle, int duration, String[] techList) {
        if (this.closed) {
            return;
        }

        JSONArray techArr = new JSONArray();
        // A null list is sent as an empty tech array.
        if (techList != null) {
            for (String tech : techList) {
                techArr.put(tech);
            }
        }

        JSONObject mediaObj = new JSONObject();
        try {
            mediaObj.put("id", mediaId);
            mediaObj.put("title", mediaTitle);
            mediaObj.put("duration", duration);
            mediaObj.put("tech", techArr);
        } catch (JSONException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
            return;
        }

        synchronized (this) {
            this.media = mediaObj;
            // A new tracker is created on each call, and the coverage array already sent is not
            // resent.
            this.coverageTracker = new PageCounter(duration);
        }
    }

    @Override
    public void setUserIdAndTags(String uid, String[] tags) {
        if (this.closed) {
            return;
        }

        synchronized (this) {
            // Null arguments keep the previous value instead of clearing it.
            if (uid != null) this.userId = uid;
            if (tags != null) this.tags = tags;
        }
    }

    @Override
    public void setDecoderInfo(JSONArray caps) {
        if (this.closed) {
            return;
        }
        synchronized (this) {
            this.decoderInfo = caps;
        }
    }

    @Override
    public void setPerfInfo(JSONObject perf) {
        if (this.closed) {
            return;
        }

        synchronized (this) {
            this.perf = perf;
        }
    }

    @Override
    public void addTrace(JSONObject trace, String eventName, String payload) {
        if (this.closed) {
            return;
        }

        JSONObject updatedEvent = new JSONObject();
        try {
            updatedEvent.put("name", eventName);
            updatedEvent.put("time", this.timestamp());
            if (payload != null) {
                updatedEvent.put("payload", payload);
            }
        } catch (JSONException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
            return;
        }

        synchronized (this) {
            this.events.add(updatedEvent);
            // The trace object becomes the error sent on the next flush, alongside the named
            // event.
            this.error = trace;
        }
    }

    @Override
    public void setMetaLoadDuration(long metaLoadDuration) {
        if (this.closed) {
            return;
        }

        synchronized (this) {
            this.metaLoadDuration = metaLoadDuration;
        }
    }

    @Override
    public void setCaptionSearch(String s) {

        synchronized (this)
        {
            if (!this.closed){

                synchronized (this) {
                    this.captionSearch = s;
                }
            }
        }
    }

    @Override
    public void setWidevineInfo(JSONObject widevineInfo) {
        if (this.closed) {
            return;
        }

        synchronized (this) {
            this.widevineInfo = widevineInfo;
        }
    }

    @Override
    public void addResume(String type) {

        synchronized (this)
        {
            if (this.closed) {
                    return;
            }

            JSONObject beat;
            try {
                JSONObject obj = new JSONObject();
                obj.put("type", type);
                obj.put("time", this.timestamp());
                beat = obj;
                Logger.info(TAG, "Resume Type: " + obj);
            }
            catch (JSONException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
                return;
            }

            synchronized (this) {
                // Only the latest resume is kept between flushes.
                resumed = beat;
            }
        }
    }

    @Override
    public void setTech(String tech) {
        if (this.closed) {
            return;
        }

        synchronized (this) {
            // techValue is inherited and clearFields does not reset it, so it keeps the last tech
            // after flushes clear tech.
            techValue = tech;
            this.tech = tech;
        }
    }

    @Override
    public void addTrackSupport(String tracksJson) {

        synchronized (this)
        {
            if (this.closed) {
                return;
            }
            JSONObject trackList;
            try {
                trackList = new JSONObject(tracksJson);
                // Adds a time stamp to the parsed object; input that is not a JSON object throws,
                // and the entry is dropped.
                trackList.put("time", this.timestamp());
                Logger.info(TAG, "save tracks: " + trackList.toString());
            }
            catch (JSONException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
                return;
            }
            synchronized (this) {
                this.trackSupportResults.add(trackList);
            }
        }
    }

    public final void flush() {
        // isOpen is inherited; when it returns false, nothing is built, cleared or sent.
        if (!this.isOpen()){
            return;
        }
        String patch;
        try {
            // Building and clearing in one locked block keeps a record call from landing between
            // them, where it would be cleared without being sent.
            synchronized (this) {
                patch = this.buildPatchBody();

                this.clearFields();
            }
        }
        catch (JSONException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
            return;
        }

        if (patch != null && this.sessionSender != null) {
            try {
                // A failed send is only logged; the batch was already cleared, so its data is not
                // sent again.
                this.sessionSender.patch(sessionUrl, patch);
            }
            catch (Exception e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }
        }
        return;
    }

    /**
     * The caller must hold the lock. coverageSent and captionSearchSent stay set so their one-time
     * add ops are not repeated.
     */
    private void clearFields(){
        this.widevineInfo = null;
        this.decoderInfo = null;
        this.metaLoadDuration = 0;
        this.licenseLoadDuration = 0;
        this.tech = null;
        this.userId = null;
        this.tags = null;
        this.media = null;
        this.error = null;
        this.resumed = null;
        this.captionSearch = null;

        this.mutedErrors.clear();
        this.events.clear();
        this.traces.clear();
        this.beats.clear();
        this.trackSupportResults.clear();
        this.coverageMap.clear();
        this.perf = null;
    }

    // JSON Patch array of all pending changes, or null when nothing is pending
    public final String buildPatchBody() throws JSONException {
        // Operations come in a fixed order: single values first, then the error, muted ids and
        // resume, then the event, trace, beat and track lists, then coverage and caption search.
        JSONArray patchBody = new JSONArray();
        if (this.widevineInfo != null){
            patchBody.put(widevinePatch(this.widevineInfo));
        }
        if (this.decoderInfo != null){
            patchBody.put(decoderPatch(this.decoderInfo));
        }
        // A duration of 0 counts as unset, so a measured 0 ms is not sent.
        if (this.metaLoadDuration != 0){
            patchBody.put(metaLoadPatch(this.metaLoadDuration));
        }
        if (this.licenseLoadDuration != 0){
            patchBody.put(licenseLoadPatch(this.licenseLoadDuration));
        }
        if (this.perf != null){
            patchBody.put(perfPatch(this.perf));
        }
        if (this.media != null){
            patchBody.put(mediaPatch(this.media));
        }
        if (this.tech != null){
            patchBody.put(techPatch(this.tech));
        }
        if (this.userId != null){
            patchBody.put(userIdPatch(this.userId));
        }
        if (this.tags != null){
            patchBody.put(tagsPatch(this.tags));
        }
        if (this.error != null){
            patchBody.put(errorPatch(this.error));
        }
        if (this.mutedErrors != null){
            for (Object i : this.mutedErrors) {
                // Each id is cast back to Integer; the list holds only addEvent's ids.
                patchBody.put(mutedErrorPatch((Integer) i));
            }
        }
        if (this.resumed != null){
            patchBody.put(resumedPatch(this.resumed));
        }
        if (!this.events.isEmpty()) {
            for (Object e : this.events) {
                patchBody.put(eventPatch((JSONObject) e));
            }
        }
        if (!this.traces.isEmpty()){
            for (Object t : this.traces) {
                patchBody.put(tracePatch((JSONObject) t));
            }
        }
        if (!this.beats.isEmpty()) {
            for (Object b : this.beats) {
                patchBody.put(beatPatch((JSONObject) b));
            }
        }
        if (!this.trackSupportResults.isEmpty()) {
            for (Object b : this.trackSupportResults) {
                patchBody.put(trackSupportPatch((JSONObject) b));
            }
        }
        if (!this.coverageMap.isEmpty()) {
            // On the first coverage flush, e.g. coverageMap {3=2} gives an add of /coverage with
            // length 20 and the tracker's page counts, then a replace of /coverage/coveredArray/3
            // with 2. Later flushes send only the replace ops.
            if (!this.coverageSent) {
                patchBody.put(coverageArrayPatch(MAX_CHAPTERS, this.coverageTracker.getPageCounts()));
                this.coverageSent = true;
            }
            // Keys and values are unboxed to int when building each replace op.
            for (Object ent : this.coverageMap.entrySet()) {
                Map.Entry entry = (Map.Entry) ent;
                patchBody.put(coveragePatch((int)entry.getKey(), (int)entry.getValue() ));
            }
        }
        if (this.captionSearch != null){
            // JSON Patch replace needs the member to exist, so add is used the first time and
            // replace afterwards.
            if (!this.captionSearchSent){
                patchBody.put(captionSearchPatch(this.captionSearch));
                this.captionSearchSent = true;
            }
            else {
                patchBody.put(captionSearchReplacePatch(this.captionSearch));
            }
        }
        // Returning null rather than an empty array lets flush skip the request when nothing
        // changed.
        if (patchBody.length() == 0){
            return null;
        }
        return patchBody.toString();
    }

    public synchronized void setSessionId(String sessId) {
        this.sessionId = sessId;
        // The update URL and id are joined with no separator, so getUpdateUrl must end where the
        // id begins.
        this.sessionUrl = AnalyticsUrls.getUpdateUrl() + this.sessionId;
    }

    public static JSONObject decoderPatch(JSONArray caps) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/device/media/decoder")
                .put("value", caps);
    }

    public static JSONObject tagsPatch(String[] tags) throws JSONException {
        JSONArray tagsArr = new JSONArray();
        for (String t : tags) {
            tagsArr.put(t);
        }
        return new JSONObject()
                .put("op", "add")
                .put("path", "/tags")
                .put("value", tagsArr);
    }

    public static JSONObject errorPatch(JSONObject error) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/error")
                .put("value", error);
    }

    /**
     * In JSON Patch, paths ending in /- append to an array, so each call adds one element; plain
     * paths add or overwrite the member.
     */
    public static JSONObject mutedErrorPatch(Integer eventId) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/mutedError/-")
                .put("value", eventId);
    }

    public static JSONObject userIdPatch(String userId) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/userId")
                .put("value", userId);
    }

    public static JSONObject resumedPatch(JSONObject resumed) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/resumed")
                .put("value", resumed);
    }

    public static JSONObject beatPatch(JSONObject beat) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/beats/-")
                .put("value", beat);
    }

    public static JSONObject trackSupportPatch(JSONObject trackList) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/trackSupportResults/-")
                .put("value", trackList);
    }

    public static JSONObject eventPatch(JSONObject event) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/events/-")
                .put("value", event);
    }

    public static JSONObject tracePatch(JSONObject trace) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/traces/-")
                .put("value", trace);
    }

    public static JSONObject licenseLoadPatch(long load) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/licenseLoadDuration")
                .put("value", load);
    }

    public static JSONObject metaLoadPatch(long load) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/metaLoadDuration")
                .put("value", load);
    }

    public static JSONObject mediaPatch(JSONObject media) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/media")
                .put("value", media);
    }

    public static JSONObject captionSearchPatch(String s) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/captionSearch")
                .put("value", s);
    }

    public static JSONObject captionSearchReplacePatch(String s) throws JSONException {
        return new JSONObject()
                .put("op", "replace")
                .put("path", "/captionSearch")
                .put("value", s);
    }

    public static JSONObject widevinePatch(JSONObject wvInfo) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/device/cdm/widevine")
                .put("value", wvInfo);
    }

    public static JSONObject perfPatch(JSONObject perf) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/perf")
                .put("value", perf);
    }

    public static JSONObject techPatch(String tech) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/tech")
                .put("value", tech);
    }

    /**
     * Replaces one element by index, which needs the coverage array sent earlier by
     * coverageArrayPatch.
     */
    public static JSONObject coveragePatch(int page, int count) throws JSONException {
        return new JSONObject()
                .put("op", "replace")
                .put("path", "/coverage/coveredArray/" + page)
                .put("value", count);
    }

    /**
     * len is sent as given and is not checked against the length of pageCounts.
     */
    public static JSONObject coverageArrayPatch(int len, int[] pageCounts) throws JSONException {
        JSONArray cArr = new JSONArray();
        for (int c: pageCounts) {
            cArr.put(c);
        }
        JSONObject coverage = new JSONObject()
                .put("length", len)
                .put("coveredArray", cArr);
        return new JSONObject()
                .put("op", "add")
                .put("path", "/coverage")
                .put("value", coverage);
    }
}
