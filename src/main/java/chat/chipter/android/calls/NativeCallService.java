/*
 * Runs one native call as an Android service. configure checks the call parameters and the stored
 * login, then builds a NativeCallSession that talks to /account/callApi. The session's callbacks
 * are posted to the main thread and cached there (call data, connection state, media toggles,
 * video tracks), so whichever UI listener attaches later gets the latest state replayed. A UI must
 * call configure, then attach (which sets visible), then begin, which moves the service to the
 * foreground and starts or accepts the call. finishService is the single one-way teardown path,
 * and once it has run, configure refuses every request.
 */
package chat.chipter.android.calls;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import chat.chipter.android.ApiClient;
import chat.chipter.android.CallActivity;
import chat.chipter.android.R;
import chat.chipter.android.SessionStore;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.VideoTrack;

public final class NativeCallService extends Service {
  private static final String CHANNEL = "chipter-active-call";
  private static final String END = "chat.chipter.android.END_CALL";
  private static final String KEEP = "chat.chipter.android.KEEP_CALL";
  /**
   * Serves as the notification id and as the request code of both PendingIntents built in
   * notification().
   */
  private static final int NOTIFICATION = 7301;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final LocalBinder binder = new LocalBinder();
  private final Object mediaCacheLock = new Object();
  /**
   * Points to the most recently created instance so stopActive can reach it; onDestroy clears it
   * only if no newer instance has replaced it.
   */
  private static volatile NativeCallService running;
  private ApiClient api;
  private NativeCallSession session;
  private volatile NativeCallSession.Listener ui;
  private long target, account;
  /**
   * A connection value of "new" means no state has been reported yet, so attach skips replaying
   * it.
   */
  private String mode = "audio", incoming = "", name = "Chipter", connection = "new", identity;
  /**
   * Once finished is set it is never cleared, so every later posted callback, notification refresh
   * and configure call is ignored or refused.
   */
  private boolean visible, foreground, finished, microphone = true, camera, speaker, front = true;
  // Incremented when media is torn down so callbacks from an older media session are ignored.
  private volatile int mediaEpoch;
  private volatile VideoTrack remoteTrack, localTrack;
  private volatile EglBase.Context egl;
  private JSONObject call;
  /**
   * Zero means the call has never connected; the first "connected" state sets it, and nothing
   * resets it afterwards.
   */
  private long connectedSince;

  @Override public void onCreate() {
    super.onCreate();
    running = this;
    getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL, "Активні дзвінки", NotificationManager.IMPORTANCE_LOW));
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // The end action works only if its identity extra equals the UUID from this instance's
    // configure, so an action from another configuration is ignored; a matching one also hangs up
    // on the server.
    if (intent != null && END.equals(intent.getAction()) && identity != null && identity.equals(intent.getStringExtra("identity"))) finishService(true);
    // A null intent (a system restart) or a missing session stops the start; the KEEP intent from
    // begin falls through while a session exists, so the service stays started.
    if (intent == null || session == null) stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override public IBinder onBind(Intent intent) { return binder; }
  /**
   * The server is told about the hangup only if the call was promoted to the foreground.
   */
  @Override public void onTaskRemoved(Intent rootIntent) { finishService(foreground); super.onTaskRemoved(rootIntent); }
  @Override public void onDestroy() { finishService(foreground); if (running == this) running = null; super.onDestroy(); }

  public final class LocalBinder extends Binder {
    public NativeCallService service() { return NativeCallService.this; }
  }

  public boolean configure(long targetUser, String callMode, String incomingId, String peerName, long accountId) {
    String incomingValue = incomingId == null ? "" : incomingId;
    // Repeat calls are idempotent: identical parameters return true, any difference returns false,
    // and the existing session is never replaced.
    if (session != null) return account == accountId && target == targetUser && mode.equals(callMode) && incoming.equals(incomingValue) && !finished;
    // incomingId must be empty (outgoing call) or exactly 32 lowercase hex characters; the mode
    // must be audio or video, and the target must be positive and differ from the account.
    if (finished || targetUser <= 0 || targetUser == accountId || accountId <= 0 || !(incomingValue.isEmpty() || incomingValue.matches("[a-f0-9]{32}")) || !("audio".equals(callMode) || "video".equals(callMode))) return false;
    api = new ApiClient();
    try {
      JSONObject stored = new SessionStore(this).load();
      // The stored login must belong to the same account; a missing key makes getLong throw, which
      // the catch turns into false.
      if (stored == null || stored.getLong("accountId") != accountId) return false;
      api.setSession(accountId, stored.getString("accessToken"));
      target = targetUser; mode = callMode; incoming = incomingValue; account = accountId;
      name = peerName == null ? "Співрозмовник" : peerName; identity = UUID.randomUUID().toString();
      session = new NativeCallSession(this, new NativeCallSession.Transport() {
        @Override public JSONObject request(JSONObject body, boolean mutating) throws Exception {
          if (mutating) return api.post("/account/callApi", body);
          // Read-only requests become GETs, with each top-level body key flattened to a string
          // query parameter through optString.
          LinkedHashMap<String, String> params = new LinkedHashMap<>();
          Iterator<String> keys = body.keys();
          while (keys.hasNext()) { String key = keys.next(); params.put(key, body.optString(key)); }
          return api.get("/account/callApi?" + ApiClient.query(params));
        }
        @Override public long userId() { return api.accountId(); }
      }, new NativeCallSession.Listener() {
        @Override public boolean beforeMediaClose() {
          // The epoch is bumped under the lock before the caches are cleared, so track callbacks
          // already posted with the older epoch are dropped.
          synchronized (mediaCacheLock) { mediaEpoch++; remoteTrack = null; localTrack = null; egl = null; }
          NativeCallSession.Listener current = ui;
          // With no UI attached, closing goes ahead; otherwise the UI's answer is returned.
          return current == null || current.beforeMediaClose();
        }
        @Override public void onCall(JSONObject data) { main.post(() -> {
          if (finished) return;
          call = data; if (ui != null) ui.onCall(data);
          String state = data.optString("state");
          // These terminal states end the service without a server hangup; any other state only
          // refreshes the notification.
          if (state.equals("ended") || state.equals("rejected") || state.equals("timeout")) finishService(false); else refreshNotification();
        }); }
        @Override public void onLocalVideo(VideoTrack track, EglBase.Context context) {
          // The epoch is read on the calling thread and compared again on the main thread, so the
          // update is discarded if media closed in between.
          int epoch = mediaEpoch;
          main.post(() -> { synchronized (mediaCacheLock) { if (finished || epoch != mediaEpoch) return; localTrack = track; egl = context; if (ui != null) ui.onLocalVideo(track, context); } });
        }
        @Override public void onRemoteVideo(VideoTrack track, EglBase.Context context) {
          int epoch = mediaEpoch;
          main.post(() -> { synchronized (mediaCacheLock) { if (finished || epoch != mediaEpoch) return; remoteTrack = track; egl = context; if (ui != null) ui.onRemoteVideo(track, context); } });
        }
        @Override public void onConnection(String state) {
          int epoch = mediaEpoch;
          main.post(() -> { if (finished || epoch != mediaEpoch) return; connection = state; if (state.equals("connected") && connectedSince == 0) connectedSince = SystemClock.elapsedRealtime(); if (ui != null) ui.onConnection(state); refreshNotification(); });
        }
        @Override public void onError(String code) { main.post(() -> {
          if (finished) return;
          if (ui != null) ui.onError(code);
          // Authentication or expiry errors end the call and notify the server; any other error
          // arriving before call data drops the foreground state but keeps the session.
          if (code.equals("authentication_required") || code.equals("call_expired")) finishService(true);
          else if (call == null && foreground) demote();
        }); }
        @Override public void onMediaState(boolean microphoneOn, boolean cameraOn, boolean speakerOn, boolean frontCamera) {
          int epoch = mediaEpoch;
          main.post(() -> { if (finished || epoch != mediaEpoch) return; microphone = microphoneOn; camera = cameraOn; speaker = speakerOn; front = frontCamera; if (ui != null) ui.onMediaState(microphoneOn, cameraOn, speakerOn, frontCamera); refreshNotification(); });
        }
      }, incoming);
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  public boolean begin(boolean accept) {
    // Requires a prior attach, because visible is set only there.
    if (finished || !visible || session == null) return false;
    try {
      // Starting the service with KEEP keeps it alive after the UI unbinds; onStartCommand leaves
      // it running while a session exists.
      startService(new Intent(this, NativeCallService.class).setAction(KEEP));
      int type = mode.equals("video") ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA : ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
      // On API 30 and later the foreground type is declared, and a video call adds the camera type
      // to the microphone type.
      if (Build.VERSION.SDK_INT >= 30) startForeground(NOTIFICATION, notification(), type); else startForeground(NOTIFICATION, notification());
      foreground = true;
      // The session is started only after startForeground succeeds, so a refused promotion never
      // begins the call.
      if (accept) session.accept(); else session.start(target, mode);
      return true;
    } catch (RuntimeException ignored) {
      // The thrown exception means the foreground start failed; the service is demoted and the UI
      // gets "foreground_start_denied".
      demote();
      if (ui != null) ui.onError("foreground_start_denied");
      return false;
    }
  }

  /**
   * Replays the cached state in a fixed order (call, media toggles, connection, local track,
   * remote track); holding the lock keeps posted track callbacks from interleaving with the
   * replay.
   */
  public void attach(NativeCallSession.Listener listener) { synchronized (mediaCacheLock) { ui = listener; visible = true; if (call != null) listener.onCall(call); listener.onMediaState(microphone, camera, speaker, front); if (!connection.equals("new")) listener.onConnection(connection); if (localTrack != null) listener.onLocalVideo(localTrack, egl); if (remoteTrack != null) listener.onRemoteVideo(remoteTrack, egl); } }
  /**
   * A stale listener cannot detach a newer one; detaching also suspends the camera.
   */
  public void detach(NativeCallSession.Listener listener) { if (ui == listener) { visible = false; ui = null; if (session != null) session.suspendCamera(); } }
  /**
   * Passes false because session.hangup has already notified the server.
   */
  public void hangup(boolean video) { if (session != null) session.hangup(video); finishService(false); }
  public NativeCallSession session() { return session; }
  public boolean explicitlyStarted() { return foreground && !finished; }
  public long connectedSince() { return connectedSince; }
  public boolean notificationsVisible() { return getSystemService(NotificationManager.class).areNotificationsEnabled(); }

  public static void stopActive(Context context) {
    NativeCallService active = running;
    // The server is notified only if the active call had reached the foreground.
    if (active != null) active.finishService(active.foreground);
  }

  /**
   * Captures the owner, the configure identity, the auth identity and the session generation;
   * updatePeerMetadata rejects it if any of these has changed since capture.
   */
  public static final class MetadataIdentity {
    private final NativeCallService owner;
    private final String generation;
    private final long auth;
    private final long epoch;
    private MetadataIdentity(NativeCallService owner, String generation, long auth, long epoch) {
      this.owner = owner; this.generation = generation; this.auth = auth; this.epoch = epoch;
    }
  }

  public MetadataIdentity captureMetadataIdentity(long accountId, long targetUser, String callMode, String incomingId) {
    if (Looper.myLooper() != Looper.getMainLooper() || !metadataMatches(accountId, targetUser, callMode, incomingId)) return null;
    return new MetadataIdentity(this, identity, api.authIdentity(), api.sessionGeneration());
  }

  public boolean updatePeerMetadata(MetadataIdentity capability, long accountId, long targetUser, String callMode, String incomingId, String peerName) {
    if (Looper.myLooper() != Looper.getMainLooper() || capability == null || capability.owner != this || !capability.generation.equals(identity) || !metadataMatches(accountId, targetUser, callMode, incomingId) || capability.auth != api.authIdentity() || capability.epoch != api.sessionGeneration()) return false;
    // The name length is counted in UTF-16 units, so 1 to 64 are allowed.
    if (peerName == null || peerName.isEmpty() || peerName.length() > 64) return false;
    // The name is walked by code point and rejected on control, format or surrogate characters or
    // on < > &; for example "Ann" followed by U+200B fails because U+200B is a format character.
    for (int index = 0; index < peerName.length();) {
      int value = peerName.codePointAt(index);
      index += Character.charCount(value);
      int type = Character.getType(value);
      if (type == Character.CONTROL || type == Character.FORMAT || type == Character.SURROGATE || value == '<' || value == '>' || value == '&') return false;
    }
    // An unchanged name returns true without rebuilding the notification.
    if (name.equals(peerName)) return true;
    name = peerName;
    refreshNotification();
    return true;
  }

  private boolean metadataMatches(long accountId, long targetUser, String callMode, String incomingId) {
    // A null incomingId compares as empty, matching how configure stored it.
    return !finished && session != null && api != null && api.hasSession() && api.accountId() == accountId && identity != null && account == accountId && target == targetUser && mode.equals(callMode) && incoming.equals(incomingId == null ? "" : incomingId);
  }

  private void finishService(boolean notifyServer) {
    // Runs at most once: the UI is told "closed", the server hangup is optional, then the session
    // is closed, the caches are cleared and the service is demoted.
    if (finished) return; finished = true; if (ui != null) ui.onConnection("closed");
    NativeCallSession active = session;
    if (active != null) { if (notifyServer) active.hangup(false); active.close(); session = null; }
    remoteTrack = localTrack = null; egl = null; demote();
  }

  /**
   * Removes the ongoing notification and ends the started state.
   */
  private void demote() { foreground = false; stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); }

  private void refreshNotification() {
    // Skipped once demoted or finished, so a late update cannot bring back a removed notification.
    if (foreground && !finished) getSystemService(NotificationManager.class).notify(NOTIFICATION, notification());
  }

  private Notification notification() {
    // The call parameters go back to CallActivity; SINGLE_TOP together with CLEAR_TOP reuses an
    // existing instance instead of stacking a new one.
    Intent open = new Intent(this, CallActivity.class).putExtra("user", target).putExtra("name", name).putExtra("mode", mode).putExtra("incomingId", incoming).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent content = PendingIntent.getActivity(this, NOTIFICATION, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // FLAG_UPDATE_CURRENT refreshes the extras of the existing PendingIntent, so the end action
    // always carries the current identity.
    PendingIntent end = PendingIntent.getService(this, NOTIFICATION, new Intent(this, NativeCallService.class).setAction(END).putExtra("identity", identity), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    String text = connection.equals("connected") ? "Дзвінок триває" : "З’єднання…";
    // For a video call with the camera off, a suffix is added to the status text.
    if (mode.equals("video") && !camera) text += " · камера вимкнена";
    return new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_call_status).setContentTitle(name).setContentText(text).setContentIntent(content).addAction(new Notification.Action.Builder(null, "Завершити", end).build()).setOngoing(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_CALL).setVisibility(Notification.VISIBILITY_PRIVATE).build();
  }
}
