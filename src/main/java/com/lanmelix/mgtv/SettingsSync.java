/*
 * Keeps this TV's watched preferences in step with the household's other TVs through an account
 * sync service. Preference changes are debounced into scan, which compares the current state with
 * a book kept in the "mgtv_sync" store. When something differs, the single sender thread seals the
 * message separately for each registered device and posts it in chunks. A background loop
 * registers this TV's public key, long-polls the inbox and decrypts incoming messages, then passes
 * them through receive and merge, which make their host calls on the main thread. After remote
 * edits are written, the state is rescanned with adopt=true, and a quiet window keeps that write
 * from being sent straight back.
 */
package com.lanmelix.mgtv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SettingsSync implements SharedPreferences.OnSharedPreferenceChangeListener {
    static final String STORE = "mgtv_sync";
    /**
     * LAN address sent with every outgoing message and folded into the share hash, so a change to
     * it alone makes the next non-adopting scan send.
     */
    static volatile String shareAddress = "";
    /**
     * Debounce after a watched preference changes; each new change restarts it.
     */
    private static final long SCAN_DELAY_MS = 3_000L;
    /**
     * Window after merge writes remote edits; changes inside it are rebaselined instead of sent.
     */
    private static final long QUIET_AFTER_APPLY_MS = 8_000L;
    /**
     * Twenty-five days in milliseconds; keys() replaces the stored key pair once the last contact
     * with the service is older than this.
     */
    private static final long STALE_MS = 25L * 24L * 60L * 60L * 1000L;
    /**
     * Byte cap on a single response body read by call.
     */
    static final int READ_LIMIT = 8 * 1024 * 1024;
    private static final Set<String> WATCHED = SyncPlan.watchedKeys();
    private final Context context; private final SharedPreferences prefs; private final SharedPreferences store; private final Host host;
    private final Handler main = new Handler(Looper.getMainLooper()); private final ExecutorService sender = Executors.newSingleThreadExecutor(r->new Thread(r,"MG-sync-send"));
    /**
     * Each start and stop increments generation, and a loop thread runs only while its captured
     * value still matches, so an old loop exits after a quick stop and start. lock is the monitor
     * that pause waits on and wake notifies.
     */
    private final Object lock = new Object(); private volatile boolean running; private volatile int generation; private volatile boolean registered; private volatile KeyPair keys;
    /**
     * problem is shown by status in place of the sync time, and empty means none. deferred holds
     * the target kept back while the host is not ready, where "*" means every device.
     */
    private volatile String problem = ""; private long quietUntil; private boolean applying; private boolean scanPending; private String deferred;
    /**
     * Run on the main thread after an incoming provider list has changed the local one.
     */
    volatile Runnable onProviderList;
    /**
     * Debounced scan that sends, to every device, only if something changed.
     */
    private final Runnable scanSoon=()->{scanPending=false;scan(false,null);};
    /**
     * retry resends to everyone after a failed delivery, and deferredSend replays the held target.
     * rebaseline scans with adopt=true, which records the state without letting a new share hash
     * count as a change; it swallows runtime errors because it runs from a handler.
     */
    private final Runnable retry=()->scan(false,"*"), deferredSend=()->{String to=deferred;deferred=null;if(to!=null)scan(false,to);}, rebaseline=()->{try{scan(true,null);}catch(RuntimeException ignored){}};

    /**
     * merge and the first step of receive call ready, provider and catalog only on the main
     * thread.
     */
    interface Host { boolean ready(); JSONObject payload() throws Exception; void applied(boolean lineup); void lineupNote(int added,int removed,Set<String> held);void joined(String name); String provider(); List<MainActivity.Channel> catalog();}
    /**
     * Keeps the application context, so the instance does not hold on to the Activity that created
     * it.
     */
    SettingsSync(Context context,SharedPreferences prefs,Host host){this.context=context.getApplicationContext();this.prefs=prefs;this.host=host;store=context.getSharedPreferences(STORE,Context.MODE_PRIVATE);}
    /**
     * Defaults to on when the flag was never written.
     */
    boolean enabled(){return store.getBoolean("enabled",true);}

    /**
     * Example: last_synced 90 minutes ago gives minutes = 90, which is not under 60, so 90/60 = 1
     * and the text reads "1 hour ago"; 1500 minutes gives "1 day ago". A clock set back before
     * last_synced clamps to 0, giving "just now".
     */
    String status() {
        if (!enabled()) return "Off on this TV · this TV keeps its own settings";
        if (!problem.isEmpty()) return problem;
        long last = store.getLong("last_synced", 0L);
        if (last == 0L) return "On · waiting for your other TVs";
        long minutes = Math.max(0L, (System.currentTimeMillis() - last) / 60_000L);
        String ago = minutes < 1L ? "just now" : (minutes < 60L ? minutes + (minutes == 1L ? " minute" : " minutes") :
                minutes < 1440L ? (minutes / 60L) + (minutes / 60L == 1L ? " hour" : " hours") :
                        (minutes / 1440L) + (minutes / 1440L == 1L ? " day" : " days")) + " ago";
        return "On · last synced " + ago;
    }

    /**
     * A repeated start while running does nothing. The loop runs on a fresh daemon thread with the
     * new generation, and the empty task submitted first makes the single-thread sender create its
     * worker. The first scan is scheduled 20 seconds out.
     */
    void start(){if(running)return;running=true;registered=false;final int run=++generation;prefs.registerOnSharedPreferenceChangeListener(this);Thread t=new Thread(()->{submit(()->{});loop(run);},"MG-sync");t.setDaemon(true);t.start();main.removeCallbacks(scanSoon);scanPending=true;main.postDelayed(scanSoon,20_000);}
    /**
     * A pending debounced scan runs at once, so a change made just before stopping is still
     * recorded and sent. Bumping generation and waking the lock lets the loop thread leave its
     * pause and exit.
     */
    void stop(){if(!running)return;if(scanPending){main.removeCallbacks(scanSoon);scanSoon.run();}running=false;generation++;prefs.unregisterOnSharedPreferenceChangeListener(this);main.removeCallbacks(deferredSend);wake();}
    /**
     * After shutdown, submit drops tasks silently, so nothing more is sent.
     */
    void close(){stop();sender.shutdown();}
    /**
     * Clearing registered makes the loop register again once sync is back on. Turning sync off
     * asks the service on the sender thread to remove this device, ignoring failures. wake ends
     * the loop's pause so the loop sees the new flag.
     */
    void setEnabled(boolean on){store.edit().putBoolean("enabled",on).apply();registered=false;problem="";if(!on)submit(()-> {try{call(HouseholdClient.get(context).syncEndpoint(),"leave",new JSONObject(),15_000);}catch(Exception ignored){}});wake();}
    /**
     * Stamps each key in the active profile's "sel" entry with the current time and 1, creating
     * that entry if it is absent, then sends to every device at once.
     */
    void keepChannels(Set<String> keys){try{SyncPlan.Book b=book();String active=prefs.getString("active_profile_id","default");JSONObject sel=b.sel.optJSONObject(active);if(sel==null){sel=new JSONObject();b.sel.put(active,sel);}long now=System.currentTimeMillis();for(String key:keys)sel.put(key,new JSONArray().put(now).put(1));save(b);}catch(JSONException ignored){}syncNow();}
    /**
     * Cancels the debounce and forces a send to every device even when nothing changed.
     */
    void syncNow(){main.removeCallbacks(scanSoon);scanPending=false;problem="";scan(false,"*");wake();}
    /**
     * Ignores calls while merge is writing (applying), null keys, and keys that are neither
     * watched nor provider_list_v1. Inside the quiet window, a rebaseline is scheduled 200 ms
     * after the window ends, so the state is recorded without being echoed back; otherwise the
     * 3-second debounce restarts.
     */
    @Override public void onSharedPreferenceChanged(SharedPreferences p,String key) { if (applying || key == null || !(WATCHED.contains(key) || "provider_list_v1".equals(key))) return; long now = SystemClock.elapsedRealtime(); if (now < quietUntil) { main.removeCallbacks(rebaseline); main.postDelayed(rebaseline, quietUntil - now + 200L); return; } main.removeCallbacks(scanSoon); scanPending = true; main.postDelayed(scanSoon, SCAN_DELAY_MS); }

    private void scan(boolean adopt,String forcedTo) {
        // Does nothing until this TV has registered at least once.
        if (!enabled() || !store.getBoolean("registered_once",false)) return;
        // Example of the combine: deferred "A" plus forcedTo "B" gives "*", while "A" plus "A"
        // stays "A". A null forcedTo never defers, and each deferral restarts the 15-second timer.
        if (!host.ready()) {
            // Combine pending targets; two different devices widen to everyone.
            if (forcedTo != null && running) { deferred = deferred == null || "*".equals(forcedTo) ? forcedTo : "*".equals(deferred) || deferred.equals(forcedTo) ? deferred : "*"; main.removeCallbacks(deferredSend); main.postDelayed(deferredSend,15_000); }
            return;
        }
        try {
            // The active profile's settings are filled into the state from all preferences before
            // comparing.
            JSONObject payload=host.payload(), state=payload.getJSONObject("state"); SyncPlan.fillActive(state, prefs.getString("active_profile_id","default"), prefs.getAll()); String pin=prefs.getString("profile_parent_pin","");
            // SyncPlan.scan updates the book in place, and the book is saved even when nothing
            // changed.
            SyncPlan.Book b=book(); boolean changed=SyncPlan.scan(b,state,pin,System.currentTimeMillis(),adopt); save(b); JSONObject list=ProviderList.parse(prefs.getString("provider_list_v1","")); String lan=shareAddress; String shared=SyncPlan.hash(new JSONObject().put("list",list).put("lan",lan));
            if (!shared.equals(store.getString("share_hash",""))){store.edit().putString("share_hash",shared).apply();if(!adopt)changed=true;}
            // A real change goes to every device; a forced scan with no change goes only to
            // forcedTo.
            if (changed||forcedTo!=null) send(SyncPlan.message(b,payload,pin).put("providerList",list).put("lan",lan).toString(),changed?"*":forcedTo);
        } catch (Exception e) { Log.w("MGMediaSync","scan_failed "+e.getClass().getSimpleName()); }
    }
    /**
     * Delivery runs on the single sender thread, so messages leave in submit order. Success stamps
     * last_synced. Failure sets the problem text and schedules one retry to everyone a minute
     * later, replacing any earlier retry.
     */
    private void send(String message,String to){submit(()-> {try{deliver(message,to);store.edit().putLong("last_synced",System.currentTimeMillis()).apply();problem="";}catch(Exception e){Log.w("MGMediaSync","send_failed "+e.getClass().getSimpleName());problem="On · will retry when your account service is reachable";main.removeCallbacks(retry);main.postDelayed(retry,60_000);}});}
    /**
     * Gzips once, then seals separately for each target with that device's public key; more than
     * 48 chunks fails the send. Each device gets a fresh batch id, shared by all its chunks along
     * with index and total. An empty device list returns without error, so send still stamps
     * last_synced.
     */
    private void deliver(String message,String to)throws Exception{String[] endpoint=HouseholdClient.get(context).syncEndpoint();JSONArray devices=call(endpoint,"devices",new JSONObject(),15_000).optJSONArray("devices");if(devices==null||devices.length()==0)return;byte[] clearText=SettingsTransferCrypto.gzip(message);for(int i=0;i<devices.length();i++){JSONObject d=devices.getJSONObject(i);String id=d.getString("id");if(!"*".equals(to)&&!id.equals(to))continue;SettingsTransferCrypto.Sealed s=SettingsTransferCrypto.seal(d.getString("publicKey"),clearText);List<String> c=s.chunks();if(c.size()>48)throw new IOException("Settings are too large to sync");String batch=randomId();for(int n=0;n<c.size();n++)call(endpoint,"send",new JSONObject().put("to",id).put("message",batch).put("index",n).put("total",c.size()).put("senderKey",s.senderKey).put("iv",s.iv).put("data",c.get(n)),15_000);}}

    /**
     * A failed endpoint lookup means the TV is unpaired, so the loop waits 60 s. The inbox
     * long-polls for up to 25 s, and a successful pass loops again with no pause. Other errors
     * wait 5, 10, 20 s and so on, doubling to a 300 s cap, and success resets the wait to 5 s.
     */
    private void loop(int run){long pause=5_000;while(alive(run)){try{if(!enabled()){pause(run,60_000);continue;}String[] endpoint;try{endpoint=HouseholdClient.get(context).syncEndpoint();}catch(Exception e){registered=false;problem="Pair this TV with your MG Media account to sync";pause(run,60_000);continue;}if(!registered)register(endpoint);JSONObject in=call(endpoint,"inbox",new JSONObject().put("wait",true),25_000);store.edit().putLong("last_contact",System.currentTimeMillis()).apply();if(problem.startsWith("On · will retry"))problem="";JSONArray messages=in.optJSONArray("messages");if(messages!=null&&messages.length()>0&&alive(run))handle(endpoint,messages);pause=5_000;}
    catch(Failure e){registered=false;if(e.status==401){problem="Pair this TV with your MG Media account to sync";pause(run,60_000);continue;}if(e.status==404){problem="On · waiting for the account service update";pause(run,300_000);continue;}pause(run,pause);pause=Math.min(pause*2,300_000);}
    catch(Exception e){Log.w("MGMediaSync","sync_retry "+e.getClass().getSimpleName());pause(run,pause);pause=Math.min(pause*2,300_000);}}}
    /**
     * Known devices gain the returned ids by union. baseline is written only on the first success:
     * 0 when the service already lists devices, 1 otherwise. commit is synchronous, so
     * registered_once is on disk before the posted scan checks it and sends to every device.
     */
    private void register(String[] endpoint)throws Exception{KeyPair pair=keys();JSONObject r=call(endpoint,"register",new JSONObject().put("publicKey",SettingsTransferCrypto.publicKey(pair)),15_000);JSONArray devices=r.optJSONArray("devices");int existing=devices==null?0:devices.length();boolean newKeys=!store.getBoolean("registered_once",false);Set<String> known=new HashSet<>(store.getStringSet("known_devices",Collections.emptySet()));if(devices!=null)for(int i=0;i<devices.length();i++)known.add(devices.getJSONObject(i).optString("id"));SharedPreferences.Editor e=store.edit().putBoolean("registered_once",true).putStringSet("known_devices",known).putLong("last_contact",System.currentTimeMillis());if(newKeys)e.putLong("baseline",existing>0?0L:1L);e.commit();keys=pair;registered=true;problem="";main.post(()->scan(false,"*"));}
    /**
     * Every message is acknowledged in the single ack call at the end, including joined notices
     * and messages that failed to decrypt or validate. A joined notice reaches host.joined only
     * for a device not seen before, and in both cases this TV's state is then sent to that device
     * alone.
     */
    private void handle(String[] endpoint,JSONArray messages)throws Exception{JSONArray acked=new JSONArray();Set<String> known=new HashSet<>(store.getStringSet("known_devices",Collections.emptySet()));for(int i=0;i<messages.length();i++){JSONObject item=messages.getJSONObject(i);String from=item.optString("from"),name=item.optString("fromName","Another TV");if("joined".equals(item.optString("kind"))){boolean fresh=known.add(from);main.post(()->{if(fresh)host.joined(name);scan(false,from);});}else{known.add(from);try{JSONObject s=new JSONObject(SettingsTransferCrypto.gunzip(SettingsTransferCrypto.open(keys.getPrivate(),item.getString("senderKey"),item.getString("iv"),item.getString("data"))));if(SyncPlan.valid(s)){shared(from,name,s);receive(s);}}catch(Exception e){Log.w("MGMediaSync","message_discarded "+e.getClass().getSimpleName());}}acked.put(new JSONObject().put("id",item.optString("id")).put("from",from));}
     store.edit().putStringSet("known_devices",known).putLong("last_synced",System.currentTimeMillis()).apply();call(endpoint,"ack",new JSONObject().put("messages",acked),15_000);}
    /**
     * Makes two trips to the main thread, with prepareState running on the sync thread between
     * them. If the host is not ready, the message is parked in settings_transfer_incoming and
     * box[1] stays null, so nothing is merged. A 60-second onMain timeout throws, and handle then
     * discards that message.
     */
    private void receive(JSONObject message)throws Exception{Object[]box=new Object[2];onMain(()->{if(!host.ready()){JSONObject pending=new JSONObject().put("format","mgmedia-settings").put("v",1).put("from",message.optString("from")).put("provider",message.optString("provider")).put("state",message.getJSONObject("state")).put("globals",new JSONObject());prefs.edit().putString("settings_transfer_incoming",pending.toString()).apply();return;}String active=host.provider();box[0]=!active.isEmpty()&&active.equals(message.optString("provider"));box[1]=host.catalog();});if(box[1]==null)return;boolean same=(Boolean)box[0];@SuppressWarnings("unchecked")List<MainActivity.Channel> catalog=(List<MainActivity.Channel>)box[1];JSONObject prepared=new ProviderPreferenceArchive(context,prefs).prepareState(message.getJSONObject("state"),same,catalog);onMain(()->merge(message,prepared,same));}
    /**
     * Pending local changes are scanned first, so they are recorded before remote edits land.
     * Edits are committed with applying set so the listener ignores them, and a failed commit
     * throws before any host callback. scan(true) then takes the applied state into the book; the
     * quiet window starts only when something changed.
     */
    private void merge(JSONObject message,JSONObject prepared,boolean same)throws Exception{if(!host.ready())return;main.removeCallbacks(scanSoon);scanPending=false;scan(false,null);HashMap<String,String> map=new HashMap<>();JSONObject pairs=prepared.optJSONObject("map");if(pairs!=null)for(String key:SyncPlan.keys(pairs))map.put(key,pairs.getString(key));SyncPlan.Book b=book();SyncPlan.Result result=SyncPlan.apply(b,message,new JSONObject(prefs.getString("user_profiles_v1","{}")),prefs.getString("active_profile_id","default"),prefs.getString("profile_content_source",""),new HashSet<>(prefs.getStringSet("favorites",Collections.<String>emptySet())),new HashSet<>(prefs.getStringSet("selected_channels",Collections.<String>emptySet())),same,map,System.currentTimeMillis(),12);save(b);if(result.changed){SharedPreferences.Editor e=prefs.edit();for(Map.Entry<String,Object>edit:result.edits.entrySet())put(e,edit.getKey(),edit.getValue());applying=true;try{if(!e.commit())throw new IOException("Synced settings could not be saved");PlaybackDiagnostics.event(context,"settings_sync_applied same_provider="+same+" lineup="+result.lineupChanged,null,null);host.applied(result.lineupChanged);if(result.added>0||result.removed>0||!result.heldRemovals.isEmpty())host.lineupNote(result.added,result.removed,result.heldRemovals);}finally{applying=false;}}if(!result.changed&&!result.heldRemovals.isEmpty())host.lineupNote(0,0,result.heldRemovals);scan(true,null);if(result.changed)quietUntil=SystemClock.elapsedRealtime()+QUIET_AFTER_APPLY_MS;}
    /**
     * A null value removes the key, and unknown types are stored as their string form, for example
     * a Double 1.5 as "1.5".
     */
    private static void put(SharedPreferences.Editor e,String key,Object value){if(value==null)e.remove(key);else if(value instanceof Set)e.putStringSet(key,(Set<String>)value);else if(value instanceof Boolean)e.putBoolean(key,(Boolean)value);else if(value instanceof Integer)e.putInt(key,(Integer)value);else if(value instanceof Long)e.putLong(key,(Long)value);else if(value instanceof Float)e.putFloat(key,(Float)value);else e.putString(key,String.valueOf(value));}
    /**
     * The peer entry is rewritten with a fresh time only when its address or name changed. The
     * provider-list merge runs on the main thread and commits synchronously before the callback
     * fires.
     */
    private void shared(String from,String name,JSONObject message)throws Exception{String address=message.optString("lan","");JSONObject peers=json("peers"),old=peers.optJSONObject(from);if(old==null||!address.equals(old.optString("lan"))||!name.equals(old.optString("name"))){peers.put(from,new JSONObject().put("lan",address).put("name",name).put("t",System.currentTimeMillis()));store.edit().putString("peers",peers.toString()).apply();}JSONObject incoming=message.optJSONObject("providerList");if(incoming==null)return;onMain(()-> {JSONObject local=ProviderList.parse(prefs.getString("provider_list_v1",""));if(ProviderList.merge(local,incoming)){prefs.edit().putString("provider_list_v1",local.toString()).commit();Runnable callback=onProviderList;if(callback!=null)callback.run();}});}
    /**
     * Lists only peers that have a LAN address, newest first, each as a name and address pair.
     */
    List<String[]> peers(){JSONObject peers=json("peers");ArrayList<JSONObject>items=new ArrayList<>();for(String id:SyncPlan.keys(peers)){JSONObject peer=peers.optJSONObject(id);if(peer!=null&&!peer.optString("lan").isEmpty())items.add(peer);}Collections.sort(items,(a,b)->Long.compare(b.optLong("t"),a.optLong("t")));ArrayList<String[]>out=new ArrayList<>();for(JSONObject peer:items)out.add(new String[]{peer.optString("name","Your other TV"),peer.optString("lan")});return out;}
    JSONArray devices()throws Exception{JSONArray devices=call(HouseholdClient.get(context).syncEndpoint(),"devices",new JSONObject(),15_000).optJSONArray("devices");return devices==null?new JSONArray():devices;}
    /**
     * Loads keys lazily, and only after registration; on failure it returns null. keys() may
     * generate and save a new pair if the stored one is stale.
     */
    KeyPair shareKeys(){if(keys==null&&store.getBoolean("registered_once",false))try{keys=keys();}catch(Exception ignored){return null;}return keys;}

    /**
     * Reuses the stored pair unless either half is empty, the last contact is older than STALE_MS,
     * or decoding fails. In those cases a new pair is saved, with the public key in base and the
     * private key in password.
     */
    private KeyPair keys()throws Exception{CredentialStore vault=ProviderCredentials.open(context,store,".sync");vault.initialize();CredentialStore.Credentials bundle=vault.current();long last=store.getLong("last_contact",0);boolean stale=last>0&&System.currentTimeMillis()-last>STALE_MS;if(!bundle.base.isEmpty()&&!bundle.password.isEmpty()&&!stale)try{KeyFactory f=KeyFactory.getInstance("EC");return new KeyPair(f.generatePublic(new X509EncodedKeySpec(SettingsTransferCrypto.unb64(bundle.base))),f.generatePrivate(new PKCS8EncodedKeySpec(SettingsTransferCrypto.unb64(bundle.password))));}catch(GeneralSecurityException|IllegalArgumentException ignored){Log.w("MGMediaSync","key_replaced");}KeyPair fresh=SettingsTransferCrypto.keyPair();vault.save(new CredentialStore.Credentials(SettingsTransferCrypto.b64(fresh.getPublic().getEncoded()),"sync",SettingsTransferCrypto.b64(fresh.getPrivate().getEncoded())));return fresh;}
    /**
     * A missing baseline defaults to 1.
     */
    private SyncPlan.Book book(){return new SyncPlan.Book(json("hashes"),json("times"),json("fav"),json("profiles"),json("sel"),store.getLong("baseline",1));}
    private void save(SyncPlan.Book b){store.edit().putString("hashes",b.hashes.toString()).putString("times",b.times.toString()).putString("fav",b.fav.toString()).putString("sel",b.sel.toString()).putString("profiles",b.profiles.toString()).apply();}
    /**
     * Missing or unparsable JSON gives an empty object, so a damaged part of the book starts over
     * empty.
     */
    private JSONObject json(String key){try{return new JSONObject(store.getString(key,"{}"));}catch(JSONException e){return new JSONObject();}}
    /**
     * Redirects are not followed, and endpoint[1] is the bearer token. A missing body, a non-JSON
     * body or any status other than 200 raises Failure carrying that status. A body over
     * READ_LIMIT raises a plain IOException instead.
     */
    private JSONObject call(String[] endpoint,String action,JSONObject body,int readMs)throws Exception{HttpURLConnection c=(HttpURLConnection)new URL(endpoint[0]+"/api/account/device/sync/"+action).openConnection();c.setInstanceFollowRedirects(false);c.setConnectTimeout(8_000);c.setReadTimeout(readMs);c.setRequestMethod("POST");c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json");c.setRequestProperty("Authorization","Bearer "+endpoint[1]);try{try(OutputStream out=c.getOutputStream()){out.write(body.toString().getBytes("UTF-8"));}int status=c.getResponseCode();InputStream source=status>=400?c.getErrorStream():c.getInputStream();if(source==null)throw new Failure(status,"Account service is unavailable");ByteArrayOutputStream bytes=new ByteArrayOutputStream();try(InputStream in=source){byte[]buffer=new byte[8192];for(int read;(read=in.read(buffer))!=-1;){if(bytes.size()+read>READ_LIMIT)throw new IOException("Sync response is too large");bytes.write(buffer,0,read);}}JSONObject result;try{result=new JSONObject(bytes.toString("UTF-8"));}catch(JSONException e){throw new Failure(status,"Unexpected account service reply");}if(status!=200)throw new Failure(status,result.optString("message","Sync request failed"));return result;}finally{c.disconnect();}}
    private interface Task{void run()throws Exception;}
    /**
     * Must be called off the main thread, since it blocks until the posted task finishes. Task
     * exceptions are only logged; only the 60-second timeout reaches the caller.
     */
    private void onMain(Task task)throws Exception{CountDownLatch done=new CountDownLatch(1);Exception[]error=new Exception[1];main.post(()->{try{task.run();}catch(Exception e){error[0]=e;}finally{done.countDown();}});if(!done.await(60,TimeUnit.SECONDS))throw new IOException("TV is busy");if(error[0]!=null)Log.w("MGMediaSync","apply_failed "+error[0].getClass().getSimpleName());}
    private void submit(Runnable task){try{sender.execute(task);}catch(RejectedExecutionException ignored){}}
    private boolean alive(int run){return running&&run==generation;}
    /**
     * Waits only while the run is current; wake or the timeout ends it, and interrupts are
     * ignored.
     */
    private void pause(int run,long milliseconds){synchronized(lock){if(alive(run))try{lock.wait(milliseconds);}catch(InterruptedException ignored){}}}
    private void wake(){synchronized(lock){lock.notifyAll();}}
    /**
     * Twelve random bytes in base64 name one batch of chunks.
     */
    private static String randomId(){byte[]bytes=new byte[12];new SecureRandom().nextBytes(bytes);return SettingsTransferCrypto.b64(bytes);}
    /**
     * Carries the HTTP status so loop can branch on 401 and 404.
     */
    static final class Failure extends IOException{final int status;Failure(int status,String message){super(message);this.status=status;}}
}
