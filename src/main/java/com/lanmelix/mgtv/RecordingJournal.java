/*
 * Keeps one JSON record per recording key in a private preferences file. started() writes a
 * "recording" entry, finished() stamps the final state and can move the record to a new key, and
 * recover() only moves it.
 */
package com.lanmelix.mgtv;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Small private history of recording metadata, bounded to about 1000 entries
 * by dropping the oldest finished one. */
final class RecordingJournal {
    private static SharedPreferences prefs(Context c){return c.getSharedPreferences("mgtv_recording_journal",Context.MODE_PRIVATE);}
    /**
     * A missing or unparseable entry reads as an empty object, so finishing an unknown key stores
     * the final fields alone.
     */
    static JSONObject get(Context c,String key){try{return new JSONObject(prefs(c).getString(key,"{}"));}catch(Exception e){return new JSONObject();}}
    static void started(Context c,String key,String title,String channel,long at,long planned){
        try{put(c,key,new JSONObject().put("source",SplitPreferences.of(c).getString("profile_content_source","")).put("title",title).put("channel",channel).put("started",at).put("plannedEnd",planned).put("state","recording"));}catch(Exception ignored){}
    }
    static void finished(Context c,String oldKey,String newKey,String state,String reason){
        // The new key is written before the old one is removed, so a failure between the two
        // leaves a copy rather than nothing.
        try{JSONObject o=get(c,oldKey);o.put("state",state).put("reason",reason).put("finished",System.currentTimeMillis());put(c,newKey,o);if(!oldKey.equals(newKey))remove(c,oldKey);}catch(Exception ignored){}
    }
    static void recover(Context c,String oldKey,String newKey){JSONObject o=get(c,oldKey);put(c,newKey,o);if(!oldKey.equals(newKey))remove(c,oldKey);}
    static void remove(Context c,String key){prefs(c).edit().remove(key).apply();}
    private static void put(Context c,String key,JSONObject value){
        SharedPreferences p=prefs(c);SharedPreferences.Editor e=p.edit().putString(key,value.toString());
        // Size is read before the new entry commits, and at most one entry goes per write: the
        // oldest by "started", skipping the key being written and any still recording; entries
        // without "started" are never chosen.
        if(p.getAll().size()>1000){String old=null;long oldAt=Long.MAX_VALUE;for(String k:p.getAll().keySet()){if(k.equals(key))continue;JSONObject v=get(c,k);if("recording".equals(v.optString("state")))continue;long at=v.optLong("started",Long.MAX_VALUE);if(at<oldAt){oldAt=at;old=k;}}if(old!=null)e.remove(old);}
        e.commit();
    }
}
