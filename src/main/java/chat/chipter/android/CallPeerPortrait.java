/*
 * Loads a call peer's profile photo and display name in the background and shows them on the call
 * screen, dropping the result once the call, session or stored credentials change. start records
 * the account, identity and session generation and a stamp of two stored preference values, then
 * posts a launch task to the avatar view. That task takes a process-wide slot, and a worker thread
 * fetches the profile, passes the bounded name to the sink and decodes the photo into a
 * size-limited bitmap. Each stage rechecks current against a serial that every start and stop
 * increments, so a superseded request discards its output.
 */
package chat.chipter.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Arrays;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

final class CallPeerPortrait {
  interface Current { boolean current(); }
  interface Metadata { void name(String name); }

  /**
   * One permit shared by all instances, so at most one portrait worker runs at a time; a busy slot
   * makes the launch task retry after 250 ms.
   */
  private static final Semaphore SLOT = new Semaphore(1);

  private final Activity activity;
  private final ApiClient api;
  private final ApiClient portraitApi = new ApiClient();
  private final CallPresentation presentation;
  private final SharedPreferences preferences;
  /**
   * Read on worker and UI threads; a request stays current only while this still equals the value
   * captured by its start.
   */
  private volatile long serial;
  /**
   * Starts true so current is false until start runs.
   */
  private volatile boolean stopped = true;
  private Runnable launch;
  private SharedPreferences.OnSharedPreferenceChangeListener sessionListener;
  private Metadata metadata;

  CallPeerPortrait(Activity activity, ApiClient api, CallPresentation presentation, SharedPreferences preferences) {
    this.activity = activity;
    this.api = api;
    this.presentation = presentation;
    this.preferences = preferences;
  }

  /**
   * matches is false whenever either captured value was null, so a stamp taken with no stored
   * values never matches.
   */
  static final class SessionStamp {
    private final String iv;
    private final String ciphertext;

    private SessionStamp(String iv, String ciphertext) {
      this.iv = iv;
      this.ciphertext = ciphertext;
    }

    static SessionStamp capture(SharedPreferences preferences) {
      return new SessionStamp(preferences.getString("iv", null), preferences.getString("ciphertext", null));
    }

    boolean matches(SharedPreferences preferences) {
      return iv != null && ciphertext != null
          && iv.equals(preferences.getString("iv", null))
          && ciphertext.equals(preferences.getString("ciphertext", null));
    }
  }

  /**
   * Collapses whitespace runs to one space, drops leading and trailing whitespace and removes
   * control, format and surrogate characters and angle brackets and ampersands. It reads at most
   * 256 code points and keeps at most 64 UTF-16 chars. Example: "  Ann\t\nLee<b>" becomes "Ann
   * Leeb".
   */
  static String boundedPlainName(String value) {
    if (value == null) return "";
    StringBuilder bounded = new StringBuilder(64);
    int characters = 0;
    int index = 0;
    boolean pendingSpace = false;
    while (index < value.length() && characters < 256 && bounded.length() < 64) {
      int cp = value.codePointAt(index);
      index += Character.charCount(cp);
      characters += 1;
      int type = Character.getType(cp);
      if (Character.isWhitespace(cp) || Character.isSpaceChar(cp)) { if (bounded.length() > 0) pendingSpace = true; continue; }
      if (type == Character.CONTROL || type == Character.FORMAT || type == Character.SURROGATE
          || cp == '<' || cp == '>' || cp == '&') continue;
      int next = (pendingSpace ? 1 : 0) + Character.charCount(cp);
      // A character that does not fit ends the name instead of being skipped.
      if (bounded.length() + next > 64) break;
      if (pendingSpace) { bounded.append(' '); pendingSpace = false; }
      bounded.appendCodePoint(cp);
    }
    return bounded.toString();
  }

  private boolean current(long request, long account, long identity, long session, SessionStamp stamp, Current current) {
    return !stopped && serial == request && current.current()
        && api.hasSession() && api.accountId() == account
        && api.authIdentity() == identity && api.sessionGeneration() == session
        && stamp.matches(preferences);
  }

  /**
   * ok must be Boolean TRUE, and the id's string form must equal the peer in decimal: peer 42
   * accepts 42 or "42" but not "042".
   */
  static boolean exactProfile(JSONObject response, JSONObject profile, long peer) {
    if (peer <= 0 || response == null || !Boolean.TRUE.equals(response.opt("ok"))
        || profile == null) return false;
    Object identifier = profile.opt("id");
    if (identifier == null
        || !Long.toString(peer).equals(identifier.toString())) return false;
    return true;
  }

  static String validatedPhoto(JSONObject response, JSONObject profile, long peer) {
    if (!exactProfile(response, profile, peer)) return "";
    Object photo = profile.opt("photo");
    // A missing or non-string photo yields an empty string, which skips the image fetch.
    return photo instanceof String ? ((String) photo).trim() : "";
  }

  static String validatedName(JSONObject response, JSONObject profile, long peer) {
    if (!exactProfile(response, profile, peer)) return "";
    Object value = profile.opt("name");
    return value instanceof String ? boundedPlainName((String) value) : "";
  }

  /**
   * Reloads the stored session and requires the same account and access token as the snapshot the
   * worker started with. A missing accessToken throws, and the worker's catch absorbs it.
   */
  private boolean persistedMatches(JSONObject snapshot, long account) throws Exception {
    JSONObject stored = new SessionStore(activity).load();
    return stored != null && stored.optLong("accountId") == account
        && snapshot.getString("accessToken").equals(stored.optString("accessToken"));
  }

  void start(long peerId, SessionStamp stamp, Current current) { start(peerId, stamp, current, name -> {}); }

  void start(long peerId, SessionStamp stamp, Current current, Metadata nameSink) {
    // Cancels any previous request and blanks its name before the new one begins.
    stop();
    metadata = nameSink;
    stopped = false;
    final long request = ++serial;
    final long account = api.accountId();
    final long identity = api.authIdentity();
    final long session = api.sessionGeneration();
    presentation.setPortrait(null);
    // Stops this loader as soon as the stored values diverge from the stamp.
    sessionListener = (values, key) -> { if (!stamp.matches(preferences)) stop(); };
    preferences.registerOnSharedPreferenceChangeListener(sessionListener);
    // Leaves the listener registered without posting work; the next stop unregisters it.
    if (peerId <= 0 || account <= 0 || !stamp.matches(preferences)) return;
    launch = new Runnable() {
      @Override public void run() {
        if (!current(request, account, identity, session, stamp, current)) return;
        // Re-posts the same runnable, so stop's removeCallbacks on launch also cancels pending
        // retries.
        if (!SLOT.tryAcquire()) { presentation.avatar.postDelayed(this, 250L); return; }
        try {
          new Thread(() -> {
            Bitmap bitmap = null;
            byte[] encrypted = null;
            try {
              if (!current(request, account, identity, session, stamp, current)) return;
              JSONObject stored = new SessionStore(activity).load();
              if (stored == null || stored.optLong("accountId") != account
                  || !current(request, account, identity, session, stamp, current)) return;
              // A separate client instance is loaded with the stored token; the finally block
              // clears it.
              portraitApi.setSession(account, stored.getString("accessToken"));
              encrypted = (byte[]) portraitApi.forSession(account, portraitApi.sessionGeneration(), () -> {
                if (!current(request, account, identity, session, stamp, current)) return null;
                JSONObject data = portraitApi.get("/account/previewApi?op=profile&user=" + peerId);
                JSONObject profile = data.optJSONObject("profile");
                String photo = validatedPhoto(data, profile, peerId);
                String name = validatedName(data, profile, peerId);
                // The name is sent only when non-empty and the stored session is unchanged. The UI
                // thread rechecks and also requires window focus and an attached avatar.
                if (!name.isEmpty() && persistedMatches(stored, account)
                    && current(request, account, identity, session, stamp, current)) {
                  activity.runOnUiThread(() -> {
                    if (current(request, account, identity, session, stamp, current)
                        && activity.hasWindowFocus() && presentation.avatar.isAttachedToWindow()) {
                      nameSink.name(name);
                    }
                  });
                }
                return !photo.isEmpty() && persistedMatches(stored, account)
                    && current(request, account, identity, session, stamp, current)
                    ? portraitApi.image(photo) : null;
              });
              if (encrypted == null || !current(request, account, identity, session, stamp, current)) return;
              // Bounds-only pass reads the dimensions so the real decode can use a sample size
              // from ImageDecodePolicy with limits of 512 and 262144 pixels.
              BitmapFactory.Options bounds = new BitmapFactory.Options();
              bounds.inJustDecodeBounds = true;
              BitmapFactory.decodeByteArray(encrypted, 0, encrypted.length, bounds);
              BitmapFactory.Options decode = new BitmapFactory.Options();
              decode.inSampleSize = ImageDecodePolicy.sample(bounds.outWidth, bounds.outHeight, 512, 262144L);
              decode.inPreferredConfig = Bitmap.Config.ARGB_8888;
              bitmap = BitmapFactory.decodeByteArray(encrypted, 0, encrypted.length, decode);
              // Rejects sides over 512, more than 512×512 pixels or over 1 MiB. ARGB_8888 at
              // 512×512 is exactly 1048576 bytes. A rejected bitmap is recycled in finally.
              if (bitmap == null || bitmap.getWidth() > 512 || bitmap.getHeight() > 512
                  || (long) bitmap.getWidth() * (long) bitmap.getHeight() > 262144L
                  || bitmap.getAllocationByteCount() > 1048576) return;
              // Wipes the downloaded bytes after decoding; nulling them stops finally from wiping
              // them again.
              Arrays.fill(encrypted, (byte) 0);
              encrypted = null;
              if (!persistedMatches(stored, account)
                  || !current(request, account, identity, session, stamp, current)) return;
              final Bitmap staged = bitmap;
              // The UI thread either takes the bitmap or recycles it if the request went stale
              // meanwhile.
              activity.runOnUiThread(() -> {
                if (current(request, account, identity, session, stamp, current)
                    && activity.hasWindowFocus() && presentation.avatar.isAttachedToWindow()) {
                  presentation.setPortrait(staged);
                } else {
                  staged.recycle();
                }
              });
              // Ownership has passed to the UI runnable, so finally must not recycle it.
              bitmap = null;
            } catch (Exception | OutOfMemoryError ignored) {
              // The portrait is optional; a failed fetch is ignored.
            } finally {
              // Runs on every exit, including early returns: it wipes, recycles, clears the
              // session and frees the slot.
              if (encrypted != null) Arrays.fill(encrypted, (byte) 0);
              if (bitmap != null) bitmap.recycle();
              portraitApi.clearSession();
              SLOT.release();
            }
          }, "call-peer-portrait").start();
        } catch (RuntimeException ignored) {
          // If creating or starting the thread throws, finally never runs, so the permit is
          // released here.
          SLOT.release();
        }
      }
    };
    presentation.avatar.post(launch);
  }

  void stop() {
    stopped = true;
    // Invalidates any in-flight worker, even one that already passed its last check before this.
    serial += 1L;
    if (launch != null) { presentation.avatar.removeCallbacks(launch); launch = null; }
    if (sessionListener != null) {
      preferences.unregisterOnSharedPreferenceChangeListener(sessionListener);
      sessionListener = null;
    }
    portraitApi.clearSession();
    presentation.setPortrait(null);
    // The sink receives an empty name so the shown name is cleared.
    if (metadata != null) { metadata.name(""); metadata = null; }
  }
}
